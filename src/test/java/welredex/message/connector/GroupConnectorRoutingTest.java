/*
 * Starts one test server with six connectors defined by property sets, sends messages through
 * them, and checks where the copies land and which status codes are recorded. Every connector
 * polls only every ten minutes. Each test therefore wakes a connector through notify and then
 * polls the database with TestServer.waitFor until the expected row appears. Two nested native
 * connections act as the remote system: one fails each send, the other answers pending until
 * released. The server is shared by all tests and shut down once after the last one.
 */
package welredex.message.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import welredex.FreshDatabase;
import welredex.message.MessageBean;
import welredex.message.StatusCodes;
import welredex.message.StatusResult;
import welredex.message.msg.TextMessageMA;
import welredex.message.qa.QAMessage;
import welredex.message.qarepository.QAMessageHelper;
import welredex.message.repository.PropertyRepository;
import welredex.message.rules.ExecutionManager;
import welredex.message.server.TestServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashSet;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Messages routed through the group, forward, a failing and a pending connector of a server
 * started as the host starts it. The connectors poll every ten minutes, so each pick-up within the
 * test's wait comes from notifySender.
 */
public class GroupConnectorRoutingTest implements StatusCodes {
	private static TestServer server;

	@BeforeClass
	public static void start() throws Exception {
		// grp1 sends copies to member1 and member2\box. A member given without a queue keeps the
		// sent queue, so grp1\news goes to member1\news.
		Properties group = TestServer.props(new String[] { "welredex.connector.address", "grp1",
			"welredex.connector.nativeConnection", "welredex.message.connector.group.GroupConnector",
			"welredex.qa.member.member1", "", "welredex.qa.member.member2\\box", "",
			"welredex.connector.pollingFrequency", "600000" });
		// The incoming address makes this group's copies land in inbox1\in instead of at the
		// member.
		Properties incoming = TestServer.props(new String[] { "welredex.connector.address", "grpin1",
			"welredex.connector.nativeConnection", "welredex.message.connector.group.GroupConnector",
			"welredex.qa.member.member3", "", "welredex.connector.incoming.address", "inbox1\\in",
			"welredex.connector.pollingFrequency", "600000" });
		// Messages that finally fail here go on to dead1\msgs.
		Properties failing = TestServer.props(new String[] { "welredex.connector.address", "failing1",
			"welredex.connector.nativeConnection", FailingConnection.class.getName(),
			"welredex.connector.outgoing.deadMessageAddress", "dead1\\msgs",
			"welredex.connector.pollingFrequency", "600000" });
		// One member is the connector grp1 itself, which this group may not message.
		Properties restricted = TestServer.props(new String[] { "welredex.connector.address", "grpr1",
			"welredex.connector.nativeConnection", "welredex.message.connector.group.GroupConnector",
			"welredex.qa.member.member7", "", "welredex.qa.member.grp1\\restricted1", "",
			"welredex.connector.connectorToConnectorMessagingAllowed", "false",
			"welredex.connector.pollingFrequency", "600000" });
		Properties multiple = TestServer.props(new String[] { "welredex.connector.address", "grpm1",
			"welredex.connector.nativeConnection", "welredex.message.connector.group.GroupConnector",
			"welredex.qa.member.member8", "", "welredex.connector.outgoing.addressingPolicy", "multiple",
			"welredex.connector.pollingFrequency", "600000" });
		// Pending statuses are asked for every 300 ms, so the status tests get answers within
		// seconds.
		Properties pending = TestServer.props(new String[] { "welredex.connector.address", "pend1",
			"welredex.connector.nativeConnection", PendingConnection.class.getName(),
			"welredex.connector.status.pollingFrequency", "300",
			"welredex.connector.pollingFrequency", "600000" });
		// Hands the six property sets to the server together with the rules file config/rules.ini.
		server = new TestServer(new Properties[] { group, incoming, failing, restricted, multiple, pending },
			"config/rules.ini");
	}

	@AfterClass
	public static void stop() {
		server.context.shutdown();
	}

	private static void notify(String address) throws Exception {
		// Wakes the first connector registered at the address so it runs a send pass now instead
		// of after its ten-minute poll.
		ExecutionManager.mgr.connectors.getByAddress(address)[0].notifySender();
	}

	/** The message stored at address once it is there. */
	private static QAMessage waitForMessage(String address) throws Exception {
		// Stored addresses carry a leading Q, as in Qmember1\news.
		String id = TestServer.waitFor("select msgid from ml_qa_messages where address = ?", new Object[] { "Q" + address });
		assertNotNull("no message at " + address, id);
		MessageBean bean = server.env.getMessageRepository().getFirstByCondition(
			"msgid = ? and address = ?", new Object[] { id, "Q" + address }, null);
		return QAMessageHelper.toMessage(bean, true);
	}

