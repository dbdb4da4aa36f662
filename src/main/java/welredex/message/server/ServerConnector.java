/*
 * Acts as a connector that only sends. A message handed to send is checked for its destination,
 * its password and its type before the body is parsed. Each element under the body's root then
 * becomes one call on the shared connector repository in ExecutionManager.mgr. No listening or
 * status agent is offered, so the caller learns the outcome only from the MessageInfo returned or
 * the StatusResult thrown by send. initialize must run before send, because it sets the factory
 * and the server id that send relies on.
 */
package welredex.message.server;

import welredex.common.Logger;
import welredex.message.MessageResources;
import welredex.message.StatusCodes;
import welredex.message.StatusResult;
import welredex.message.connector.Connector;
import welredex.message.connector.ConnectorRepository;
import welredex.message.connector.GatewayComponentFactory;
import welredex.message.connector.GatewayException;
import welredex.message.connector.GatewayInitializationException;
import welredex.message.connector.IDInfo;
import welredex.message.connector.ListeningAgent;
import welredex.message.connector.MessageInfo;
import welredex.message.connector.NativeConnection;
import welredex.message.connector.SendingAgent;
import welredex.message.connector.StatusAgent;
import welredex.message.qa.QAAddress;
import welredex.message.qa.QAMessage;
import welredex.message.qa.QAMessageException;
import welredex.message.qa.QATextMessage;
import welredex.message.repository.PropertyBean;
import welredex.message.rules.ExecutionManager;
import welredex.objrepos.ObjectRepositoryException;

import java.io.StringReader;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Native connection of the server's own connector, whose address is the server id. It takes the
 * system messages sent to <serverId>\system: an XML document <actions> whose elements
 * OpenConnector, CloseConnector, PauseConnector and ResumeConnector name a connector address,
 * as their text or in a <client> element, and runs them on the server's connector repository.
 * The message must carry the server password in ias_ServerPassword. Closing a connector takes it
 * out of the repository, so opening it again reads its stored properties anew, over the settings
 * it was first added with (those of its connector file).
 */
public class ServerConnector
    implements NativeConnection, SendingAgent, StatusCodes, ServerConfigProperties, MessageResources.Keys
{
    private GatewayComponentFactory gwFactory;
    private String serverId;
    private Logger logger;

    public void initialize( GatewayComponentFactory factory, Properties props )
        throws GatewayInitializationException
    {
        gwFactory = factory;
        // Kept as the owner name for the password lookup in getServerPassword; it stays null if
        // initialize never ran.
        serverId = props.getProperty( "welredex.connector.address" );
        logger = factory.createLogger();
    }

    public void initialize( GatewayComponentFactory factory, Properties props, NativeConnection fwd )
        throws GatewayInitializationException
    {
        initialize( factory, props );
    }

    /**
     * The connector is its own sending agent, so the gateway's send calls land in send below.
     */
    public SendingAgent createSendingAgent()
    {
        return this;
    }

    /**
     * Nothing comes in from outside the server.
     */
    public ListeningAgent createListeningAgent()
    {
        return null;
    }

    public StatusAgent createStatusAgent()
    {
        return null;
    }

    public void close()
    {
    }

    public MessageInfo send( QAMessage message )
        throws QAMessageException, StatusResult, GatewayException
    {
        // Only the native part "system" is accepted. Any other destination, or an address that
        // unflatten returns null for, is refused before the password is read.
        QAAddress to = QAAddress.unflatten( message.getAddress() );
        if ( to == null || !"system".equals( to.getNativeAddress() ) )
            throw new StatusResult( ADDRESS_ERROR, 0, FORBIDDEN_DESTINATION.toLocalizable( message.getAddress() ) );
        // The stored password is the receiver of equals, so a null property value fails the
        // comparison instead of throwing.
        if ( !getServerPassword().equals( message.getStringProperty( "ias_ServerPassword" ) ) )
            throw new StatusResult( UNABLE_TO_SEND_MESSAGE, 0, UNLOCALIZED.toLocalizable( "Wrong server password" ) );
        if ( !(message instanceof QATextMessage) )
            throw new StatusResult( MALFORMED_MESSAGE, 0, MALFORMED_MSG.toLocalizable() );

        NodeList actions;
        try {
            // Any parse failure, including a text that is not XML, becomes MALFORMED_MESSAGE with
            // the parser's exception as its cause. The root element's own name is never checked.
            actions = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
                new InputSource( new StringReader( ((QATextMessage)message).getText() ) ) )
                .getDocumentElement().getChildNodes();
        }
        catch ( Exception e ) {
            throw new StatusResult( MALFORMED_MESSAGE, 0, MALFORMED_MSG.toLocalizable(), e );
        }
        // Children run in document order and only elements count, so whitespace and comments
        // between actions are skipped. An action that throws stops the ones after it, while
        // earlier actions stay done.
        for ( int i = 0; i < actions.getLength(); i++ ) {
            if ( actions.item( i ) instanceof Element )
                runAction( (Element)actions.item( i ) );
        }
        // Reaching this line means every action ran, so the reply carries MESSAGE_DELIVERED under
        // the message's own id.
        return gwFactory.createMessageInfo( message, new IDInfo( message.getMessageID() ),
                                            new StatusResult( MESSAGE_DELIVERED, 0 ) );
    }

    private void runAction( Element action ) throws StatusResult, GatewayException
    {
        String name = action.getTagName();
        // getElementsByTagName searches all descendants, so the first client element anywhere
        // inside the action wins. Without one, the action's whole text is the address: for
        // example, <PauseConnector> c1 </PauseConnector> gives "c1" after trim.
        NodeList clients = action.getElementsByTagName( "client" );
        Node clientNode = clients.getLength() > 0 ? clients.item( 0 ) : action;
        String client = clientNode.getTextContent().trim();
        logger.info( UNLOCALIZED, name + " " + client );

        ConnectorRepository connectors = ExecutionManager.mgr.connectors;
        try {
            if ( name.equals( "OpenConnector" ) ) {
                // An unknown address is added first, with null as its second argument, so
                // OpenConnector both registers and opens it.
                Connector connector = connectors.exists( client ) ? connectors.get( client )
                                                                  : connectors.add( client, null );
                connector.open();
            }
            else if ( name.equals( "CloseConnector" ) ) {
                // Closing an address that the repository does not hold is silently ignored.
                if ( connectors.exists( client ) )
                    connectors.close( client );
            }
            else if ( name.equals( "PauseConnector" ) )
                connectors.get( client ).pause();
            else if ( name.equals( "ResumeConnector" ) )
                connectors.get( client ).resume();
            else
                throw new StatusResult( MALFORMED_MESSAGE, 0, UNLOCALIZED.toLocalizable( "Unknown action " + name ) );
        }
        catch ( ObjectRepositoryException e ) {
            // Repository failures reach the caller as GatewayException, unlike the StatusResult
            // thrown for an unknown action name.
            throw new GatewayException( e );
        }
    }

    /**
     * The server client's stored welredex.qa.server.password.e, else the default.
     */
    private String getServerPassword() throws GatewayException
    {
        try {
            PropertyBean pwd = gwFactory.getEnvironment().getPropertyRepository().getByName( serverId, SERVER_PWD );
            // Without a stored row the default is compared, so a server with no stored password
            // accepts the default one.
            return pwd == null ? SERVER_PWD_DEFAULT : pwd.getValue();
        }
        catch ( ObjectRepositoryException e ) {
            throw new GatewayException( e );
        }
    }
}
