/*
 * Tests the server launcher started in two ways: in the same JVM through TestServer, which passes
 * its files in welredex.qa.server.* system properties, and as a child JVM given command-line
 * options. Each test follows connector state rows in ml_qa_global_props through
 * TestServer.waitForState; in these assertions "1" follows opening, "2" follows shutdown and "3"
 * follows a pause. The field server holds the in-process server so that stop() can shut it down
 * after each test. System properties set for a launch are cleared in finally blocks so later tests
 * start without them.
 */
package welredex.message.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import welredex.FreshDatabase;
import welredex.message.connector.Connector;
import welredex.message.connector.ConnectorRepository;
import welredex.message.msg.TextMessageMA;
import welredex.message.rules.ExecutionManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Iterator;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

public class LauncherStartTest {
	/**
	 * A relative path, resolved against the working directory; the child JVM started by launch()
	 * inherits that directory from ProcessBuilder.
	 */
	private static final String RULES = "config/rules.ini";
	private TestServer server;

	@After
	public void stop() {
		// Null when the constructor threw, or when a test already shut the server down itself and
		// cleared the field.
		if (server != null)
			server.context.shutdown();
		server = null;
	}

	/**
	 * Startup type "1" opens the connector at start and "2" leaves it closed, as the first test
	 * shows with start1 and manual1.
	 */
	private static Properties group(String address, String startupType) {
		return TestServer.props(new String[] { "welredex.connector.address", address,
			"welredex.connector.nativeConnection", "welredex.message.connector.group.GroupConnector",
			"welredex.connector.startupType", startupType, "welredex.qa.member.nobody", "" });
	}

	@Test
	public void hostStartOpensConnectorsAndRulesAndShutdownClosesThem() throws Exception {
		// One connector of each startup type, so the test can tell opened connectors from ones
		// only registered.
		server = new TestServer(new Properties[] { group("start1", "1"), group("manual1", "2") }, RULES);
		assertEquals("1", TestServer.waitForState("start1", "1"));
		assertEquals("1", TestServer.waitForState("welredex.server", "1"));
		assertTrue(ExecutionManager.mgr.hasAnyRules());
		assertTrue(ExecutionManager.mgr.connectors.exists("manual1"));
		// manual1 is known to the repository but was never opened, so no state row exists for it
		// and query returns null.
		assertEquals(null, TestServer.query("select value from ml_qa_global_props where client = 'manual1'", new Object[0]));

		// Shut down here and clear the field so that stop() does not shut the same context down a
		// second time.
		server.context.shutdown();
		server = null;
		// If "2" never appears within about 20 s, waitForState returns the last stored value, so
		// the failure shows the actual state.
		assertEquals("2", TestServer.waitForState("start1", "2"));
		assertEquals("2", TestServer.waitForState("welredex.server", "2"));
	}

	@Test
	public void hostStartReportsMissingFiles() throws Exception {
		// The connector file really exists, so each failing start below lacks only the one file it
		// names.
		String connector = TestServer.write(group("missing1", "1"));
		assertStartFails(FreshDatabase.serverProperties(), "/no/such/connector.properties", RULES,
			"Connector properties file /no/such/connector.properties not found");
		assertStartFails(FreshDatabase.serverProperties(), connector, "/no/such/rules.ini",
			"/no/such/rules.ini");
		// Only the server properties file is set here; the earlier calls already cleared the other
		// two properties.
		System.setProperty("welredex.qa.server.propertiesFile", "/no/such/server.properties");
		try {
			new Launcher(new welredex.ml.script.ServerContext(FreshDatabase.serverProperties()));
			fail();
		} catch (Launcher.LauncherException e) {
			assertEquals("Server properties file /no/such/server.properties not found", e.getMessage());
		} finally {
			TestServer.clearProperties();
		}
	}

	/**
	 * Expects the Launcher constructor to throw a LauncherException whose message contains text;
	 * the message itself is the assertion's failure text. The finally block clears the properties
	 * even when fail() throws.
	 */
	private static void assertStartFails(Properties server, String connectors, String rules, String text) throws Exception {
		System.setProperty("welredex.qa.server.propertiesFile", TestServer.write(server));
		System.setProperty("welredex.qa.server.connectorPropertiesFiles", connectors);
		System.setProperty("welredex.qa.server.transmissionRulesFile", rules);
		try {
			new Launcher(new welredex.ml.script.ServerContext(server));
			fail();
		} catch (Launcher.LauncherException e) {
			assertTrue(e.getMessage(), e.getMessage().indexOf(text) != -1);
		} finally {
			TestServer.clearProperties();
		}
	}

