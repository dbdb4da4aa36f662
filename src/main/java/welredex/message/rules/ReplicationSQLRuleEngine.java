package welredex.message.rules;

import welredex.common.Logger;
import welredex.message.MessageResources;
import welredex.message.repository.MainMessageRepository;
import welredex.message.repository.MessageBeanRepository;
import welredex.message.repository.MessageBeanRepositoryBean;
import welredex.message.server.MessageStagingRepository;
import welredex.message.server.MessageStagingRepositoryBean;
import welredex.objrepos.ObjectRepositoryException;
import welredex.objrepos.ObjectRepositoryInitializationException;

import java.util.Collection;
import java.util.Properties;

import javax.sql.DataSource;

/**
 * Stages for download the pending messages of the group's client that its
 * rules let through and that it has not been sent yet.
 */
public class ReplicationSQLRuleEngine extends MessageFilterRuleEngine
{
	/**
	 * The staging area the messages are copied into.
	 */
	protected MessageStagingRepository stagingRepos;

	/**
	 * @param light whether the staging repository leaves out message properties and content
	 */
	public ReplicationSQLRuleEngine(Properties props, DataSource ds, Logger logger, boolean light)
		throws ObjectRepositoryException
	{
		super(props, ds, logger);
		stagingRepos = new MessageStagingRepositoryBean(ds, props, logger, light);
	}

	/**
	 * Messages staged from a client are stored with their content: a full message repository.
	 */
	protected MessageBeanRepository createMessageRepository(Properties props, DataSource ds)
		throws ObjectRepositoryInitializationException
	{
		MessageBeanRepositoryBean repos = new MainMessageRepository();
		repos.initialize(ds, props, logger);
		return repos;
	}

	public void evaluateRules(RuleGroupId rgid, Collection rules, int filterPolicy)
		throws RuleProcessingException
	{
		String user = rgid.getName();
		Object[] params = new Object[] { user };
		try
		{
			String sqlcond = prepareCondition(rgid, toVector(rules),
				"client = ? and status < 10 and syncstatus in (0, 2)", params, filterPolicy);
			if (sqlcond == null)
				return;
			logger.debug(MessageResources.Keys.EVALUATING_RULE.toString(user, sqlcond));
			stagingRepos.addFromMessageRepositoryByCondition(user, mrepos, sqlcond, params);
		}
		catch (ObjectRepositoryException e)
		{
			throw new RuleProcessingException(MessageResources.Keys.PROBLEM_STAGING_MSGS.
				toString(user, e.getMessage()), e);
		}
	}
}
