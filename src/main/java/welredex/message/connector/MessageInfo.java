/*
 * Holds the stored record of one message: the MessageInfoBean fields plus a native IDInfo, the
 * original destination as a QAAddress, and the last known StatusResult, which are kept in this
 * class's own fields. A record is built either by copying a bean read back from storage or from a
 * live QAMessage, whose ID, parent ID, type, expiry and four addressing properties are read off
 * the message. A MessageBean is first turned into a QAMessage by toMessage and then takes the
 * QAMessage path. GatewayHelper reads getOriginalAddress to address replies and calls
 * setLastKnownStatus before updating a store.
 */
package welredex.message.connector;

import welredex.message.MessageBean;
import welredex.message.MessageInfoBean;
import welredex.message.MessageResources;
import welredex.message.StatusResult;
import welredex.message.msg.BytesMessageMA;
import welredex.message.msg.MessageException;
import welredex.message.msg.TextMessageMA;
import welredex.message.qa.QAAddress;
import welredex.message.qa.QAMessage;
import welredex.message.qa.QAMessageException;
import welredex.message.qa.QAMessageHelper;

import java.sql.Timestamp;
import java.util.Date;

public class MessageInfo extends MessageInfoBean implements MessageResources.Keys {

    private IDInfo idInfo;
    private QAAddress origAddr;
    private StatusResult lastKnownStatus;

    /**
     * Copies the bean's fields one by one, then rebuilds idInfo and origAddr from the copied
     * native ID and original-to text; each stays null when its text is null. The status comes from
     * the caller, not from the bean.
     */
    public MessageInfo(MessageInfoBean bean, StatusResult pLastStatus) throws StatusResult, QAMessageException {
        setID(bean.getID());
        setParentID(bean.getParentID());
        setNativeID(bean.getNativeID());
        setInReplyToID(bean.getInReplyToID());
        setSize(bean.getSize());
        setMessageType(bean.getMessageType());
        setExpireTime(bean.getExpireTime());
        setToAddress(bean.getToAddress());
        setReplyToAddress(bean.getReplyToAddress());
        setFromAddress(bean.getFromAddress());
        setOriginalToAddress(bean.getOriginalToAddress());
        if (bean.getNativeID() != null) {
            idInfo = new IDInfo(bean.getNativeID());
        }
        lastKnownStatus = pLastStatus;
        String orig_addr = bean.getOriginalToAddress();
        if (orig_addr != null)
          origAddr = new QAAddress(orig_addr);
    }

    public MessageInfo(QAMessage pMessage, IDInfo pNativeID, StatusResult pLastKnownStatus) throws QAMessageException, StatusResult {
        setID(pMessage.getMessageID());
        // Uses ias_MessageID when the message carries that property, otherwise the message's own
        // ID, so a message without it is recorded as its own parent.
        setParentID(pMessage.propertyExists("ias_MessageID") ? pMessage.getStringProperty("ias_MessageID") : pMessage.getMessageID());
        if (pNativeID != null) {
            setNativeID(pNativeID.nativeID);
        }
        setInReplyToID(pMessage.getInReplyToID());
        // A message without ias_MessageType is recorded as type 0.
        setMessageType(pMessage.propertyExists("ias_MessageType") ? pMessage.getIntProperty("ias_MessageType") : 0);
        long expTime = pMessage.getExpiration();
        // An expiration of 0 sets no expire time.
        if( expTime != 0) {
            setExpireTime( new Timestamp(expTime));
        }
        QAAddress address = QAMessageHelper.getAddressing(pMessage, "ias_ToAddress");
        if (address != null) {
            setToAddress(address.getAddress());
        }
        address = QAMessageHelper.getAddressing(pMessage, "ias_ReplyToAddress");
        if (address != null) {
            setReplyToAddress(address.getAddress());
        }
        address = QAMessageHelper.getAddressing(pMessage, "ias_FromAddress");
        if (address != null) {
            setFromAddress(address.getAddress());
        }
        address = QAMessageHelper.getAddressing(pMessage, "ias_OriginalToAddress");
        if (address != null) {
            setOriginalToAddress(address.getAddress());
        }
        // origAddr takes whatever the last lookup returned, so it is the ias_OriginalToAddress
        // addressing or null, never one of the other three.
        origAddr = address;
        idInfo = pNativeID;
        lastKnownStatus = pLastKnownStatus;
    }

