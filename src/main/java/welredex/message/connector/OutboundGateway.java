package welredex.message.connector;

import java.util.Properties;

/**
 * Picks up the messages stored for a connector's address and hands them to the outbound message
 * store.
 */
public interface OutboundGateway {

    public void initialize(GatewayComponentFactory pFactory, Properties pProps) throws GatewayInitializationException;
    public void start();
    public void stop();
    public void close();
    public void notifySender();

}
