package welredex.message;

import java.util.Date;

/**
 * One message as the store keeps it: the body fields (ml_qa_repository) together with one
 * delivery row (ml_qa_delivery), as read from the ml_qa_messages view. The repositories map every
 * property to a column of the same name, so a property is only added here with its column.
 */
public class MessageBean
{
    private int seqNo;
    private String msgId;
    private String address;
    private String client;
    private String originator;
    private int status;
    private Date statusTime;
    private String verbiage;
    private Date expires;
    private int priority;
    private byte[] props;
    private int kind;
    private byte[] content;
    private int contentSize;
    private int syncStatus;
    private String receiverId;
    private String target;
    private int totalChunks;

    public MessageBean() {}

    public int getSeqNo() { return seqNo; }
    public void setSeqNo(int seqNo) { this.seqNo = seqNo; }

    public String getMsgId() { return msgId; }
    public void setMsgId(String msgId) { this.msgId = msgId; }

    /**
     * The destination, with a one-character type prefix ("Q" for a queue) before client\queue.
     */
    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }

    public String getClient() { return client; }
    public void setClient(String client) { this.client = client; }

    public String getOriginator() { return originator; }
    public void setOriginator(String originator) { this.originator = originator; }

    /**
     * 1 pending, 10 receiving, 30 expired, 40 cancelled, 50 unreceivable, 60 received.
     */
    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }

    public Date getStatusTime() { return statusTime; }
    public void setStatusTime(Date statusTime) { this.statusTime = statusTime; }

    public String getVerbiage() { return verbiage; }
    public void setVerbiage(String verbiage) { this.verbiage = verbiage; }

    public Date getExpires() { return expires; }
    public void setExpires(Date expires) { this.expires = expires; }

    public int getPriority() { return priority; }
    public void setPriority(int priority) { this.priority = priority; }

    /**
     * The message properties, flattened by FlattenPrimitiveHelper.
     */
    public byte[] getProps() { return props; }
    public void setProps(byte[] props) { this.props = props; }

    /**
     * 1 binary, 2 text.
     */
    public int getKind() { return kind; }
    public void setKind(int kind) { this.kind = kind; }

    public byte[] getContent() { return content; }
    public void setContent(byte[] content) { this.content = content; }

    public int getContentSize() { return contentSize; }
    public void setContentSize(int contentSize) { this.contentSize = contentSize; }

    public int getSyncStatus() { return syncStatus; }
    public void setSyncStatus(int syncStatus) { this.syncStatus = syncStatus; }

    public String getReceiverId() { return receiverId; }
    public void setReceiverId(String receiverId) { this.receiverId = receiverId; }

    public String getTarget() { return target; }
    public void setTarget(String target) { this.target = target; }

    public int getTotalChunks() { return totalChunks; }
    public void setTotalChunks(int totalChunks) { this.totalChunks = totalChunks; }
}
