/*
 * Drives HostSynchronization.synchronize for made-up users, feeding pipe-separated upload lines
 * and comparing the printed download, and checks stored rows through TestServer queries. One
 * TestServer is started for the class and kept in a static field; two tests shut it down and put a
 * new one into that field, so the tests that follow them still find a running server. The rules
 * file passes priority 5 and above by default, plus sections for the clients today and otheryear
 * that depend on the current date. id() gives every test fresh user and message ids, so earlier
 * rows never match.
 */
package welredex.message.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import welredex.FreshDatabase;
import welredex.message.MessageResources;
import welredex.message.rules.ExecutionManager;
import welredex.message.rules.FilterTask;
import welredex.message.rules.RuleProcessingException;
import welredex.message.rules.StagingTask;
import welredex.message.server.TestServer;
import welredex.ml.script.DBConnectionContext;
import welredex.ml.script.HostSynchronization;
import welredex.ml.script.ServerContext;
import welredex.ml.script.SynchronizationException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.io.StringReader;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The scripts the synchronization server calls, run in the host's order by the host stand-in on a
 * started server whose rules let through messages of priority 5 and more.
 */
public class SynchronizationTest {
	static TestServer server;
	static String rules;

	@BeforeClass
	public static void start() throws Exception {
		// Kept so that a test which stops the server can start it again with the same rules.
		rules = rules("");
		server = new TestServer(new Properties[0], rules);
	}

	/** The class's rules with more sections: the clients today and otheryear get rules on the date. */
	static String rules(String sections) throws Exception {
		Date now = new Date();
		String year = new SimpleDateFormat("yyyy").format(now);
		// Locale.ENGLISH gives English weekday names whatever the JVM's default locale is.
		String day = " and ias_CurrentDayOfWeek = '" + new SimpleDateFormat("EEEE", Locale.ENGLISH).format(now) + "'\n";
		// If the current year is Y, today's rule needs year Y and today's weekday, while
		// otheryear's needs Y - 1, which never holds.
		return write("[welredex.server.defaultRules]\nauto = ias_Priority >= 5\n"
			+ "[today]\nauto = ias_CurrentYear = " + year + day
			+ "[otheryear]\nauto = ias_CurrentYear = " + (Integer.parseInt(year) - 1) + day + sections);
	}

	@AfterClass
	public static void stop() {
		server.context.shutdown();
	}

	static String write(String text) throws Exception {
		File f = File.createTempFile("welredex", ".txt");
		f.deleteOnExit();
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return f.getPath();
	}

