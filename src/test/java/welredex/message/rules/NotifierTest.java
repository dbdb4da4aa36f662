/*
 * Drives the notifier through an ExecutionManager and watches ml_qa_notifications, where a row
 * named after a client marks it. The automatic evaluation period of 600000 ms is far longer than
 * the test's waits, so marks come from triggerNotificationCheck and from the one-second schedule.
 * Clearing a client's notification and FilterTask.confirmMessages each remove the row.
 */
package welredex.message.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import welredex.FreshDatabase;
import welredex.ml.script.DBConnectionContext;
import welredex.ml.script.InOutInteger;

import java.sql.Connection;
import java.util.Arrays;

import org.junit.Test;

/**
 * A waiting message that a client's automatic rule lets through makes the notifier mark
 * the client; a scheduled rule does so when its schedule fires.
 */
public class NotifierTest extends RulesTestSupport {

	static final String NOTIFIED = "select name from ml_qa_notifications where name = ?";

	@Test
	public void marksClientsWithMatchingMessages() throws Exception {
		String a = unique("a"), b = unique("b"), s = unique("s"), o = unique("o");
		// a and s each have a priority-9 message that passes > 5; b's message at priority 1 does
		// not.
		addMessage(a, o, 9, 1, 0, null, new String[0]);
		addMessage(b, o, 1, 1, 0, null, new String[0]);
		addMessage(s, o, 9, 1, 0, null, new String[0]);
		ExecutionManager mgr = start("[" + a + "]\nauto = ias_Priority > 5\n"
			+ "[" + b + "]\nauto = ias_Priority > 5\n"
			+ "[" + s + "]\nevery 1 seconds = ias_Priority > 5\n",
			new String[] { "welredex.qa.server.autoRulesEvaluationPeriod", "600000" });
		try {
			mgr.triggerNotificationCheck(Arrays.asList(new String[] { b, a }).iterator());
			assertTrue(waitFor(NOTIFIED, new Object[] { a }, a));
			// b was checked too, but its only message fails the rule, so no row appears for it.
			assertFalse(select(NOTIFIED, new Object[] { b }).contains(b));

			assertTrue(waitFor(NOTIFIED, new Object[] { s }, s));
			// marked again when the schedule fires again, not only when the rules were loaded
			mgr.notifierEngine.clearNotificationForUser(s);
			assertTrue(waitFor(NOTIFIED, new Object[] { s }, s));

			mgr.notifierEngine.clearNotificationForUser(a);
			assertFalse(select(NOTIFIED, new Object[] { a }).contains(a));
		} finally {
			mgr.shutdown();
		}
	}

	@Test
	public void confirmingClearsTheRulesetsNotificationAndConfirmsItsMessages() throws Exception {
		String c = unique("c"), o = unique("o");
		String msgid = addMessage(c, o, 9, 1, 2, null, new String[0]);
		ExecutionManager mgr = start("[" + c + "]\nauto = ias_Priority > 5\n",
			new String[] { "welredex.qa.server.autoRulesEvaluationPeriod", "600000" });
		Connection conn = FreshDatabase.connect();
		try {
			update("insert into ml_qa_notifications (name) values (?)", new Object[] { c });
			// The notification row was inserted by hand. Confirming for client c over a direct
			// connection must delete it and move the message's syncstatus from 2 to 1.
			new FilterTask(new DBConnectionContext(conn)).confirmMessages(new InOutInteger(1), unique("device"), c, null, null);
			assertFalse(select(NOTIFIED, new Object[] { c }).contains(c));
			assertEquals(set(new Object[] { "1" }),
				select("select syncstatus from ml_qa_delivery where msgid = ?", new Object[] { msgid }));
		} finally {
			conn.close();
			mgr.shutdown();
		}
	}
}
