/*
 * Turns a rule group's rules into one SQL condition and deletes the message rows that match it.
 * Repository failures are rethrown as rule processing exceptions.
 */
package welredex.message.rules;

import welredex.common.Logger;
import welredex.message.MessageResources;
import welredex.objrepos.ObjectRepositoryException;

import java.util.Collection;
import java.util.Properties;

import javax.sql.DataSource;

/**
 * Deletes the messages that match the delete rules.
 */
public class DeleteRuleEngine extends MessageFilterRuleEngine
{
	public DeleteRuleEngine(Properties props, DataSource ds, Logger logger)
		throws ObjectRepositoryException
	{
		super(props, ds, logger);
	}

	public void evaluateRules(RuleGroupId rgid, Collection rules, int filterPolicy)
		throws RuleProcessingException
	{
		try
		{
			// No base condition and no parameters are given, so the same empty argument array is
			// passed to the delete below.
			String sqlcond = prepareCondition(rgid, toVector(rules), null, new Object[0], filterPolicy);
			// no rule, nothing to delete
			if (sqlcond == null || sqlcond.length() == 0)
				return;
			logger.debug(MessageResources.Keys.EVALUATING_RULE.toString(rgid.getName(), sqlcond));
			mrepos.deleteByCondition(sqlcond, new Object[0]);
		}
		catch (ObjectRepositoryException e)
		{
			// Callers of evaluateRules then see only RuleProcessingException, as the interface
			// declares.
			throw new RuleProcessingException(e);
		}
	}
}
