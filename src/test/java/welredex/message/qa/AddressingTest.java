/*
 * Checks how client\queue addresses are parsed and built. unflatten splits at a single backslash
 * and turns a doubled one into a backslash in the client. Address lists split at commas. Replies
 * and status requests take their addresses and in-reply-to id from the original.
 */
package welredex.message.qa;

import static org.junit.Assert.*;

import org.junit.Test;

import welredex.message.msg.QAMessageFactoryMA;

/**
 * Addresses (client\queue, a doubled backslash standing for one in the client) and the
 * addressing of replies.
 */
public class AddressingTest {

    QAMessageFactory factory = new QAMessageFactoryMA();

    @Test
    public void doubledBackslashesStayInTheClient() {
        // The literal is the text a\\b\c: the doubled backslash becomes one in client a\b and the
        // single one separates queue c; a leading single backslash gives an empty client.
        assertEquals(new QAAddress("a\\b", "c"), QAAddress.unflatten("a\\\\b\\c"));
        assertEquals(new QAAddress("a\\"), QAAddress.unflatten("a\\\\"));
        assertEquals(new QAAddress("", "q"), QAAddress.unflatten("\\q"));
    }

    @Test
    public void addressListsSplitOnCommas() throws Exception {
        QAMessage msg = factory.createTextMessage();
        // Three entries: the middle one's doubled backslash stays inside its client, and c3 has no
        // queue.
        msg.setStringProperty("ias_StatusAddress", "c1\\q1,c\\\\2\\q2,c3");
        QAAddress[] a = QAMessageHelper.getAddressings(msg, "ias_StatusAddress");
        assertEquals(3, a.length);
        assertEquals(new QAAddress("c1", "q1"), a[0]);
        assertEquals(new QAAddress("c\\2", "q2"), a[1]);
        assertEquals(new QAAddress("c3"), a[2]);
    }

    @Test
    public void addressListsAreReadBackWhereTheyWereSet() throws Exception {
        QAMessage msg = factory.createTextMessage();
        // An unset list property gives null, not an empty array.
        assertNull(QAMessageHelper.getAddressings(msg, "ias_ToAddress"));
        QAMessageHelper.setAddressings(msg, "ias_ToAddress",
            new QAAddress[] {new QAAddress("c1", "q1"), new QAAddress("c2")});
        QAAddress[] a = QAMessageHelper.getAddressings(msg, "ias_ToAddress");
        assertEquals(2, a.length);
        assertEquals(new QAAddress("c2"), a[1]);
    }

    @Test
    public void replyAndStatusRequestPointBackAtTheOriginal() throws Exception {
        QAMessage src = factory.createTextMessage("t");
        src.setMessageID("ID:1");
        src.setAddress("conn\\q");
        src.setReplyToAddress("c\\r");
        // createReply with 1 yields a binary message addressed to the original's reply-to address,
        // naming the original's address as its own reply-to.
        QAMessage reply = factory.createReply(src, 1);
        assertTrue(reply instanceof QABinaryMessage);
        assertEquals("ID:1", reply.getInReplyToID());
        assertEquals("c\\r", reply.getAddress());
        assertEquals("conn\\q", reply.getReplyToAddress());

        QAMessage request = factory.createStatusRequest(src);
        // A status request has message type 1 and report frequency 1 and points back to the
        // original by its in-reply-to id.
        assertEquals(1, factory.getMessageType(request));
        assertEquals(1, QAMessageHelper.getStatusReportFrequency(request));
        assertEquals("ID:1", request.getInReplyToID());
    }
}
