package welredex.message.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 2: per-client rules stored in ml_qa_global_props; clients without rules, and the users the
 * host tracks, get the default group.
 */
public class RepositoryRulesTest extends RulesTestSupport {

	@Test
	public void loadsStoredRulesAndGivesOthersTheDefault() throws Exception {
		String stored = unique("stored"), other = unique("other"), tracked = unique("tracked");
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

			mgr.getRuleGroupId(other);
			RuleExecutionGroupImpl d = group(mgr, other);
			assertEquals(2, d.getDefaultFilterPolicy());
			assertEquals(0, d.automaticRules.size() + d.scheduledRules.size());

			for (int i = 0; i < 100 && group(mgr, tracked) == null; i++)
				Thread.sleep(100);
			assertTrue(group(mgr, tracked) != null);
		} finally {
			mgr.shutdown();
			update("delete from ml_listening where ml_user = ?", new Object[] { tracked });
		}
	}
}