	@Test
	public void commandLineStartStopsOnSigtermClosingConnectors() throws Exception {
		File log = File.createTempFile("launcher", ".log");
		log.deleteOnExit();
		Properties server = FreshDatabase.serverProperties();
		// A server id of its own, so the state row of this child's server connector can be told
		// apart from others.
		server.setProperty("welredex.qa.server.id", "cmdserver1");
		// The server properties file is passed with an "@" prefix, the connector file after -cf
		// and the rules file after -xf.
		Process p = launch(new String[] { "@" + TestServer.write(server),
			"-cf", TestServer.write(group("cmdline1", "1")), "-xf", RULES }, log);
		try {
			assertEquals("1", TestServer.waitForState("cmdline1", "1"));
			// the server connector opens last, just before the shutdown listener is registered
			assertEquals("1", TestServer.waitForState("cmdserver1", "1"));
			// Gives the child time to register its shutdown listener after the server connector
			// opens, before destroy() ends it.
			Thread.sleep(500);
		} finally {
			p.destroy();
		}
		// Waits for the child to exit before reading the state; the exit code is not checked.
		p.waitFor();
		// The child's whole output becomes the failure message if cmdline1 was not closed.
		assertEquals(read(new FileInputStream(log)), "2", TestServer.waitForState("cmdline1", "2"));
	}

	@Test
	public void commandLineUnknownOptionPrintsUsage() throws Exception {
		File log = File.createTempFile("launcher", ".log");
		log.deleteOnExit();
		Process p = launch(new String[] { "-x" }, log);
		// An unknown option makes the launcher print its usage and exit with status 0.
		assertEquals(0, p.waitFor());
		String out = read(new FileInputStream(log));
		assertTrue(out, out.indexOf("-cf <filename>") != -1);
	}

	private static Process launch(String[] args, File log) throws Exception {
		// Four fixed slots (java binary, -cp, the class path, the main class) come before the
		// launcher's own arguments.
		String[] cmd = new String[args.length + 4];
		cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = "welredex.message.server.Launcher";
		System.arraycopy(args, 0, cmd, 4, args.length);
		// Standard error is merged into standard output and both go to the log file, so the test
		// reads one file afterwards.
		return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
	}

	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Copies until read returns -1; toString then decodes with the platform's default charset.
		for (int n; (n = in.read(buf)) != -1; )
			out.write(buf, 0, n);
		return out.toString();
	}

	@Test
	public void systemMessagesControlConnectors() throws Exception {
		// a connector defined in the store, as the admin tool defines them
		Connection c = FreshDatabase.connect();
		try {
			Properties p = group("control1", "1");
			// One insert per connector setting, all under client control1, the way a file's
			// settings become rows.
			Iterator it = p.keySet().iterator();
			while (it.hasNext()) {
				String name = (String) it.next();
				PreparedStatement ps = c.prepareStatement("insert into ml_qa_global_props (client, name, value) values (?, ?, ?)");
				ps.setString(1, "control1");
				ps.setString(2, name);
				ps.setString(3, p.getProperty(name));
				ps.executeUpdate();
			}
		} finally {
			c.close();
		}
		// and one defined by a connector file
		server = new TestServer(new Properties[] { group("file1", "1") }, RULES);
		ConnectorRepository connectors = ExecutionManager.mgr.connectors;
		assertEquals("1", TestServer.waitForState("control1", "1"));
		assertEquals("1", TestServer.waitForState("file1", "1"));

		server.env.sendServerSystemMessage("PauseConnector", "control1");
		// After each send the first connector at address welredex.server is told through
		// notifySender, and the test counts on this to get the new message handled.
		notifyServer();
		assertEquals("3", TestServer.waitForState("control1", "3"));

		// a wrong password is refused: the connector stays paused
		TextMessageMA msg = new TextMessageMA();
		msg.setText("<actions><ResumeConnector><client>control1</client></ResumeConnector></actions>");
		msg.setStringProperty("ias_ServerPassword", "wrong");
		server.env.sendMessage(msg, "welredex.server\\system", "welredex.server", 0);
		notifyServer();
		// Waits for the refused message to reach status 60 first; without that, state "3" would
		// hold merely because the message was not handled yet.
		assertEquals("1", TestServer.waitFor("select 1 from ml_qa_messages where msgid = ? and status = 60",
			new Object[] { msg.getMessageID() }));
		assertEquals("3", TestServer.waitForState("control1", "3"));

		server.env.sendServerSystemMessage("ResumeConnector", "control1");
		notifyServer();
		assertEquals("1", TestServer.waitForState("control1", "1"));

		// the admin tool's restart: the action names the connector as its text; the file's
		// connector opens again with its file's settings
		Connector before = connectors.get("control1");
		server.env.sendServerXMLMessage("<actions><CloseConnector>file1</CloseConnector><OpenConnector>file1</OpenConnector>"
			+ "<CloseConnector>control1</CloseConnector><OpenConnector>control1</OpenConnector></actions>");
		notifyServer();
		// Polls up to 100 times 200 ms, about 20 s, until the repository holds a different object
		// for control1.
		for (int i = 0; i < 100 && connectors.get("control1") == before; i++)
			Thread.sleep(200);
		assertNotSame(before, connectors.get("control1"));
		assertEquals("1", TestServer.waitForState("control1", "1"));
		assertEquals("1", TestServer.waitForState("file1", "1"));
	}

	private static void notifyServer() throws Exception {
		// Takes the first connector at that address; if none were registered this throws
		// ArrayIndexOutOfBoundsException.
		ExecutionManager.mgr.connectors.getByAddress("welredex.server")[0].notifySender();
	}
}
