/*
 * Static helpers over QAMessage map logical addressing names onto a message's to and reply-to
 * fields or onto string properties, keep mail-style header lines in the ias_Headers string
 * property, copy and print messages, and move bytes between binary messages and javax.mail
 * MimeMessage objects. Address lists are stored as one comma-joined string. unflattenAddresses
 * splits that string, and unflattenAddress parses each piece into a host and queue around the
 * first unescaped backslash. The header helpers parse the stored text with InternetHeaders and
 * write it back as name: value lines ending in CRLF. The copy and extract methods for binary
 * messages reset the message first and read 256-byte chunks until readBytes returns -1.
 */
package welredex.message.qa;

import welredex.common.StringUtils;
import welredex.message.MessageProperties;
import welredex.message.MessageType;
import welredex.message.StatusFrequency;
import welredex.message.msg.MessageEOFException;
import welredex.message.msg.MessageNotReadableException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Set;
import java.util.Vector;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeMessage;

/** @todo: Are there line length restrictions on set/getNativeHeaders () ? */

public class QAMessageHelper implements MessageProperties, MessageType, StatusFrequency {
    /**
     * Returns 1 for binary messages and 2 for text messages. Binary is tested first, so an object
     * that is both kinds counts as 1.
     */
    public static int getMessageKind (QAMessage message) {
        if (message instanceof QABinaryMessage)
            return 1;
        if (message instanceof QATextMessage)
            return 2;
        
        // Any other QAMessage implementation is rejected here and is never given a default kind.
        throw new IllegalArgumentException ();
    }

    public static void setProgressRequested (QAMessage message) throws QAMessageException {
        // The one-argument form always stores 2 in ias_StatusReportFrequency. The other overload
        // stores whatever value the caller passes.
        message.setIntProperty ("ias_StatusReportFrequency", 2);
    }

    public static void setProgressRequested (QAMessage message, int frequency) throws QAMessageException {
        message.setIntProperty ("ias_StatusReportFrequency", frequency);
    }
    
    /**
     * The two address names are routed to the dedicated address fields and are not stored as
     * properties, so getAddressing must use the same routing to read them back. Any other name
     * becomes a string property holding the address text.
     */
    public static void setAddressing
            (QAMessage message, String addressingName, QAAddress addressing) throws QAMessageException {
        if (addressingName.equals ("ias_ToAddress")) {
            message.setAddress (addressing.toString ());
            return;
        }
        else if (addressingName.equals ("ias_ReplyToAddress")) {
            message.setReplyToAddress (addressing.toString ());
            return;
        }
        
        message.setStringProperty (addressingName, addressing.toString ());
    }

    /**
     * Joins the addresses with commas, for example two addresses become first,second. The array
     * must hold at least one element, since the first one is read unconditionally. The result is
     * routed as in setAddressing: the to and reply-to names go to the address fields.
     */
    public static void setAddressings
            (QAMessage message, String addressingName, QAAddress[] addressings) throws QAMessageException {
        // An empty array fails on the read of element 0 before anything is stored.
        String addressingString;
        if (addressings.length == 1) {
            addressingString = addressings[0].toString ();
        }
        else {
            StringBuffer flatAddressings = new StringBuffer ();
            flatAddressings.append (addressings[0].toString ());
            for (int i = 1; i < addressings.length; ++i) {
                flatAddressings.append (',');
                flatAddressings.append (addressings[i].toString ());
            }
            addressingString = flatAddressings.toString ();
        }
        if (addressingName.equals ("ias_ToAddress"))
            message.setAddress (addressingString);
        else if (addressingName.equals ("ias_ReplyToAddress"))
            message.setReplyToAddress (addressingString);
        else
            message.setStringProperty (addressingName, addressingString);
    }

    /**
     * Reads the stored text the same way setAddressings wrote it and splits it on commas. An unset
     * value becomes an empty array, and the method then returns null instead of a zero-length
     * array.
     */
    public static QAAddress[] getAddressings
            (QAMessage message, String addressingName) throws QAMessageException {
        String addressingString;
        if (addressingName.equals ("ias_ToAddress"))
            addressingString = message.getAddress ();
        else if (addressingName.equals ("ias_ReplyToAddress"))
            addressingString = message.getReplyToAddress ();
        else
            addressingString = message.getStringProperty (addressingName);
        
        // A value that was never set reaches unflattenAddresses as null, which it treats as empty.
        QAAddress[] addressings = unflattenAddresses (addressingString);
        
        if (addressings.length == 0)
            return null;
            
        return addressings;
    }

