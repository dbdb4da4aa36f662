/*
 * Exercises the body and property rules of messages made by QAMessageFactoryMA. A bytes body can
 * only be written until reset and only read after it. Text is appended to and read in chunks from
 * where the last read stopped. Typed property getters convert only by widening or by parsing a
 * string.
 */
package welredex.message.msg;

import static org.junit.Assert.*;

import org.junit.Test;

import welredex.message.qa.QAMessageFactory;
import welredex.message.qa.QAMessageHelper;

/**
 * The bodies and properties of the messages that the factory creates.
 */
public class MessageBodyTest {

    QAMessageFactory factory = new QAMessageFactoryMA();

    @Test
    public void binaryBodyIsWrittenThenReadAfterReset() throws Exception {
        BytesMessageMA msg = (BytesMessageMA) factory.createBinaryMessage();
        try {
            // A fresh binary message is in write mode, so reading fails.
            msg.readInt();
            fail("a new body was read");
        } catch (MessageNotReadableException e) {
        }
        msg.writeInt(7);
        msg.writeObject("s");
        // Writes two bytes starting at offset 1, i.e. 2 and 3.
        msg.writeBytes(new byte[] {1, 2, 3}, 1, 2);
        msg.reset();
        assertEquals(7, msg.readInt());
        assertEquals("s", msg.readUTF());
        byte[] b = new byte[5];
        // readBytes returns the count read, 2 here with b[0]=2 and b[1]=3; once the body is
        // exhausted it returns -1, while readByte throws.
        assertEquals(2, msg.readBytes(b));
        assertEquals(3, b[1]);
        assertEquals(-1, msg.readBytes(b));
        try {
            msg.readByte();
            fail("read past the end");
        } catch (MessageEOFException e) {
        }
        try {
            msg.writeInt(1);
            fail("a read-only body was written");
        } catch (MessageNotWriteableException e) {
        }
        // A second reset rewinds; clearBody starts a new body.
        msg.reset();
        assertEquals(7, msg.readInt());
        // clearBody returns to write mode with an empty body.
        msg.clearBody();
        msg.writeInt(8);
        msg.reset();
        assertEquals(8, msg.readInt());
        try {
            msg.clearBody();
            msg.writeObject(new char[] {'c'});
            fail("an unsupported type was written as nothing");
        } catch (MessageFormatException e) {
        }
    }

    @Test
    public void binaryBodyIsShownInHexAByteEach() throws Exception {
        BytesMessageMA msg = (BytesMessageMA) factory.createBinaryMessage();
        msg.writeBytes(new byte[] {0x0a, (byte) 0xff, 0});
        msg.setAddress("c\\q");
        // Content is the type name, a newline and two lower-case hex digits per byte: 0x0a, 0xff,
        // 0x00 become 0aff00.
        assertEquals("QABinaryMessage:\n0aff00", QAMessageHelper.getMessageContent(msg, true));
        assertTrue(QAMessageHelper.messageToString(msg).endsWith("QABinaryMessage:\n0aff00"));
    }

    @Test
    public void textIsReadOnWhereTheLastReadStopped() throws Exception {
        TextMessageMA msg = (TextMessageMA) factory.createTextMessage("ab");
        // Appends to the text given at creation, giving abcd.
        msg.writeText("cd".toCharArray());
        char[] c = new char[3];
        // The first read fills all three chars with abc, the next gets the single d, and the one
        // after returns -1.
        assertEquals(3, msg.readText(c));
        assertEquals('c', c[2]);
        assertEquals(1, msg.readText(c));
        assertEquals(-1, msg.readText(c));
        msg.clearBody();
        // A cleared text body reads as null, not as an empty string.
        assertNull(msg.getText());
        msg.setReadOnly();
        try {
            msg.setText("x");
            fail("a read-only body was written");
        } catch (MessageNotWriteableException e) {
        }
    }

    @Test
    public void propertiesConvertOnlyByWidening() throws Exception {
        MessageMA msg = (MessageMA) factory.createTextMessage();
        msg.setShortProperty("s", (short) 3);
        // A short widens to long, but reading it as a byte throws even though 3 fits.
        assertEquals(3L, msg.getLongProperty("s"));
        try {
            msg.getByteProperty("s");
            fail("a short was narrowed");
        } catch (MessageFormatException e) {
        }
        msg.setStringProperty("n", "12");
        assertEquals(12, msg.getIntProperty("n"));
        // A missing property reads as false as a boolean, but reading it as an int throws
        // NumberFormatException.
        assertFalse(msg.getBooleanProperty("missing"));
        try {
            msg.getIntProperty("missing");
            fail("a missing property was read as a number");
        } catch (NumberFormatException e) {
        }
        try {
            msg.setObjectProperty("o", new StringBuffer());
            fail("an unsupported type was stored");
        } catch (MessageFormatException e) {
        }
    }
}
