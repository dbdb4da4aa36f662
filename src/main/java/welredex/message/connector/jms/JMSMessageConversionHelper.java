package welredex.message.connector.jms;

import welredex.message.MessageProperties;
import welredex.message.MessageResources;
import welredex.message.StatusCodes;
import welredex.message.StatusResult;
import welredex.message.connector.GatewayHelper;
import welredex.message.qa.QAAddress;
import welredex.message.qa.QABinaryMessage;
import welredex.message.qa.QAMessage;
import welredex.message.qa.QAMessageException;
import welredex.message.qa.QAMessageFactory;
import welredex.message.qa.QAMessageHelper;
import welredex.message.qa.QATextMessage;

import java.util.Enumeration;
import java.util.HashSet;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.TextMessage;
import javax.jms.Topic;

/**
 * Converts messages between JMS and QA formats and maps addressing
 * properties from JMS messages onto QA messages.
 */
 
public class JMSMessageConversionHelper 
    implements StatusCodes, MessageResources.Keys, MessageProperties {
    
    /**
     * Names in this set are skipped by the dynamic-property copy loops in both directions.
     */
    private static HashSet cloneExceptList;
    
    /**
     * Properties that are not copied as plain dynamic properties.
     */
    static {        
        cloneExceptList = new HashSet();
        
        // handled as addressing, not copied as a dynamic property
        cloneExceptList.add("ias_ToAddress");
        
        // mapped to and from the JMS header rather than copied as a
        // dynamic property
        cloneExceptList.add("JMSType");
    }
    
    
    /**
     * Reads the addressing from a JMS message and sets it on a QA message.
     * The to-address comes from the ias_ToAddress property; the reply-to
     * address comes from the JMS reply-to destination and/or the
     * ias_ReplyToAddress property.
     *
     * @param copy The JMS message to read the addressing from
     * @param qMesg The QA message to set the addressing on
     * @param helper GatewayHelper used for building the QA message's Addressing
     *
     * @throws JMSException from the destination lookup
     * @throws StatusResult if no destination address is present
     */
    public static void setMessageAddressing(Message copy, QAMessage qMesg,
    GatewayHelper helper)
        throws JMSException, QAMessageException, StatusResult {
        
        // A null, empty or whitespace-only ias_ToAddress sets no to-address; it fails with
        // ADDRESS_ERROR unless the connector's incoming address settings give one.
        String toAddress = copy.getStringProperty("ias_ToAddress");
        
        if (toAddress == null || toAddress.trim().length() == 0) {
            if (helper.getIncomingAddress() == null && helper.getDefaultAddress() == null)
            throw new StatusResult(StatusCodes.ADDRESS_ERROR, 0L, 
                MISSING_DEST_NAME.toLocalizable());
        }
        else {
        QAAddress addr = parseAddress(toAddress);
        
        QAMessageHelper.setAddressing(qMesg, 
            "ias_ToAddress", addr);
        }
        
        // map the JMS reply-to destination to the reply-to address
        String replyT = copy.getStringProperty("ias_ReplyToAddress");
        // When the JMS message carries a reply-to destination, the reply address is built from
        // this connector's ID and that destination's name. If ias_ReplyToAddress is also set, that
        // value becomes the second part, and the built address becomes the first.
        if (copy.getJMSReplyTo() != null) {
            Destination dest = copy.getJMSReplyTo();
            String destName;
            if (dest instanceof Queue)
                destName = ((Queue)dest).getQueueName();
            else if (dest instanceof Topic)
                destName = ((Topic)dest).getTopicName();
            else destName = dest.toString();
            QAAddress to = new QAAddress(helper.getConnectorId(), destName);
            QAAddress replyTo;
            if (replyT != null) {
                replyTo = new QAAddress(to.toString(), replyT);
                if ("ias_ReplyToAddress".equals("ias_ToAddress"))
                    qMesg.setAddress(replyTo.toString());
                else if ("ias_ReplyToAddress".equals("ias_ReplyToAddress"))
                    qMesg.setReplyToAddress(replyTo.toString());
                else qMesg.setStringProperty("ias_ReplyToAddress", replyTo.
                    toString());
            } else {
                if ("ias_ReplyToAddress".equals("ias_ToAddress"))
                    qMesg.setAddress(to.toString());
                else if ("ias_ReplyToAddress".equals("ias_ReplyToAddress"))
                    qMesg.setReplyToAddress(to.toString());
                else qMesg.setStringProperty("ias_ReplyToAddress", to.
                    toString());
            }
        }
        else if (replyT != null) {
            
            // Without a JMS reply-to destination, the property value is parsed the same way as the
            // to-address.
            QAAddress replyTo = parseAddress(replyT);
            
            QAMessageHelper.setAddressing(qMesg, "ias_ReplyToAddress", 
                replyTo);
        }
    }
    
    /**
     * Parses an address of the form "connector\destination", where a doubled
     * backslash stands for a literal backslash.
     */
    private static QAAddress parseAddress(String address)
        throws QAMessageException {
        // A null address gives a null result.
        if (address == null) return null;
        // With no backslash at all, the whole string becomes a one-part address and is not
        // unescaped.
        int sep = address.indexOf('\\');
        if (sep == -1) return new QAAddress(address);
        // skip escaped (doubled) backslashes to find the separator
        int escaped = address.indexOf("\\\\");
        // Doubled backslashes are skipped until a single one is found. For example, a\\b\c splits
        // at the lone backslash into connector a\b and destination c. A trailing doubled backslash
        // ends the search with no separator.
        if (escaped != -1 && escaped == sep) {
            do {
                if (escaped + 2 >= address.length()) {
                    sep = -1;
                    escaped = -1;
                } else {
                    sep = address.indexOf('\\', escaped + 2);
                    escaped = address.indexOf("\\\\", escaped + 2);
                }
            } while (sep != -1 && escaped != -1 && escaped == sep);
        }
        // With no lone separator, the whole string is one part, with doubled backslashes
        // collapsed.
        if (sep == -1)
            return new QAAddress(address.replaceAll("\\\\\\\\", "\\\\"));
        // A leading lone backslash gives an empty connector part.
        if (sep == 0)
            return new QAAddress("", address.substring(1));
        // Only the connector part is unescaped; the destination part is kept exactly as written.
        return new QAAddress(
            address.substring(0, sep).replaceAll("\\\\\\\\", "\\\\"),
            address.substring(sep + 1, address.length()));
    }
    
    /**
     * Returns a JMS message with the body, header values and dynamic
     * properties of the given QA message.
     * @throws QAMessageException from the source QA message
     */
    public static Message toJMSMessage(QAMessage qMesg, JMSSession jSess)
    throws QAMessageException, JMSException {
        Message jMesg;
        if (qMesg instanceof QABinaryMessage) {
            QABinaryMessage qbMesg = (QABinaryMessage)qMesg;
            jMesg = jSess.createBytesMessage();
            BytesMessage jbMesg = (BytesMessage)jMesg;
            // The body is copied in 256-byte chunks until readBytes returns -1.
            byte[] buffer = new byte[256];
            while (true) {
                int len = qbMesg.readBytes(buffer, buffer.length);
                if (len == -1) break;
                jbMesg.writeBytes(buffer, 0, len);
            }
            // The source is reset so the caller can read its body again from the start.
            qbMesg.reset();
        }
        else if (qMesg instanceof QATextMessage) {
            jMesg = jSess.createTextMessage();
            ((TextMessage)jMesg).setText(((QATextMessage)qMesg).getText());
        }
        else jMesg = jSess.createMessage();
        
        // copy over header properties...
        
        jMesg.setJMSPriority(qMesg.getPriority());
        jMesg.setJMSExpiration(qMesg.getExpiration());
        
        // map the in-reply-to ID to the JMS correlation ID
        String jmsCorr = qMesg.getInReplyToID();
        // For example, JMSabc is sent as abc and xyz as ias_xyz. fromJMSMessage strips ias_, which
        // turns ias_xyz back into xyz.
        if (jmsCorr != null) {
            // strip a leading "JMS"; otherwise mark the ID with "ias_"
            if (jmsCorr.startsWith("JMS")) 
                jMesg.setJMSCorrelationID(jmsCorr.substring("JMS".length()));
            else jMesg.setJMSCorrelationID("ias_" + jmsCorr);
        }
        
        // always put the message id in the "ias_MessageID" property
        String msgID = qMesg.getMessageID();
        if (msgID != null) jMesg.setStringProperty("ias_MessageID", 
            msgID);
        
        // map JMSType
        String jmsType = qMesg.getStringProperty("JMSType");
        // JMSType goes into the header here; cloneExceptList keeps it out of the property copy.
        if (jmsType != null)
            jMesg.setJMSType(jmsType);
        
        // copy the rest over as dynamic properties...
        Enumeration qPropNames = qMesg.getPropertyNames();
        while (qPropNames.hasMoreElements()) {
            String name = (String)qPropNames.nextElement();
            Object value = qMesg.getObjectProperty(name);
            
            // Any other property, including ias_MessageID if present, is set again with the
            // source's value.
            if (cloneExceptList == null || !cloneExceptList.contains(name)) 
                jMesg.setObjectProperty(name, value);
        }
        
        return jMesg;
    }
    
    /**
     * Returns a QA message with the body, header values and dynamic
     * properties of the given JMS bytes or text message.
     */
    public static QAMessage fromJMSMessage(Message jmsMsg, 
    QAMessageFactory qFactory) throws QAMessageException, JMSException,
    StatusResult {
        
        QAMessage qMsg = null;
        
        // create a message of the same type
        if (jmsMsg instanceof BytesMessage) {
            BytesMessage bm = (BytesMessage)jmsMsg;
            QABinaryMessage qbMsg = qFactory.createBinaryMessage();
            
            byte[] buffer = new byte[256];
            while (true) {
                int read;
                try {read = bm.readBytes(buffer, buffer.length);}
                // a NullPointerException from the provider is treated as
                // the end of the body
                catch (NullPointerException npe) {break;}
                // A read count below 1 ends the copy, so both -1 and 0 stop it.
                if (read < 1) break;
                qbMsg.writeBytes(buffer, 0, read);
            }
            // The new message is reset so its body reads from the start.
            qbMsg.reset();
            qMsg = qbMsg;
        }
        else if (jmsMsg instanceof TextMessage) {
            QATextMessage qtMsg = qFactory.createTextMessage();
            qtMsg.setText(((TextMessage)jmsMsg).getText());
            qMsg = qtMsg;
        }
        else {
            // only bytes and text messages are supported
            throw new StatusResult(StatusCodes.MALFORMED_MESSAGE, 0L, 
                JMS_UNSUPPORTED_JMS_TYPE.toLocalizable(jmsMsg.getClass()
                    .getName()));
        }
        
        // copy over header properties...
        
        qMsg.setPriority(jmsMsg.getJMSPriority());
        qMsg.setExpiration(jmsMsg.getJMSExpiration());
        
        // map the JMS correlation ID to the in-reply-to ID
        String jmsCorr = jmsMsg.getJMSCorrelationID();
        if (jmsCorr != null) {
            // remove the "ias_" prefix added by toJMSMessage; any other ID is a native JMS ID,
            // which the received message carries as its in-reply-to native ID
            if (jmsCorr.startsWith("ias_")) 
                qMsg.setInReplyToID(jmsCorr.substring("ias_".length()));
        }
        
        // always put the message id in the "ias_MessageID" property
        String msgID = jmsMsg.getJMSMessageID();
        // The provider's message ID is kept as a property, not as the QA message ID.
        if (msgID != null) qMsg.setStringProperty("ias_MessageID", msgID);
        
        // save JMSType as a dynamic property
        String jmsType = jmsMsg.getJMSType(); // can be null
        if (jmsType != null) qMsg.setStringProperty("JMSType", jmsType);
        
        // copy the rest over as dynamic properties...
        Enumeration jPropNames = jmsMsg.getPropertyNames();
        while (jPropNames.hasMoreElements()) {
            String name = (String)jPropNames.nextElement();
            // Null names and the name "." are never copied.
            if (name == null) continue; 
            if (name.equals(".")) continue;
            if (cloneExceptList != null && cloneExceptList.contains(name)) 
                continue;
            qMsg.setObjectProperty(name, jmsMsg.getObjectProperty(name));
        }
        return qMsg;
    }
    
    /**
     * Returns the name of a queue or topic destination.
     */
    public static String getDestinationName(Destination dest) 
        throws JMSException {
        if (dest instanceof Queue)
            return ((Queue)dest).getQueueName();
        if (dest instanceof Topic)
            return ((Topic)dest).getTopicName();
        // Destinations that are neither Queue nor Topic fall back to toString.
        return dest.toString();
    }
    
}
