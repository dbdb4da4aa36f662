package welredex.message.connector;

import welredex.message.StatusFrequency;
import welredex.message.StatusResult;
import welredex.message.qa.QAAddress;

/**
 * The <code>StatusRequest</code> class represents a client's request
 * for a message status. None of this class's methods are thread-safe and
 * all synchronization should be done at a higher level.
 */
public class StatusRequest
    implements StatusFrequency
{
    //set at creation time
    private QAAddress respAddr;
    private MessageInfo msgInfo;
    private int frequency;
    //other info
    private Integer respPriority;
    private Long respTtl;

    //-- Queuing related items
    //the last non-invalid status returned (if any)
    private StatusResult lastReturnedStatus;

    /**
     * Creates a new <code>StatusRequest</code>, with the given message's
     * <code>MessageInfo</code> and response address.
     */
    public StatusRequest
        (
        QAAddress respAddr,
        MessageInfo     msgInfo,
        int             frequency
        )
    {
        // Only msgInfo is required; respAddr may be null, and equals treats two requests with null
        // addresses as equal.
        this.respAddr = respAddr;
        if (msgInfo == null)
            throw new IllegalArgumentException();
        this.msgInfo = msgInfo;
        this.frequency = frequency;
        lastReturnedStatus = null;
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    public final int getFrequency()
    { 
        return frequency; 
    }

    public final MessageInfo getMessageInfo()
    { 
        return msgInfo; 
    }

    public final IDInfo getIDInfo()
    { 
        return msgInfo.getIDInfo(); 
    }

    public final QAAddress getResponseAddress()
    { 
        return respAddr; 
    }

    public final void setDeliveryInfo
        (
        Integer respPriority, 
        Long respTtl
        )
    {
        this.respPriority = respPriority;
        this.respTtl = respTtl;
    }

    public final Integer getResponsePriority()
    { 
        return respPriority; 
    }

    public final Long getResponseTtl()
    { 
        return respTtl; 
    }

    /**
     * The last known status is kept on the MessageInfo, while lastReturnedStatus belongs to this
     * request alone, so replacing the MessageInfo with setMessageInfo changes what
     * getLastKnownStatus reports.
     */
    public final void setLastKnownStatus
        (
        StatusResult status
        )
    { 
        msgInfo.setLastKnownStatus(status); 
    }

    public final void setMessageInfo
        (
        MessageInfo msgInfo
        )
    { 
        this.msgInfo = msgInfo; 
    }

    public final StatusResult getLastKnownStatus()
    { 
        return msgInfo.getLastKnownStatus(); 
    }

    public final void setLastReturnedStatus
        (
        StatusResult status
        )
    { 
        lastReturnedStatus = status; 
    }

    public final StatusResult getLastReturnedStatus()
    { 
        return lastReturnedStatus; 
    }

    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Determines whether the given status result is one that should
     * be sent to the client. This takes into account things like the 
     * requested status frequency and completeness information. This
     * method does NOT update any state in this <code>StatusRequest</code>.
     * The user of this instance will likely call <code>isComplete</code>
     * after sending the status result.
     *
     * @param     status The status that may be sent to the client.
     * @return True if the given status should be sent, false otherwise.
     */
    public boolean isSatisfied
        (
        StatusResult status
        )
    {
        // For frequencies 3 and 2 the status must not be null, as isFinal is called on it;
        // frequency 1 accepts any status without looking at it, and 0 or any other value never
        // sends.
        boolean satisfied;
        switch (frequency)
        {
            // Once a final status has been returned, an equal final status is held back here.
            case 3:
                // only a final status that has not been sent yet
                satisfied = status.isFinal() && !isDuplicate(status);
                break;
            // A final status is sent even when it equals the last one returned; only non-final
            // repeats are dropped.
            case 2:
                // any final status, or a status that differs from the last one
                if (status.isFinal())
                    satisfied = true;
                else
                    satisfied = !isDuplicate(status);
                break;
            case 1:
                satisfied = true;
                break;
            case 0:
                satisfied = false;
                break;
            default:
                satisfied = false;
                break;
        }

        return satisfied;
    }

    /**
     * Determines whether this StatusRequest is complete. No more status
     * updates may be delivered for those that are complete. This
     * method REQUIRES that the last returned status be set. If a last
     * returned status has not been set, than that shows that a returned
     * status has not yet been delivered.
     * 
     * @return True if this StatusRequest is complete, false otherwise.
     */
    public boolean isComplete()
    {
        // Frequencies 3 and 2 finish only after a final status has been returned, and frequency 1
        // finishes after the first returned status of any kind. Frequency 0 and unknown values
        // throw, so this must not be called for them.
        switch (frequency)
        {
            case 3:
            case 2:
                if (lastReturnedStatus != null && lastReturnedStatus.isFinal())
                    return true;
                else
                    return false;
            case 1:
                if (lastReturnedStatus == null)
                    return false;
                else
                    return true;
            default:
                throw new IllegalStateException
                    ("Requests of frequency "+frequency+
                     " should never be queued");
        }
    }

    /**
     * Determines whether the given status is a duplicate one. This method
     * is NOT meant for status frequencies of ALL.
     */
    public boolean isDuplicate
        (
        StatusResult status
        )
    {
        // With nothing returned yet, nothing counts as a duplicate. The identity test answers
        // without calling equals when the same object is offered again.
        if (lastReturnedStatus == null)
            return false;
        if (lastReturnedStatus == status)
            return true;
        return lastReturnedStatus.equals(status);
    }

    /**
     * Only the response address is compared, so two requests for different messages or frequencies
     * to one address are equal.
     */
    public boolean equals
        (
        Object obj
        )
    {
        if (!(obj instanceof StatusRequest))
            return false;

        StatusRequest sr = (StatusRequest)obj;

        if (respAddr == null)
        {
            if (sr.respAddr != null)
                return false;
        }
        else
        {
            return respAddr.equals(sr.respAddr);
        }

        return true;
    }

    public String toString() 
    {
        StringBuffer str = new StringBuffer();
        str.append("Status Request: \n");
        str.append("Response Addr: ");
        str.append(respAddr);
        str.append('\n');
        str.append("For Message: ");
        str.append(msgInfo.getID());
        str.append('\n');
        str.append("with freq: ");
        str.append(frequency);
        str.append('\n');
        str.append("Last Status: ");
        str.append(lastReturnedStatus);
        str.append('\n');
        
        return str.toString();
    }
}
