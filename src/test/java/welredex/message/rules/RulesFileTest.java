/*
 * Loads rules files into an ExecutionManager and checks the groups built from each section and the
 * parser's errors for bad lines. It also checks the schedule syntax and the next-time arithmetic
 * of SchedulerTimer. A successful start sets the static ExecutionManager.mgr, and a failed one
 * leaves it null. After shutdown the manager refuses to start groups for new clients.
 */
package welredex.message.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.TimerTask;
import java.util.Vector;

import org.junit.Test;

/**
 * Loading a rules file (valid and invalid files, the schedule keys) and the shutdown of the
 * execution manager.
 */
public class RulesFileTest extends RulesTestSupport {

	/**
	 * Covers comment lines and a condition continued onto the next line by a trailing backslash.
	 * It also has the default section, a client section with auto, scheduled and ondemand keys,
	 * and the system delete section.
	 */
	static final String VALID =
		"# comments start with # or ;\n"
		+ "[welredex.server.defaultRules]\n"
		+ "auto = ias_Priority >= 7\n"
		+ "every 30 minutes between '08:00:00' and '18:00:00' = ias_ContentSize < 100000 and \\\n"
		+ "    ias_Originator like 'hq%'\n"
		+ "[client1]\n"
		+ "auto = ias_Priority > 5 or color = 'red'\n"
		+ "start time '02:00:00' on everyday = ias_ContentSize >= 100000\n"
		+ "on ('Sat','Sun') every 2 hours = not ias_Priority < 3\n"
		+ "ondemand = ias_Priority < 3\n"
		+ "[system:delete]\n"
		+ "auto = ias_Status >= ias_FinalState and ias_Uploaded = 1\n"
		+ "every 1 hours = ias_Expires < ias_CurrentTimestamp\n";

	@Test
	public void loadsValidFileAndShutsDown() throws Exception {
		ExecutionManager mgr = start(VALID, new String[0]);
		try {
			assertSame(mgr, ExecutionManager.mgr);
			RuleExecutionGroupImpl client1 = group(mgr, "client1");
			assertEquals(1, client1.automaticRules.size());
			assertEquals(2, client1.scheduledRules.size());
			assertEquals(1, client1.removeAccumulatedRulesFor(ExecutionManager.MSG_SYNC).size());

			RuleExecutionGroupImpl def = group(mgr, "welredex.server.defaultRules");
			assertSame(mgr.defaultRuleExecutionGroup, def);
			assertEquals(1, def.getDefaultFilterPolicy());
			// Each scheduled rule is stored as a two-element array, with the parsed schedule first
			// and the rule second; every 30 minutes gives an EveryMinutes element with interval
			// 30.
			ScheduleNode.ScheduleElements sched = (ScheduleNode.ScheduleElements)((Object[])def.scheduledRules.get(0))[0];
			assertEquals(30, ((ScheduleNode.EveryMinutes)sched.els.get(0)).interval);
			MessagePropertySQLRule cont = (MessagePropertySQLRule)((Object[])def.scheduledRules.get(0))[1];
			// The unparsed condition shows the continued line joined into one, with the backslash
			// and line break gone.
			assertEquals("ias_ContentSize < 100000 and ias_Originator like 'hq%'",
				new ExpressionNodeUnparser().unparse(cont.source));

			// The [system:delete] section is loaded as the group named
			// welredex.server.deleteRules.
			RuleExecutionGroupImpl del = group(mgr, "welredex.server.deleteRules");
			assertEquals(1, del.automaticRules.size());
			assertEquals(1, del.scheduledRules.size());
		} finally {
			mgr.shutdown();
		}
		// the timers are stopped: a new client's group can no longer be started
		try {
			mgr.getRuleGroupId(unique("late"));
			fail();
		} catch (IllegalStateException e) {
		}
	}

	@Test
	public void reportsEachFaultOfTheInvalidFile() throws Exception {
		// The cases are a line with no key and =, an unknown time unit, a doubled > and an
		// unclosed section header. Each fails with a message naming the offending token.
		String[][] cases = {
			{ "ias_Priority = 9", "token \"ias_Priority\"" },
			{ "every 5 fortnights = ias_Priority > 1", "token \"fortnights\"" },
			{ "auto = ias_Priority >> 3", "token \">\"" },
			{ "[client3", "Unterminated section" },
		};
		for (int i = 0; i < cases.length; i++) {
			// The static is cleared first, so the assertNull after the attempt shows the failed
			// start did not set it.
			ExecutionManager.mgr = null;
			try {
				// shutdown only runs if start returns, and the fail after it reports that case.
				start("[client2]\n" + cases[i][0] + "\n", new String[0]).shutdown();
				fail(cases[i][0]);
			} catch (RuleProcessingException e) {
				assertTrue(e.getMessage(), e.getMessage().indexOf(cases[i][1]) >= 0);
			}
			assertNull(ExecutionManager.mgr);
		}
	}

