package welredex.message.rules;

import welredex.common.Logger;

import java.util.Iterator;
import java.util.Properties;
import java.util.Timer;
import java.util.Vector;

/**
 * The default rules: the template of the group of every client that has no
 * rules of its own.
 */
public class DefaultRuleExecutionGroup extends RuleExecutionGroupImpl
{
	public DefaultRuleExecutionGroup(UserRuleGroupId id, Vector engines,
									 Properties props, Timer evalTimer,
									 Scheduler scheduler, Logger logger,
									 int filterPolicy)
		throws RuleProcessingException
	{
		super(id, engines, props, evalTimer, scheduler, logger, filterPolicy);
	}

	/**
	 * @return a group for the client holding a copy of each default rule, since a rule
	 * caches its SQL, which names the client
	 */
	public RuleExecutionGroup createDefaultGroupForUser(UserRuleGroupId ugid)
		throws RuleProcessingException
	{
		RuleExecutionGroupImpl group = new RuleExecutionGroupImpl(ugid, engines,
			props, evalTimer, scheduler, logger, filterPolicy);
		synchronized (this)
		{
			for (Iterator it = automaticRules.iterator(); it.hasNext(); )
				group.addAutomaticRule(copy((MessagePropertySQLRule)it.next()));
			for (Iterator it = scheduledRules.iterator(); it.hasNext(); )
			{
				Object[] sr = (Object[])it.next();
				group.addScheduledRule((ScheduleNode)sr[0], copy((MessagePropertySQLRule)sr[1]));
			}
		}
		return group;
	}

	/**
	 * The template's rules are evaluated only in the clients' groups.
	 */
	public void start()
	{
	}

	private static MessagePropertySQLRule copy(MessagePropertySQLRule rule)
	{
		MessagePropertySQLRule c = new MessagePropertySQLRule();
		c.source = rule.source;
		return c;
	}
}
