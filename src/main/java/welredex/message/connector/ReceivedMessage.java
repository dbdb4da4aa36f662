package welredex.message.connector;

import welredex.message.qa.QAMessage;

/**
 * A message received from the native system, with its native id and the native id of the message
 * it replies to.
 */
public class ReceivedMessage {
    private QAMessage message;
    private IDInfo nativeID;
    private IDInfo inReplyToNativeID;

    public ReceivedMessage(QAMessage pMessage, IDInfo pNativeID, IDInfo pInReplyToNativeID) {
        message = pMessage;
        nativeID = pNativeID;
        inReplyToNativeID = pInReplyToNativeID;
    }

    public QAMessage getMessage() {
        return message;
    }

    public IDInfo getNativeID() {
        return nativeID;
    }

    public IDInfo getInReplyToNativeID() {
        return inReplyToNativeID;
    }
}
