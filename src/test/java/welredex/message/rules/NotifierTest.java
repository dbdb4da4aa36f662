package welredex.message.rules;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Job 4: a waiting message that a client's automatic rule lets through makes the notifier mark
 * the client; a scheduled rule does so when its schedule fires.
 */
public class NotifierTest extends RulesTestSupport {

	static final String NOTIFIED = "select name from ml_qa_notifications where name = ?";

	@Test
	public void marksClientsWithMatchingMessages() throws Exception {
		String a = unique("a"), b = unique("b"), s = unique("s"), o = unique("o");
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
}
