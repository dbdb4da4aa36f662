package welredex.message.qarepository;

import welredex.common.Logger;
import welredex.message.MessageBean;
import welredex.message.connector.GatewayComponentFactory;
import welredex.message.qa.QAManager;
import welredex.message.qa.QAMessage;
import welredex.message.qa.QAMessageException;
import welredex.message.qa.QAMessageListener;
import welredex.message.repository.MessageRepository;
import welredex.objrepos.ObjectRepositoryException;

import java.util.HashMap;
import java.util.Properties;
import java.util.Random;

/**
 * Message manager over the message store. Messages are put for any address; the manager
 * receives the pending messages of its own queue, the address welredex.connector.address (a
 * client, whose messages at all its queues are received, or client\queue), highest priority
 * first.
 */
public abstract class QAManagerRepository implements QAManager
{
    /** how often a waiting receive or a listener looks for a new message, in milliseconds */
    private static final long POLL_INTERVAL = 1000;

    protected MessageRepository repos;
    protected Logger logger;
    /** held while the store is used */
    protected Object lock = new Object();

    private String address;
    private boolean closed;
    private HashMap listeners = new HashMap();
    private Random rnd = new Random();

    /**
     * The factory, user and password are those of the connector, whose repository is already
     * connected to the store.
     */
    public QAManagerRepository(MessageRepository r, Properties prop, Logger logger,
                               GatewayComponentFactory factory, String user, String password)
        throws QAMessageException
    {
        this.repos = r;
        this.logger = logger;
        this.address = prop.getProperty("welredex.connector.address");
    }

    public void putMessage(String addr, QAMessage msg) throws QAMessageException
    {
        putMessageTimeout(addr, msg, 0);
    }

    /**
     * Stores the message for addr under a new message ID, which is set on the message. A timeout
     * other than 0 makes it expire that many milliseconds from now. A message without
     * ias_Originator comes from this manager's address.
     */
    public void putMessageTimeout(String addr, QAMessage msg, long timeout) throws QAMessageException
    {
        synchronized (lock) {
            checkOpen();
            msg.setAddress(addr);
            msg.setMessageID("ID:" + Long.toHexString(rnd.nextLong()) + Long.toHexString(rnd.nextLong()));
            if (timeout != 0)
                msg.setExpiration(System.currentTimeMillis() + timeout);
            MessageBean bean = QAMessageHelper.fromMessage(0, msg);
            if (bean.getOriginator() == null)
                bean.setOriginator(address);
            try {
                repos.add(bean);
            }
            catch (ObjectRepositoryException e) {
                throw new QAMessageException(e.getMessage());
            }
        }
    }

    public QAMessage getMessageNoWait() throws QAMessageException
    {
        return receive(address);
    }

    /**
     * Waits up to timeout milliseconds for a message; null when none came.
     */
    public QAMessage getMessageTimeout(long timeout) throws QAMessageException
    {
        long end = System.currentTimeMillis() + timeout;
        while (true) {
            QAMessage msg = receive(address);
            long left = end - System.currentTimeMillis();
            if (msg != null || left <= 0)
                return msg;
            try {
                Thread.sleep(Math.min(left, POLL_INTERVAL));
            }
            catch (InterruptedException e) {
                return null;
            }
        }
    }

    /**
     * Registers the listener of the queue, replacing any earlier one; null removes it. The
     * subclass starts the ListenerThread that hands it the messages.
     */
    public void setMessageListener(String queueName, QAMessageListener listener) throws QAMessageException
    {
        synchronized (lock) {
            checkOpen();
            if (listener == null)
                listeners.remove(queueName);
            else
                listeners.put(queueName, listener);
        }
    }

    /**
     * Stops the listeners; the manager then refuses every call.
     */
    public void close()
    {
        synchronized (lock) {
            closed = true;
            listeners.clear();
        }
    }

    protected void checkOpen() throws QAMessageException
    {
        if (closed)
            throw new QAMessageException("The message manager is closed");
    }

    /**
     * The next pending message of the queue, not yet acknowledged, or null.
     */
    private QAMessage receive(String queue) throws QAMessageException
    {
        synchronized (lock) {
            checkOpen();
            try {
                MessageBean bean = repos.getAsQueue(queue, null);
                return bean == null ? null : QAMessageHelper.toMessage(bean, true);
            }
            catch (ObjectRepositoryException e) {
                throw new QAMessageException(e.getMessage());
            }
        }
    }

    /**
     * Hands the messages of a queue to its listener while the listener stays registered. Each
     * message is handed once; with autoAck it is acknowledged first, else the next message comes
     * after the listener acknowledged it.
     */
    protected class ListenerThread implements Runnable
    {
        private String queueName;
        private QAMessageListener listener;
        private boolean autoAck;

        public ListenerThread(String queueName, QAMessageListener listener, boolean autoAck)
        {
            this.queueName = queueName;
            this.listener = listener;
            this.autoAck = autoAck;
        }

        public void run()
        {
            String lastId = null;
            while (true) {
                synchronized (lock) {
                    if (closed || listener == null || listeners.get(queueName) != listener)
                        return;
                }
                try {
                    QAMessage msg = receive(queueName);
                    if (msg != null && !msg.getMessageID().equals(lastId)) {
                        lastId = msg.getMessageID();
                        if (autoAck)
                            repos.acknowledge(lastId);
                        listener.onMessage(msg);
                        continue;
                    }
                }
                catch (QAMessageException e) {
                    logger.error(e);
                }
                catch (ObjectRepositoryException e) {
                    logger.error(e);
                }
                try {
                    Thread.sleep(POLL_INTERVAL);
                }
                catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
