/*
 * Runs one connector's life cycle under the instance lock. open builds the native connection and
 * the gateway parts through this object's own create methods; close tears down whatever exists and
 * clears every field, so a later open starts fresh. pause and resume only stop and start the
 * gateway and the receive agent. Parts that get this object as their factory can call the create
 * methods back, and those methods cache what they make. A static set and listener list are shared
 * by every instance in the JVM. A daemon thread polls the status store, waiting on this object's
 * monitor between rounds.
 */
package welredex.message.connector;

import welredex.common.Logger;
import welredex.message.MessageResources;
import welredex.message.StatusCodes;
import welredex.message.StatusResult;
import welredex.message.connector.base.MessageInfoStoreImpl;
import welredex.message.connector.base.OutboundGatewayImpl;
import welredex.message.connector.base.OutboundMessageStoreImpl;
import welredex.message.connector.base.PassiveStatusStore;
import welredex.message.connector.base.QAAddressMessageStore;
import welredex.message.connector.base.ReceiveListenerAgentImpl;
import welredex.message.connector.base.StatusReportingAgent;
import welredex.message.connector.base.StatusRequestStore;
import welredex.message.msg.QAMessageFactoryMA;
import welredex.message.qa.QAAddress;
import welredex.message.qa.QAMessage;
import welredex.message.qa.QAMessageException;
import welredex.message.qa.QAMessageFactory;
import welredex.message.qarepository.QANonTransactionalManagerRepository;
import welredex.message.repository.MainMessageRepository;
import welredex.message.repository.MessageEnvironment;
import welredex.message.repository.NonTransactedMessageRepositoryImpl;
import welredex.message.server.MLEnvironment;
import welredex.objrepos.ObjectRepositoryException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.LogManager;

/**
 * A connector as the server runs it, and the GatewayComponentFactory of its gateway. open() loads
 * the native connection named by welredex.connector.nativeConnection and starts the gateway: the
 * outbound thread that sends the messages stored for the connector's address, the receive agent
 * that stores what the native side delivers, and the status polling. Each create method makes
 * its component on the first call and returns that one after, until close() drops them all. The
 * state is kept in the client property welredex.connector.state (ConnectorState).
 */
