package welredex.message.qarepository;

import welredex.message.MessageBean;
import welredex.message.msg.BytesMessageMA;
import welredex.message.msg.MessageFormatException;
import welredex.message.msg.MessageMA;
import welredex.message.msg.TextMessageMA;
import welredex.message.qa.QAAddress;
import welredex.message.qa.QABinaryMessage;
import welredex.message.qa.QAMessage;
import welredex.message.qa.QAMessageException;
import welredex.message.qa.QATextMessage;
import welredex.message.repository.FlattenPrimitiveException;
import welredex.message.repository.FlattenPrimitiveHelper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Converts between the messages of the message API and the message beans of the store.
 * The bean's address carries the type prefix "Q" before client\queue; its props hold the message
 * properties, the reply-to address (ias_ReplyToAddress) and the in-reply-to ID (ias_InReplyToID),
 * flattened by FlattenPrimitiveHelper; a text body is stored as UTF-8.
 */
public class QAMessageHelper
{
    /**
     * A new pending message bean for the message, addressed to its address. A msgType other than
     * 0 (regular) is stored as the property ias_MessageType. A binary message is read from its
     * start, so it is left read-only.
     */
    public static MessageBean fromMessage(int msgType, QAMessage msg) throws QAMessageException
    {
        MessageBean bean = new MessageBean();
        bean.setMsgId(msg.getMessageID());
        String address = msg.getAddress();
        bean.setAddress("Q" + address);
        QAAddress qaAddr = QAAddress.unflatten(address);
        if (qaAddr != null)
            bean.setClient(qaAddr.getAddress());
        bean.setStatus(1);  // pending
        bean.setStatusTime(new Date());
        bean.setPriority(msg.getPriority());
        if (msg.getExpiration() != 0)
            bean.setExpires(new Date(msg.getExpiration()));
        if (msg.propertyExists("ias_Originator"))
            bean.setOriginator(msg.getStringProperty("ias_Originator"));

        HashMap props = new HashMap();
        for (Enumeration e = msg.getPropertyNames(); e.hasMoreElements();)
        {
            String name = (String) e.nextElement();
            props.put(name, msg.getObjectProperty(name));
        }
        if (msg.getReplyToAddress() != null)
            props.put("ias_ReplyToAddress", msg.getReplyToAddress());
        if (msg.getInReplyToID() != null)
            props.put("ias_InReplyToID", msg.getInReplyToID());
        if (msgType != 0)
            props.put("ias_MessageType", new Integer(msgType));
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(out);
            for (Iterator i = props.entrySet().iterator(); i.hasNext();)
                FlattenPrimitiveHelper.flattenMapping((Map.Entry) i.next(), dataOut);
            dataOut.flush();
            bean.setProps(out.toByteArray());
        }
        catch (FlattenPrimitiveException e)
        {
            throw new MessageFormatException(e.getMessage());
        }
        catch (IOException e)
        {
            throw new MessageFormatException(e.getMessage());
        }

        byte[] content;
        bean.setKind(welredex.message.qa.QAMessageHelper.getMessageKind(msg));
        if (msg instanceof QABinaryMessage)
            content = welredex.message.qa.QAMessageHelper.getBytes((QABinaryMessage) msg);
        else
        {
            String text = ((QATextMessage) msg).getText();
            content = text == null ? null : toUTF8(text);
        }
        bean.setContent(content);
        bean.setContentSize(content == null ? 0 : content.length);
        return bean;
    }

    /**
     * The message that the bean holds: a BytesMessageMA for kind 1, a TextMessageMA for kind 2.
     * A read-only message is ready to read and refuses writes to its body, like a received one;
     * else the body can still be written, and a binary body is read after reset.
     */
    public static QAMessage toMessage(MessageBean bean, boolean readOnly) throws QAMessageException
    {
        MessageMA msg;
        byte[] content = bean.getContent();
        switch (bean.getKind())
        {
            case 1 :
                BytesMessageMA bytesMsg = new BytesMessageMA();
                if (content != null)
                    bytesMsg.writeBytes(content);
                if (readOnly)
                    bytesMsg.reset();
                msg = bytesMsg;
                break;
            case 2 :
                TextMessageMA textMsg = new TextMessageMA();
                if (content != null)
                {
                    try
                    {
                        textMsg.setText(new String(content, "UTF-8"));
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        throw new MessageFormatException(e.getMessage());
                    }
                }
                if (readOnly)
                    textMsg.setReadOnly();
                msg = textMsg;
                break;
            default :
                throw new MessageFormatException("Unknown message kind: " + bean.getKind());
        }
        msg.setMessageID(bean.getMsgId());
        // Skip the type prefix
        msg.setAddress(bean.getAddress().substring(1));
        msg.setPriority(bean.getPriority());
        if (bean.getExpires() != null)
            msg.setExpiration(bean.getExpires().getTime());
        if (bean.getProps() != null)
            unflattenProperties(bean.getProps(), msg);
        if (bean.getOriginator() != null)
            msg.setStringProperty("ias_Originator", bean.getOriginator());
        return msg;
    }

    /**
     * Sets the properties flattened in props on the message; ias_ReplyToAddress and
     * ias_InReplyToID go to the message's reply-to address and in-reply-to ID.
     */
    public static void unflattenProperties(byte[] props, QAMessage msg) throws QAMessageException
    {
        HashMap map = new HashMap();
        try
        {
            FlattenPrimitiveHelper.unflattenMappings(props, map);
        }
        catch (FlattenPrimitiveException e)
        {
            throw new MessageFormatException(e.getMessage());
        }
        for (Iterator i = map.entrySet().iterator(); i.hasNext();)
        {
            Map.Entry e = (Map.Entry) i.next();
            String name = (String) e.getKey();
            if (name.equals("ias_ReplyToAddress"))
                msg.setReplyToAddress((String) e.getValue());
            else if (name.equals("ias_InReplyToID"))
                msg.setInReplyToID((String) e.getValue());
            else
                msg.setObjectProperty(name, e.getValue());
        }
    }

    private static byte[] toUTF8(String text) throws QAMessageException
    {
        try
        {
            return text.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new MessageFormatException(e.getMessage());
        }
    }
}
