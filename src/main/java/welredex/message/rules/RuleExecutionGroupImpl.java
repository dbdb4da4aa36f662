package welredex.message.rules;

import welredex.common.Logger;
import welredex.message.MessageResources;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * The rules of one client and the engines that apply them.
 *<P>
 * Once started, the automatic rules are evaluated with every engine each
 * autoRulesEvaluationPeriod, and each scheduled rule is evaluated with every
 * engine when its schedule fires. A fired rule is also kept for each topic
 * the group accumulates rules for, until the topic's user removes it.
 */
public class RuleExecutionGroupImpl implements RuleExecutionGroup
{
	private static final String AUTO_RULES_EVALUATION_PERIOD = "welredex.qa.server.autoRulesEvaluationPeriod";

	protected UserRuleGroupId id;
	protected Vector engines;
	protected Properties props;
	protected Timer evalTimer;
	protected Scheduler scheduler;
	protected Logger logger;
	protected int filterPolicy;

	/**
	 * The automatic rules.
	 */
	protected Vector automaticRules = new Vector();

	/**
	 * The scheduled rules, each as { ScheduleNode, MessagePropertySQLRule }.
	 */
	protected Vector scheduledRules = new Vector();

	/**
	 * Maps each topic to the scheduled rules fired since its last removal.
	 */
	private HashMap topics = new HashMap();

	/**
	 * The timer tasks waiting to run, kept by the scheduler.
	 */
	private Set tasks = Collections.synchronizedSet(new HashSet());

	private long evalPeriod;
	private boolean started;

	/**
	 * The periodic evaluation of the automatic rules, once started.
	 */
	private TimerTask evalTask;

	public RuleExecutionGroupImpl(UserRuleGroupId id, Vector engines,
								  Properties props, Timer evalTimer,
								  Scheduler scheduler, Logger logger,
								  int filterPolicy)
		throws RuleProcessingException
	{
		this.id = id;
		this.engines = engines;
		this.props = props;
		this.evalTimer = evalTimer;
		this.scheduler = scheduler;
		this.logger = logger;
		this.filterPolicy = filterPolicy;
		String period = props.getProperty(AUTO_RULES_EVALUATION_PERIOD, "60000");
		try
		{
			evalPeriod = Long.parseLong(period);
		}
		catch (NumberFormatException e)
		{
			throw new RuleProcessingException(MessageResources.Keys.INVALID_PROPERTY_VALUE.
				toString(AUTO_RULES_EVALUATION_PERIOD, period), e);
		}
	}

	public void addAutomaticRule(MessagePropertySQLRule rule)
	{
		automaticRules.add(rule);
	}

	public synchronized void addScheduledRule(ScheduleNode schedule, MessagePropertySQLRule rule)
	{
		scheduledRules.add(new Object[] { schedule, rule });
		if (started)
			scheduleRule(schedule, rule);
	}

	public synchronized void accumulateRulesFor(String topic)
	{
		if (!topics.containsKey(topic))
			topics.put(topic, new Vector());
	}

	public synchronized Collection removeAccumulatedRulesFor(String topic)
	{
		Vector rules = new Vector(automaticRules);
		Vector fired = (Vector)topics.get(topic);
		if (fired != null)
		{
			rules.addAll(fired);
			fired.clear();
		}
		return rules;
	}

	public int getDefaultFilterPolicy()
	{
		return filterPolicy;
	}

	public synchronized void start()
	{
		if (started)
			return;
		started = true;
		for (Iterator it = scheduledRules.iterator(); it.hasNext(); )
		{
			Object[] sr = (Object[])it.next();
			scheduleRule((ScheduleNode)sr[0], (MessagePropertySQLRule)sr[1]);
		}
		evalTimer.schedule(evalTask = new TimerTask() {
			public void run()
			{
				for (Iterator it = engines.iterator(); it.hasNext(); )
				{
					try
					{
						evaluateAutomaticRules((RuleExecutionEngine)it.next());
					}
					catch (Throwable t)
					{
						// the timer is shared by all groups and must survive
						logger.error(t);
					}
				}
			}
		}, evalPeriod, evalPeriod);
	}

	public synchronized void stop()
	{
		if (evalTask != null)
			evalTask.cancel();
		synchronized (tasks)
		{
			for (Iterator it = tasks.iterator(); it.hasNext(); )
				((TimerTask)it.next()).cancel();
		}
	}

	public void evaluateAutomaticRules(RuleExecutionEngine engine)
		throws RuleProcessingException
	{
		engine.evaluateRules(id, new Vector(automaticRules), filterPolicy);
	}

	/**
	 * Each schedule of a comma list gets its own task, since a timer task runs on one
	 * schedule only.
	 */
	private void scheduleRule(ScheduleNode schedule, MessagePropertySQLRule rule)
	{
		if (schedule instanceof ScheduleNode.Schedules)
		{
			for (Iterator it = ((ScheduleNode.Schedules)schedule).scheds.iterator(); it.hasNext(); )
				scheduler.schedule(new RuleTask(rule), (ScheduleNode)it.next(), tasks);
		}
		else
			scheduler.schedule(new RuleTask(rule), schedule, tasks);
	}

	/**
	 * Fires a scheduled rule: keeps it for the topics and evaluates it with the engines.
	 */
	private class RuleTask extends TimerTask
	{
		private MessagePropertySQLRule rule;

		RuleTask(MessagePropertySQLRule rule)
		{
			this.rule = rule;
		}

		public void run()
		{
			try
			{
				synchronized (RuleExecutionGroupImpl.this)
				{
					for (Iterator it = topics.values().iterator(); it.hasNext(); )
					{
						Vector fired = (Vector)it.next();
						if (!fired.contains(rule))
							fired.add(rule);
					}
				}
				Vector rules = new Vector();
				rules.add(rule);
				for (Iterator it = engines.iterator(); it.hasNext(); )
					((RuleExecutionEngine)it.next()).evaluateRules(id, rules, filterPolicy);
			}
			catch (Throwable t)
			{
				// the timer is shared by all groups and must survive
				logger.error(t);
			}
		}
	}
}
