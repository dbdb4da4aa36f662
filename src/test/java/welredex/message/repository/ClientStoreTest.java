/*
 * Checks the client-side store built with MessageEnvironment's false flag: a MessageBean is stored
 * and read back, its state is changed, and a property is overwritten.
 */
package welredex.message.repository;

import static org.junit.Assert.*;

import java.util.Properties;

import org.junit.Test;

import welredex.FreshDatabase;
import welredex.message.MessageBean;
import welredex.message.server.MLEnvironment;
import welredex.ml.script.ServerContext;

/**
 * A client's own message store over the client tables.
 */
public class ClientStoreTest {

    @Test
    public void storeChangeStateAndSetPropertiesInTheClientTables() throws Exception {
        Properties props = FreshDatabase.serverProperties();
        MessageEnvironment client = new MessageEnvironment(new MLEnvironment(props, new ServerContext(props)), false);
        MessageBeanRepository msgs = client.getMessageRepository();

        MessageBean b = new MessageBean();
        b.setMsgId("ID:" + System.nanoTime());
        b.setAddress("Qserver\\q");
        b.setOriginator("me");
        b.setStatus(1);
        b.setKind(2);
        b.setContent("hi".getBytes("UTF-8"));
        b.setContentSize(2);
        msgs.add(b);
        MessageBean read = msgs.get(b.getMsgId());
        assertEquals("hi", new String(read.getContent(), "UTF-8"));
        // Adding assigns a positive sequence number.
        assertTrue(read.getSeqNo() > 0);

        // The change to state 60 is stored, and afterwards two delivery rows exist for the
        // message.
        msgs.updateState(read, 60);
        assertEquals(60, msgs.get(b.getMsgId()).getStatus());
        assertEquals(2, client.getDeliveryRepository().getByMessage(b.getMsgId()).length);

        PropertyRepository gp = client.getPropertyRepository();
        // With null as first argument, the second set replaces the first, so reading the name
        // gives 20.
        gp.set(null, "sync.interval", "10");
        gp.set(null, "sync.interval", "20");
        assertEquals("20", gp.getByName(null, "sync.interval").getValue());
    }
}
