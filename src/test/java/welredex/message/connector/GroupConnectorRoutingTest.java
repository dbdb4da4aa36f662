package welredex.message.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import welredex.message.MessageBean;
import welredex.message.StatusCodes;
import welredex.message.StatusResult;
import welredex.message.msg.TextMessageMA;
import welredex.message.qa.QAMessage;
import welredex.message.qarepository.QAMessageHelper;
import welredex.message.repository.PropertyRepository;
import welredex.message.rules.ExecutionManager;
import welredex.message.server.TestServer;

import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Messages routed through the group, forward and a failing connector of a server started as the
 * host starts it. The connectors poll every ten minutes, so each pick-up within the test's wait
 * comes from notifySender.
 */
public class GroupConnectorRoutingTest implements StatusCodes {
	private static TestServer server;

	@BeforeClass
	public static void start() throws Exception {
		Properties group = TestServer.props(new String[] { "welredex.connector.address", "grp1",
			"welredex.connector.nativeConnection", "welredex.message.connector.group.GroupConnector",
			"welredex.qa.member.member1", "", "welredex.qa.member.member2\\box", "",
			"welredex.connector.pollingFrequency", "600000" });
		Properties incoming = TestServer.props(new String[] { "welredex.connector.address", "grpin1",
			"welredex.connector.nativeConnection", "welredex.message.connector.group.GroupConnector",
			"welredex.qa.member.member3", "", "welredex.connector.incoming.address", "inbox1\\in",
			"welredex.connector.pollingFrequency", "600000" });
		Properties failing = TestServer.props(new String[] { "welredex.connector.address", "failing1",
			"welredex.connector.nativeConnection", FailingConnection.class.getName(),
			"welredex.connector.outgoing.deadMessageAddress", "dead1\\msgs",
			"welredex.connector.pollingFrequency", "600000" });
		server = new TestServer(new Properties[] { group, incoming, failing }, "config/rules.ini");
	}

	@AfterClass
	public static void stop() {
		server.context.shutdown();
	}

	private static void notify(String address) throws Exception {
		ExecutionManager.mgr.connectors.getByAddress(address)[0].notifySender();
	}

	/** The message stored at address once it is there. */
	private static QAMessage waitForMessage(String address) throws Exception {
		String id = TestServer.waitFor("select msgid from ml_qa_messages where address = ?", new Object[] { "Q" + address });
		assertNotNull("no message at " + address, id);
		MessageBean bean = server.env.getMessageRepository().getFirstByCondition(
			"msgid = ? and address = ?", new Object[] { id, "Q" + address }, null);
		return QAMessageHelper.toMessage(bean, true);
	}

	private static String statusCodes(String msgId) throws Exception {
		return TestServer.waitFor("select string_agg(statuscode::text, ',' order by seqno) from ml_qa_status_history"
			+ " where msgid = ? having count(*) > 0", new Object[] { msgId });
	}

	@Test
	public void groupFansOutEachMessageToItsMembers() throws Exception {
		String id = server.send("grp1\\news", "hello", new Object[] { "color", "red" });
		notify("grp1");
		QAMessage copy = waitForMessage("member1\\news");
		assertEquals("hello", ((welredex.message.qa.QATextMessage) copy).getText());
		assertEquals("red", copy.getStringProperty("color"));
		assertEquals("grp1", copy.getStringProperty("ias_Originator"));
		waitForMessage("member2\\box");
		assertEquals("" + MESSAGE_FORWARDED, statusCodes(id));
		assertEquals("1", TestServer.waitFor("select 1 from ml_qa_messages where msgid = ? and status = 60", new Object[] { id }));
	}

	@Test
	public void inboundTakesIncomingAddressAndLinksRepliesToSentMessages() throws Exception {
		String first = server.send("grpin1\\q", "question", new Object[] { "ias_OriginalToAddress", "asker1\\answers" });
		notify("grpin1");
		waitForMessage("inbox1\\in");

		TextMessageMA reply = new TextMessageMA();
		reply.setText("answer");
		reply.setInReplyToID(first);
		server.env.sendMessage(reply, "grpin1\\q", "tester", 0);
		notify("grpin1");
		String replyCopy = TestServer.waitFor("select msgid from ml_qa_messages where address = ? order by seqno offset 1",
			new Object[] { "Qinbox1\\in" });
		assertNotNull(replyCopy);
		QAMessage copy = QAMessageHelper.toMessage(server.env.getMessageRepository().get(replyCopy), true);
		assertEquals(first, copy.getInReplyToID());
		assertEquals("asker1\\answers", copy.getReplyToAddress());
	}

