package welredex.message.qa;

/**
 * A manager without transactions, acknowledging each received message on its own.
 */
public interface QANonTransactionalManager extends QAManager
{
    /**
     * Marks the message as received. Does nothing in automatic mode.
     */
    public void acknowledge(QAMessage msg) throws QAMessageException;

    /**
     * The AcknowledgementMode.
     */
    public int getMode() throws QAMessageException;
}
