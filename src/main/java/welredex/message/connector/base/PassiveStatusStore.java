package welredex.message.connector.base;

import welredex.common.Logger;
import welredex.common.util.FIFOQueue;
import welredex.message.MessageResources;
import welredex.message.connector.GatewayComponentFactory;
import welredex.message.connector.GatewayException;
import welredex.message.connector.GatewayInitializationException;
import welredex.message.connector.MessageInfo;
import welredex.message.connector.MessageInfoStore;
import welredex.message.connector.StatusRequest;
import welredex.message.connector.StatusStore;

/**
 * <code>PassiveStatusStore</code> is a convenience class that queues
 * status requests and resolves them against a <code>MessageInfoStore</code>.
 */
public class PassiveStatusStore
    implements StatusStore,
               MessageResources.Keys {

    /**
     * Pending StatusRequest objects in arrival order.
     */
    FIFOQueue requests;

    /** Logger. */
    private Logger logger;

    /** MessageInfo store. */
    private MessageInfoStore msgInfoStore;

    /**
     * Creates a new StatusStore
     */
    public PassiveStatusStore(GatewayComponentFactory gwFactory)
        throws GatewayInitializationException {

        requests = new FIFOQueue();
        logger = gwFactory.createLogger();
        msgInfoStore = gwFactory.createMessageInfoStore();
    }

    /**
     * Queues a <code>StatusRequest</code>.
     *
     * @param req the status request
     */
    public void add(StatusRequest req) {
        requests.enqueue(req);
    }


    /**
     * Replaces the request's MessageInfo with the stored one for the same ID. Throws
     * GatewayException when the ID is null or nothing is stored for it.
     */
    final void syncStatusRequest(StatusRequest status)
        throws GatewayException {

        // Update the status.
        MessageInfo mInfo = status.getMessageInfo();
        String msgID = mInfo.getID();

        if (msgID == null)
            throw new GatewayException(UNLOCALIZED.toLocalizable
                                       ("Internal status request message missing message id"));
            
        MessageInfo localMsgInf = msgInfoStore.retrieve(msgID, 1);

        if (localMsgInf == null)
            throw new GatewayException(UNLOCALIZED.toLocalizable
                                       ("Internal status request message unknown message id"));
            
        // Set the synchronized MessageInfo into the StatusRequest.
        status.setMessageInfo(localMsgInf);

    }


    /**
     * Returns an iterator to iterate over all outstanding
     * StatusRequest objects.  This is just a convenience provided
     * by the connector gateway framework.
     *
     * @return an iterator
     */
    public StatusRequestIterator iterator() {
        // Each iterator returns at most the count read from requests.totalEnqueued() at creation,
        // even if more requests arrive while it is in use.
        return new StatusRequestIterator () {
            int cnt;
            int max = requests.totalEnqueued();
    
            // Returns the next status request, or null when the queue is
            // empty or the limit taken at creation has been reached.
            public final StatusRequest next() throws GatewayException
            {
                // cnt is compared before incrementing, so with max = 3 the fourth call returns
                // null.
                if (requests.isEmpty() || cnt++==max)
                    // nothing left to return.
                    return null;
    
                // Peek, sync, then dequeue: if syncStatusRequest throws, the request stays at the
                // head and the next call retries it, though that failed call still counted toward
                // max.
                StatusRequest sr = (StatusRequest)requests.peek();
    
                syncStatusRequest(sr);
    
                requests.dequeue();
                return sr;
            }
           
        };
    }



    public void close() {
        // Nothing to do.
    }
}