	@Test
	public void forwardActionForwardsAClientsMessages() throws Exception {
		// what the admin tool's Forward action stores and sends
		PropertyRepository props = server.env.getPropertyRepository();
		props.set("fwd1", "welredex.qa.forwardClient", "dest1");
		props.set("fwd1", "welredex.qa.forwardAddress", "fwdbox");
		props.set("fwd1", "welredex.connector.nativeConnection", "welredex.message.connector.forward.ForwardConnector");
		props.set("fwd1", "welredex.connector.address", "fwd1");
		props.set("fwd1", "welredex.connector.id", "Forwarding fwd1");
		props.set("fwd1", "welredex.connector.pollingFrequency", "600000");
		server.env.sendServerSystemMessage("CloseConnector", "fwd1");
		server.env.sendServerSystemMessage("OpenConnector", "fwd1");
		notify("welredex.server");
		assertEquals("1", TestServer.waitForState("fwd1", "1"));

		server.send("fwd1\\anything", "passed on", new Object[0]);
		notify("fwd1");
		assertEquals("passed on", ((welredex.message.qa.QATextMessage) waitForMessage("dest1\\fwdbox")).getText());
	}

	@Test
	public void sendIsRetriedWhileRetryAndFailedMessageGoesToDeadMessageAddress() throws Exception {
		String id = server.send("failing1\\x", "doomed", new Object[0]);
		notify("failing1");
		assertEquals("doomed", ((welredex.message.qa.QATextMessage) waitForMessage("dead1\\msgs")).getText());
		assertEquals(SERVICE_UNAVAILABLE + "," + ADDRESS_ERROR, statusCodes(id));
	}

	@Test
	public void statusReportsGoToTheStatusAddress() throws Exception {
		String id = server.send("grp1\\news", "tracked", new Object[] { "ias_StatusReportFrequency", Integer.valueOf(1),
			"ias_StatusAddress", "watcher1\\status" });
		notify("grp1");
		QAMessage report = waitForMessage("watcher1\\status");
		assertEquals(2, report.getIntProperty("ias_MessageType"));
		assertEquals(id, report.getInReplyToID());
		assertEquals(MESSAGE_FORWARDED, report.getIntProperty("statusCode"));

		// a status request sent later for the same message
		TextMessageMA query = new TextMessageMA();
		query.setInReplyToID(id);
		query.setIntProperty("ias_MessageType", 1);
		query.setIntProperty("ias_StatusReportFrequency", 3);
		query.setStringProperty("ias_StatusAddress", "watcher1\\asked");
		server.env.sendMessage(query, "grp1\\news", "tester", 0);
		notify("grp1");
		report = waitForMessage("watcher1\\asked");
		assertEquals(id, report.getInReplyToID());
		assertEquals(MESSAGE_FORWARDED, report.getIntProperty("statusCode"));
	}

	/** A native connection whose system is down once, then refuses the message's address. */
	public static class FailingConnection implements NativeConnection, SendingAgent {
		private GatewayComponentFactory factory;
		private int sends;

		public void initialize(GatewayComponentFactory f, Properties p) {
			factory = f;
		}

		public void initialize(GatewayComponentFactory f, Properties p, NativeConnection n) {
			factory = f;
		}

		public SendingAgent createSendingAgent() {
			return this;
		}

		public ListeningAgent createListeningAgent() {
			return null;
		}

		public StatusAgent createStatusAgent() {
			return null;
		}

		public void close() {
		}

		public MessageInfo send(QAMessage msg) throws StatusResult {
			throw new StatusResult(++sends == 1 ? SERVICE_UNAVAILABLE : ADDRESS_ERROR, 0);
		}
	}
}
