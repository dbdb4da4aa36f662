package welredex.message.rules;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Messages matching the delete rules are deleted when the delete group runs, the rules
 * coming from the stored row, else the deleteRules setting, else a [system:delete] section,
 * else the built-in rule.
 */
public class DeleteRulesTest extends RulesTestSupport {

	static final String STORED = "select msgid from ml_qa_repository where originator = ?";

	@Test
	public void deletesMessagesMatchingEachSourceOfDeleteRules() throws Exception {
		// built-in: final and synchronized
		String o = unique("o");
		addMessage(unique("c"), o, 1, 60, 1, null, new String[0]);
		String unsynced = addMessage(unique("c"), o, 1, 60, 0, null, new String[0]);
		String pending = addMessage(unique("c"), o, 1, 1, 1, null, new String[0]);
		run("", new String[0], o, new Object[] { unsynced, pending });

		// a [system:delete] section wins over the setting, which the stored row wins over
		String deleteClient = unique("del");
		String[] origs = { unique("sec"), unique("set"), unique("row") };
		for (int i = 0; i < 6; i++)
			addMessage(unique("c"), origs[i % 3], 1, 1, 0, null, new String[0]);
		String[] setting = { "welredex.qa.server.deleteRulesClient", deleteClient,
			"welredex.qa.server.deleteRules", "auto = ias_Originator = '" + origs[1] + "'" };
		run("[system:delete]\nauto = ias_Originator = '" + origs[0] + "'\n", setting, origs[0], new Object[0]);
		assertEquals(2, select(STORED, new Object[] { origs[1] }).size());
		update("insert into ml_qa_global_props (client, name, value) values (?, 'welredex.qa.server.deleteRules', ?)",
			new Object[] { deleteClient, "auto = ias_Originator = '" + origs[2] + "'" });
		run("", setting, origs[2], new Object[0]);
		assertEquals(2, select(STORED, new Object[] { origs[1] }).size());
		update("delete from ml_qa_global_props where client = ?", new Object[] { deleteClient });
		run("", setting, origs[1], new Object[0]);
	}

	/** Runs a manager until originator's messages are down to the remaining ones. */
	private static void run(String rules, String[] settings, String originator, Object[] remaining) throws Exception {
		String[] s = new String[settings.length + 2];
		System.arraycopy(settings, 0, s, 0, settings.length);
		s[settings.length] = "welredex.qa.server.autoRulesEvaluationPeriod";
		s[settings.length + 1] = "100";
		ExecutionManager mgr = start(rules, s);
		try {
			for (int i = 0; i < 100 && select(STORED, new Object[] { originator }).size() > remaining.length; i++)
				Thread.sleep(100);
			assertEquals(set(remaining), select(STORED, new Object[] { originator }));
		} finally {
			mgr.shutdown();
		}
	}
}
