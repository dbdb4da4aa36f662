/*
 * Runs the JMS connector inside a TestServer against an embedded ActiveMQ broker and checks both
 * directions. Messages the server sends come out on JMS queues with their headers and properties,
 * and JMS messages sent to the receive queue are stored under their target address. Every test
 * reuses the static broker, connection and session. The broker plugin can drop one acknowledgement
 * to force a redelivery. One test stops the broker and brings it back through startBroker, which
 * replaces broker, jms and session.
 */
package welredex.message.connector.jms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import welredex.message.StatusCodes;
import welredex.message.connector.Connector;
import welredex.message.msg.BytesMessageMA;
import welredex.message.msg.TextMessageMA;
import welredex.message.qa.QAMessage;
import welredex.message.qa.QATextMessage;
import welredex.message.qarepository.QAMessageHelper;
import welredex.message.rules.ExecutionManager;
import welredex.message.server.TestServer;

import java.io.FileInputStream;
import java.util.Properties;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.Broker;
import org.apache.activemq.broker.BrokerFilter;
import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.ConsumerBrokerExchange;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.MessageAck;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sample JMS connector of a server started as the host starts it, against an embedded
 * non-persistent broker that the test owns (so that it can stop it) and that the connector reaches
 * through the vm transport.
 */
public class JMSConnectorTest implements StatusCodes {
	private static final String BROKER = "jmstest1";
	/**
	 * Address the connector registers under; targets starting with CONNECTOR\ reach it, and its
	 * state is polled and looked up by this name.
	 */
	private static final String CONNECTOR = "jmsconn1";
	/**
	 * Queue the connector consumes from; it is also the JMSReplyTo of messages the connector
	 * sends, as the first test asserts.
	 */
	private static final String RECEIVE = "welredex.jms.receive";

	private static TestServer server;
	private static BrokerService broker;
	/**
	 * The test's own connection and session, separate from the connector's; startBroker opens new
	 * ones after a broker restart.
	 */
	private static Connection jms;
	private static Session session;
	// set to have the broker lose the connector's next acknowledgement on the receive queue
	private static volatile boolean loseAck;

	@BeforeClass
	public static void start() throws Exception {
		// The broker must be up before the server starts, because the URL uses create=false and
		// the vm transport then fails instead of starting a broker of its own.
		startBroker();
		Properties c = new Properties();
		// Starts from the shipped connector configuration and overrides only the address, polling,
		// default incoming address and broker URL.
		FileInputStream in = new FileInputStream("config/connectors/jms.properties");
		c.load(in);
		in.close();
		c.setProperty("welredex.connector.address", CONNECTOR);
		c.setProperty("welredex.connector.pollingFrequency", "300");
		c.setProperty("welredex.connector.incoming.defaultAddress", "jmsdefault1\\in");
		c.setProperty("xjms.jndi.url", "vm://" + BROKER + "?create=false");
		c.setProperty("xjms.initialPollingFrequncy", "200");
		server = new TestServer(new Properties[] { c }, "config/rules.ini");
		// Blocks until the connector reports state 1, the same state the later tests wait for
		// after resume and open; any other result fails setup.
		assertEquals("1", TestServer.waitForState(CONNECTOR, "1"));
	}

	@AfterClass
	public static void stop() throws Exception {
		// The server goes first, then the test's connection, then the broker, so the connector is
		// shut down before its broker stops.
		server.context.shutdown();
		jms.close();
		broker.stop();
	}

