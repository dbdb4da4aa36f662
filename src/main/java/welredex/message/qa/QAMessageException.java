package welredex.message.qa;

/**
 * A failure of the message API: a bad message, a property of the wrong type, or a store that
 * cannot take or give a message.
 */
public class QAMessageException extends Exception
{
    public QAMessageException(String msg)
    {
        super(msg);
    }
}