	@Test
	public void parsesScheduleKeys() throws Exception {
		ScheduleParser p = new ScheduleParser("yyyy-MM-dd", "HH:mm:ss");
		// Keywords are matched regardless of case, and an empty key gives null.
		assertTrue(p.parseSchedule("Always") instanceof ScheduleNode.Always);
		assertTrue(p.parseSchedule("never") instanceof ScheduleNode.Never);
		assertNull(p.parseSchedule(""));
		assertEquals(15, day(p, "on 15", 0));
		assertEquals(Calendar.FRIDAY, day(p, "on 'Fri'", 0));
		// day returns dateValues[i] of the first On element: on (1,15,0) holds 0 at index 2. Day
		// names become Calendar constants, for example 'Sun' becomes Calendar.SUNDAY.
		assertEquals(0, day(p, "on (1,15,0)", 2));
		assertEquals(Calendar.SUNDAY, day(p, "ON ('Sat','Sun') every 5 s", 1));
		// A comma separates schedules: start date with start time forms one schedule and every 2
		// hrs another, two in all; three comma-separated entries give three.
		ScheduleNode.Schedules two = (ScheduleNode.Schedules)p.parseSchedule(
			"start date '2030-01-31' start time '10:00:00', every 2 hrs");
		assertEquals(2, two.scheds.size());
		assertEquals(3, ((ScheduleNode.Schedules)p.parseSchedule("every 2 hours, on 1, on 2")).scheds.size());
		// An unknown day name and a time not in HH:mm:ss form are both rejected with
		// ParserException.
		String[] bad = { "on ('Someday')", "between '8 am' and '10:00:00'" };
		for (int i = 0; i < bad.length; i++) {
			try {
				p.parseSchedule(bad[i]);
				fail(bad[i]);
			} catch (Parser.ParserException e) {
			}
		}
	}

	@Test
	public void schedulesShortMonthsAndOneOffLists() throws Exception {
		// day 31 passes over the months without one
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// From 2025-04-10 the next day 31 is in May, since April has 30 days. From 2025-01-31
		// 10:00, midnight of that day has passed and February has no 31st, so March 31 follows.
		assertEquals("2025-05-31 00:00", f.format(SchedulerTimer.nextTimeDayOfMonth(f.parse("2025-04-10 10:00"), 31, null)));
		assertEquals("2025-03-31 00:00", f.format(SchedulerTimer.nextTimeDayOfMonth(f.parse("2025-01-31 10:00"), 31, null)));
		// The longer overload, given 3600000 as its last argument, also gives March 31 when
		// starting from 23:30 on January 31.
		assertEquals("2025-03-31 00:00", f.format(SchedulerTimer.nextTimeDayOfMonth(f.parse("2025-01-31 23:30"), 31,
			null, null, 3600000)));

		// two one-off schedules of one task run it twice
		final int[] runs = { 0 };
		TimerTask task = new TimerTask() {
			public void run() {
				synchronized (runs) {
					runs[0]++;
					runs.notifyAll();
				}
			}
		};
		SchedulerTimer timer = new SchedulerTimer();
		try {
			// Both start dates are in the past. The task counts each run, and the test waits up to
			// ten seconds for two runs.
			timer.schedule(task, new ScheduleParser("yyyy-MM-dd", "HH:mm:ss").parseSchedule(
				"start date '2020-01-01', start date '2020-01-02'"), Collections.synchronizedSet(new HashSet()));
			synchronized (runs) {
				for (int i = 0; i < 10 && runs[0] < 2; i++)
					runs.wait(1000);
			}
			assertEquals(2, runs[0]);
		} finally {
			timer.cancel();
		}
	}

	private static int day(ScheduleParser p, String key, int i) throws Exception {
		Vector els = (Vector)((ScheduleNode.ScheduleElements)p.parseSchedule(key)).els;
		return ((ScheduleNode.On)els.get(0)).dateValues[i];
	}
}