	private static void startBroker() throws Exception {
		broker = new BrokerService();
		broker.setBrokerName(BROKER);
		// Non-persistent, so a broker started again by startBroker begins with empty queues.
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.setPlugins(new BrokerPlugin[] { new BrokerPlugin() {
			public Broker installPlugin(Broker next) {
				return new BrokerFilter(next) {
					// While loseAck is set, swallows one standard ack for the receive queue and
					// clears the flag, so exactly one ack is lost and that message stays delivered
					// but unacknowledged; every other ack goes on to the next broker.
					public void acknowledge(ConsumerBrokerExchange exchange, MessageAck ack) throws Exception {
						if (loseAck && ack.isStandardAck() && ack.getDestination().getPhysicalName().equals(RECEIVE)) {
							loseAck = false;
							return;
						}
						super.acknowledge(exchange, ack);
					}
				};
			}
		} });
		broker.start();
		// create=false makes this connect fail rather than start a second broker if the named one
		// is not running.
		jms = new ActiveMQConnectionFactory("vm://" + BROKER + "?create=false").createConnection();
		jms.start();
		// Non-transacted with auto-acknowledge, so a message returned by receiveJMS is
		// acknowledged at once.
		session = jms.createSession(false, Session.AUTO_ACKNOWLEDGE);
	}

	private static Connector connector() throws Exception {
		// Fetches the running connector from the global execution manager by its address.
		return ExecutionManager.mgr.connectors.get(CONNECTOR);
	}

	private static void sendJMS(String destination, Message msg) throws Exception {
		session.createProducer(session.createQueue(destination)).send(msg);
	}

	private static Message receiveJMS(String queue, long timeout) throws Exception {
		// A fresh consumer for each call, closed in finally so a timed-out wait leaves no consumer
		// on the queue to take later messages.
		MessageConsumer consumer = session.createConsumer(session.createQueue(queue));
		try {
			// Returns null when nothing arrives within timeout milliseconds.
			return consumer.receive(timeout);
		} finally {
			consumer.close();
		}
	}

	/**
	 * ias_ToAddress names the store address the connector files the message under; null leaves it
	 * unset, so the connector's default incoming address applies.
	 */
	private static TextMessage textJMS(String text, String toAddress) throws Exception {
		TextMessage msg = session.createTextMessage(text);
		if (toAddress != null)
			msg.setStringProperty("ias_ToAddress", toAddress);
		return msg;
	}

	/** The message stored at address once it is there. */
	private static QAMessage waitForMessage(String address) throws Exception {
		// Stored addresses carry a leading Q, so jmsclient2\box is queried as Qjmsclient2\box;
		// waitFor polls until a row appears, and a null result means none did.
		String id = TestServer.waitFor("select msgid from ml_qa_messages where address = ?", new Object[] { "Q" + address });
		assertNotNull("no message at " + address, id);
		return QAMessageHelper.toMessage(server.env.getMessageRepository().get(id), true);
	}

	private static String count(String address) throws Exception {
		// Counts without waiting, so it shows only what is stored at the moment of the call.
		return TestServer.query("select count(*) from ml_qa_messages where address = ?", new Object[] { "Q" + address });
	}

	private static String waitForStatus(String msgId, int status) throws Exception {
		// Waits until the status history of msgId holds that code; null if it never does.
		return TestServer.waitFor("select statuscode from ml_qa_status_history where msgid = ? and statuscode = ?",
			new Object[] { msgId, new Integer(status) });
	}

