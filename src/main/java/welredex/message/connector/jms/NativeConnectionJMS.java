package welredex.message.connector.jms;

import welredex.common.Logger;
import welredex.message.MessageResources;
import welredex.message.StatusCodes;
import welredex.message.StatusResult;
import welredex.message.connector.GatewayComponentFactory;
import welredex.message.connector.GatewayException;
import welredex.message.connector.GatewayInitializationException;
import welredex.message.connector.GatewayParameterNames;
import welredex.message.connector.ListeningAgent;
import welredex.message.connector.NativeConnection;
import welredex.message.connector.SendingAgent;
import welredex.message.connector.StatusAgent;

import java.util.Hashtable;
import java.util.Properties;

import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.Session;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Native connection of the JMS connector. It finds the provider's connection factories and the
 * destinations by their JNDI names (the xjms.* settings), sends through one session and listens on
 * the receive destination through another, client-acknowledged one. A lost connection is opened
 * again in the background, waiting xjms.initialPollingFrequncy milliseconds before the first try
 * and twice as long after each failed one, up to xjms.maxPollingFrequency.
 */
public class NativeConnectionJMS
    implements NativeConnection, JMSProperties, GatewayParameterNames, MessageResources.Keys {

    private GatewayComponentFactory gwFactory;
    private Properties props;
    private Logger logger;
    private Context context;

    // These are null while disconnected; all changes happen under this object's lock.
    private JMSConnection connection;
    private JMSSession sendingSession;
    private JMSMessageProducer producer;
    // Read without the lock by the listener thread, which must never wait for it.
    private volatile JMSSession receivingSession;
    private JMSMessageConsumer consumer;
    private Destination receiveDest;

    // Kept across reconnections, so listening goes on once the connection is back.
    private MessageListener listener;
    private JMSException lastError;
    private Thread reconnector;
    private boolean closed;

    public void initialize(GatewayComponentFactory factory, Properties params)
        throws GatewayInitializationException {
        gwFactory = factory;
        props = params;
        logger = factory.createLogger();
        try {
            Hashtable env = new Hashtable();
            env.put(Context.INITIAL_CONTEXT_FACTORY,
                props.getProperty(PARAM_JNDI_FACTORY, PARAM_JNDI_FACTORY_DEFAULT));
            env.put(Context.PROVIDER_URL, props.getProperty(PARAM_JNDI_URL, PARAM_JNDI_URL_DEFAULT));
            if (props.getProperty(PARAM_JNDI_UID) != null) {
                env.put(Context.SECURITY_PRINCIPAL, props.getProperty(PARAM_JNDI_UID));
                env.put(Context.SECURITY_CREDENTIALS, props.getProperty(PARAM_JNDI_PWD, ""));
            }
            context = new InitialContext(env);
            connect();
        } catch (NamingException e) {
            throw new GatewayInitializationException(e);
        } catch (JMSException e) {
            throw new GatewayInitializationException(e);
        }
    }

    public void initialize(GatewayComponentFactory factory, Properties params,
        NativeConnection fwd) throws GatewayInitializationException {
        // A JMS connection forwards to no other connection.
        initialize(factory, params);
    }

    public SendingAgent createSendingAgent() throws GatewayInitializationException {
        SendingAgentJMS agent = new SendingAgentJMS();
        agent.initialize(gwFactory, props, this);
        return agent;
    }

    public ListeningAgent createListeningAgent() throws GatewayInitializationException {
        ListeningAgentJMS agent = new ListeningAgentJMS();
        agent.initialize(gwFactory, props, this);
        return agent;
    }

    /**
     * JMS tells nothing about a message after it was sent, so there is no status agent.
     */
    public StatusAgent createStatusAgent() {
        return null;
    }

    /**
     * Opens the connections, the sessions and, while a listener is set, the consumer. A factory
     * that is not found leaves that side out; both missing is an error.
     */
    private synchronized void connect() throws NamingException, JMSException {
        QueueConnection qConn = null;
        TopicConnection tConn = null;
        NamingException notFound = null;
        JMSConnection conn = null;
        try {
            try {
                qConn = ((QueueConnectionFactory) context.lookup(
                    props.getProperty(PARAM_JMS_QUEUE_FACTORY, PARAM_JMS_QUEUE_FACTORY_DEFAULT)))
                    .createQueueConnection(props.getProperty(PARAM_JMS_QUEUE_CONN_UID),
                        props.getProperty(PARAM_JMS_QUEUE_CONN_PWD));
            } catch (NamingException e) {
                notFound = e;
            }
            try {
                tConn = ((TopicConnectionFactory) context.lookup(
                    props.getProperty(PARAM_JMS_TOPIC_FACTORY, PARAM_JMS_TOPIC_FACTORY_DEFAULT)))
                    .createTopicConnection(props.getProperty(PARAM_JMS_TOPIC_CONN_UID),
                        props.getProperty(PARAM_JMS_TOPIC_CONN_PWD));
            } catch (NamingException e) {
                notFound = e;
            }
            if (qConn == null && tConn == null) throw notFound;
            conn = new JMSConnection(qConn, tConn);
            String clientID = props.getProperty(PARAM_JMS_CONN_CLIENT_ID);
            if (clientID != null) conn.setClientID(clientID);
            final JMSConnection current = conn;
            conn.setExceptionListener(new ExceptionListener() {
                public void onException(JMSException e) {
                    logger.error(e);
                    lastError = e;
                    // A connection lost before is already being replaced.
                    synchronized (NativeConnectionJMS.this) {
                        if (connection != current) return;
                    }
                    disconnect();
                }
            });
            sendingSession = conn.createSession(false, Session.CLIENT_ACKNOWLEDGE, null);
            producer = sendingSession.createProducer(null);
            receiveDest = lookup(props.getProperty(PARAM_JMS_REPLY_DEST, PARAM_JMS_REPLY_DEST_DEFAULT),
                sendingSession);
            receivingSession = conn.createSession(false, Session.CLIENT_ACKNOWLEDGE, receiveDest);
            connection = conn;
            if (listener != null) listen();
            conn.start();
        } catch (JMSException e) {
            connection = null;
            receivingSession = null;
            consumer = null;
            closeQuietly(conn, qConn, tConn);
            throw e;
        } catch (NamingException e) {
            closeQuietly(conn, qConn, tConn);
            throw e;
        }
    }

    private void closeQuietly(JMSConnection conn, QueueConnection qConn, TopicConnection tConn) {
        try {
            if (conn != null) conn.close();
            else {
                if (qConn != null) qConn.close();
                if (tConn != null) tConn.close();
            }
        } catch (JMSException e) {
            logger.debug(e);
        }
    }

    /**
     * Finds a destination by its JNDI name. A name that JNDI does not know is taken as the
     * provider's own name of a queue, the form that the reply-to address of a received message
     * holds.
     */
    private Destination lookup(String name, JMSSession session) throws JMSException {
        try {
            return (Destination) context.lookup(name);
        } catch (NamingException e) {
            return session.createQueue(name);
        }
    }

    private void listen() throws JMSException {
        if (consumer == null) {
            String subscription = props.getProperty(PARAM_JMS_REPLY_CLIENT_ID);
            // A subscription name makes a topic subscriber durable; a queue ignores it.
            consumer = (subscription == null)
                ? receivingSession.createConsumer(receiveDest)
                : receivingSession.createDurableConsumer(receiveDest, subscription);
        }
        consumer.setMessageListener(listener);
    }

    /**
     * Hands each message of the receive destination to the listener; calling it again replaces
     * the listener. While disconnected, listening starts when the connection is back.
     */
    public synchronized void startListening(MessageListener pListener) throws StatusResult {
        listener = pListener;
        if (connection == null) return;
        try {
            listen();
        } catch (JMSException e) {
            disconnect();
            throw new StatusResult(StatusCodes.SERVICE_UNAVAILABLE, 0, e);
        }
    }

    public synchronized void stopListening() throws StatusResult {
        listener = null;
        if (consumer == null) return;
        try {
            // Messages delivered but not acknowledged go back to the destination.
            consumer.close();
        } catch (JMSException e) {
            throw new StatusResult(StatusCodes.SERVICE_UNAVAILABLE, 0, e);
        } finally {
            consumer = null;
        }
    }

    /**
     * Has the unacknowledged messages of the receiving session delivered again.
     */
    public void recover() {
        JMSSession session = receivingSession;
        if (session == null) return;
        try {
            session.recover();
        } catch (JMSException e) {
            logger.error(e);
            disconnect();
        }
    }

    /**
     * Sends a message that could not be taken in to welredex.connector.jms.deadMessageDestination,
     * through the receiving session. Without that setting the message is dropped.
     */
    public void deadMessage(Message msg) throws JMSException {
        String deadDest = props.getProperty(JMS_DEAD_MSG_ADDRESS);
        JMSSession session = receivingSession;
        if (deadDest == null || session == null) return;
        JMSMessageProducer deadProducer = session.createProducer(null);
        try {
            deadProducer.send(lookup(deadDest, session), msg);
        } finally {
            deadProducer.close();
        }
    }

    /**
     * Drops the connection and starts opening it again in the background.
     */
    public void disconnect() {
        JMSConnection conn;
        synchronized (this) {
            conn = connection;
            connection = null;
            sendingSession = null;
            producer = null;
            receivingSession = null;
            consumer = null;
            if (!closed && reconnector == null) {
                reconnector = new Reconnector(conn);
                reconnector.start();
            }
        }
    }

    public synchronized void checkConnected() throws StatusResult {
        if (connection == null) {
            throw new StatusResult(StatusCodes.SERVICE_UNAVAILABLE, 0, lastError);
        }
    }

    public synchronized JMSSession getSendingSession() throws StatusResult {
        checkConnected();
        return sendingSession;
    }

    public synchronized Destination getReplyToDest() throws JMSException {
        return receiveDest;
    }

    /**
     * Sends with the message's own priority and expiration, since the provider sets both headers
     * on sending.
     */
    public synchronized void send(String destName, Message msg) throws StatusResult {
        checkConnected();
        try {
            Destination dest = lookup(destName, sendingSession);
            long expiration = msg.getJMSExpiration();
            long ttl = (expiration == 0) ? 0 : Math.max(1, expiration - System.currentTimeMillis());
            producer.send(dest, msg, producer.getDeliveryMode(), msg.getJMSPriority(), ttl);
        } catch (JMSException e) {
            lastError = e;
            disconnect();
            throw new StatusResult(StatusCodes.SERVICE_UNAVAILABLE, 0,
                SEND_PROB.toLocalizable(e.getMessage()), e);
        }
    }

    public void close() throws GatewayException {
        JMSConnection conn;
        synchronized (this) {
            closed = true;
            conn = connection;
            connection = null;
            receivingSession = null;
            consumer = null;
            if (reconnector != null) reconnector.interrupt();
        }
        try {
            if (conn != null) conn.close();
            if (context != null) context.close();
        } catch (JMSException e) {
            throw new GatewayException(e);
        } catch (NamingException e) {
            throw new GatewayException(e);
        }
    }

    /**
     * Closes the lost connection, then tries to connect until it succeeds or the native connection
     * is closed.
     */
    private class Reconnector extends Thread {
        private JMSConnection lost;

        Reconnector(JMSConnection lost) {
            this.lost = lost;
            setDaemon(true);
        }

        public void run() {
            closeQuietly(lost, null, null);
            long wait = Long.parseLong(props.getProperty(INITIAL_POLLING, INITIAL_POLLING_DEFAULT));
            long max = Long.parseLong(props.getProperty(MAX_POLLING, MAX_POLLING_DEFAULT));
            while (true) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    return;
                }
                synchronized (NativeConnectionJMS.this) {
                    if (closed) return;
                    try {
                        connect();
                        reconnector = null;
                        return;
                    } catch (NamingException e) {
                        logger.debug(e);
                    } catch (JMSException e) {
                        lastError = e;
                        logger.debug(e);
                    }
                }
                wait = Math.min(wait * 2, max);
            }
        }
    }
}
