/*
 * Receives messages pushed by a listening agent, resolves each one's destination address, stores
 * it in the message repository under that address with a timeout derived from its expiration, and
 * records its status in the message info store. initialize must run first. It builds the logger,
 * helper, factory, repository and store, then registers an anonymous listener that routes every
 * delivery into processReceivedMessage, and starts the receiver. Message-layer storage failures
 * are rethrown for redelivery until a consecutive-failure counter passes a configured limit; after
 * that the message is tracked as unsendable. close, start and stop drive the receiver.
 */
package welredex.message.connector.base;

import welredex.common.Logger;
import welredex.message.MessageDirection;
import welredex.message.MessageResources;
import welredex.message.StatusCodes;
import welredex.message.StatusResult;
import welredex.message.connector.GatewayComponentFactory;
import welredex.message.connector.GatewayException;
import welredex.message.connector.GatewayHelper;
import welredex.message.connector.GatewayInitializationException;
import welredex.message.connector.GatewayParameterNames;
import welredex.message.connector.IDInfo;
import welredex.message.connector.ListeningAgent;
import welredex.message.connector.MessageInfo;
import welredex.message.connector.MessageInfoStore;
import welredex.message.connector.ReceiveListener;
import welredex.message.connector.ReceiveListenerAgent;
import welredex.message.connector.ReceivedMessage;
import welredex.message.qa.QAAddress;
import welredex.message.qa.QAMessage;
import welredex.message.qa.QAMessageException;
import welredex.message.qa.QAMessageFactory;
import welredex.message.qarepository.QANonTransactionalManagerRepository;

import java.util.Properties;

/**
 * Base implementation of the <code>ReceiveListenerAgent</code> interface. Messages delivered by the
 * <code>ListeningAgent</code> are placed in the message repository and tracked in the message info store.
 * 
 * @see ReceiveListenerAgent
 * 
 */