	@Test
	public void storedMessageGoesOutOnItsQueueAndIsRecordedAsSent() throws Exception {
		TextMessageMA text = new TextMessageMA();
		text.setText("order 1");
		text.setStringProperty("color", "red");
		text.setPriority(7);
		// Expiration ten minutes ahead; the received JMS expiration may differ from it by less
		// than 10000 ms.
		long expiration = System.currentTimeMillis() + 600000;
		text.setExpiration(expiration);
		text.setReplyToAddress("jmsclient1\\answers");
		// The target splits into the connector, the JMS queue orders1, and remote1, which arrives
		// as the ias_ToAddress property.
		server.env.sendMessage(text, CONNECTOR + "\\orders1\\remote1", "jmsclient1", 0);
		TextMessage got = (TextMessage) receiveJMS("orders1", 20000);
		assertNotNull(got);
		assertEquals("order 1", got.getText());
		assertEquals("red", got.getStringProperty("color"));
		assertEquals(7, got.getJMSPriority());
		assertTrue(Math.abs(got.getJMSExpiration() - expiration) < 10000);
		assertEquals("remote1", got.getStringProperty("ias_ToAddress"));
		assertEquals("jmsclient1\\answers", got.getStringProperty("ias_ReplyToAddress"));
		assertEquals(new ActiveMQQueue(RECEIVE), got.getJMSReplyTo());
		assertEquals(text.getMessageID(), got.getStringProperty("ias_MessageID"));
		// The send ends up as MESSAGE_SENT in the status history of the stored message.
		assertNotNull(waitForStatus(text.getMessageID(), MESSAGE_SENT));

		BytesMessageMA bytes = new BytesMessageMA();
		bytes.writeBytes(new byte[] { 1, 2, (byte) 200 });
		// With no third address part, only the body is checked: the three bytes, including 200
		// outside the signed byte range, must come through unchanged.
		server.env.sendMessage(bytes, CONNECTOR + "\\orders1", "jmsclient1", 0);
		BytesMessage gotBytes = (BytesMessage) receiveJMS("orders1", 20000);
		byte[] body = new byte[(int) gotBytes.getBodyLength()];
		gotBytes.readBytes(body);
		assertArrayEquals(new byte[] { 1, 2, (byte) 200 }, body);
	}

	@Test
	public void jmsMessageLandsInTheStoreOfItsClientAndAReplyLinksToTheOriginal() throws Exception {
		TextMessage msg = textJMS("hello client2", "jmsclient2\\box");
		msg.setStringProperty("size", "L");
		sendJMS(RECEIVE, msg);
		QAMessage stored = waitForMessage("jmsclient2\\box");
		assertEquals("hello client2", ((QATextMessage) stored).getText());
		assertEquals("L", stored.getStringProperty("size"));
		// Incoming messages carry the connector's address as their originator.
		assertEquals(CONNECTOR, stored.getStringProperty("ias_Originator"));

		// without ias_ToAddress the connector's default incoming address takes it
		sendJMS(RECEIVE, textJMS("no address", null));
		assertEquals("no address", ((QATextMessage) waitForMessage("jmsdefault1\\in")).getText());

		// a JMS reply to a message the connector sent, correlated by its JMS id
		TextMessageMA question = new TextMessageMA();
		question.setText("question");
		server.env.sendMessage(question, CONNECTOR + "\\questions1", "jmsclient2", 0);
		Message asked = receiveJMS("questions1", 20000);
		TextMessage answer = textJMS("answer", "jmsclient2\\answers");
		// The answer carries the JMS id of the outgoing message as correlation id and goes to its
		// JMSReplyTo; the connector maps it back, so the stored answer's in-reply-to id is
		// question's own message id.
		answer.setJMSCorrelationID(asked.getJMSMessageID());
		session.createProducer(asked.getJMSReplyTo()).send(answer);
		assertEquals(question.getMessageID(), waitForMessage("jmsclient2\\answers").getInReplyToID());
	}

	@Test
	public void redeliveredMessageIsNotStoredTwice() throws Exception {
		// Arms the plugin so the connector's ack for the next message is swallowed.
		loseAck = true;
		sendJMS(RECEIVE, textJMS("once", "jmsclient3"));
		waitForMessage("jmsclient3");
		// Waits up to 10 s for the plugin to clear loseAck, i.e. for the ack to be dropped, so the
		// pause below really hands back an unacknowledged message.
		for (int i = 0; i < 100 && loseAck; i++)
			Thread.sleep(100);
		// closing the consumer gives the unacknowledged message back, marked as redelivered
		connector().pause();
		connector().resume();
		// After resume the redelivered copy is consumed again; the queue must drain to zero while
		// the store still holds one message, so the copy is acknowledged without being stored
		// again.
		org.apache.activemq.broker.region.Destination queue = broker.getDestination(new ActiveMQQueue(RECEIVE));
		for (int i = 0; i < 100 && queue.getDestinationStatistics().getMessages().getCount() > 0; i++)
			Thread.sleep(100);
		assertEquals(0, queue.getDestinationStatistics().getMessages().getCount());
		assertEquals("1", count("jmsclient3"));
	}

