/*
 * Plain data holder with a public no-argument constructor and one getter and setter pair per
 * field, with no checks or conversions, so any value, null included, is stored as given. Its nine
 * properties have the same names as the delivery fields of MessageBean.
 */
package welredex.message;

import java.util.Date;

/**
 * One delivery row (ml_qa_delivery): a status of a message at one address.
 */
public class DeliveryBean
{
    private String msgId;
    private String address;
    private String client;
    private int status;
    private Date statusTime;
    private String verbiage;
    private int syncStatus;
    private String receiverId;
    private String target;

    /**
     * Every field starts as null or 0 until its setter is called.
     */
    public DeliveryBean() {}

    public String getMsgId() { return msgId; }
    public void setMsgId(String msgId) { this.msgId = msgId; }

    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }

    public String getClient() { return client; }
    public void setClient(String client) { this.client = client; }

    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }

    /**
     * The Date is kept by reference, so changing that object after setStatusTime changes this bean
     * too.
     */
    public Date getStatusTime() { return statusTime; }
    public void setStatusTime(Date statusTime) { this.statusTime = statusTime; }

    public String getVerbiage() { return verbiage; }
    public void setVerbiage(String verbiage) { this.verbiage = verbiage; }

    public int getSyncStatus() { return syncStatus; }
    public void setSyncStatus(int syncStatus) { this.syncStatus = syncStatus; }

    public String getReceiverId() { return receiverId; }
    public void setReceiverId(String receiverId) { this.receiverId = receiverId; }

    public String getTarget() { return target; }
    public void setTarget(String target) { this.target = target; }
}