	/** Waits until the connector has taken msgId, then deletes the message as the delete rules do. */
	private static void deleteWhenReceived(String msgId) throws Exception {
		// Status 60 marks a message the connector has taken; the repository row is removed only
		// after that, so the connector has picked the message up first.
		assertNotNull(TestServer.waitFor("select 1 from ml_qa_messages where msgid = ? and status = 60", new Object[] { msgId }));
		Connection c = FreshDatabase.connect();
		try {
			PreparedStatement ps = c.prepareStatement("delete from ml_qa_repository where msgid = ?");
			ps.setString(1, msgId);
			ps.executeUpdate();
		} finally {
			c.close();
		}
	}

	private static String statusCodes(String msgId) throws Exception {
		// Joins the history's codes in seqno order, so codes 10 then 20 become "10,20". HAVING
		// yields no row while the history is empty, so waitFor keeps waiting.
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
		// The copy's originator is the group's address.
		assertEquals("grp1", copy.getStringProperty("ias_Originator"));
		waitForMessage("member2\\box");
		assertEquals("" + MESSAGE_FORWARDED, statusCodes(id));
		// The sent message also reaches status 60 once forwarded.
		assertEquals("1", TestServer.waitFor("select 1 from ml_qa_messages where msgid = ? and status = 60", new Object[] { id }));
	}

	@Test
	public void inboundTakesIncomingAddressAndLinksRepliesToSentMessages() throws Exception {
		// ias_OriginalToAddress becomes the reply-to address of the reply's copy below.
		String first = server.send("grpin1\\q", "question", new Object[] { "ias_OriginalToAddress", "asker1\\answers" });
		notify("grpin1");
		waitForMessage("inbox1\\in");

		TextMessageMA reply = new TextMessageMA();
		reply.setText("answer");
		reply.setInReplyToID(first);
		server.env.sendMessage(reply, "grpin1\\q", "tester", 0);
		notify("grpin1");
		// offset 1 skips the first copy in seqno order, so the row found is the reply's copy.
		String replyCopy = TestServer.waitFor("select msgid from ml_qa_messages where address = ? order by seqno offset 1",
			new Object[] { "Qinbox1\\in" });
		assertNotNull(replyCopy);
		QAMessage copy = QAMessageHelper.toMessage(server.env.getMessageRepository().get(replyCopy), true);
		assertEquals(first, copy.getInReplyToID());
		assertEquals("asker1\\answers", copy.getReplyToAddress());
	}

	@Test
	public void replyToADeletedMessageIsStillDelivered() throws Exception {
		String first = server.send("grp1\\gone1", "question", new Object[0]);
		notify("grp1");
		// The original is gone before the reply is sent, so the reply's in-reply-to id points to
		// no stored message.
		deleteWhenReceived(first);

		TextMessageMA reply = new TextMessageMA();
		reply.setText("late answer");
		reply.setInReplyToID(first);
		server.env.sendMessage(reply, "grp1\\gone2", "tester", 0);
		notify("grp1");
		assertEquals("grp1", waitForMessage("member1\\gone2").getStringProperty("ias_Originator"));
	}

	@Test
	public void messageForSeveralAddressesFollowsTheAddressingPolicy() throws Exception {
		// single, the default: a copy for each address
		server.send("grp1\\multi1,grp1\\multi2", "to both", new Object[0]);
		notify("grp1");
		waitForMessage("member1\\multi1");
		waitForMessage("member1\\multi2");

		// multiple, set for the connector: the message goes on once with all its addresses
		server.send("grpm1\\multi3,grpm1\\multi4", "to both at once", new Object[0]);
		notify("grpm1");
		// Under multiple, only the first address is mapped to the member, and the rest stays in
		// one comma-joined address.
		waitForMessage("member8\\multi3,grpm1\\multi4");
	}

	@Test
	public void connectorToConnectorMessagingCanBeForbidden() throws Exception {
		String id = server.send("grpr1\\news", "not for connectors", new Object[0]);
		notify("grpr1");
		waitForMessage("member7\\news");
		assertEquals("" + MESSAGE_FORWARDED, statusCodes(id));
		// query does not wait; the zero is read once, after member7's copy has arrived.
		assertEquals("0", TestServer.query("select count(*) from ml_qa_messages where address = ?",
			new Object[] { "Qgrp1\\restricted1" }));
	}

