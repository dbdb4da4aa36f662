/*
 * Exercises the server's message store against a fresh database, through one MessageEnvironment
 * that setUp builds once for the whole class. Each test makes its own client names and message ids
 * with unique, so rows left by other tests or earlier runs never match its conditions. Messages
 * are built by message, with their properties serialized by flatten. They are then stored, read
 * back, filtered by SQL conditions, moved through states and deleted. The remaining tests cover
 * client properties, the server's system message, the status history and destination naming.
 */
package welredex.message.repository;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import welredex.FreshDatabase;
import welredex.message.DeliveryBean;
import welredex.message.MessageBean;
import welredex.message.StatusCodes;
import welredex.message.StatusResultBean;
import welredex.message.msg.NamingContextMA;
import welredex.message.msg.Queue;
import welredex.message.qa.QATextMessage;
import welredex.message.server.MLEnvironment;
import welredex.ml.script.ServerContext;
import welredex.objrepos.ObjectNotInRepositoryException;

/**
 * The server's message store on the shipped schema and settings, built as the server builds it.
 */
public class MessageStoreTest {

    /**
     * Set once by setUp and shared by every test, so a test may only rely on the rows it creates
     * under its own unique names.
     */
    static Properties props;
    static MessageEnvironment store;
    static MessageBeanRepository msgs;

    @BeforeClass
    public static void setUp() throws Exception {
        props = FreshDatabase.serverProperties();
        store = new MessageEnvironment(new MLEnvironment(props, new ServerContext(props)), true);
        msgs = store.getMessageRepository();
    }

    /**
     * The System.nanoTime() suffix keeps ids and client names apart from those stored by earlier
     * runs on the same database.
     */
    static String unique(String s) {
        return s + System.nanoTime();
    }

    static MessageBean message(String client, String queue, int kind, byte[] content, byte[] msgProps) {
        MessageBean b = new MessageBean();
        b.setMsgId(unique("ID:"));
        // Builds the address from Q, the client, one backslash and the queue; for client c42 and
        // queue q it is Qc42\q, the value the conditions below query by.
        b.setAddress("Q" + client + "\\" + queue);
        b.setClient(client);
        b.setOriginator("o" + client);
        b.setStatus(1);
        b.setPriority(7);
        // Sets expiry an hour ahead with the milliseconds dropped: 1234567890123 / 1000 * 1000 is
        // 1234567890000, plus 3600000. The read-back expiry is then compared against a
        // whole-second value.
        b.setExpires(new Date(System.currentTimeMillis() / 1000 * 1000 + 3600000));
        b.setKind(kind);
        b.setContent(content);
        b.setContentSize(content.length);
        b.setProps(msgProps);
        return b;
    }

