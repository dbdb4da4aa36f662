/*
 * Drives the store-backed message API end to end with QANonTransactionalManagerRepository
 * instances built alike over one MessageEnvironment, each bound to its own connector address.
 * Messages put for conn\queue are stored under Q-prefixed addresses with conn as client. The
 * receiver bound to conn gets them by priority and oldest first within a priority, each staying at
 * the head until acknowledged. Every test makes its addresses unique with nanoTime, so rows other
 * tests leave in the shared database never reach its receivers. Further tests cover conversion
 * between messages and stored beans and the database-backed naming context.
 */
package welredex.message.qarepository;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Properties;

import javax.naming.NameNotFoundException;

import org.junit.BeforeClass;
import org.junit.Test;

import welredex.FreshDatabase;
import welredex.common.Logger;
import welredex.message.MessageBean;
import welredex.message.msg.BytesMessageMA;
import welredex.message.msg.MessageMA;
import welredex.message.msg.MessageNotWriteableException;
import welredex.message.msg.NamingContextMA;
import welredex.message.msg.Queue;
import welredex.message.msg.QAMessageFactoryMA;
import welredex.message.msg.TextMessageMA;
import welredex.message.msg.Topic;
import welredex.message.qa.QABinaryMessage;
import welredex.message.qa.QAMessage;
import welredex.message.qa.QAMessageFactory;
import welredex.message.qa.QATextMessage;
import welredex.message.repository.DestinationBean;
import welredex.message.repository.DestinationBeanRepositoryImpl;
import welredex.message.repository.MainMessageRepository;
import welredex.message.repository.MessageBeanRepository;
import welredex.message.repository.MessageEnvironment;
import welredex.message.repository.NonTransactedMessageRepositoryImpl;
import welredex.message.server.MLEnvironment;
import welredex.ml.script.ServerContext;

/**
 * The message API over the server's store: a connector's manager puts messages for addresses and
 * receives the ones of its own address, as QAConnectorsLauncher builds it.
 */
public class MessageManagerTest {

    static Properties props;
    static MessageEnvironment store;
    static QAMessageFactory factory = new QAMessageFactoryMA();

    @BeforeClass
    public static void setUp() throws Exception {
        props = FreshDatabase.serverProperties();
        // The true flag selects the server store; ClientStoreTest passes false for the client
        // tables.
        store = new MessageEnvironment(new MLEnvironment(props, new ServerContext(props)), true);
    }

    /** A connector's manager, receiving the messages of the client address. */
    static QANonTransactionalManagerRepository manager(String address, boolean autoAck) throws Exception {
        // Copies the shared properties, so setting the connector address does not change props or
        // other managers.
        Properties p = new Properties();
        p.putAll(props);
        p.setProperty("welredex.connector.address", address);
        Logger logger = store.getLogger();
        // Each manager gets its own initialized MainMessageRepository over the shared data source.
        MainMessageRepository main = new MainMessageRepository();
        main.initialize(store.getDataSource(), p, logger);
        return new QANonTransactionalManagerRepository(
            new NonTransactedMessageRepositoryImpl(store.getDataSource(), p, logger, main, false),
            p, logger, autoAck, null, null, null);
    }

    static String unique(String s) {
        // A nanoTime suffix keeps addresses distinct between tests.
        return s + System.nanoTime();
    }

    @Test
    public void putGetAndAcknowledgeOverTheStore() throws Exception {
        String conn = unique("conn");
        QANonTransactionalManagerRepository sender = manager(unique("sender"), false);
        QANonTransactionalManagerRepository receiver = manager(conn, false);
        // The receiver's address is new, so nothing is pending yet.
        assertNull(receiver.getMessageNoWait());

        QATextMessage text = factory.createTextMessage("hello \u00e9");
        text.setReplyToAddress("sender\\replies");
        text.setIntProperty("ias_StatusReportFrequency", 3);
        // Expires an hour after the put; the stored expiry must match the message's within 1000
        // ms.
        sender.putMessageTimeout(conn + "\\q1", text, 3600000);
        QABinaryMessage bin = factory.createBinaryMessage();
        bin.writeBytes(new byte[] {1, 2, (byte) 200});
        bin.setPriority(9);
        sender.putMessage(conn + "\\q2", bin);

        MessageBeanRepository msgs = store.getMessageRepository();
        MessageBean stored = msgs.get(text.getMessageID());
        // Stored under Q plus the full address, with the client part as client; a new text message
        // is stored with status 1 and kind 2.
        assertEquals("Q" + conn + "\\q1", stored.getAddress());
        assertEquals(conn, stored.getClient());
        assertEquals(1, stored.getStatus());
        assertEquals(2, stored.getKind());
        assertEquals(text.getExpiration(), stored.getExpires().getTime(), 1000);

        // The higher priority comes first; until acknowledged it stays first.
        QAMessage first = receiver.getMessageNoWait();
        assertEquals(bin.getMessageID(), first.getMessageID());
        assertEquals(conn + "\\q2", first.getAddress());
        byte[] body = new byte[10];
        // Reading into a 10-byte buffer returns 3, the body's length, and the third byte is 200
        // cast to byte.
        assertEquals(3, ((QABinaryMessage) first).readBytes(body));
        assertEquals((byte) 200, body[2]);
        // Getting again without acknowledging returns the same message.
        assertEquals(bin.getMessageID(), receiver.getMessageNoWait().getMessageID());
        receiver.acknowledge(first);
        // Acknowledging moves the stored status from 1 to 60, and the next get moves on to the
        // text.
        assertEquals(60, msgs.get(bin.getMessageID()).getStatus());

        QATextMessage second = (QATextMessage) receiver.getMessageNoWait();
        // The non-ASCII character survives the round trip through the store, as do the reply-to
        // address, the int property and the expiration.
        assertEquals("hello \u00e9", second.getText());
        assertEquals("sender\\replies", second.getReplyToAddress());
        assertEquals(3, second.getIntProperty("ias_StatusReportFrequency"));
        assertEquals(text.getExpiration(), second.getExpiration(), 1000);
        receiver.acknowledge(second);
        assertNull(receiver.getMessageNoWait());
    }

