package welredex.message.rules;

import welredex.message.MessageResources;
import welredex.ml.script.DBConnectionContext;
import welredex.ml.script.InOutInteger;
import welredex.objrepos.ObjectRepositoryException;

import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Task for applying the configured filtering rules to the given 
 * date range of messages.
 */
public class FilterTask extends ExecutionManagerTask 
			implements MessageResources.Keys
{
	/**
	 * Built once per task from the manager's properties, data source and logger.
	 */
	private MessageSynchronizationEngine syncEngine;

	public FilterTask(DBConnectionContext dbc) 
		throws SQLException, ObjectRepositoryException
	{
		super(dbc);
		// Without a manager each method reports the uninitialized rule engine.
		if (mgr != null)
			syncEngine = 
				new MessageSynchronizationEngine(mgr.props, ds, mgr.logger);
	}

	/**
	 * Evaluates the accumulated synchronization rules of the given ruleset. 
	 * 
	 * @param from the from date from which the messages are to be filtered
	 * @param ruleset the name of the ruleset to be used
	 */
	public void filterMessages(Timestamp from, String ruleset) 
		throws RuleProcessingException
	{
		// Each public method refuses to run until the execution manager exists.
		if (mgr == null)
			throw new RuleProcessingException
					(MessageResources.Keys.UNINITIALIZED_RULE_ENGINE.toString());
		UserRuleGroupId rgid = mgr.getRuleGroupId(ruleset);
		RuleExecutionGroup rg = 
			(RuleExecutionGroup)mgr.ruleExecutionGroups.get(rgid);
		// An unknown rule group is not an error; nothing is evaluated. Only the "msgSync" rules
		// accumulated in the group are passed, together with the group's default filter policy.
		if (rg != null)
			syncEngine.evaluateRules
				(rgid, rg.removeAccumulatedRulesFor
					("msgSync"), 
				 rg.getDefaultFilterPolicy());
	}

	/**
	 * Moves the uploaded messages to their permanent location.
	 * 
	 * @param ruleset the name of the ruleset to be used
	 */
	public void uploadedMessages(String ruleset) 
		throws ObjectRepositoryException, RuleProcessingException
	{
		if (mgr == null)
			throw new RuleProcessingException
					(MessageResources.Keys.UNINITIALIZED_RULE_ENGINE.toString());
		UserRuleGroupId rgid = mgr.getRuleGroupId(ruleset);
		syncEngine.uploadedMessagesFromClient(rgid);
	}

	/**
	 * Marks messages as confirmed for replication.
	 * 
	 * @param numMessages the number of ready-to-replicate messages indicator
	 * @param devService the unique device id
	 * @param ruleset the name of the ruleset to be used
	 * @param from the from date from which the messages are to be filtered
	 * @param to the to date till which the messages are to be filtered
	 */
	public void confirmMessages(InOutInteger numMessages, 
						  String devService, 
						  String ruleset, 
						  Timestamp from, Timestamp to) 
		throws ObjectRepositoryException, RuleProcessingException
	{
		if (mgr == null)
			throw new RuleProcessingException
					(MessageResources.Keys.UNINITIALIZED_RULE_ENGINE.toString());
		// The ruleset's pending notification is cleared before confirming. The rule group is
		// looked up by the ruleset, as when the messages were filtered, not by the device service.
		mgr.notifierEngine.clearNotificationForUser(ruleset);
		UserRuleGroupId rgid = mgr.getRuleGroupId(ruleset);
		syncEngine.confirmMessagesToClient(rgid, from, to);
	}
}