    /**
     * Writes each entry in the map's iteration order with FlattenPrimitiveHelper into one byte
     * array, the form that unflattenMappings turns back into a map.
     */
    static byte[] flatten(Map m) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        for (Iterator i = m.entrySet().iterator(); i.hasNext();)
            FlattenPrimitiveHelper.flattenMapping((Map.Entry) i.next(), data);
        data.flush();
        return out.toByteArray();
    }

    @Test
    public void storeReadListAndDeleteMessages() throws Exception {
        String client = unique("c");
        Map p = new HashMap();
        p.put("color", "red");
        MessageBean text = message(client, "q", 2, "hello".getBytes("UTF-8"), flatten(p));
        MessageBean binary = message(client, "q", 1, new byte[] {0, 1, (byte) 255}, null);
        msgs.add(text);
        msgs.add(binary);
        // The test expects add to number the messages in the order they are stored, so the second
        // gets the first's seqno plus one.
        assertEquals(binary.getSeqNo(), text.getSeqNo() + 1);

        // Status 1 comes from message, while the status time was never set on the bean, so a
        // non-null value shows the store filled it in.
        MessageBean read = msgs.get(text.getMsgId());
        assertEquals("Q" + client + "\\q", read.getAddress());
        assertEquals("hello", new String(read.getContent(), "UTF-8"));
        assertEquals(7, read.getPriority());
        assertEquals(text.getExpires(), read.getExpires());
        assertEquals(text.getOriginator(), read.getOriginator());
        assertEquals(1, read.getStatus());
        assertNotNull(read.getStatusTime());
        Map back = new HashMap();
        FlattenPrimitiveHelper.unflattenMappings(read.getProps(), back);
        assertEquals(p, back);
        assertArrayEquals(new byte[] {0, 1, (byte) 255}, msgs.get(binary.getMsgId()).getContent());

        Object[] byAddress = new Object[] {"Q" + client + "\\q"};
        // Both messages share the address, so the condition finds two, ordered by seqno; adding
        // kind = 1 narrows the first match to the binary message.
        assertEquals(2, msgs.getByCondition("address = ?", byAddress, new String[] {"seqno"}, -1).length);
        assertEquals(binary.getMsgId(), msgs.getFirstByCondition("address = ? and kind = 1", byAddress, null).getMsgId());
        assertEquals(2, msgs.countByCondition("address = ?", byAddress));
        // Looking clients up by the originator o plus client returns the client the message was
        // addressed to.
        assertEquals(client, msgs.getTargettedClients("o" + client)[0]);

        // The single delete removes the text message, and the delete by address then removes the
        // remaining binary one, leaving a count of 0.
        msgs.delete(text.getMsgId());
        assertFalse(msgs.existsByCondition("msgid = ?", new Object[] {text.getMsgId()}));
        msgs.deleteByCondition("address = ?", byAddress);
        assertEquals(0, msgs.countByCondition("address = ?", byAddress));
    }

    @Test
    public void changeStatePauseResumeAndHistory() throws Exception {
        MessageBean b = message(unique("c"), "q", 2, new byte[0], null);
        msgs.add(b);
        // Moves the message from its stored state 1 to state 10.
        msgs.updateState(b, 10);
        assertEquals(10, msgs.get(b.getMsgId()).getStatus());

        DeliveryRepository deliveries = store.getDeliveryRepository();
        // Pausing sets the message's sync status to 4, and resuming puts it back to 0.
        deliveries.pause(b.getMsgId());
        assertEquals(4, msgs.get(b.getMsgId()).getSyncStatus());
        deliveries.resume(b.getMsgId());
        assertEquals(0, msgs.get(b.getMsgId()).getSyncStatus());

        // The acknowledgement goes through a non-transacted repository built over msgs. It sets
        // status 60 and makes the originator the message's client.
        new NonTransactedMessageRepositoryImpl(store.getDataSource(), props, store.getLogger(), msgs, false)
            .acknowledge(b.getMsgId());
        MessageBean acked = msgs.get(b.getMsgId());
        assertEquals(60, acked.getStatus());
        assertEquals(b.getOriginator(), acked.getClient());

        // Each state the message took is kept as a delivery row: stored at 1 for the addressee,
        // changed to 10, acknowledged at 60, so there are three rows.
        DeliveryBean[] history = deliveries.getByMessage(b.getMsgId());
        assertEquals(3, history.length);
        assertEquals(1, history[0].getStatus());
        assertEquals(b.getClient(), history[0].getClient());
        assertEquals(60, history[2].getStatus());
    }

    @Test
    public void stateChangeFromAStaleStateIsAConflict() throws Exception {
        MessageBean b = message(unique("c"), "q", 2, new byte[0], null);
        msgs.add(b);
        // stale is a second copy, read while the message is still in state 1.
        MessageBean stale = msgs.get(b.getMsgId());
        msgs.updateState(b, 60);
        try {
            // A change made from a copy whose state is out of date throws
            // ObjectNotInRepositoryException instead of overwriting state 60.
            msgs.updateState(stale, 50);
            fail("a changed message took a second state change");
        } catch (ObjectNotInRepositoryException e) {
            // the conflict
        }
        // The failed change leaves the copy at 1 and the stored message at 60. It adds no delivery
        // row, so only the original row and the change to 60 remain.
        assertEquals(1, stale.getStatus());
        assertEquals(60, msgs.get(b.getMsgId()).getStatus());
        assertEquals(2, store.getDeliveryRepository().getByMessage(b.getMsgId()).length);
    }

    @Test
    public void messagePropertiesOfEachPrimitiveTypeRoundTrip() throws Exception {
        // One value of each primitive wrapper type, at extremes such as Integer.MIN_VALUE and
        // Long.MAX_VALUE, plus a string and a null, must come back equal after storing.
        Map p = new HashMap();
        p.put("z", Boolean.TRUE);
        p.put("b", new Byte((byte) -5));
        p.put("s", new Short((short) -300));
        p.put("c", new Character('x'));
        p.put("i", new Integer(Integer.MIN_VALUE));
        p.put("j", new Long(Long.MAX_VALUE));
        p.put("f", new Float(1.5f));
        p.put("d", new Double(-2.25));
        p.put("t", "text");
        p.put("n", null);
        MessageBean b = message(unique("c"), "q", 2, new byte[0], flatten(p));
        msgs.add(b);
        Map back = new HashMap();
        FlattenPrimitiveHelper.unflattenMappings(msgs.get(b.getMsgId()).getProps(), back);
        assertEquals(p, back);

        // Recording the properties as rows stores values as text: true as "1", Long.MAX_VALUE in
        // decimal and null as null. A message can then be found by the text value of a property.
        MessagePropertyRepository recorded = store.getMessagePropertyRepository();
        recorded.add(msgs.get(b.getMsgId()));
        assertEquals("1", recorded.getByName(b.getMsgId(), "z").getValue());
        assertEquals("9223372036854775807", recorded.getByName(b.getMsgId(), "j").getValue());
        assertNull(recorded.getByName(b.getMsgId(), "n").getValue());
        assertEquals(b.getMsgId(), recorded.getByValue("t", "text").getMsgId());
    }

    @Test
    public void clientProperties() throws Exception {
        PropertyRepository gp = store.getPropertyRepository();
        String c1 = unique("c"), c2 = unique("c");
        // Setting an existing name replaces its value, so c1 ends with x.host h2 and x.port: two
        // rows, not three.
        gp.set(c1, "x.host", "h1");
        gp.set(c1, "x.host", "h2");
        gp.update(c1, "x.port", "25");
        gp.set(c2, "x.host", "h3");
        assertEquals("h2", gp.getByName(c1, "x.host").getValue());
        assertEquals(2, gp.getByClient(c1).length);
        assertEquals(2, gp.getByNamesBeginningWith(c1, "x.").length);
        assertEquals(c2, gp.getByValue("x.host", "h3")[0].getClient());
        // Other tests and earlier runs may leave x.host rows, so the count is taken before the
        // removal and checked relative to it.
        int all = gp.getByValue("x.host").length;
        gp.remove(gp.getByName(c2, "x.host"));
        assertEquals(all - 1, gp.getByValue("x.host").length);
        // Removes every property of c1, so the x.port set through update is gone as well.
        gp.removeByClient(c1);
        assertNull(gp.getByName(c1, "x.port"));
    }

    @Test
    public void serverSystemMessage() throws Exception {
        // The server id falls back to welredex.server when the setting is absent, and the password
        // stored under that id must travel in the system message.
        String serverId = props.getProperty("welredex.qa.server.id", "welredex.server");
        store.getPropertyRepository().set(serverId, "welredex.qa.server.password.e", "pw");
        String client = unique("c");
        store.sendServerSystemMessage("OpenConnector", client);

        // The newest message from the server to its own system queue (Q, the server id, then
        // \system) is the one just sent, found by ordering on statustime desc.
        MessageBean sent = msgs.getFirstByCondition("originator = ? and address = ?",
            new Object[] {serverId, "Q" + serverId + "\\system"}, new String[] {"statustime desc"});
        QATextMessage m = (QATextMessage) welredex.message.qarepository.QAMessageHelper.toMessage(sent, false);
        assertEquals("pw", m.getStringProperty("ias_ServerPassword"));
        // Whitespace is stripped before the search, so the check does not depend on how the XML
        // body is laid out.
        assertTrue(m.getText().replaceAll("\\s", "").indexOf(
            "<actions><OpenConnector><client>" + client + "</client></OpenConnector></actions>") >= 0);
    }

    @Test
    public void statusHistoryAndDestinations() throws Exception {
        StatusResultRepositoryBean history = new StatusResultRepositoryBean();
        history.initialize(store.getDataSource(), props);
        String id = unique("ID:");
        for (int i = 0; i < 2; i++) {
            StatusResultBean s = new StatusResultBean();
            s.setMsgId(id);
            // The first row is at 1000000 ms and the second at 2000000 ms, so ordering by
            // statustime desc puts the received status first and the sent one second.
            s.setStatusTime(new Timestamp(1000000L * (i + 1)));
            s.setStatusCode(i == 0 ? StatusCodes.MESSAGE_SENT : StatusCodes.MESSAGE_RECEIVED);
            s.setArgs("a,b");
            history.add(s);
        }
        StatusResultBean[] read = history.getByCondition("msgid = ?", new Object[] {id}, new String[] {"statustime desc"});
        assertEquals(StatusCodes.MESSAGE_RECEIVED, read[0].getStatusCode());
        assertEquals("a,b", read[1].getArgs());

        String name = unique("queue");
        DestinationBean d = new DestinationBean();
        d.setName(name);
        d.setQueue(true);
        // A destination added through the repository must be visible through NamingContextMA as a
        // Queue with the same name.
        new DestinationBeanRepositoryImpl(store.getDataSource(), props).add(d);
        NamingContextMA naming = new NamingContextMA(store.getDataSource(), props);
        assertEquals(name, ((Queue) naming.lookup(name)).getQueueName());
        naming.rename(name, name + "b");
        // A new naming context is used after the rename, so the lookup reads the stored name
        // rather than anything held by the first context.
        assertEquals(name + "b", ((Queue) new NamingContextMA(store.getDataSource(), props).lookup(name + "b")).getQueueName());
    }
}