	@Test
	public void statusesAndNativeIdsCompareByValue() {
		StatusResult plain = new StatusResult(MESSAGE_SENT, 1L);
		StatusResult explained = new StatusResult(MESSAGE_SENT, 1L, new Exception("why"));
		// A status with a cause differs from one without, in both directions, while the numeric
		// second argument plays no part: 1 and 2 compare equal.
		assertFalse(explained.equals(plain));
		assertFalse(plain.equals(explained));
		assertTrue(plain.equals(new StatusResult(MESSAGE_SENT, 2L)));

		HashSet ids = new HashSet();
		ids.add(new IDInfo("native1"));
		// IDInfo equality and hashing go by the native id, so a new object with the same id is
		// found in the set.
		assertTrue(ids.contains(new IDInfo("native1")));
	}

	@Test
	public void statusRequestOfADeletedMessageDoesNotHoldUpTheOthers() throws Exception {
		String gone = server.send("pend1\\x", "gone", new Object[] { "ias_StatusReportFrequency", Integer.valueOf(3),
			"ias_StatusAddress", "watcher2\\gone" });
		notify("pend1");
		deleteWhenReceived(gone);
		// A status request appears at pend1_statreq once the pending message has been taken.
		assertNotNull(TestServer.waitFor("select 1 from ml_qa_messages where address = ?", new Object[] { "Qpend1_statreq" }));
		// the status poll meets the request of the deleted message
		Thread.sleep(1500);

		// Released only now, so the request for the deleted message met an unreleased connection;
		// the second status request for kept then returns delivered.
		PendingConnection.released = true;
		String kept = server.send("pend1\\x", "kept", new Object[] { "ias_StatusReportFrequency", Integer.valueOf(3),
			"ias_StatusAddress", "watcher2\\kept" });
		notify("pend1");
		QAMessage report = waitForMessage("watcher2\\kept");
		assertEquals(kept, report.getInReplyToID());
		assertEquals(MESSAGE_DELIVERED, report.getIntProperty("statusCode"));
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
		// Closing then opening makes the server reopen fwd1 with the properties just set; waking
		// the server's own connector processes these system messages, and state 1 marks the
		// connector as open.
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
		// The first send fails with SERVICE_UNAVAILABLE and the message is tried again; the second
		// fails with ADDRESS_ERROR, and the message goes to the dead address.
		assertEquals(SERVICE_UNAVAILABLE + "," + ADDRESS_ERROR, statusCodes(id));
	}

	@Test
	public void statusReportsGoToTheStatusAddress() throws Exception {
		String id = server.send("grp1\\news", "tracked", new Object[] { "ias_StatusReportFrequency", Integer.valueOf(1),
			"ias_StatusAddress", "watcher1\\status" });
		notify("grp1");
		QAMessage report = waitForMessage("watcher1\\status");
		// Status reports carry message type 2, while the request sent below uses type 1.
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
		/**
		 * Set by either initialize overload; the pending subclass builds message infos with it.
		 */
		GatewayComponentFactory factory;
		/**
		 * Counts send calls on this instance, so only its first send sees the outage.
		 */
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
			// The first call throws SERVICE_UNAVAILABLE and every later call throws ADDRESS_ERROR.
			throw new StatusResult(++sends == 1 ? SERVICE_UNAVAILABLE : ADDRESS_ERROR, 0);
		}
	}

	/**
	 * A native connection that takes each message as pending; once released, a message is
	 * delivered when its status is asked for again.
	 */
	public static class PendingConnection extends FailingConnection implements StatusAgent {
		/**
		 * Set by the test thread and read by the server thread that polls statuses.
		 */
		static volatile boolean released;
		private static final int PENDING = 1 | f.INFORMATIVE;
		/**
		 * Holds the ids already asked about; guarded by the synchronized getResult.
		 */
		private HashSet asked = new HashSet();

		public StatusAgent createStatusAgent() {
			return this;
		}

		public MessageInfo send(QAMessage msg) throws StatusResult {
			return factory.createMessageInfo(msg, null, new StatusResult(PENDING, 0));
		}

		public synchronized StatusResult getResult(StatusRequest req) {
			// add returns false for an id seen before, so again is true from the second request
			// on.
			boolean again = !asked.add(req.getMessageInfo().getID());
			// Delivered only when released and asked before, so the first request after release
			// still answers pending.
			return new StatusResult(released && again ? MESSAGE_DELIVERED : PENDING, 0);
		}
	}
}
