/*
 * Copies the final statuses of a client's rows that its rules let through into a status staging
 * area. evaluateRules limits the rule condition to the client's unsynchronized rows with status 20
 * or above, then stages the matches under the client's name.
 */
package welredex.message.rules;

import welredex.common.Logger;
import welredex.message.MessageResources;
import welredex.message.server.StatusStagingRepository;
import welredex.message.server.StatusStagingRepositoryBean;
import welredex.objrepos.ObjectRepositoryException;

import java.util.Collection;
import java.util.Properties;

import javax.sql.DataSource;

/**
 * Stages for download the final statuses addressed to the group's client that
 * its rules let through and that it has not been sent yet.
 */
public class StatusStagingSQLRuleEngine extends MessageFilterRuleEngine
{
	private StatusStagingRepository stagingRepos;

	public StatusStagingSQLRuleEngine(Properties props, DataSource ds, Logger logger)
		throws ObjectRepositoryException
	{
		super(props, ds, logger);
		stagingRepos = new StatusStagingRepositoryBean(ds, props, logger);
	}

	public void evaluateRules(RuleGroupId rgid, Collection rules, int filterPolicy)
		throws RuleProcessingException
	{
		String user = rgid.getName();
		// Binds the client to the base condition's placeholder, and is passed again when staging
		// so both queries see the same arguments.
		Object[] params = new Object[] { user };
		try
		{
			// Status 20 and above leaves out pending (1) and receiving (10) rows. Sync status 0 or
			// 2 keeps only rows not yet synchronized.
			String sqlcond = prepareCondition(rgid, toVector(rules),
				"client = ? and status >= 20 and syncstatus in (0, 2)", params, filterPolicy);
			if (sqlcond == null)
				return;
			logger.debug(MessageResources.Keys.EVALUATING_RULE.toString(user, sqlcond));
			stagingRepos.addFromMessageRepositoryByCondition(user, mrepos, sqlcond, params);
		}
		catch (ObjectRepositoryException e)
		{
			// The exception text names the client and carries the cause's message.
			throw new RuleProcessingException(MessageResources.Keys.PROBLEM_STAGING_MSGS.
				toString(user, e.getMessage()), e);
		}
	}
}