    /**
     * Parses the whole stored string as a single address with no comma split, so a list written by
     * setAddressings comes back as one address whose text still holds the commas. Returns null
     * when the field or property is unset.
     */
    public static QAAddress getAddressing
            (QAMessage message, String addressingName) throws QAMessageException {
        String addressingString;
        if (addressingName.equals ("ias_ToAddress"))
            addressingString = message.getAddress ();
        else if (addressingName.equals ("ias_ReplyToAddress"))
            addressingString = message.getReplyToAddress ();
        else
            addressingString = message.getStringProperty (addressingName);
            
        return QAMessageHelper.unflattenAddress (addressingString);
    }

    /**
     * Returns 0 when the property is absent. Otherwise it returns the stored value unchanged,
     * including a frequency set by setProgressRequested.
     */
    public static int getStatusReportFrequency (QAMessage message) throws QAMessageException {
        if (message.propertyExists ("ias_StatusReportFrequency")) {
            return message.getIntProperty ("ias_StatusReportFrequency");
        }
        return 0;
    }

    /**
     * Links the reply to the original through InReplyToID, swaps the two addresses, and returns
     * the original's reply-to address, which becomes the reply's destination.
     */
    public static QAAddress setReply (QAMessage original, QAMessage reply) throws QAMessageException {
        reply.setInReplyToID (original.getMessageID ());
        
        // Mirror the addressing: the original's to-address becomes the reply's
        // reply-to address, and the original's reply-to address becomes the
        // reply's to-address. Reply addressing is set before the address.
        
        QAAddress toAddr = getAddressing (original, "ias_ToAddress");
        // Both literal tests are constants. The first is false and the second is true, so this
        // block always calls setReplyToAddress.
        if ("ias_ReplyToAddress".equals ("ias_ToAddress"))
            reply.setAddress (toAddr.toString ());
        else if ("ias_ReplyToAddress".equals ("ias_ReplyToAddress"))
            reply.setReplyToAddress (toAddr.toString ());
        else
            reply.setStringProperty ("ias_ReplyToAddress", toAddr.toString ());
        
        // A null reply-to address on the original has no guard here, so toString would be called
        // on null.
        toAddr = getAddressing (original, "ias_ReplyToAddress");
        // The literal test is always true, so this block always sets the reply's to address.
        if ("ias_ToAddress".equals ("ias_ToAddress"))
            reply.setAddress (toAddr.toString ());
        else if ("ias_ToAddress".equals ("ias_ReplyToAddress"))
            reply.setReplyToAddress (toAddr.toString ());
        else
            reply.setStringProperty ("ias_ToAddress", toAddr.toString ());
        
        return toAddr;
    }

    /**
     * Returns 0 when ias_MessageType is absent.
     */
    public static int getMessageType (QAMessage message) throws QAMessageException {
        if (message.propertyExists ("ias_MessageType")) {
            return message.getIntProperty ("ias_MessageType");
        }
        return 0;
    }

    /**
     * The ias_MessageID property, when present, takes precedence over the message's own ID.
     */
    public static String getMessageID (QAMessage message) throws QAMessageException {
        if (message.propertyExists ("ias_MessageID")) {
            return message.getStringProperty ("ias_MessageID");
        }
        return message.getMessageID ();
    }

    /**
     * When no ias_ParentID property exists, the message's own ID is returned, so a message with no
     * parent reports itself as its parent.
     */
    public static String getParentID (QAMessage message) throws QAMessageException {
        if (message.propertyExists ("ias_ParentID")) {
            return message.getStringProperty ("ias_ParentID");
        }
        return message.getMessageID ();
    }

    public static InternetHeaders getNativeHeaders (QAMessage message) 
            throws QAMessageException, MessagingException {
        // The stored text is a run of name: value lines, each ending in CRLF, as written by the
        // setNativeHeaders methods.
        String headers = message.getStringProperty ("ias_Headers");
        if (headers == null)
            return new InternetHeaders ();
        
        // InternetHeaders reads until a blank line, so an extra CRLF is appended to close the
        // header block after the last stored line.
        headers += "\r\n";
            
        // getBytes uses the platform default charset, so non-ASCII header text depends on the
        // JVM's encoding.
        ByteArrayInputStream input = new ByteArrayInputStream (headers.getBytes ());
        return new InternetHeaders (input);
    }

