package welredex.message.rules;

import java.util.Collection;

/**
 * The rules of one client: automatic rules, which always apply, and scheduled rules,
 * which apply once their schedule has fired. Fired rules are accumulated per topic
 * until the topic's user removes them.
 */
public interface RuleExecutionGroup
{
	public void addAutomaticRule(MessagePropertySQLRule rule);

	public void addScheduledRule(ScheduleNode schedule, MessagePropertySQLRule rule);

	/**
	 * Starts keeping the rules that apply for the given topic.
	 */
	public void accumulateRulesFor(String topic);

	/**
	 * @return the automatic rules and the scheduled rules fired since the last call for this topic
	 */
	public Collection removeAccumulatedRulesFor(String topic);

	public int getDefaultFilterPolicy();

	/**
	 * Schedules the group's rules. Starting a started group does nothing.
	 */
	public void start();

	/**
	 * Cancels the group's timer tasks, when the group is replaced.
	 */
	public void stop();

	/**
	 * Evaluates the automatic rules with the given engine.
	 */
	public void evaluateAutomaticRules(RuleExecutionEngine engine)
		throws RuleProcessingException;
}
