/*
 * Checks where a client's rules come from. Rows named welredex.qa.server.rules in
 * ml_qa_global_props take the place of the file's section. Clients with neither get the default
 * group when looked up, and users listed in ml_listening get groups without a lookup. Reloading
 * through processRulesFromRepository swaps the running group, and concurrent lookups of many new
 * clients each end with a group.
 */
package welredex.message.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Per-client rules stored in ml_qa_global_props; clients without rules, and the users the
 * host tracks, get the default group.
 */
public class RepositoryRulesTest extends RulesTestSupport {

	@Test
	public void loadsStoredRulesAndGivesOthersTheDefault() throws Exception {
		String stored = unique("stored"), other = unique("other"), tracked = unique("tracked");
		// The stored value holds one automatic and one scheduled rule, while the file's section
		// has a single auto rule with > 8.
		update("insert into ml_qa_global_props (client, name, value) values (?, 'welredex.qa.server.rules', ?)",
			new Object[] { stored, "auto = ias_Priority > 5\nevery 1 hours = ias_Priority > 1" });
		update("insert into ml_listening (ml_user, listening, source) values (?, 'y', 'tracking')",
			new Object[] { tracked });
		ExecutionManager mgr = start("[" + stored + "]\nauto = ias_Priority > 8\n",
			new String[] { "welredex.qa.server.autoRulesEvaluationPeriod", "100" });
		try {
			// the stored rules replace the file's section
			RuleExecutionGroupImpl g = group(mgr, stored);
			assertEquals(1, g.automaticRules.size());
			assertEquals(1, g.scheduledRules.size());
			assertEquals("ias_Priority > 5", new ExpressionNodeUnparser().unparse(
				((MessagePropertySQLRule)g.automaticRules.get(0)).source).trim());

			// Looking up an unknown client creates its group, with filter policy 2 and no rules.
			mgr.getRuleGroupId(other);
			RuleExecutionGroupImpl d = group(mgr, other);
			assertEquals(2, d.getDefaultFilterPolicy());
			assertEquals(0, d.automaticRules.size() + d.scheduledRules.size());

			// The tracked user's group appears with no lookup, so the test polls for it up to 100
			// times, 100 ms apart.
			for (int i = 0; i < 100 && group(mgr, tracked) == null; i++)
				Thread.sleep(100);
			assertTrue(group(mgr, tracked) != null);
		} finally {
			mgr.shutdown();
			// The ml_listening row would otherwise stay, and every later manager would give the
			// user a group.
			update("delete from ml_listening where ml_user = ?", new Object[] { tracked });
		}
	}

	@Test
	public void reloadedRulesReplaceTheRunningGroup() throws Exception {
		String c = unique("c"), o = unique("o");
		addMessage(c, o, 9, 1, 0, null, new String[0]);
		// The priority-9 message matches the section's > 5 but not the default's = 7, so the first
		// mark comes from the section.
		ExecutionManager mgr = start("[welredex.server.defaultRules]\nauto = ias_Priority = 7\n"
			+ "[" + c + "]\nauto = ias_Priority > 5\n",
			new String[] { "welredex.qa.server.autoRulesEvaluationPeriod", "100" });
		try {
			assertTrue(waitFor(NotifierTest.NOTIFIED, new Object[] { c }, c));
			// stored rules replace the running group, and run
			update("insert into ml_qa_global_props (client, name, value) values (?, 'welredex.qa.server.rules', ?)",
				new Object[] { c, "auto = ias_Priority < 5" });
			// Under < 5 the priority-9 message no longer matches. The priority-1 message added
			// next does match, and marks the client again.
			assertNotNotifiedAfterReload(mgr, c);
			addMessage(c, o, 1, 1, 0, null, new String[0]);
			assertTrue(waitFor(NotifierTest.NOTIFIED, new Object[] { c }, c));
			// without stored rules the default's replace them
			update("delete from ml_qa_global_props where client = ?", new Object[] { c });
			// Once the stored row is deleted, the client's rules are the default's = 7, which
			// neither message matches. The file section's > 5 would have matched priority 9, so
			// the section is not what is used.
			assertNotNotifiedAfterReload(mgr, c);
		} finally {
			mgr.shutdown();
		}
	}

	/** Reloads the client's rules and checks that no group marks the client for a while. */
	private static void assertNotNotifiedAfterReload(ExecutionManager mgr, String c) throws Exception {
		// After the reload, the first second lets an evaluation already under way finish its mark,
		// and the clear removes it. The next second, ten evaluation periods of 100 ms, must then
		// pass with no new mark.
		mgr.processRulesFromRepository(c);
		// an evaluation under way may still mark the client
		Thread.sleep(1000);
		mgr.notifierEngine.clearNotificationForUser(c);
		Thread.sleep(1000);
		assertFalse(select(NotifierTest.NOTIFIED, new Object[] { c }).contains(c));
	}

	@Test
	public void clientsLookedUpTogetherEachGetOneGroup() throws Exception {
		// Four threads look up 20000 distinct names each, 80000 in all, at the same time. An
		// exception in any thread is kept in failed[0] and checked after join.
		final ExecutionManager mgr = start("", new String[] { "welredex.qa.server.autoRulesEvaluationPeriod", "600000" });
		final String prefix = unique("n");
		final Exception[] failed = new Exception[1];
		Thread[] threads = new Thread[4];
		try {
			for (int t = 0; t < threads.length; t++) {
				// Thread t covers names from t × 20000 to t × 20000 + 19999; for example, thread 2
				// handles 40000 to 59999.
				final int first = t * 20000;
				threads[t] = new Thread() {
					public void run() {
						try {
							for (int i = first; i < first + 20000; i++)
								mgr.getRuleGroupId(prefix + i);
						} catch (Exception e) {
							failed[0] = e;
						}
					}
				};
				threads[t].start();
			}
			for (int t = 0; t < threads.length; t++)
				threads[t].join();
			assertEquals(null, failed[0]);
			for (int i = 0; i < threads.length * 20000; i++)
				assertTrue(group(mgr, prefix + i) != null);
		} finally {
			mgr.shutdown();
		}
	}
}