public class ReceiveListenerAgentImpl
    implements ReceiveListenerAgent, MessageResources.Keys, MessageDirection, GatewayParameterNames
{
    private GatewayComponentFactory gwFactory ;
    private GatewayHelper gwHelper;
    private Logger logger;
    private QANonTransactionalManagerRepository msgRepos;
    private QAMessageFactory messageFactory;
    private MessageInfoStore msgInfoStore;
    private ListeningAgent receiver;
    private ReceiveListener listener;
    /**
     * recoveryCount counts consecutive QAMessageException failures. It is zeroed in initialize and
     * after every successful store. maxRecoveryCount is read from the IN_RETRY_MAX property.
     */
    private int maxRecoveryCount, recoveryCount;

    // must have a valid receiver unless you are subclassing
    public ReceiveListenerAgentImpl( ListeningAgent la )
    {
        // A null receiver is tolerated by initialize and close, which then skip listener
        // registration and shutdown.
        receiver = la;
    }

    public synchronized void initialize( GatewayComponentFactory gwFactory, Properties props )
        throws GatewayInitializationException
    {
        // The helper, repository and store are assigned before the listener is registered and the
        // receiver started, because deliveries use them.
        this.gwFactory = gwFactory;
        this.logger = gwFactory.createLogger();
        gwHelper = new GatewayHelper( gwFactory, props );
        messageFactory = gwFactory.createMessageFactory();
        msgRepos = gwFactory.createMessageRepository();
        msgInfoStore = gwFactory.createMessageInfoStore();

        if ( receiver != null )
        {
            listener =
                new ReceiveListener()
                {
                    public final MessageInfo onReceive( ReceivedMessage qaMsg )
                        throws GatewayException
                    {
                        // The MessageInfo returned here, possibly null, goes back to the receiver;
                        // a GatewayException propagates to it.
                        return processReceivedMessage( qaMsg );
                    }
                };
            receiver.addReceiveListener( listener );
            receiver.start();
        }

        recoveryCount = 0;
        maxRecoveryCount =
            ConnectorPropertiesHelper.getInt( props,
                                              IN_RETRY_MAX,
                                              Integer.parseInt( IN_RETRY_MAX_DEFAULT ) );
    }

   
    /**
     * Places a received message in the message repository and tracks it in the message info store.
     * 
     * @return The tracked <code>MessageInfo</code>, or null if tracking failed.
     * @exception GatewayException
     *            if the message could not be stored and the retry limit has not been reached.
     */
    final synchronized MessageInfo processReceivedMessage( ReceivedMessage qaMsg )
        throws GatewayException
    {
        QAAddress address;
        QAMessage msg = null;
        StatusResult sr = null;
        MessageInfo msgInfo = null;
        long start = System.currentTimeMillis();

        try
        {
            address = getAddress( qaMsg );
            // The restriction check runs before prepareMessage. A forbidden address therefore
            // never reaches the repository and is tracked through the StatusResult handler below.
            if ( gwHelper.isRestrictedAddress( address.getAddress() ) )
            {
                throw new StatusResult( StatusCodes.ADDRESS_ERROR, 0, FORBIDDEN_DESTINATION
                    .toLocalizable( address.getAddress() ));
            }

            gwHelper.prepareMessage( qaMsg, msgInfoStore );

            msg = qaMsg.getMessage();
            // A zero expiration means a timeout of 0. Otherwise the timeout is the remaining time;
            // an expiration 5000 ms from now gives 5000. An already expired message gives a
            // negative value, passed on as is.
            long timeout = 0;
            long et = msg.getExpiration();

            if ( et != 0 )
                timeout = et - System.currentTimeMillis();

            msgRepos.putMessageTimeout( address.toString(), msg, timeout );

            logger.debug( RECEIVED_MSG, address.toString(), msg.getMessageID() );
            // A successful store ends any failure streak, so the retry budget starts fresh for the
            // next message.
            recoveryCount = 0;
            sr = new StatusResult( StatusCodes.MESSAGE_RECEIVED, 0, RECEIVED_MSG
                .toLocalizable( address.toString(), msg.getMessageID()));
            msgInfo = track( qaMsg.getMessage(), sr, qaMsg.getNativeID() );
        }
        catch ( QAMessageException e )
        {
            // With a limit of 3, failures 1 to 3 are rethrown as GatewayException, and the fourth
            // is tracked as UNABLE_TO_SEND_MESSAGE and returned normally. The counter is not reset
            // on that path, so later failures are also tracked rather than rethrown until a
            // success clears it.
            recoveryCount++;
            if ( recoveryCount > maxRecoveryCount )
            {
                msg = qaMsg.getMessage();
                sr =
                    new StatusResult( StatusCodes.UNABLE_TO_SEND_MESSAGE,
                                      0,
                                      SEND_MSG_FAILED.toLocalizable(),
                                      e );
                msgInfo = track( msg, sr, qaMsg.getNativeID() );
            }
            else
            {
                throw new GatewayException( e );
            }
        }
        catch ( StatusResult e )
        {
            // A StatusResult (address errors or whatever prepareMessage raises) is logged and
            // tracked with its own status. It is not rethrown and does not touch recoveryCount.
            logger.error( e );
            msg = qaMsg.getMessage();
            msgInfo = track( msg, e, qaMsg.getNativeID() );
        }
        finally
        {
            // The elapsed time is logged on every path, including rethrows.
            long finish = System.currentTimeMillis();
            logger.debug( CONNECTOR_INBOUND_PROCESS_TIME
                .toString( "" + ( finish-start ) ) );
        }

        return msgInfo;
    }

    /****************************************************************
     * Creates a QAAddress given the destination QA name specified in the QAMessage
     * 
     * @return builtAddressObject
     * @exception GatewayException
     */
    private QAAddress getAddress( ReceivedMessage qaMsg )
        throws StatusResult, QAMessageException, GatewayException
    {
        // Resolution order is the gateway-configured incoming address, then the message's own
        // address, then the default address; if all are absent, an ADDRESS_ERROR is thrown.
        QAAddress qaAddress;

        // check to see if address is set via a Gateway parm
        qaAddress = gwHelper.getIncomingAddress();
        if ( qaAddress != null )
            return qaAddress;

        QAMessage msg = qaMsg.getMessage();
        String addr = msg.getAddress();

        if ( addr != null )
        {
            int in, out;
            in = addr.indexOf( '\\' );
            if ( in == -1 )
                return new QAAddress( addr );
            out = addr.indexOf( "\\\\" );
            // skip escaped (doubled) backslashes to find the host/queue separator
            if ( out != -1 && out == in )
            {
                // While the first backslash found is the start of a doubled pair, the search steps
                // past the pair. For the text a\\b\q, the first pair at index 1 is skipped and the
                // separator is found at 4, giving host a\b and queue q.
                boolean scanning = true;

                while ( scanning )
                {
                    // A pair at the very end leaves no separator, so in becomes -1.
                    if ( out + 2 >= addr.length() )
                    {
                        in = -1;
                        out = -1;
                        scanning = false;
                    }
                    else
                    {
                        in = addr.indexOf( '\\', out + 2 );
                        out = addr.indexOf( "\\\\", out + 2 );
                        if ( in == -1 || out == -1 || out != in )
                            scanning = false;
                    }
                }
            }

            // Without a separator, each doubled backslash in the whole text is collapsed to one.
            if ( in == -1 )
                return new QAAddress( addr.replaceAll( "\\\\\\\\", "\\\\" ) );

            else if ( in == 0 )
            {
                // A leading single backslash gives an empty host, with the rest as queue.
                return new QAAddress( "", addr.substring( 1 ) );

            }
            else
            {
                // Only the host has doubled backslashes collapsed; the queue text is kept
                // verbatim.
                String host = addr.substring( 0, in );
                String queue = addr.substring( in + 1, addr.length() );

                return new QAAddress( host.replaceAll( "\\\\\\\\", "\\\\" ) , queue );

            }
        }

        // Reached only when the message carries no address.
        qaAddress = gwHelper.getDefaultAddress();
        if ( qaAddress != null )
            return qaAddress;

        throw new StatusResult( StatusCodes.ADDRESS_ERROR, 0, MISSING_DEST_NAME
            .toLocalizable() );
    }

    private MessageInfo track( QAMessage msg, StatusResult sr, IDInfo msgID )
    {
        // The MessageInfo is built even for messages without an ID. Those are logged instead of
        // added to the store but still returned. Any factory or store failure is logged and yields
        // null.
        MessageInfo msgInfo = null;

        try
        {
            msgInfo = gwFactory.createMessageInfo( msg, msgID, sr );

            String messageID = msg.getMessageID();

            if ( messageID == null )
            {
                logger.error( sr );
            }
            else
            {
                msgInfoStore.add( msgInfo, 2 );
            }
            return msgInfo;
        }
        catch ( StatusResult e1 )
        {
            logger.error( e1 );
        }
        catch ( QAMessageException e2 )
        {
            logger.error( e2 );
        }
        catch ( GatewayException e3 )
        {
            logger.error( e3 );
        }

        return null;
    }

    public void close()
    {
        // The receiver is stopped before the listener registered in initialize is detached.
        if ( receiver != null )
        {
            receiver.stop();
            receiver.removeReceiveListener( listener );
        }
    }

    public void start()
    {
        // Unlike close, start and stop dereference the receiver directly, so they need the
        // receiver given to the constructor.
        receiver.start();
    }

    public void stop()
    {
        receiver.stop();
    }
}