    /**
     * Replaces the whole stored block rather than merging into it. An empty array stores an empty
     * string, not null.
     */
    public static void setNativeHeaders (QAMessage message, Header[] headers) throws QAMessageException {
        StringBuffer headerBuffer = new StringBuffer ("");
        for (int i = 0; i < headers.length; ++i) {
            Header header = headers[i];
            String name = header.getName ();
            String value = header.getValue ();
            // No folding or escaping is applied, so a value that contains CRLF would be split into
            // separate lines when the block is parsed again.
            headerBuffer.append (name + ": " + value + "\r\n");
        }
        message.setStringProperty ("ias_Headers", headerBuffer.toString ());
    }

    /**
     * Same output format as the array overload, taking Header elements from an Enumeration such as
     * InternetHeaders.getAllHeaders. Each element is cast to Header.
     */
    public static void setNativeHeaders (QAMessage message
            , Enumeration headers) throws QAMessageException {
        StringBuffer headerBuffer = new StringBuffer ("");
        while (headers.hasMoreElements()) {
            Header header = (Header)headers.nextElement();
            String name = header.getName ();
            String value = header.getValue ();
            headerBuffer.append (name + ": " + value + "\r\n");
        }
        message.setStringProperty ("ias_Headers", headerBuffer.toString ());
    }

    /**
     * Appends one line to the existing block. A name that already exists is not replaced, so
     * repeated calls leave several entries, and getNativeHeader returns all of their values.
     */
    public static void setNativeHeader
            (QAMessage message, Header header) throws QAMessageException {
        String headers = message.getStringProperty ("ias_Headers");
        if (headers == null)
            headers = "";
            
        StringBuffer buffer = new StringBuffer (headers);
        
        buffer.append (header.getName () + ": " + header.getValue () + "\r\n");
        
        message.setStringProperty ("ias_Headers", buffer.toString ());
    }
    
    /**
     * Parses the stored block and returns every value for the name. InternetHeaders.getHeader
     * returns null when the name is absent or the block is unset.
     */
    public static String[] getNativeHeader
            (QAMessage message, String name) throws QAMessageException, MessagingException {
        String headers = message.getStringProperty ("ias_Headers");
        
        InternetHeaders headerEnum;
        if (headers == null) {
            headerEnum = new InternetHeaders ();
        }
        else {
            headers += "\r\n";
            ByteArrayInputStream input = new ByteArrayInputStream (headers.getBytes ());
            headerEnum = new InternetHeaders (input);
        }
        
        if (headerEnum == null) return null;
        return headerEnum.getHeader (name);
    }

    /**
     * Parses the block, drops every entry with the given name, and rewrites the remainder in the
     * same line format. When the property was unset, it afterwards holds an empty string.
     */
    public static void removeNativeHeader
            (QAMessage message, String name) throws QAMessageException, MessagingException {
        String headers = message.getStringProperty ("ias_Headers");
        
        InternetHeaders headerEnum;
        if (headers == null) {
            headerEnum = new InternetHeaders ();
        }
        else {
            headers += "\r\n";
            ByteArrayInputStream input = new ByteArrayInputStream (headers.getBytes ());
            headerEnum = new InternetHeaders (input);
        }
        
        if (headerEnum == null) return;
        headerEnum.removeHeader (name);
        
        // The remaining headers are gathered into an array and reformatted so that the stored text
        // keeps the exact layout used by setNativeHeaders.
        Enumeration enumeration = headerEnum.getAllHeaders ();
        ArrayList headerList = new ArrayList ();
        
        while (enumeration.hasMoreElements())
            headerList.add (enumeration.nextElement ());
            
        Header[] remainingHeaders = (Header[])headerList.toArray (new Header[0]);
        StringBuffer headerBuffer = new StringBuffer ("");
        for (int i = 0; i < remainingHeaders.length; ++i) {
            Header header = remainingHeaders[i];
            String hname = header.getName ();
            String value = header.getValue ();
            headerBuffer.append (hname + ": " + value + "\r\n");
        }
        message.setStringProperty ("ias_Headers", headerBuffer.toString ());
    }