public class QAConnectorsLauncher
    implements Connector, GatewayComponentFactory, GatewayParameterNames, ConnectorState, StatusCodes
{
    /** Addresses of the open connectors of this server, with the listeners of that set. */
    private static Set liveConnectors = Collections.synchronizedSet(new HashSet());
    /**
     * Static, so one registration hears about every connector; fireLiveConnectorsChanged snapshots
     * it before notifying.
     */
    private static Vector liveListeners = new Vector();

    private String id;
    private MLEnvironment env;
    private Properties props;
    /**
     * Built in the constructor and used for state writes and handed to the components through
     * getEnvironment.
     */
    private MessageEnvironment menv;
    private Logger logger;

    /**
     * Also marks the connector as open: open returns early while it is set, and close sets it back
     * to null.
     */
    private NativeConnection nativeConn;
    private GatewayHelper gwHelper;
    private QAMessageFactory msgFactory;
    private QANonTransactionalManagerRepository msgRepos;
    /**
     * True only while StatusRequestStore.initialize runs, so that createMessageRepository hands it
     * the _statreq queue instead of the main one.
     */
    private boolean makingStatusRequestStore;
    private QANonTransactionalManagerRepository statusRequestRepos;
    private MessageInfoStore msgInfoStore;
    /**
     * Needed because the dead message store may legitimately be null; the flag records that the
     * property was already checked.
     */
    private boolean deadMessageStoreMade;
    private MessageStore deadMessageStore;
    private StatusStore statusStore;
    private StatusStore statusRequestStore;
    private SendingAgent sendingAgent;
    /**
     * Same purpose as deadMessageStoreMade: a null status agent from the native connection is
     * remembered, not requested again.
     */
    private boolean statusAgentMade;
    private StatusAgent statusAgent;
    private ReceiveListenerAgent receiveAgent;
    private OutboundMessageStore outboundStore;
    private OutboundGateway gateway;
    /**
     * The polling thread runs only while this field still points at it; close clears it to stop
     * the thread.
     */
    private Thread statusPoller;

    /**
     * @param id The connector's key: the address it was added under.
     * @param env The connector's properties over the server's data source and logger.
     */
    public QAConnectorsLauncher( String id, MLEnvironment env ) throws ObjectRepositoryException
    {
        this.id = id;
        this.env = env;
        this.props = env.getProperties();
        this.menv = new MessageEnvironment( env );
    }

    public String getKey()
    {
        return id;
    }

    public String getAddress()
    {
        // Without the queue property the key is the address, e.g. key "Q1" gives address "Q1".
        return props.getProperty( ENV_QUEUE, id );
    }

    public int getStartupType()
    {
        // A non-numeric property value makes parseInt throw NumberFormatException to the caller.
        return Integer.parseInt( props.getProperty( STARTUP_TYPE, STARTUP_TYPE_DEFAULT ) );
    }

    /**
     * A failure is logged, what was started is closed again and the state stays "not running".
     */
    public synchronized void open()
    {
        if ( nativeConn != null )
            return;
        try {
            // A missing class property makes Class.forName fail; the catch below handles that like
            // any other failure.
            nativeConn = (NativeConnection)Class.forName( props.getProperty( NATIVE_CONN_CLASS ) ).newInstance();
            // Passing this as the factory lets the native connection call back into the create
            // methods below.
            nativeConn.initialize( this, props );
            createReceiveListenerAgent();
            createOutboundGateway();
            // The cast throws ClassCastException if the gateway is not a Runnable, which the catch
            // also handles; the thread is named e.g. "Q1 outbound".
            new Thread( (Runnable)gateway, getAddress() + " outbound" ).start();
            gateway.start();
            // The status store is created here if no component has asked for it yet.
            startStatusPolling( createStatusStore() );
        }
        catch ( Exception e ) {
            createLogger().error( MessageResources.Keys.UNLOCALIZED.toString(
                NATIVE_CONN_CLASS + "=" + props.getProperty( NATIVE_CONN_CLASS ) + ": " + e ) );
            // close only touches non-null fields, so it undoes exactly the steps that succeeded
            // before the failure.
            close();
            return;
        }
        // Reached only when every step succeeded.
        setState( CONNECTOR_RUNNING );
        liveConnectors.add( getAddress() );
        fireLiveConnectorsChanged();
    }

    public synchronized void close()
    {
        // The gateway is closed before the stores it hands messages to.
        if ( gateway != null )
            gateway.close();
        statusPoller = null;
        // Wakes the polling thread from its wait; once close releases the monitor it sees
        // statusPoller changed and returns.
        notifyAll();
        if ( receiveAgent != null )
            receiveAgent.close();
        if ( outboundStore != null )
            outboundStore.close();
        if ( statusStore != null )
            statusStore.close();
        if ( statusRequestStore != null )
            statusRequestStore.close();
        if ( deadMessageStore != null )
            deadMessageStore.close();
        if ( msgInfoStore != null )
            msgInfoStore.close();
        if ( msgRepos != null )
            msgRepos.close();
        if ( statusRequestRepos != null )
            statusRequestRepos.close();
        try {
            if ( nativeConn != null )
                nativeConn.close();
        }
        catch ( GatewayException e ) {
            // A failing native close is only logged so the remaining fields are still cleared.
            createLogger().error( e );
        }
        nativeConn = null;
        gwHelper = null;
        msgFactory = null;
        msgRepos = null;
        statusRequestRepos = null;
        msgInfoStore = null;
        // Both flags are reset so the next open checks the property and asks the native connection
        // again.
        deadMessageStoreMade = false;
        deadMessageStore = null;
        statusStore = null;
        statusRequestStore = null;
        sendingAgent = null;
        statusAgentMade = false;
        statusAgent = null;
        receiveAgent = null;
        outboundStore = null;
        gateway = null;
        setState( CONNECTOR_NOT_RUNNING );
        // remove returns false when the address was not live, e.g. after a failed open, so
        // listeners hear only of real changes.
        if ( liveConnectors.remove( getAddress() ) )
            fireLiveConnectorsChanged();
    }

    public synchronized void pause()
    {
        // Before open or after close there is nothing to pause; the state is left unchanged.
        if ( gateway == null )
            return;
        gateway.stop();
        if ( receiveAgent != null )
            receiveAgent.stop();
        setState( CONNECTOR_PAUSED );
    }

    public synchronized void resume()
    {
        if ( gateway == null )
            return;
        // The state is written as running whether or not the connector was paused.
        gateway.start();
        if ( receiveAgent != null )
            receiveAgent.start();
        setState( CONNECTOR_RUNNING );
    }

    public void notifySender()
    {
        // Not synchronized, so the field is read once; close could set it to null between a check
        // and the call.
        OutboundGateway gw = gateway;
        if ( gw != null )
            gw.notifySender();
    }

    /**
     * Every welredex.connector.status.pollingFrequency ms, hands each stored status request
     * back to the status store, which reports a changed status and keeps what is not complete.
     */
    private void startStatusPolling( final StatusStore store )
    {
        // The value is in milliseconds; 0 makes wait block until notified, so the poller then runs
        // only when close wakes it.
        final long freq = Long.parseLong( props.getProperty( STATUS_POLL_FREQ, STATUS_POLL_FREQ_DEFAULT ) );
        statusPoller = new Thread( getAddress() + " status" ) {
            public final void run() {
                // The thread holds this monitor except while waiting, so open, close, pause and
                // resume wait for a polling round to finish.
                synchronized ( QAConnectorsLauncher.this ) {
                    while ( statusPoller == this ) {
                        try {
                            QAConnectorsLauncher.this.wait( freq );
                            // Checked again after waking because close sets the field to null
                            // before notifying.
                            if ( statusPoller != this )
                                return;
                            StatusStore.StatusRequestIterator iter = store.iterator();
                            // The iterator signals its end by returning null; each request is
                            // added back so the store can report and keep or drop it.
                            for ( StatusRequest req = iter.next(); req != null; req = iter.next() )
                                store.add( req );
                        }
                        catch ( InterruptedException e ) {
                            return;
                        }
                        catch ( Exception e ) {
                            // Other failures are logged and polling continues with the next round.
                            logger.error( e );
                        }
                    }
                }
            }
        };
        // A daemon thread does not keep the JVM alive on its own.
        statusPoller.setDaemon( true );
        statusPoller.start();
    }

    private void setState( int state )
    {
        try {
            // Stored as decimal text under the connector's key, e.g. CONNECTOR_PAUSED is written
            // as "3".
            menv.getPropertyRepository().set( id, CONN_STATE, String.valueOf( state ) );
        }
        catch ( ObjectRepositoryException e ) {
            // A failed write is logged; the connector's own behavior does not depend on it.
            createLogger().error( e );
        }
    }

    private void fireLiveConnectorsChanged()
    {
        Object[] listeners = liveListeners.toArray();
        LiveConnectorsChangeEvent event = new LiveConnectorsChangeEvent( this, liveConnectors );
        for ( int i = 0; i < listeners.length; i++ )
            ((LiveConnectorsChangeListener)listeners[i]).liveConnectorsChanged( event );
    }

    ///////////////////////////////////////////////////////////////////////////
    // GatewayComponentFactory
    ///////////////////////////////////////////////////////////////////////////

    public OutboundMessageStore createOutboundMessageStore() throws GatewayInitializationException
    {
        if ( outboundStore == null ) {
            outboundStore = new OutboundMessageStoreImpl( this, props );
            // Started once, when first made; later calls return the running store.
            outboundStore.start();
        }
        return outboundStore;
    }

    /**
     * Null without welredex.connector.outgoing.deadMessageAddress.
     */
    public MessageStore createDeadMessageStore() throws GatewayInitializationException
    {
        if ( !deadMessageStoreMade ) {
            String addr = props.getProperty( OUTGOING_DEAD_MSG_ADDRESS );
            // An empty or absent address leaves the store null, and the flag below stops the check
            // from repeating.
            if ( addr != null && addr.length() > 0 )
                deadMessageStore = new QAAddressMessageStore( this, props, QAAddress.unflatten( addr ) );
            deadMessageStoreMade = true;
        }
        return deadMessageStore;
    }

    public StatusStore createStatusStore() throws GatewayInitializationException
    {
        if ( statusStore == null ) {
            StatusReportingAgent agent = new StatusReportingAgent();
            // Assigned before initialize, so a call back into createStatusStore during initialize
            // returns this same agent.
            statusStore = agent;
            agent.initialize( this, props );
        }
        return statusStore;
    }

    /**
     * Kept as messages in the store when welredex.connector.status.requestPersistence is on,
     * else in memory.
     */
    public StatusStore createStatusRequestStore() throws GatewayInitializationException
    {
        if ( statusRequestStore == null ) {
            // Compared ignoring case, so "ON" or "On" also turn persistence on.
            if ( props.getProperty( STATUS_REQ_PERSISTENCE, STATUS_REQ_PERSISTENCE_DEFAULT ).equalsIgnoreCase( "on" ) ) {
                StatusRequestStore store = new StatusRequestStore();
                makingStatusRequestStore = true;
                try {
                    store.initialize( this, props );
                }
                finally {
                    // Reset in finally so later createMessageRepository calls return the main
                    // queue even if initialize fails.
                    makingStatusRequestStore = false;
                }
                statusRequestStore = store;
            }
            else
                statusRequestStore = new PassiveStatusStore( this );
        }
        return statusRequestStore;
    }

    public SendingAgent createSendingAgent() throws GatewayInitializationException
    {
        if ( sendingAgent == null )
            sendingAgent = nativeConn.createSendingAgent();
        return sendingAgent;
    }

    /**
     * Null when the native connection does not listen.
     */
    public ReceiveListenerAgent createReceiveListenerAgent() throws GatewayInitializationException
    {
        if ( receiveAgent == null ) {
            ListeningAgent listener = nativeConn.createListeningAgent();
            // With no listening agent the field stays null, so every call asks the native
            // connection again.
            if ( listener != null ) {
                ReceiveListenerAgent agent = new ReceiveListenerAgentImpl( listener );
                agent.initialize( this, props );
                receiveAgent = agent;
            }
        }
        return receiveAgent;
    }

    public StatusAgent createStatusAgent() throws GatewayInitializationException
    {
        if ( !statusAgentMade ) {
            statusAgent = nativeConn.createStatusAgent();
            statusAgentMade = true;
        }
        return statusAgent;
    }

    public MessageInfoStore createMessageInfoStore() throws GatewayInitializationException
    {
        if ( msgInfoStore == null )
            msgInfoStore = new MessageInfoStoreImpl( this, env.getDataSource(), props );
        return msgInfoStore;
    }

    /**
     * The connector's log category is its address, with the server's output the first time;
     * its level is welredex.connector.logLevel.
     */
    public Logger createLogger()
    {
        if ( logger == null ) {
            // LogManager.exists returns null when no logger of that name exists yet, so the server
            // logger is only set up the first time.
            if ( LogManager.exists( getAddress() ) == null )
                env.getLogger( getAddress() );
            logger = Logger.getLocalizedLogger( getAddress(), props, LOG_LEVEL );
        }
        return logger;
    }

    public MessageEnvironment getEnvironment()
    {
        return menv;
    }

    public QAMessageFactory createMessageFactory()
    {
        if ( msgFactory == null )
            msgFactory = new QAMessageFactoryMA();
        return msgFactory;
    }

    /**
     * The connector's queue in the server's store, acknowledged explicitly. The status request
     * store, which keeps its requests at <address>_statreq and reads them back from there, gets
     * a manager of that queue.
     */
    public QANonTransactionalManagerRepository createMessageRepository() throws GatewayInitializationException
    {
        if ( makingStatusRequestStore ) {
            // Example: address "Q1" gives the queue "Q1_statreq".
            if ( statusRequestRepos == null )
                statusRequestRepos = createMessageRepository( getAddress() + "_statreq" );
            return statusRequestRepos;
        }
        if ( msgRepos == null )
            msgRepos = createMessageRepository( getAddress() );
        return msgRepos;
    }

    private QANonTransactionalManagerRepository createMessageRepository( String address ) throws GatewayInitializationException
    {
        Properties p = new Properties();
        // The copy keeps the connector's own properties unchanged when the queue is overridden
        // below.
        p.putAll( props );
        p.setProperty( ENV_QUEUE, address );
        try {
            MainMessageRepository mainRepos = new MainMessageRepository();
            // Calling createLogger here also sets the logger field that the next statement passes
            // on.
            mainRepos.initialize( env.getDataSource(), p, createLogger() );
            return new QANonTransactionalManagerRepository(
                new NonTransactedMessageRepositoryImpl( env.getDataSource(), p, logger, mainRepos, false ),
                p, logger, false, this, p.getProperty( REPOS_UID ), p.getProperty( REPOS_PWD ) );
        }
        catch ( ObjectRepositoryException e ) {
            // Both repository failures surface as initialization failures of the gateway
            // component.
            throw new GatewayInitializationException( e );
        }
        catch ( QAMessageException e ) {
            throw new GatewayInitializationException( e );
        }
    }

    public MessageInfo createMessageInfo( QAMessage message, IDInfo idInfo, StatusResult status ) throws StatusResult
    {
        try {
            return new MessageInfo( message, idInfo, status );
        }
        catch ( QAMessageException e ) {
            // A message whose info cannot be built is reported as MALFORMED_MESSAGE.
            throw new StatusResult( MALFORMED_MESSAGE, 0, e );
        }
    }

    public GatewayHelper createGatewayHelper() throws GatewayInitializationException
    {
        if ( gwHelper == null )
            gwHelper = new GatewayHelper( this, props );
        return gwHelper;
    }

    public OutboundGateway createOutboundGateway() throws GatewayInitializationException
    {
        if ( gateway == null ) {
            OutboundGateway gw = new OutboundGatewayImpl();
            gw.initialize( this, props );
            gateway = gw;
        }
        return gateway;
    }

    public String getReceiverId()
    {
        // The fixed prefix followed by the address, e.g. the prefix then "Q1".
        return RECEIVER_ID_PREFIX + getAddress();
    }

    public Set getLiveConnectors()
    {
        // The shared synchronized set itself; callers that iterate it must synchronize on it, as
        // Collections.synchronizedSet requires.
        return liveConnectors;
    }

    public void addLiveConnectorsChangeListener( LiveConnectorsChangeListener listener )
    {
        // The list is a Vector, so the same listener added twice is notified twice, and remove
        // drops one occurrence.
        liveListeners.add( listener );
    }

    public void removeLiveConnectorsChangeListener( LiveConnectorsChangeListener listener )
    {
        liveListeners.remove( listener );
    }
}
