/*
 * Overrides the message creation of QAMessageFactoryImpl, so callers working through the qa
 * message interfaces get this package's concrete classes; each call returns a new message.
 */
package welredex.message.msg;

import welredex.message.qa.QABinaryMessage;
import welredex.message.qa.QAMessageException;
import welredex.message.qa.QAMessageFactoryImpl;
import welredex.message.qa.QATextMessage;

/**
 * The message factory of this package: binary messages are BytesMessageMA, text messages
 * TextMessageMA.
 */
public class QAMessageFactoryMA extends QAMessageFactoryImpl
{
    public QABinaryMessage createBinaryMessage() throws QAMessageException
    {
        return new BytesMessageMA();
    }

    public QATextMessage createTextMessage() throws QAMessageException
    {
        return new TextMessageMA();
    }

    public QATextMessage createTextMessage(String text) throws QAMessageException
    {
        TextMessageMA msg = new TextMessageMA();
        // Fills the body before the message leaves the factory, so callers need no separate
        // setText call.
        msg.setText(text);
        return msg;
    }
}
