package welredex.message.rules;

import welredex.common.Logger;
import welredex.message.MessageBean;
import welredex.message.MessageResources;
import welredex.message.qa.QAAddress;
import welredex.message.server.MessageStagingRepository;
import welredex.message.server.MessageStagingRepositoryBean;
import welredex.objrepos.ObjectNotInRepositoryException;
import welredex.objrepos.ObjectRepositoryException;

import java.util.HashSet;
import java.util.Properties;

import javax.sql.DataSource;

/**
 * Specialised rule execution engine that extends 
 * {@link ReplicationSQLRuleEngine} to implement staging
 * of messages.
 *
 */
public class MessageStagingSQLRuleEngine 
			extends ReplicationSQLRuleEngine
			implements MessageResources.Keys
{
    /**
     * The full and light staging views are both kept. Lookups by condition go through the light
     * view, and removal and message retrieval go through the full one.
     */
    private MessageStagingRepository msgStagingRepos;
    private MessageStagingRepository lightMsgStagingRepos;

	public MessageStagingSQLRuleEngine(Properties props, DataSource ds, 
									   Logger logger)
		throws ObjectRepositoryException
	{
		super(props, ds, logger, false);
	
		// The staging repository is held as two distinct objects:
		// msgStagingRepos: full staging repository
		// lightMsgStagingRepos: light staging repository
		msgStagingRepos = new MessageStagingRepositoryBean(ds, props, logger, false);
		lightMsgStagingRepos = new MessageStagingRepositoryBean(ds, props, logger, true);

		// By default however, we use the light staging implementation
		stagingRepos = lightMsgStagingRepos;
	}


	/**
	 * Perform staging clean up for the client
	 * 
	 * @param rgid the user rule group id
	 * @throws ObjectRepositoryException
	 */
	public synchronized void stagedMessagesForClient(RuleGroupId rgid)
			throws ObjectRepositoryException
	{
		// Only a UserRuleGroupId is accepted; any other group id throws IllegalArgumentException.
		if (!(rgid instanceof UserRuleGroupId))
			throw new IllegalArgumentException();

		UserRuleGroupId urgid = (UserRuleGroupId)rgid;
        msgStagingRepos.clear(urgid.getName());
	}

	/**
	 * Clear the staging area for the given user. This will remove all
	 * messages initially originated from the given name.
	 * 
	 * @param rgid the user rule group id
	 * @throws RuleProcessingException
	 */
	public void clearUploadStaging(RuleGroupId rgid)
			throws RuleProcessingException
	{
		if (!(rgid instanceof UserRuleGroupId))
			throw new IllegalArgumentException();

		UserRuleGroupId urgid = (UserRuleGroupId)rgid;
        try
		{
            msgStagingRepos.clearByOriginator(urgid.getName());
		}
		catch(ObjectRepositoryException e)
		{
			throw new RuleProcessingException
				(MessageResources.Keys.PROBLEM_STAGING_MSGS.
					toString(urgid, e.getMessage()), e);
		}
	}

	/**
	 * Examine all staged messages and move uploaded messages to 
	 * the repository.
	 *
	 * @param user the originator of the uploaded messages
	 * @throws RuleProcessingException
	 */
	public void stageMessagesFromClient(String user, String groupName)
			throws RuleProcessingException
	{
        HashSet clients = new HashSet();
		// transfer the messages uploaded by the sender to the repositories
        MessageBean[] mbeans = null;
		try
		{
			// Selects messages from this originator that have no mluser and are not already in the
			// repository, ordered by seqno.
			mbeans = 
				lightMsgStagingRepos.getMessagesByCondition("originator = ? and mluser is null and " + 
								"msgid not in (select msgid from " + 
								"ml_qa_repository" + 
								" where originator =  msr.originator)" , 
							new Object[] { user }, 
							new String[] { "seqno" });
		}
		catch(ObjectRepositoryException e)
		{
			throw new RuleProcessingException
				(MessageResources.Keys.PROBLEM_STAGING_MSGS.
					toString(user, e.getMessage()), e);
		}
        for (int i = 0; i < mbeans.length; i++)
        {
			QAAddress target;
            String addr = mbeans[i].getAddress();
			if (addr != null)
			{
				// The first unescaped backslash splits the address, and a doubled backslash counts
				// as escaped. In "a\\b\c", the split falls at the single backslash, giving "a\b"
				// and "c".
				int separator = addr.indexOf('\\');
				if (separator == -1)
				{
		            target = new QAAddress(addr); 
				}
				else
				{
					// skip escaped backslashes to find the first unescaped one
					int escaped = addr.indexOf("\\\\");
					// Steps past each doubled backslash that sits at the candidate separator. A
					// doubled backslash at the end of the address leaves no separator.
					if (escaped != -1 && escaped == separator)
					{
						do
						{
							if (escaped+2 >= addr.length())
							{
								separator = -1;
								escaped = -1;
							}
							else
							{
								separator = addr.indexOf('\\', escaped+2);
								escaped = addr.indexOf("\\\\", escaped+2);
							}
						} while (separator != -1 && escaped != -1 && escaped == separator);
					}
					if (separator == -1)
					{
						// With no separator, the doubled backslashes are collapsed and the whole
						// address becomes the target.
						target = new QAAddress(addr.replaceAll("\\\\\\\\", "\\\\"));
					}
					else if (separator == 0)
						target = new QAAddress("", addr.substring(1));
					else
						target = new QAAddress(addr.substring(0,separator).
													replaceAll("\\\\\\\\", "\\\\"), 
											   addr.substring(separator+1, addr.length()));
				}
			}
			else
			{
				target = null;
			}
			if (target != null)
			{
				// The client name is the target address without its first character.
				String client = target.getAddress().substring(1);
				clients.add(client);
	            try
	            {
	                // The full message is reloaded by id. If it has left the staging area since
	                // the query, it is skipped.
	                MessageBean mbean = msgStagingRepos.getMessage(mbeans[i].getMsgId());
					mbean.setClient(client);
	                mrepos.add(mbean);
	            }
	            catch(ObjectNotInRepositoryException e) 
				{
					// message no longer staged; skip it
				}
	            catch(ObjectRepositoryException e) 
				{
					// A repository error stops the loop, so clients of messages already moved are
					// not notified.
					throw new RuleProcessingException(
						MessageResources.Keys.PROBLEM_STAGING_MSG.
							toString(mbeans[i].getMsgId(), e.getMessage()),
						e);
				}
			}
        }
		// Notification runs once per distinct client, after all messages are moved.
		if (clients.size() > 0)
			ExecutionManager.mgr.triggerNotificationCheck(clients.iterator());
	}
}
