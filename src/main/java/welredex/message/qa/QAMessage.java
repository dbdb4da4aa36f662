/*
 * Declares the message that QAManagerRepository stores and receives through QAMessageHelper, which
 * copies the ID, address, priority, expiration and properties into message bean fields and back.
 * The reply-to address and in-reply-to ID are not bean fields; they travel among the flattened
 * properties.
 */
package welredex.message.qa;

import java.util.Enumeration;

/**
 * A message of the message API: its headers (ID, addresses, priority, expiration) and its typed
 * properties. The body is in QATextMessage or QABinaryMessage.
 */
public interface QAMessage
{
    public String getMessageID() throws QAMessageException;

    /**
     * QAManagerRepository.putMessageTimeout replaces any ID set here with a new random "ID:" hex
     * value when it stores the message.
     */
    public void setMessageID(String id) throws QAMessageException;

    public long getTimestamp() throws QAMessageException;

    public String getInReplyToID() throws QAMessageException;

    public void setInReplyToID(String id) throws QAMessageException;

    /**
     * The destination, as client\queue.
     */
    public String getAddress() throws QAMessageException;

    /**
     * putMessageTimeout sets this from its address argument, so a value set beforehand is
     * replaced.
     */
    public void setAddress(String address) throws QAMessageException;

    public String getReplyToAddress() throws QAMessageException;

    public void setReplyToAddress(String address) throws QAMessageException;

    public boolean getRedelivered() throws QAMessageException;

    /**
     * The time the message expires, in milliseconds; 0 for never.
     */
    public long getExpiration() throws QAMessageException;

    /**
     * putMessageTimeout with a nonzero timeout sets this to the current time plus the timeout,
     * such as now plus 5000 for 5000.
     */
    public void setExpiration(long expiration) throws QAMessageException;

    public int getPriority() throws QAMessageException;

    public void setPriority(int priority) throws QAMessageException;

    public boolean propertyExists(String name) throws QAMessageException;

    public boolean getBooleanProperty(String name) throws QAMessageException;

    public int getIntProperty(String name) throws QAMessageException;

    public long getLongProperty(String name) throws QAMessageException;

    public String getStringProperty(String name) throws QAMessageException;

    public Object getObjectProperty(String name) throws QAMessageException;

    public Enumeration getPropertyNames() throws QAMessageException;

    public void setIntProperty(String name, int value) throws QAMessageException;

    public void setLongProperty(String name, long value) throws QAMessageException;

    /**
     * A string property named ias_Originator becomes the stored bean's originator; without it, the
     * sending manager's own address is used.
     */
    public void setStringProperty(String name, String value) throws QAMessageException;

    public void setObjectProperty(String name, Object value) throws QAMessageException;
}
