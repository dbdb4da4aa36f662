/*
 * Holds one numbered piece of a message's body as plain mutable fields with no checks.
 * ContentBeanRepository adds, gets and deletes a piece by its message id together with its
 * sequence number.
 */
package welredex.message.repository;

/**
 * One numbered piece of a message's content.
 */
public class ContentBean
{
    private String msgId;
    private int seqNo;
    private byte[] content;

    public ContentBean() {}

    public String getMsgId() { return msgId; }
    public void setMsgId(String msgId) { this.msgId = msgId; }

    public int getSeqNo() { return seqNo; }
    public void setSeqNo(int seqNo) { this.seqNo = seqNo; }

    public byte[] getContent() { return content; }
    public void setContent(byte[] content) { this.content = content; }
}