    /**
     * Builds a new message of the same kind from the factory, then copies the body, selected
     * header fields, and every property. The exceptions set names fields or property names to
     * skip. For example, {"Priority", "ias_Headers"} leaves the copy's default priority in place
     * and omits the stored header block. The to address and the message ID are not copied in any
     * case.
     */
    public static QAMessage cloneMessage
            (QAMessage message, QAMessageFactory factory, Set exceptions) throws QAMessageException {
        QAMessage newMessage;
        
        if (message instanceof QATextMessage) {
            newMessage = factory.createTextMessage ();
            ((QATextMessage)newMessage).setText (((QATextMessage)message).getText ());
        }
        else if (message instanceof QABinaryMessage) {
            newMessage = factory.createBinaryMessage ();
            
            QABinaryMessage newBinMsg = (QABinaryMessage)newMessage;
            QABinaryMessage oldBinMsg = (QABinaryMessage)message;
            
            byte buffer[] = new byte[256];
            int bytesRead;
            // Reset before reading so the copy starts at the first byte, whatever read position
            // the original had. Afterwards the original is left positioned after its last byte.
            oldBinMsg.reset ();
            while (true) {
                // readBytes fills up to 256 bytes and returns the count, or -1 at the end. Only
                // the count actually read is written, so a final short chunk of 10 bytes writes
                // just those 10 bytes.
                bytesRead = oldBinMsg.readBytes (buffer, 256);
                if (bytesRead == -1) break;
                newBinMsg.writeBytes (buffer, 0, bytesRead);
            }
            // The copy is reset after writing, the same step the readers in this class take before
            // reading it.
            newBinMsg.reset ();
        }
        else
            throw new IllegalArgumentException ("Unknown message class: " + message.getClass ());
        
        // A null exceptions set means copy everything. The same test guards each field below.
        if (exceptions == null || !exceptions.contains ("Priority"))
            newMessage.setPriority (message.getPriority ());
            
        if (exceptions == null || !exceptions.contains ("Expiration"))
            newMessage.setExpiration (message.getExpiration ());
            
        if (exceptions == null || !exceptions.contains ("InReplyToID")) {
            // Only copy the correlation id when the original has one.
            String correlationID = message.getInReplyToID ();
            if (correlationID != null) newMessage.setInReplyToID (correlationID);
        }
        
        if (exceptions == null || !exceptions.contains ("ReplyToAddress")) {
            // Only copy the reply to address when the original has one.
            String replyTo = message.getReplyToAddress ();
            if (replyTo != null) newMessage.setReplyToAddress (replyTo);
        }
            
        // Property names starting with ias_ are copied here too, so values such as ias_Headers or
        // ias_StatusReportFrequency carry over unless they are listed in exceptions.
        Enumeration oldPropertyNames = message.getPropertyNames ();
        
        while (oldPropertyNames.hasMoreElements ()) {
            String pname = (String)oldPropertyNames.nextElement ();
            // Null names and the name "." are never copied, and neither is any name contained in
            // exceptions.
            if ((pname == null) || (pname.equals (".")) || (exceptions != null && exceptions.contains(pname)))
                continue;
                
            newMessage.setObjectProperty (pname, message.getObjectProperty (pname));
        }
            
        return newMessage;
    }

    /**
     * Copies every field and property, since a null exceptions set skips nothing.
     */
    public static QAMessage cloneMessage
            (QAMessage message, QAMessageFactory factory) throws QAMessageException {
        return cloneMessage (message, factory, null);
    }

