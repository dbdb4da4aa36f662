package welredex.message.connector.jms;

import welredex.message.MessageResources;
import welredex.message.StatusResult;
import welredex.message.connector.GatewayComponentFactory;
import welredex.message.connector.GatewayException;
import welredex.message.connector.GatewayInitializationException;
import welredex.message.connector.IDInfo;
import welredex.message.connector.ListeningAgent;
import welredex.message.connector.MessageInfoStore;
import welredex.message.connector.NativeConnection;
import welredex.message.connector.ReceiveListener;
import welredex.message.connector.ReceivedMessage;
import welredex.message.qa.QAMessage;
import welredex.message.qa.QAMessageException;
import welredex.message.qa.QAMessageFactory;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;

/**
 * Receives JMS messages through the native connection, converts them to QA messages and hands them
 * to every receive listener. Each message is acknowledged only after all listeners return.
 */
public class ListeningAgentJMS extends AgentJMS implements ListeningAgent, MessageResources.Keys {
    /**
     * Insertion-ordered: listeners are called in registration order, and one added twice is called
     * once. All access happens under this object's lock.
     */
    private Set listeners = new LinkedHashSet();
    private QAMessageFactory msgFactory;
    private MessageInfoStore msgInfoStore;
    /**
     * Written by the crash threads; volatile so each write is visible to other threads.
     */
    volatile int crashBeforeInfoState;
    volatile int crashBeforeAckState;

    public synchronized void initialize(GatewayComponentFactory factory, Properties props, NativeConnection nConn) throws GatewayInitializationException {
        super.initialize(factory, props, nConn);
        msgFactory = factory.createMessageFactory();
        msgInfoStore = factory.createMessageInfoStore();
    }

    public void start() {
        try {
            // processMessage holds this object's lock, so messages are handled one at a time and
            // listeners cannot change mid-delivery.
            nativeConn.startListening(new MessageListener() {
                public final void onMessage(Message jmsMsg) {
                    processMessage(jmsMsg);
                }
            });
        } catch (StatusResult stResult) {
            logger.error(stResult);
        }
    }

    public void stop() {
        try {
            nativeConn.stopListening();
        } catch (StatusResult stResult) {
            logger.error(stResult);
        }
    }

    public synchronized void close() {
        try {
            nativeConn.stopListening();
        } catch (StatusResult stResult) {
            logger.error(stResult);
        }
        // Listeners are dropped after listening stops, so none remain registered afterwards.
        listeners.clear();
    }

    final synchronized void processMessage(Message jmsMsg) {
        // Check for duplicate message.
        // NOTE: Duplicate messages can only be detected if a message info store is defined.
        try {
            // Only redelivered messages are looked up; a first delivery is never checked against
            // the store.
            if (jmsMsg.getJMSRedelivered() && msgInfoStore != null) {
                String nativeID = jmsMsg.getJMSMessageID();
                if (nativeID != null && msgInfoStore.retrieve(new IDInfo(nativeID), 2) != null) {
                    // This message is a duplicate.
                    // If already in the message info store, just acknowledge, but don't
                    // process the message.
                    jmsMsg.acknowledge();
            	    return;
                }
            }
        } catch (JMSException jmsException) {
            // this was a problem retrieving data from a message that we already have
            recoverSession(jmsException);
            // The message is left unacknowledged.
            return;
        } catch (GatewayException gwException) {
            // this was a problem accessing the underlying store
            recoverSession(gwException);
        	return;
        }

        ReceivedMessage rcvdMsg;
        try {
            QAMessage qaMsg = JMSMessageConversionHelper.fromJMSMessage(jmsMsg, msgFactory);
            JMSMessageConversionHelper.setMessageAddressing(jmsMsg, qaMsg, gwHelper);
            String msgID = jmsMsg.getJMSMessageID();
            String relMsgID = jmsMsg.getJMSCorrelationID();
            rcvdMsg = new ReceivedMessage(qaMsg, (msgID == null) ?  null : new IDInfo(msgID),
                (relMsgID == null) ? null : new IDInfo(relMsgID));
        } catch (QAMessageException qaMsgException) {
            // this was a parsing error for the jmsMsg
            // TODO: some of the errors thrown in the conversion helper are recoverable.  Make this more
            // specific so that it can recover situations that it is able to
            recoverSession(qaMsgException);
            return;
        } catch (JMSException jmsException) {
            recoverSession(jmsException);
            return;
        } catch (StatusResult stResult) {
            // this was a parsing error for the jmsMsg but the JMS session is still OK
            logger.error(stResult);
            // A message that fails conversion is dead-lettered, then acknowledged so it is not
            // delivered again.
            try {
                deadMessage(jmsMsg);
                jmsMsg.acknowledge();
            } catch (JMSException jmsException) {
                // the acknowledgement failed, this is a session failure
                recoverSession(jmsException);
            }
            return;
        }

        // Send message to listeners.
        Iterator iterator = listeners.iterator();
        try {
            while (iterator.hasNext()) {
                ((ReceiveListener) iterator.next()).onReceive(rcvdMsg);
            }
        	// Acknowledgement follows every listener. If one throws GatewayException, later
        	// listeners are skipped and the message stays unacknowledged, though earlier listeners
        	// already received it.
        	jmsMsg.acknowledge();
        } catch (GatewayException gw) {
            // a problem setting the message info
            recoverSession(gw);
        } catch (JMSException jms) {
            // the acknowledgement failed, this is a session failure
            recoverSession(jms);
        }
        return;
    }

    // Logs the failure and recovers the native session.
    private void recoverSession(Throwable th) {
        logger.error(th);
        nativeConn.recover();
    }

    public synchronized void addReceiveListener(ReceiveListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeReceiveListener(ReceiveListener listener) {
        listeners.remove(listener);
    }

    private void deadMessage(Message jmsMessage) throws JMSException {
        nativeConn.deadMessage(jmsMessage);
    }
}
