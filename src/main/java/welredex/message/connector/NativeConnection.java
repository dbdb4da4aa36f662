package welredex.message.connector;

import java.util.Properties;

/**
 * The connection of a connector to its native system, named by the connector property
 * welredex.connector.nativeConnection. It makes the connector's agents.
 */
public interface NativeConnection {

    public void initialize(GatewayComponentFactory pFactory, Properties pProps) throws GatewayInitializationException;
    public void initialize(GatewayComponentFactory pFactory, Properties pProps, NativeConnection pForwarder) throws GatewayInitializationException;
    public SendingAgent createSendingAgent() throws GatewayInitializationException;
    public ListeningAgent createListeningAgent() throws GatewayInitializationException;
    /** May return null: the connection then has no way to ask for a message's status. */
    public StatusAgent createStatusAgent() throws GatewayInitializationException;
    public void close() throws GatewayException;

}