    @Test
    public void aDownloadedMessageIsNotTakenButTheNextPendingOneIs() throws Exception {
        String conn = unique("conn");
        QANonTransactionalManagerRepository sender = manager(unique("sender"), false);
        QANonTransactionalManagerRepository receiver = manager(conn, false);
        QATextMessage downloaded = factory.createTextMessage("downloaded");
        downloaded.setPriority(9);
        sender.putMessage(conn + "\\q", downloaded);
        QATextMessage pending = factory.createTextMessage("pending");
        sender.putMessage(conn + "\\q", pending);
        // Setting syncstatus to 1 on the delivery row directly in the database marks the
        // priority-9 message as downloaded; the receiver passes over it and returns the
        // lower-priority pending one.
        try (Connection c = FreshDatabase.connect();
             PreparedStatement ps = c.prepareStatement("update ml_qa_delivery set syncstatus = 1 where msgid = ?")) {
            ps.setString(1, downloaded.getMessageID());
            ps.executeUpdate();
        }

        QAMessage next = receiver.getMessageNoWait();
        assertEquals(pending.getMessageID(), next.getMessageID());
        receiver.acknowledge(next);
    }

    @Test
    public void messagesOfTwoSendersComeOutOldestFirstWithinAPriority() throws Exception {
        String conn = unique("conn");
        QANonTransactionalManagerRepository one = manager(unique("one"), false);
        QANonTransactionalManagerRepository two = manager(unique("two"), false);
        QANonTransactionalManagerRepository receiver = manager(conn, false);
        String[] sent = new String[4];
        // m0 to m2 come from one sender and m3 from the other, all at the same priority, so the
        // receiver must return them in put order.
        for (int i = 0; i < sent.length; i++) {
            QATextMessage m = factory.createTextMessage("m" + i);
            (i < 3 ? one : two).putMessage(conn + "\\q", m);
            sent[i] = m.getMessageID();
        }
        for (int i = 0; i < sent.length; i++) {
            QAMessage next = receiver.getMessageNoWait();
            assertEquals(sent[i], next.getMessageID());
            // Acknowledging each one lets the next reach the head.
            receiver.acknowledge(next);
        }
    }

    @Test
    public void conversionKeepsHeadersPropertiesAndBody() throws Exception {
        TextMessageMA text = new TextMessageMA();
        text.setText("t");
        text.setAddress("c\\q");
        text.setMessageID("ID:1");
        text.setInReplyToID("ID:0");
        text.setStringProperty("ias_Originator", "orig");
        text.setDoubleProperty("d", 1.5);
        // Type 2 goes into the bean; ias_Originator becomes the bean's originator, and with no
        // expiration set the bean's expires is null.
        MessageBean bean = QAMessageHelper.fromMessage(2, text);
        assertEquals("orig", bean.getOriginator());
        assertNull(bean.getExpires());

        // With true the converted message is read-only; the type given to fromMessage comes back
        // as ias_MessageType, and the double property returns as a Double.
        QATextMessage back = (QATextMessage) QAMessageHelper.toMessage(bean, true);
        assertEquals("ID:0", back.getInReplyToID());
        assertEquals(2, back.getIntProperty("ias_MessageType"));
        assertEquals(new Double(1.5), back.getObjectProperty("d"));
        try {
            back.setText("u");
            fail("a read-only message took a new body");
        } catch (MessageNotWriteableException e) {
        }

        // A writable binary copy takes more bytes after the stored ones.
        BytesMessageMA bin = new BytesMessageMA();
        bin.writeBytes(new byte[] {5});
        bin.setAddress("c\\q");
        // With false the copy is writable, and a write appends after the stored byte, giving 5, 6.
        BytesMessageMA copy = (BytesMessageMA) QAMessageHelper.toMessage(QAMessageHelper.fromMessage(0, bin), false);
        copy.writeBytes(new byte[] {6});
        assertArrayEquals(new byte[] {5, 6}, welredex.message.qa.QAMessageHelper.getBytes(copy));
    }

    @Test
    public void namingLooksUpWhatRebindRenameAndUnbindLeft() throws Exception {
        String name = unique("topic");
        DestinationBean d = new DestinationBean();
        d.setName(name);
        // A destination row added to the repository is looked up as a Topic.
        new DestinationBeanRepositoryImpl(store.getDataSource(), props).add(d);
        NamingContextMA naming = new NamingContextMA(store.getDataSource(), props);
        assertTrue(naming.lookup(name) instanceof Topic);
        MessageMA msg = (MessageMA) factory.createTextMessage();
        msg.setAddress(name);
        // Rebinding the name to a message's destination turns it into a Queue; rename makes the
        // old name throw NameNotFoundException, and unbind removes the new one.
        naming.rebind(name, msg.getDestination());
        assertTrue(naming.lookup(name) instanceof Queue);
        naming.rename(name, name + "b");
        try {
            naming.lookup(name);
            fail("a renamed destination was found under its old name");
        } catch (NameNotFoundException e) {
        }
        assertTrue(naming.lookup(name + "b") instanceof Queue);
        naming.unbind(name + "b");
        try {
            naming.lookup(name + "b");
            fail("an unbound destination was found");
        } catch (NameNotFoundException e) {
        }
    }
}
