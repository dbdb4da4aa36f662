package welredex.message.rules;

import welredex.common.Logger;
import welredex.message.MessageResources;
import welredex.objrepos.ObjectRepositoryException;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Properties;

import javax.sql.DataSource;

/**
 * Keeps the synchronization status of the delivery rows of a client:
 * 0 not synchronized yet, 2 let through by the client's rules for its next
 * download, 1 synchronized with the client.
 */
public class MessageSynchronizationEngine extends MessageFilterRuleEngine
{
	private String msgStagingTabName;
	private String statusStagingTabName;

	public MessageSynchronizationEngine(Properties props, DataSource ds, Logger logger)
		throws ObjectRepositoryException
	{
		super(props, ds, logger);
		msgStagingTabName = props.getProperty("welredex.qa.db.repository.msgStaging",
			"ml_qa_repository_staging");
		statusStagingTabName = props.getProperty("welredex.qa.db.repository.statusStaging",
			"ml_qa_status_staging");
	}

	/**
	 * Marks the client's rows that its rules let through for its next download.
	 */
	public void evaluateRules(RuleGroupId rgid, Collection rules, int filterPolicy)
		throws RuleProcessingException
	{
		String user = rgid.getName();
		Object[] params = new Object[] { user };
		try
		{
			String sqlcond = prepareCondition(rgid, toVector(rules),
				"client = ? and syncstatus = 0", params, filterPolicy);
			if (sqlcond == null)
				return;
			logger.debug(MessageResources.Keys.EVALUATING_RULE.toString(user, sqlcond));
			mrepos.updateSyncStatus(2, sqlcond, params);
		}
		catch (ObjectRepositoryException e)
		{
			throw new RuleProcessingException(e);
		}
	}

	/**
	 * Marks as synchronized the final statuses the client uploaded for the messages
	 * it received: the client holds them already.
	 */
	public void uploadedMessagesFromClient(RuleGroupId rgid)
		throws RuleProcessingException, ObjectRepositoryException
	{
		String user = rgid.getName();
		mrepos.updateSyncStatus(1, "client = ? and originator <> ? and status >= 20 and syncstatus = 0",
			new Object[] { user, user });
	}

	/**
	 * Marks as synchronized the client's rows it has downloaded: those let through
	 * for it and those staged for it.
	 */
	public void confirmMessagesToClient(RuleGroupId rgid, Timestamp from, Timestamp to)
		throws RuleProcessingException, ObjectRepositoryException
	{
		String user = rgid.getName();
		mrepos.updateSyncStatus(1, user, 2);
		mrepos.updateSyncStatus(1, "client = ? and (msgid in (select msgid from " + msgStagingTabName
			+ " where mluser = ?) or msgid in (select msgid from " + statusStagingTabName
			+ " where mluser = ?))", new Object[] { user, user, user });
	}
}