    /**
     * Both MessageBean constructors convert through toMessage first; this one passes the status
     * on, and the next one passes null.
     */
    public MessageInfo(MessageBean pBean, IDInfo pNativeID, StatusResult pLastKnownStatus) throws QAMessageException, StatusResult {
        this(MessageInfo.toMessage(pBean), pNativeID, pLastKnownStatus);
    }

    public MessageInfo(MessageBean pBean, IDInfo pNativeID) throws QAMessageException, StatusResult {
        this(MessageInfo.toMessage(pBean), pNativeID, null);
    }

    /**
     * Kind 1 builds a BytesMessageMA and kind 2 a TextMessageMA; any other kind throws
     * MessageException carrying the MALFORMED_MSG text.
     */
    private static QAMessage toMessage(MessageBean pMsgBean) throws QAMessageException, StatusResult {
        QAMessage message;
        switch (pMsgBean.getKind()) {
            case 1:
                message = new BytesMessageMA();
                break;
            case 2:
                message = new TextMessageMA();
                break;
            default:
                throw new MessageException(MessageResources.Keys.MALFORMED_MSG.toString());
        }
        // An empty bean address makes substring throw StringIndexOutOfBoundsException, and a null
        // address throws NullPointerException.
        message.setAddress(pMsgBean.getAddress().substring(1)); // Skip the leading character
        message.setPriority(pMsgBean.getPriority());
        Date expires = pMsgBean.getExpires();
        if (expires != null) {
            message.setExpiration(expires.getTime());
        }
        byte[] props = pMsgBean.getProps();
        if (props != null) {
            // Named in full because the imported QAMessageHelper is the one in the qa package, not
            // the qarepository one.
            welredex.message.qarepository.QAMessageHelper.unflattenProperties(props, message);
        }
        String theID = pMsgBean.getMsgId();
        if (theID != null) {
            message.setMessageID(theID);
        }
        // Runs after the unflattening above, so the bean's originator is set after any
        // ias_Originator value the flattened bytes carried.
        if( pMsgBean.getOriginator() != null )
            message.setStringProperty( "ias_Originator", pMsgBean.getOriginator());

        return message;
    }

    /**
     * Sets the original destination address of the message.
     */
    public final void setOriginalAddress(QAAddress pAddr) throws QAMessageException {
        // Keeps origAddr and the bean's original-to text in step. A null pAddr throws
        // NullPointerException, but only after origAddr has already been set to null.
        origAddr = pAddr;
        setOriginalToAddress(pAddr.getAddress());
    }

    /**
     * Because the value is discarded, getOriginalID keeps returning the parent ID.
     */
    public final void setOriginalID(String value) {
    // Intentionally does nothing.
    }

    public final void setLastKnownStatus(StatusResult pStatus)  {
        lastKnownStatus = pStatus;
    }

    public final IDInfo getIDInfo() {
        return idInfo;
    }

    public final String getMAID() {
        return getID();
    }


    /**
     * Reads the parent ID, so it follows setParentID and not setOriginalID.
     */
    public final String getOriginalID() {
        return getParentID();
    }

    public final QAAddress getOriginalAddress() {
        return origAddr;
    }

    public final StatusResult getLastKnownStatus() {
        return lastKnownStatus;
    }

    /**
     * Appends the three extra fields after the superclass text, each on its own labelled line; a
     * null field prints as null.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(super.toString());
        buffer.append("IDInfo: ");
        buffer.append(idInfo);
        buffer.append('\n');
        buffer.append("OrigAddr: ");
        buffer.append(origAddr);
        buffer.append('\n');
        buffer.append("LastKnownStatus: ");
        buffer.append(lastKnownStatus);
        buffer.append('\n');

        return buffer.toString();
    }

}
