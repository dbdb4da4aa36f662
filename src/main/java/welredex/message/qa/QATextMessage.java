package welredex.message.qa;

/**
 * A message whose body is text.
 */
public interface QATextMessage extends QAMessage
{
    public void setText(String text) throws QAMessageException;

    public String getText() throws QAMessageException;
}
