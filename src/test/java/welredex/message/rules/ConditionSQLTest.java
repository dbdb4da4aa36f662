/*
 * Checks that rule conditions, turned into SQL by the notifier engine, select exactly the expected
 * messages of one client. Four messages are stored for client c, plus one for another client that
 * the client = ? base condition must exclude. Client c also gets the client-level properties
 * region and ias_Network.region. The rule loaded from the section text is checked first, then each
 * hand-parsed condition. A second test checks the parser's grouping by bracketing the unparsed
 * tree.
 */
package welredex.message.rules;

import static org.junit.Assert.assertEquals;

import java.sql.Timestamp;
import java.util.Vector;

import org.junit.Test;

/**
 * A condition becomes SQL that selects on PostgreSQL exactly the client's messages that
 * match, with message properties through the schema's functions.
 */
public class ConditionSQLTest extends RulesTestSupport {

	@Test
	public void conditionsSelectExactlyTheMatchingMessages() throws Exception {
		String c = unique("cond"), hq = unique("hq_"), past = unique("x");
		update("insert into ml_qa_global_props (client, name, value) values (?, 'region', 'north'),"
			+ " (?, 'ias_Network.region', 'north')", new Object[] { c, c });
		Timestamp expired = new Timestamp(System.currentTimeMillis() - 3600000);
		// The messages are m1 (priority 9, color red); m2 (originator hq_…, priority 3, color blue
		// and size 42); m3 (priority 3, expired an hour ago, region south); and m4 (priority 7,
		// status 60, syncstatus 1, no properties).
		String m1 = addMessage(c, past, 9, 1, 0, null, new String[] { "color", "red" });
		String m2 = addMessage(c, hq, 3, 1, 0, null, new String[] { "color", "blue", "size", "42" });
		String m3 = addMessage(c, past, 3, 1, 0, expired, new String[] { "region", "south" });
		String m4 = addMessage(c, past, 7, 60, 1, null, new String[0]);
		addMessage(unique("else"), past, 9, 1, 0, null, new String[] { "color", "red" });

		ExecutionManager mgr = start("[" + c + "]\nauto = ias_Priority > 5 or color = 'red'\n", new String[0]);
		try {
			RuleExecutionGroup g = (RuleExecutionGroup)mgr.ruleExecutionGroups.get(new UserRuleGroupId(c));
			// ias_Priority > 5 or color = 'red' picks m1 (9 and red) and m4 (7). m2 and m3 have
			// priority 3 and no red.
			assertEquals(set(new Object[] { m1, m4 }), select(mgr,
				new Vector(g.removeAccumulatedRulesFor(ExecutionManager.MSG_SYNC)), c));

			// region = 'north' matches m1, m2 and m4 through the client's property, but not m3,
			// whose own region south comes first. ias_Network.region reads the client's value for
			// all four. Null colors make not color in ('red') unknown for m3 and m4. In the
			// grouped case m1 passes the or through 9 * 2 >= 14 but fails not ias_Priority = 9.
			// Underscores in hq are escaped with ! so like matches them literally. Only m3 has an
			// expiry in the past.
			Object[][] cases = {
				{ "color = 'red'", new Object[] { m1 } },
				{ "region = 'north'", new Object[] { m1, m2, m4 } },
				{ "ias_Network.region = 'north'", new Object[] { m1, m2, m3, m4 } },
				{ "cast(size as integer) between 40 and 50", new Object[] { m2 } },
				{ "color is null", new Object[] { m3, m4 } },
				{ "not color in ('red')", new Object[] { m2 } },
				{ "(color like 'b%' or ias_Priority * 2 >= 14) and not ias_Priority = 9", new Object[] { m2, m4 } },
				{ "ias_Originator like '" + hq.replace("_", "!_") + "' escape '!'", new Object[] { m2 } },
				{ "ias_Status = ias_ReceivedState and ias_Uploaded = TRUE", new Object[] { m4 } },
				{ "ias_Expires < ias_CurrentTimestamp", new Object[] { m3 } },
			};
			ConditionParser parser = new ConditionParser();
			for (int i = 0; i < cases.length; i++) {
				MessagePropertySQLRule rule = new MessagePropertySQLRule();
				// Each condition becomes a lone MessagePropertySQLRule with the parsed tree as its
				// source, and is selected the same way as the loaded rules.
				rule.source = parser.parseCondition((String)cases[i][0]);
				Vector rules = new Vector();
				rules.add(rule);
				assertEquals((String)cases[i][0], set((Object[])cases[i][1]), select(mgr, rules, c));
			}
		} finally {
			mgr.shutdown();
		}
	}

	@Test
	public void groupsAsSQLDoes() throws Exception {
		// brackets each AND, OR and arithmetic node, so that the text shows the tree's grouping
		ExpressionNodeUnparser grouping = new ExpressionNodeUnparser() {
			public void unparse(ExpressionNode.AndOrNode n, StringBuffer sb) {
				sb.append('(');
				super.unparse(n, sb);
				sb.append(')');
			}

			public void unparse(ExpressionNode.ArithNode n, StringBuffer sb) {
				sb.append('(');
				super.unparse(n, sb);
				sb.append(')');
			}
		};
		// and binds tighter than or, and not applies only to the comparison after it. The -
		// operator and the / and * operators group left to right: a - b - c - d is ((a - b) - c) -
		// d.
		String[][] cases = {
			{ "x = 1 and y = 2 or z = 3", "((x = 1 and y = 2) or z = 3)" },
			{ "not x = 1 and y = 2", "(not x = 1 and y = 2)" },
			{ "a - b - c - d = 0", "(((a - b) - c) - d) = 0" },
			{ "a = b / c * d", "a = ((b / c) * d)" },
		};
		ConditionParser parser = new ConditionParser();
		for (int i = 0; i < cases.length; i++)
			assertEquals(cases[i][0], cases[i][1], grouping.unparse(parser.parseCondition(cases[i][0])));
	}

	/** The client's messages that the rules select, through the engines' own SQL. */
	private static java.util.Set select(ExecutionManager mgr, Vector rules, String client) throws Exception {
		// The client is the only parameter of the base condition client = ?. The returned SQL is
		// appended to a query over ml_qa_messages, which must list the messages addMessage wrote
		// to the repository and delivery tables.
		Object[] params = new Object[] { client };
		String sql = mgr.notifierEngine.prepareCondition(new UserRuleGroupId(client), rules,
			"client = ?", params, 1);
		return select("select msgid from ml_qa_messages where " + sql, params);
	}
}
