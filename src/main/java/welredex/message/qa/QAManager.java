package welredex.message.qa;

/**
 * Puts messages into queues and receives the messages of one queue.
 */
public interface QAManager
{
    /**
     * Stores the message for the address client\queue.
     */
    public void putMessage(String address, QAMessage msg) throws QAMessageException;

    /**
     * Stores the message for the address; it expires after timeout milliseconds.
     */
    public void putMessageTimeout(String address, QAMessage msg, long timeout) throws QAMessageException;

    /**
     * The next message, or null when there is none.
     */
    public QAMessage getMessageNoWait() throws QAMessageException;

    /**
     * The next message, waiting up to timeout milliseconds for one; null when none came.
     */
    public QAMessage getMessageTimeout(long timeout) throws QAMessageException;

    /**
     * Hands the messages of the queue to the listener as they arrive.
     */
    public void setMessageListener(String queueName, QAMessageListener listener) throws QAMessageException;
}