    /**
     * Builds a multi-line dump: addresses, IDs, priority, expiration and timestamp, the
     * redelivered flag, each property as key-->value, and then the body. A binary body appears as
     * hex digits.
     */
    public static String messageToString (QAMessage msg_arg) throws QAMessageException {
        StringBuffer s = new StringBuffer ();
        
        s.append ("String: ");
        // Only a failing getAddress is caught and shown as unset. A failure in any later getter
        // propagates to the caller.
        try {
            s.append (msg_arg.getAddress ());
        }
        catch (QAMessageException e) {
            s.append ("unset");
        }
        s.append ('\n');
        
        s.append ("ReplyTo: ");
        s.append (msg_arg.getReplyToAddress ());
        s.append ('\n');
        
        s.append ("MessageID: ");
        s.append (msg_arg.getMessageID ());
        s.append ('\n');
        
        s.append ("CorrelationID: ");
        s.append (msg_arg.getInReplyToID ());
        s.append ('\n');
        
        s.append ("Priority: ");
        s.append (msg_arg.getPriority ());
        s.append ('\n');

        s.append ("Expiration: ");
        // Expiration and timestamp are read as milliseconds since the epoch and printed in the
        // default time zone, so an expiration of 0 prints the epoch date.
        s.append (new Date (msg_arg.getExpiration ()));
        s.append ('\n');
        
        s.append ("Creation: ");
        s.append (new Date (msg_arg.getTimestamp ()));
        s.append ('\n');
    
        s.append ("Redelivered: ");
        s.append (msg_arg.getRedelivered ());
        s.append ('\n');
        
        // Properties are listed in whatever order getPropertyNames yields them.
        Enumeration properties = msg_arg.getPropertyNames ();
        
        while (properties.hasMoreElements ()) {
            String key = (String)properties.nextElement ();
            Object value = msg_arg.getObjectProperty (key);
            s.append (key).append ("-->").append (value).append ('\n');
        }
        
        StringBuffer buffer = new StringBuffer ();

        if (msg_arg instanceof QATextMessage) {
            buffer.append ("QATextMessage:\n");

            String messageBody = ((QATextMessage)msg_arg).getText ();
            if (messageBody != null)
                buffer.append (messageBody);
        }
        else if (msg_arg instanceof QABinaryMessage) {
            buffer.append ("QABinaryMessage:\n");
                
            // Resets the binary message and reads it to the end, so afterwards its read position
            // is past the last byte.
            bytesMsgContentToString ((QABinaryMessage)msg_arg, buffer);    
        }
        else {
            buffer.append ("No content");
        }
        
        s.append (buffer.toString ());

        return s.toString ();
    }

    /**
     * Returns only the body. With show true, a type label comes first, and "No content" is used
     * for other message kinds. With show false, an unknown kind yields an empty string.
     */
    public static String getMessageContent (QAMessage msg_arg, boolean show) throws QAMessageException {
        StringBuffer buffer = new StringBuffer ();
        
        if (msg_arg instanceof QATextMessage) {
            if (show)
                buffer.append ("QATextMessage:\n");

            String messageBody = ((QATextMessage)msg_arg).getText ();
            if (messageBody != null)
                buffer.append (messageBody);
        }
        else if (msg_arg instanceof QABinaryMessage) {
            if (show) {
                buffer.append ("QABinaryMessage:\n");
            }
            
            QABinaryMessage bytesMsg = (QABinaryMessage)msg_arg;
            
            try {
                // The loop ends only by exception. MessageEOFException marks the normal end and is
                // swallowed, leaving the hex gathered so far.
                bytesMsg.reset ();
                while (true) {
                    byte b = bytesMsg.readByte ();
                    // Masking with 0xff turns a negative byte into 0 to 255, so -1 prints as ff. A
                    // single digit such as a for 0x0A gets a leading zero, giving 0a, so every
                    // byte takes exactly two lowercase hex digits.
                    String bstr = Integer.toHexString (b & 0xff);
                    if (bstr.length () < 2)
                        buffer.append ('0');
                    buffer.append (bstr);                    
                }
            }
            catch (MessageEOFException e) {
            }
            catch (MessageNotReadableException e) {
                // Hex already appended before the failure stays in front of this marker.
                buffer.append ("Unreadable");
            }
        }
        else {
            if (show) {
                buffer.append ("No content");
            }
        }
        
        return buffer.toString ();
    }

    /**
     * Collects the whole body from the first byte, because of the reset, into one array. An empty
     * body gives a zero-length array.
     */
    public static byte[] getBytes (QABinaryMessage bytesMsg) throws QAMessageException {
        byte[] buffer = new byte[256];
        int bytesRead;
        ByteArrayOutputStream output = new ByteArrayOutputStream ();
        bytesMsg.reset ();
        while (true) {
            bytesRead = bytesMsg.readBytes (buffer, 256);
            if (bytesRead == -1) break;
            output.write (buffer, 0, bytesRead);
        }
        return output.toByteArray ();
    }

    /**
     * Reads the entire body the same way getBytes does, then has MimeMessage parse those bytes as
     * a complete MIME message with headers and content.
     */
    public static MimeMessage msgToMail (QABinaryMessage msg) 
            throws QAMessageException, MessagingException {
        byte[] buffer = new byte[256];
        int bytesRead;
        
        ByteArrayOutputStream output = new ByteArrayOutputStream ();
        msg.reset ();
        while (true) {
            bytesRead = msg.readBytes (buffer, 256);
            if (bytesRead == -1) break;
            output.write (buffer, 0, bytesRead);
        }
        ByteArrayInputStream input = new ByteArrayInputStream (output.toByteArray ());
        return new MimeMessage (null, input);
    }