	/** One synchronization of user uploading the rows; returns the printed download. */
	static String sync(String user, String upload) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Connection c = new ServerContext(FreshDatabase.serverProperties()).makeConnection();
		try {
			HostSynchronization.synchronize(new DBConnectionContext(c), user,
				new BufferedReader(new StringReader(upload)), new PrintStream(out, true, "UTF-8"));
		} finally {
			c.close();
		}
		return out.toString("UTF-8");
	}

	static String q(String sql, String arg) throws Exception {
		return TestServer.query(sql, new Object[] { arg });
	}

	static String id(String name) {
		return name + System.nanoTime();
	}

	@Test
	public void uploadStoresMessagesStatusesPropertiesAndDeliveries() throws Exception {
		String a = id("a"), b = id("b"), m = id("m"), d = id("d");
		// Line forms: message|id|address|priority|text, property|insert or
		// update|name|modifiers|value, property|delete|name, and
		// delivery|id|address|client|status|verbiage.
		sync(a, "message|" + m + "|Q" + b + "\\inbox|7|hello\n"
			+ "property|insert|color|0|red\nproperty|insert|size|0|9\n"
			+ "property|update|color|1|blue\nproperty|delete|size\n"
			+ "delivery|" + d + "|Qx\\q|" + a + "|60|done\n");
		// The client comes from the address Q<b>\inbox, the originator is the uploading user a,
		// and the status is 1.
		assertEquals(b + " " + a + " 1 hello", q("select client || ' ' || originator || ' ' || status"
			+ " || ' ' || convert_from(content, 'UTF8') from ml_qa_messages where msgid = ?", m));
		// color was inserted with 0 and red and then updated to 1 and blue; size was inserted and
		// then deleted, so it has no row.
		assertEquals("1 blue", q("select modifiers || ' ' || value from ml_qa_global_props"
			+ " where client = ? and name = 'color'", a));
		assertNull(q("select value from ml_qa_global_props where client = ? and name = 'size'", a));
		assertEquals(a + " 60 done", q("select client || ' ' || status || ' ' || verbiage"
			+ " from ml_qa_delivery where msgid = ?", d));
		assertNull(q("select msgid from ml_qa_repository_staging where originator = ?", a));

		// the addressee reports the message received: a status for its originator
		sync(b, "status|" + m + "|received\n");
		// The addressee's received status goes back to the message: its client becomes the
		// originator a and its status 60.
		assertEquals(a + " 60", q("select client || ' ' || status from ml_qa_messages where msgid = ?", m));
		assertNull(q("select msgid from ml_qa_status_staging where msgid = ? and mluser is null", m));
	}

	@Test
	public void downloadStagesWhatTheRulesLetThrough() throws Exception {
		String a = id("a"), b = id("b"), urgent = id("m"), later = id("m");
		// Priority 9 passes the default rule of 5 and more; priority 1 does not, so b's download
		// holds only urgent.
		sync(a, "message|" + urgent + "|Q" + b + "\\q|9|now\nmessage|" + later + "|Q" + b + "\\q|1|later\n");
		assertEquals("message|" + urgent + "|Q" + b + "\\q|" + a + "|pending|now\n", sync(b, ""));

		sync(b, "status|" + urgent + "|received\nstatus|" + later + "|received\n");
		// Only urgent was delivered, so a gets only urgent's status; the next sync of a shows it
		// was handed out once.
		assertEquals("status|" + urgent + "|received\n", sync(a, ""));
		assertEquals("", sync(a, ""));
	}

	@Test
	public void endOfSynchronizationConfirmsAndClears() throws Exception {
		String a = id("a"), b = id("b"), m = id("m");
		sync(a, "message|" + m + "|Q" + b + "\\q|9|x\n");
		// Polled for up to about 20 s until b's notification row appears.
		assertEquals(b, TestServer.waitFor("select name from ml_qa_notifications where name = ?", new Object[] { b }));

		assertTrue(sync(b, "").startsWith("message|" + m + "|"));
		// After b's download the delivery row has syncstatus 1, and both b's staging rows and its
		// notification are gone.
		assertEquals("1", q("select syncstatus from ml_qa_delivery where msgid = ?", m));
		assertNull(q("select msgid from ml_qa_repository_staging where mluser = ?", b));
		assertNull(q("select name from ml_qa_notifications where name = ?", b));
		assertEquals("", sync(b, ""));
	}

	@Test
	public void aScheduledRuleLetsItsMessageGoAtTheFirstSynchronizationAfterItFired() throws Exception {
		String a = id("a"), b = id("b"), urgent = id("m"), later = id("m");
		// the class's server again, with b's rules: the schedule fires 4 s after the start, then every 4 s
		long started = System.currentTimeMillis();
		server.context.shutdown();
		// For b, priority above 5 passes at once, and priority 2 to 5 passes only after the
		// 4-second schedule fires.
		server = new TestServer(new Properties[0], rules("[" + b + "]\nauto = ias_Priority > 5\n"
			+ "every 4 seconds = ias_Priority <= 5 and ias_Priority > 1\n"));
		long running = System.currentTimeMillis();

		sync(a, "message|" + urgent + "|Q" + b + "\\q|7|now\nmessage|" + later + "|Q" + b + "\\q|3|later\n");
		assertEquals("message|" + urgent + "|Q" + b + "\\q|" + a + "|pending|now\n", sync(b, ""));
		// If 4 s have already passed, the schedule may have let later through, and this test's
		// premise no longer holds.
		assertTrue("the schedule may have fired", System.currentTimeMillis() - started < 4000);

		// Sleeps until 4.5 s after the new server started, 0.5 s past the first firing; Math.max
		// keeps the value from going negative, which Thread.sleep rejects.
		Thread.sleep(Math.max(0, running + 4500 - System.currentTimeMillis()));
		assertEquals("message|" + later + "|Q" + b + "\\q|" + a + "|pending|later\n", sync(b, ""));
	}

	@Test
	public void rulesOnTheCurrentDateRunOnTheDatabase() throws Exception {
		String a = id("a"), now = id("m"), never = id("m");
		// Both messages have priority 1, below the default rule, so only the date rules of today
		// and otheryear can let them through.
		sync(a, "message|" + now + "|Qtoday\\q|1|x\nmessage|" + never + "|Qotheryear\\q|1|y\n");
		assertEquals("message|" + now + "|Qtoday\\q|" + a + "|pending|x\n", sync("today", ""));
		assertEquals("", sync("otheryear", ""));
	}

	@Test
	public void scriptsBeforeTheServerStartReportTheUninitializedEngine() throws Exception {
		String text = MessageResources.Keys.UNINITIALIZED_RULE_ENGINE.toString();
		// no server thread may see the null engine: the class's server stops, and starts again after
		server.context.shutdown();
		// With mgr null, each of the three entry points below must throw the
		// UNINITIALIZED_RULE_ENGINE text.
		ExecutionManager.mgr = null;
		Connection c = FreshDatabase.connect();
		try {
			DBConnectionContext ctx = new DBConnectionContext(c);
			try {
				new SynchronizationTask(ctx).uploadedMessages(null, "u");
				fail();
			} catch (SynchronizationException e) {
				assertEquals(text, e.getMessage());
			}
			try {
				new StagingTask(ctx).stageMessagesFromClient("u", null);
				fail();
			} catch (RuleProcessingException e) {
				assertEquals(text, e.getMessage());
			}
			try {
				new FilterTask(ctx).filterMessages(null, "u");
				fail();
			} catch (RuleProcessingException e) {
				assertEquals(text, e.getMessage());
			}
		} finally {
			c.close();
			// In finally, so the class's server runs again for later tests even when an assertion
			// here failed.
			server = new TestServer(new Properties[0], rules);
		}
	}
}
