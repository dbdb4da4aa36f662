/*
 * Tests the store's staging repositories for synchronization, its notify-user and user
 * repositories, and the pooled MLDataSource, against the database that FreshDatabase provides.
 * setUp builds one MessageEnvironment that every test shares. Each test makes its user and message
 * ids unique with System.nanoTime, so rows from other tests or runs do not match its conditions.
 */
package welredex.message.server;

import static org.junit.Assert.*;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import welredex.FreshDatabase;
import welredex.message.MessageBean;
import welredex.message.repository.MessageBeanRepository;
import welredex.message.repository.MessageEnvironment;
import welredex.ml.script.ServerContext;

/**
 * The synchronization staging and the user repositories of the server's store.
 */
public class StagingRepositoryTest {

    static Properties props;
    /**
     * Shared by all tests; setUp runs once for the class.
     */
    static MessageEnvironment store;

    @BeforeClass
    public static void setUp() throws Exception {
        props = FreshDatabase.serverProperties();
        store = new MessageEnvironment(new MLEnvironment(props, new ServerContext(props)), true);
    }

    /**
     * Stores a message for client with status 1, kind 2 and content "body"; the address has the
     * form "Q" + client + "\q" and the originator is "o" + client.
     */
    static MessageBean stored(String client) throws Exception {
        MessageBean b = new MessageBean();
        b.setMsgId("ID:" + System.nanoTime());
        b.setAddress("Q" + client + "\\q");
        b.setClient(client);
        b.setOriginator("o" + client);
        b.setStatus(1);
        b.setKind(2);
        b.setContent("body".getBytes("UTF-8"));
        // 4 is the number of UTF-8 bytes in "body".
        b.setContentSize(4);
        store.getMessageRepository().add(b);
        return b;
    }

    @Test
    public void stageMessagesAndStatusesForSynchronization() throws Exception {
        String user = "u" + System.nanoTime();
        MessageBeanRepository msgs = store.getMessageRepository();
        MessageBean b = stored(user);
        MessageStagingRepository staging = store.getMessageStagingRepository();

        // download: the user's messages copied from the store
        assertEquals(1, staging.addFromMessageRepositoryByCondition(user, msgs, "client = ?", new Object[] {user}));
        MessageBean[] down = staging.getMessagesByCondition("mluser = ?", new Object[] {user}, null);
        assertEquals(1, down.length);
        assertEquals(b.getAddress(), down[0].getAddress());
        assertEquals(1, down[0].getStatus());
        assertEquals("body", new String(down[0].getContent(), "UTF-8"));
        // The light staging repository finds the same row but returns it without content.
        assertNull(store.getLightMessageStagingRepository().getMessage(b.getMsgId()).getContent());

        // upload: a message without a user, cleared by its originator
        MessageBean up = msgs.get(b.getMsgId());
        // A new id keeps the staged upload apart from the downloaded copy of the same bean.
        up.setMsgId("ID:" + System.nanoTime());
        up.setClient(null);
        up.setStatus(60);
        staging.addMessage(up);
        assertEquals(60, staging.getMessage(up.getMsgId()).getStatus());
        // The originator is "o" + user, so this removes the uploaded row but leaves the one staged
        // for user.
        staging.clearByOriginator(up.getOriginator());
        assertEquals(0, staging.getMessagesByCondition("msgid = ?", new Object[] {up.getMsgId()}, null).length);
        staging.clear(user);
        assertEquals(0, staging.getMessagesByCondition("mluser = ?", new Object[] {user}, null).length);

        // statuses: copied for a download, and an uploaded one applied by the schema's procedure
        StatusStagingRepository statuses = store.getStatusStagingRepository();
        assertEquals(1, statuses.addFromMessageRepositoryByCondition(user, msgs, "msgid = ?", new Object[] {b.getMsgId()}));
        // Emptied so that the status added next is the only staged row for the procedure to apply.
        statuses.clear(user);
        MessageBean received = msgs.get(b.getMsgId());
        received.setClient(null);
        received.setStatus(60);
        statuses.addStatus(received);
        try (Connection c = FreshDatabase.connect();
             CallableStatement call = c.prepareCall("call ml_qa_stage_status_from_client(?, ?)")) {
            call.setString(1, user);
            call.setString(2, "ml_qa_status_staging");
            call.execute();
        }
        assertEquals(60, msgs.get(b.getMsgId()).getStatus());
    }

    @Test
    public void notifyUserAndUserRepositories() throws Exception {
        String user = "u" + System.nanoTime();
        NotifyUserRepository notify = store.getNotifyUserRepository();
        assertFalse(notify.contains(user));
        // update returns 0 before the user is added and 1 after.
        assertEquals(0, notify.update(user));
        notify.add(user);
        assertTrue(notify.contains(user));
        assertEquals(1, notify.update(user));

        UserRepositoryBean users = new UserRepositoryBean();
        users.initialize(store.getDataSource(), props);
        try (Connection c = FreshDatabase.connect(); Statement s = c.createStatement()) {
            // The user gets 'y' and user + "x" gets 'n'; the checks below expect only the 'y' row
            // to be listed.
            s.execute("insert into ml_listening values ('" + user + "', 'y', 'tracking')");
            s.execute("insert into ml_listening values ('" + user + "x', 'n', 'tracking')");
        }
        assertTrue(users.contains(user));
        boolean listed = false, other = false;
        // Scans the whole iterator, since the repository may list users from other tests and runs.
        for (java.util.Iterator i = users.iterator(); i.hasNext();) {
            Object u = i.next();
            listed |= user.equals(u);
            other |= (user + "x").equals(u);
        }
        assertTrue(listed);
        assertFalse(other);
    }

    @Test
    public void pooledConnectionClosedTwiceGoesBackOnce() throws Exception {
        MLDataSource pool = new MLDataSource(new ServerContext(props), 20, null, 20);
        Connection a = pool.getConnection();
        a.close();
        // The second close must not return the connection to the pool again; if it did, b and c
        // could be the same object.
        a.close();
        Connection b = pool.getConnection();
        Connection c = pool.getConnection();
        assertNotSame(b, c);
        b.close();
        c.close();
        pool.reset();
    }
}
