/*
 * Holds a text message body in a growable character buffer: setText replaces the body, writeText
 * appends to it, and readText streams it back in chunks. A size of -1 marks a message with no
 * body, which makes getText return null and readText return -1. Reads go through a reader built
 * lazily from a snapshot of the buffer. Every write or clear drops that reader, so the next read
 * starts again at the first character and sees the new content.
 */
package welredex.message.msg;

import welredex.message.qa.QATextMessage;

import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.Reader;

public class TextMessageMA extends MessageMA implements QATextMessage
{
    protected CharArrayWriter writer;
    protected Reader reader;
    /**
     * Character count of the body, or -1 when no body is set; setText("") gives 0, so getText then
     * returns an empty string rather than null.
     */
    protected int size = -1;

    public TextMessageMA()
    {
        super();
        setReadableWriteable();
        writer = new CharArrayWriter();
    }

    public void setText(String text) throws MessageException, MessageNotWriteableException
    {
        // Checked before clearBody, so the old body is dropped only once the check returns; a null
        // text then leaves the body empty with size -1.
        checkIsWriteable();

        clearBody();
        if (text == null)
            return;

        try
        {
            writer.write(text);
            size = writer.size();
        }
        catch (java.io.IOException ex) { throw new MessageException(ex.getMessage()); }

        reader = null;
    }

    public String getText() throws MessageException
    {
        if (size == -1)
            return null;
        return new String(writer.toCharArray());
    }

    public void writeText(char[] text) throws MessageException, MessageNotWriteableException
    {
        checkIsWriteable();

        try
        {
            writer.write(text);
            size = writer.size();
        }
        catch (java.io.IOException ex) { throw new MessageException(ex.getMessage()); }

        reader = null;
    }

    /**
     * The size parameter shadows the field, so the body length is stored through this.size.
     */
    public void writeText(char[] text, int offset, int size) throws MessageException, MessageNotWriteableException
    {
        checkIsWriteable();

        writer.write(text, offset, size);
        this.size = writer.size();

        reader = null;
    }

    public int readText(char[] buffer) throws MessageException
    {
        if (size == -1)
            return -1;

        // Created on the first read and kept, so successive reads continue where the previous one
        // stopped until a write or clearBody resets it.
        if (reader == null)
            reader = createReader();

        try
        {
            return reader.read(buffer, 0, buffer.length);
        }
        catch (IOException ex) { throw new MessageException(ex.getMessage()); }
    }

    /**
     * Reads at most size characters into the start of buffer; this.size is the body length tested
     * for the empty case.
     */
    public int readText(char[] buffer, int size) throws MessageException
    {
        if (this.size == -1)
            return -1;

        if (reader == null)
            reader = createReader();

        try
        {
            return reader.read(buffer, 0, size);
        }
        catch (IOException ex) { throw new MessageException(ex.getMessage()); }
    }

    public void clearBody() throws MessageException
    {
        setReadableWriteable();
        writer = new CharArrayWriter();
        reader = null;
        size = -1;
    }

    public long getBodyLength() throws MessageException
    {
        return size;
    }

    protected Reader createReader()
    {
        return new CharArrayReader(writer.toCharArray());
    }
}
