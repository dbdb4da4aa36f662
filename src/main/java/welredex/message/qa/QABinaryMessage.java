package welredex.message.qa;

/**
 * A message whose body is bytes. A new body is written first; reset makes it readable from the
 * start.
 */
public interface QABinaryMessage extends QAMessage
{
    public byte readByte() throws QAMessageException;

    /**
     * Returns the count of bytes read, or -1 at the end of the body.
     */
    public int readBytes(byte[] value) throws QAMessageException;

    public int readBytes(byte[] value, int length) throws QAMessageException;

    public void writeBytes(byte[] value) throws QAMessageException;

    public void writeBytes(byte[] value, int offset, int length) throws QAMessageException;

    public void reset() throws QAMessageException;
}