    /**
     * The inverse of msgToMail: writeTo serializes the mail's headers and content, and those bytes
     * become the body of a new binary message. The result is not reset after writing.
     */
    public static QABinaryMessage mailToMsg (MimeMessage msg, QAMessageFactory factory) 
            throws QAMessageException, IOException, MessagingException {
        ByteArrayOutputStream out = new ByteArrayOutputStream ();
        msg.writeTo (out);
        QABinaryMessage rslt = factory.createBinaryMessage ();
        rslt.writeBytes (out.toByteArray ());
        return  rslt;
    }

    /**
     * Produces one line in the same name: value CRLF format that the header block methods store.
     */
    private static String quoteHeader (Header header) {
        String name = header.getName ();
        String value = header.getValue ();
        return name + ": " + value + "\r\n";
    }

    /**
     * Joins every header from the enumeration into one string. An empty enumeration gives an empty
     * string.
     */
    public static String quoteHeaders (Enumeration headers) {
        StringBuffer quoted = new StringBuffer ("");
        while (headers.hasMoreElements ()) {
            Header header = (Header)headers.nextElement ();
            quoted.append (quoteHeader (header));
        }
        return quoted.toString ();
    }

    /**
     * Returns its argument unchanged.
     */
    private static String dequoteHeaders (String headers) {
        return headers;
    }

    /**
     * Copies the full body in 256-byte chunks, starting from a reset source. Unlike cloneMessage,
     * it does not reset the target afterwards.
     */
    private static void copyBytesMsgContent (QABinaryMessage oldBytesMsg, 
            QABinaryMessage newBytesMsg) throws QAMessageException {
        byte[] buffer = new byte[256];
        int bytesRead;
        oldBytesMsg.reset ();
        while (true) {
            bytesRead = oldBytesMsg.readBytes (buffer, 256);
            if (bytesRead == -1) break;
            newBytesMsg.writeBytes (buffer, 0, bytesRead);
        }
    }

    private static void copyTextMsgContent (QATextMessage oldTextMsg, 
            QATextMessage newTextMsg) throws QAMessageException {
        newTextMsg.setText (oldTextMsg.getText ());
    }

    /**
     * Same two-digit hex rendering and end-of-data handling as getMessageContent, written into the
     * caller's buffer.
     */
    private static void bytesMsgContentToString (QABinaryMessage bytesMsg, 
            StringBuffer s) throws QAMessageException {
        try {
            bytesMsg.reset ();
            while (true) {
                byte b = bytesMsg.readByte ();
                String bstr = Integer.toHexString (b & 0xff);
                if (bstr.length () < 2)
                    s.append ('0');
                s.append (bstr);                    
            }
        }
        catch (MessageEOFException e) {
        }
        catch (MessageNotReadableException e) {
            s.append ("Unreadable");
        }
    }

    /**
     * Appends nothing when the text body is null.
     */
    private static void textMsgContentToString (QATextMessage msg, StringBuffer s) 
            throws QAMessageException {                                                
        String messageBody = msg.getText ();
        
        if (messageBody == null)
            return;
        
        s.append (messageBody);
    }

   /**
    * Joins addresses with commas, in the same format setAddressings writes. An empty array fails
    * on element 0.
    */
   private static String flattenAddresses (QAAddress[] addresses) {
        if (addresses.length == 1) {
            return addresses[0].toString ();
        }
        else {
            StringBuffer flatAddressings = new StringBuffer ();
            flatAddressings.append (addresses[0].toString ());
            for (int i = 1; i < addresses.length; ++i) {
                flatAddressings.append (',');
                flatAddressings.append (addresses[i].toString ());
            }
            return flatAddressings.toString ();
        }
    }

