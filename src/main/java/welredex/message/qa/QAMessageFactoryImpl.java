/*
 * Maps message types to the numeric kinds 1 for binary and 2 for text, and builds derived messages
 * on the abstract create methods that subclasses supply. Status requests are text messages marked
 * with message type 1 and a report frequency. Replies copy the source's message ID into their
 * in-reply-to field and swap its addressing. getMessageType reads the marker back, giving 0 for
 * messages that carry none.
 */
package welredex.message.qa;

import welredex.message.MessageProperties;
import welredex.message.MessageType;
import welredex.message.StatusFrequency;

public abstract class QAMessageFactoryImpl implements QAMessageFactory, MessageProperties, MessageType, StatusFrequency
{
    public int getMessageKind(QAMessage msg)
    {
        // Binary is tested first, so a message implementing both interfaces counts as kind 1; any
        // other type throws.
        if (msg instanceof QABinaryMessage)
            return 1;
        if (msg instanceof QATextMessage)
            return 2;
        else throw new IllegalArgumentException();
    }

    public abstract QABinaryMessage createBinaryMessage() throws QAMessageException;

    public abstract QATextMessage createTextMessage() throws QAMessageException;

    public abstract QATextMessage createTextMessage(String text) throws QAMessageException;

    /**
     * Inverse of getMessageKind; kinds other than 1 and 2 throw IllegalArgumentException.
     */
    public QAMessage createMessage(int kind) throws QAMessageException
    {
        switch (kind)
        {
            case 1 :
                return createBinaryMessage();
            case 2 :
                return createTextMessage();
        }
        throw new IllegalArgumentException();
    }

    public QAMessage createStatusRequest(QAMessage origMsg) throws QAMessageException
    {
        // Uses a report frequency of 1.
        return createStatusRequest(origMsg, 1);
    }

    public QAMessage createStatusRequest(QAMessage origMsg, int frequency) throws QAMessageException
    {
        // Always a text message, whatever the type of the original; the original's message ID
        // links the request back to it.
        QAMessage statusMsg = createTextMessage();
        statusMsg.setIntProperty("ias_MessageType", 1);
        statusMsg.setIntProperty("ias_StatusReportFrequency", frequency);
        statusMsg.setInReplyToID(origMsg.getMessageID());
        return statusMsg;
    }

    public QAMessage createReply(QAMessage srcMsg) throws QAMessageException
    {
        QAMessage dstMsg;
        if (srcMsg instanceof QABinaryMessage)
        {
            dstMsg = createBinaryMessage();
        }
        else
        if (srcMsg instanceof QATextMessage)
        {
            dstMsg = createTextMessage();
        }
        else throw new IllegalArgumentException();
        dstMsg.setInReplyToID(srcMsg.getMessageID());
        QAAddress fromAddr = QAMessageHelper.getAddressing(srcMsg, "ias_ToAddress");
        // With these constant property names this chain calls setReplyToAddress, so the reply's
        // reply-to becomes the address the source was sent to.
        if ("ias_ReplyToAddress".equals("ias_ToAddress"))
            dstMsg.setAddress(fromAddr.toString());
        else
        if ("ias_ReplyToAddress".equals("ias_ReplyToAddress"))
            dstMsg.setReplyToAddress(fromAddr.toString());
        else
            dstMsg.setStringProperty("ias_ReplyToAddress", fromAddr.toString());
        QAAddress replyToAddr = QAMessageHelper.getAddressing(srcMsg, "ias_ReplyToAddress");
        // Likewise this chain calls setAddress, so the reply is sent to the source's reply-to
        // address.
        if ("ias_ToAddress".equals("ias_ToAddress"))
            dstMsg.setAddress(replyToAddr.toString());
        else
        if ("ias_ToAddress".equals("ias_ReplyToAddress"))
            dstMsg.setReplyToAddress(replyToAddr.toString());
        else
            dstMsg.setStringProperty("ias_ToAddress", replyToAddr.toString());
        return dstMsg;
    }

    /**
     * Same addressing as createReply(srcMsg), but the reply's type comes from kind (1 binary, 2
     * text) instead of from the source's type.
     */
    public QAMessage createReply(QAMessage srcMsg, int kind) throws QAMessageException
    {
        QAMessage dstMsg;
        switch (kind)
        {
            case 1 :
                dstMsg = createBinaryMessage();
                break;
            case 2 :
                dstMsg = createTextMessage();
                break;
            default : throw new IllegalArgumentException();
        }
        dstMsg.setInReplyToID(srcMsg.getMessageID());
        QAAddress fromAddr = QAMessageHelper.getAddressing(srcMsg, "ias_ToAddress");
        if ("ias_ReplyToAddress".equals("ias_ToAddress"))
            dstMsg.setAddress(fromAddr.toString());
        else
        if ("ias_ReplyToAddress".equals("ias_ReplyToAddress"))
            dstMsg.setReplyToAddress(fromAddr.toString());
        else
            dstMsg.setStringProperty("ias_ReplyToAddress", fromAddr.toString());
        QAAddress replyToAddr = QAMessageHelper.getAddressing(srcMsg, "ias_ReplyToAddress");
        if ("ias_ToAddress".equals("ias_ToAddress"))
            dstMsg.setAddress(replyToAddr.toString());
        else
        if ("ias_ToAddress".equals("ias_ReplyToAddress"))
            dstMsg.setReplyToAddress(replyToAddr.toString());
        else
            dstMsg.setStringProperty("ias_ToAddress", replyToAddr.toString());
        return dstMsg;
    }


    public int getMessageType(QAMessage msg) throws QAMessageException
    {
        if (msg.propertyExists("ias_MessageType"))
            return msg.getIntProperty("ias_MessageType");
        // An absent ias_MessageType property gives 0; createStatusRequest sets it to 1.
        return 0;
    }
}
