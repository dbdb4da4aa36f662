/*
 * Declares how message-API messages are made: plain ones, status requests about an earlier
 * message, and replies to one. The kind numbers are the values QAMessageHelper stores in a bean's
 * kind field.
 */
package welredex.message.qa;

/**
 * Creates the messages of the message API. Kind 1 is a binary message, kind 2 a text message.
 */
public interface QAMessageFactory
{
    public QABinaryMessage createBinaryMessage() throws QAMessageException;

    public QATextMessage createTextMessage() throws QAMessageException;

    public QATextMessage createTextMessage(String text) throws QAMessageException;

    /**
     * QAMessageHelper.toMessage rejects any kind other than 1 or 2 that it reads back from a bean.
     */
    public QAMessage createMessage(int kind) throws QAMessageException;

    public QAMessage createStatusRequest(QAMessage origMsg) throws QAMessageException;

    public QAMessage createStatusRequest(QAMessage origMsg, int frequency) throws QAMessageException;

    public QAMessage createReply(QAMessage srcMsg) throws QAMessageException;

    public QAMessage createReply(QAMessage srcMsg, int kind) throws QAMessageException;

    public int getMessageKind(QAMessage msg);

    public int getMessageType(QAMessage msg) throws QAMessageException;
}