	@Test
	public void unconvertibleMessageGoesToTheDeadMessageQueue() throws Exception {
		// A map message is moved to welredex.jms.dead with its properties kept, removed from the
		// receive queue, and never stored under its ias_ToAddress.
		Message map = session.createMapMessage();
		map.setStringProperty("ias_ToAddress", "jmsclient4");
		map.setStringProperty("kind", "map");
		sendJMS(RECEIVE, map);
		Message dead = receiveJMS("welredex.jms.dead", 20000);
		assertNotNull(dead);
		assertEquals("map", dead.getStringProperty("kind"));
		org.apache.activemq.broker.region.Destination queue = broker.getDestination(new ActiveMQQueue(RECEIVE));
		for (int i = 0; i < 100 && queue.getDestinationStatistics().getMessages().getCount() > 0; i++)
			Thread.sleep(100);
		assertEquals(0, queue.getDestinationStatistics().getMessages().getCount());
		assertEquals("0", count("jmsclient4"));
	}

	@Test
	public void pauseResumeCloseAndLostBrokerStopAndRestartTheConnector() throws Exception {
		// After pause the connector reports state 3, and for 1.5 s neither the incoming nor the
		// outgoing message moves.
		connector().pause();
		assertEquals("3", TestServer.waitForState(CONNECTOR, "3"));
		sendJMS(RECEIVE, textJMS("while paused", "jmsclient5"));
		TextMessageMA out = new TextMessageMA();
		out.setText("out while paused");
		server.env.sendMessage(out, CONNECTOR + "\\orders5", "jmsclient5", 0);
		// A fixed wait, since the absence of a message cannot be polled for.
		Thread.sleep(1500);
		assertEquals("0", count("jmsclient5"));
		assertNull(receiveJMS("orders5", 500));
		// Resume returns to state 1 and delivers both held messages.
		connector().resume();
		assertEquals("1", TestServer.waitForState(CONNECTOR, "1"));
		assertEquals("while paused", ((QATextMessage) waitForMessage("jmsclient5")).getText());
		assertNotNull(receiveJMS("orders5", 20000));

		// Close reaches state 2 and leaves no consumer on the receive queue; open brings back
		// state 1.
		connector().close();
		assertEquals("2", TestServer.waitForState(CONNECTOR, "2"));
		assertEquals(0, broker.getDestination(new ActiveMQQueue(RECEIVE)).getConsumers().size());
		connector().open();
		assertEquals("1", TestServer.waitForState(CONNECTOR, "1"));

		// the broker goes away: sending is unavailable until the connector is connected again
		jms.close();
		broker.stop();
		// Waiting for a full stop means the send below meets a broker that is completely gone.
		broker.waitUntilStopped();
		TextMessageMA lost = new TextMessageMA();
		lost.setText("while the broker is away");
		server.env.sendMessage(lost, CONNECTOR + "\\orders6", "jmsclient6", 0);
		// While the broker is away the send is recorded as SERVICE_UNAVAILABLE; the message is
		// kept and goes out once the connector reconnects, ending as MESSAGE_SENT.
		assertNotNull(waitForStatus(lost.getMessageID(), SERVICE_UNAVAILABLE));
		// A new broker under the same name with empty queues; the connector has to reconnect to it
		// on its own, so the receive below allows 30 s.
		startBroker();
		assertEquals("while the broker is away", ((TextMessage) receiveJMS("orders6", 30000)).getText());
		assertNotNull(waitForStatus(lost.getMessageID(), MESSAGE_SENT));
		sendJMS(RECEIVE, textJMS("after the broker came back", "jmsclient6"));
		assertEquals("after the broker came back", ((QATextMessage) waitForMessage("jmsclient6")).getText());
	}
}
