/*
 * Declares the factory that builds each part a message gateway needs: its message stores, its
 * sending, receiving and status agents, logging, message creation, the message repository, helper
 * objects and the outbound gateway. It also exposes the shared MessageEnvironment and the receiver
 * id. It publishes the current set of live connectors, and it notifies registered listeners
 * through the nested event and listener types when that set changes.
 */
package welredex.message.connector;

import welredex.common.Logger;
import welredex.message.StatusResult;
import welredex.message.qa.QAMessage;
import welredex.message.qa.QAMessageFactory;
import welredex.message.qarepository.QANonTransactionalManagerRepository;
import welredex.message.repository.MessageEnvironment;

import java.util.EventListener;
import java.util.EventObject;
import java.util.Set;

public interface GatewayComponentFactory {
    public OutboundMessageStore createOutboundMessageStore() throws GatewayInitializationException;

    /**
     * The dead-message store is typed only as a plain MessageStore, not an outbound one.
     */
    public MessageStore createDeadMessageStore() throws GatewayInitializationException;

    public StatusStore createStatusStore() throws GatewayInitializationException;

    public SendingAgent createSendingAgent() throws GatewayInitializationException;

    public ReceiveListenerAgent createReceiveListenerAgent() throws GatewayInitializationException;

    public StatusAgent createStatusAgent() throws GatewayInitializationException;

    public void close();

    public MessageInfoStore createMessageInfoStore() throws GatewayInitializationException;

    public Logger createLogger() throws GatewayInitializationException;

    public MessageEnvironment getEnvironment();

    public QAMessageFactory createMessageFactory() throws GatewayInitializationException;

    public QANonTransactionalManagerRepository createMessageRepository() throws GatewayInitializationException;

    /**
     * Builds one record per message and fails with a StatusResult, not a
     * GatewayInitializationException like the other create methods.
     */
    public MessageInfo createMessageInfo( QAMessage message, IDInfo idInfo, StatusResult status ) throws StatusResult;

    public GatewayHelper createGatewayHelper() throws GatewayInitializationException;

    public OutboundGateway createOutboundGateway() throws GatewayInitializationException;

    /**
     * Returns the same StatusStore type as createStatusStore, for status requests.
     */
    public StatusStore createStatusRequestStore() throws GatewayInitializationException;

    public String getReceiverId();

    public Set getLiveConnectors();

    public void addLiveConnectorsChangeListener( LiveConnectorsChangeListener listener );

    public void removeLiveConnectorsChangeListener( LiveConnectorsChangeListener listener );

    /**
     * Carries the live connector set to listeners, along with the object that fired the change.
     */
    public static class LiveConnectorsChangeEvent
    extends EventObject {
        private Set liveConnectors;

        public LiveConnectorsChangeEvent( Object source, Set liveConnectors ) {
            super( source );
            // The set is kept as passed, without a copy, so later changes to it are visible
            // through getLiveConnectors.
            this.liveConnectors = liveConnectors;
        }

        public Set getLiveConnectors() {
            return this.liveConnectors;
        }
    }

    public static interface LiveConnectorsChangeListener
    extends EventListener {
        /**
         * Called with an event whose set is the live connectors as reported by the source.
         */
        public void liveConnectorsChanged( LiveConnectorsChangeEvent event );
    }

}