    /**
     * Splits one address at the first backslash that is not part of a doubled pair. The text
     * before it is the host, with each doubled backslash collapsed to one, and the text after it
     * is the queue, left unchanged. For example, a\b gives host a and queue b, and \q gives an
     * empty host and queue q.
     */
    private static QAAddress unflattenAddress (String flatAddress) throws QAMessageException {
        QAAddress rslt;

        if (flatAddress != null) {
            // Without any backslash, the whole string becomes a one-part address, and commas or
            // other characters are kept as they are.
            int slashIndex = flatAddress.indexOf ('\\');

            if (slashIndex == -1) {
                // Demux the address as a simple host name.
                rslt = new QAAddress (flatAddress);
            }
            else {
                int doubleSlashIndex = flatAddress.indexOf ("\\\\");

                // If the double slashes start at the same place as the
                // single slash, then this address contains at least
                // one escaped (doubled) backslash - scan through the
                // flat address looking for single, unescaped slashes.
                if ((doubleSlashIndex != -1) && (doubleSlashIndex == slashIndex)) {
                    // We have a double backslash, look for the first,
                    // single backslash after the double backslash.

                    while (true) {
                        // Each pass searches from just past the current doubled pair. For a\\b\q,
                        // the first pass finds the pair at 1, the next single backslash at 4, and
                        // no further pair, so the loop stops and the host is a\b with queue q.
                        if ((doubleSlashIndex + 2) < flatAddress.length ())
                            slashIndex = flatAddress.indexOf ('\\', doubleSlashIndex + 2);
                        else {
                            // Don't look for the next slash, because
                            // the double slash is at the end of the
                            // flattened address string.

                            slashIndex = -1;
                            // For a string ending in a doubled pair, such as a\\, no separator
                            // exists, so the whole text becomes a one-part address after
                            // collapsing, here a\.
                            doubleSlashIndex = -1;
                            break;
                        }

                        // Check for another double slash at or before the
                        // next single slash.

                        if ((doubleSlashIndex + 2) < flatAddress.length ())
                            doubleSlashIndex = flatAddress.indexOf ("\\\\", doubleSlashIndex + 2);
                        else {
                            doubleSlashIndex = -1;
                            break;
                        }

                        // Keep looking only while the next single slash is
                        // the start of another double slash.

                        if ((slashIndex == -1) || (doubleSlashIndex == -1) || (doubleSlashIndex != slashIndex))
                            break;
                    }
                }

                // No unescaped separator was found, so the whole string, with pairs collapsed,
                // becomes a one-part address.
                if (slashIndex == -1) {
                    // The regex matches two literal backslashes, and the replacement string writes
                    // one literal backslash.
                    rslt = new QAAddress (flatAddress.replaceAll ("\\\\\\\\", "\\\\"));
                }
                else if (slashIndex == 0) {
                    // A leading backslash means an empty host. The rest of the string is taken as
                    // the queue without collapsing pairs.
                    rslt = new QAAddress ("", flatAddress.substring (1));
                }
                else {
                    String host = flatAddress.substring (0, slashIndex);
                    String queue = flatAddress.substring (slashIndex + 1, flatAddress.length ());
                    host = host.replaceAll ("\\\\\\\\", "\\\\");
                    rslt = new QAAddress (host, queue);
                }
            }
        }
        else {
            rslt = null;
        }

        return rslt;
    }

    /**
     * Splits on commas and converts each token in order. An IOException is printed, and the
     * tokens already read are still returned. No element is null, because tokens reaching unflattenAddress are non-null.
     */
    public static QAAddress[] unflattenAddresses (String flatAddressing) throws QAMessageException {
        // Tokens are kept in the order read, so the array order matches the order of the
        // comma-joined string.
        Vector addressVector = new Vector ();
        // An unset addressing (null) gives no addresses.
        StringReader flattenedAddressings = new StringReader (flatAddressing == null ? "" : flatAddressing);
        try {
            // No escape character: the backslashes belong to the addresses (client\queue).
            String flatAddress = StringUtils.nextToken (flattenedAddressings, ',', '\0');
            // nextToken returns null once the reader is exhausted, which ends the loop. No token
            // is ever passed to unflattenAddress as null.
            while (flatAddress != null) {
                addressVector.add (unflattenAddress (flatAddress));

                // Look at the next token
                flatAddress = StringUtils.nextToken (flattenedAddressings, ',', '\0');
            }
        }
        catch (IOException ex) {
            ex.printStackTrace ();
        }
        // The Vector is copied into a typed array. When nothing was parsed, the result is a
        // zero-length array, never null.
        QAAddress[] addressings = new QAAddress[addressVector.size ()];
        for (int j = 0; j < addressings.length; ++j)
            addressings[j] = (QAAddress)addressVector.get (j);
        return addressings;
    }
}
