package welredex.message.connector;

import java.util.Properties;

/**
 * Places the messages a ListeningAgent receives into the server's store.
 */
public interface ReceiveListenerAgent {

    public void initialize(GatewayComponentFactory pFactory, Properties pProps) throws GatewayInitializationException;
    public void start();
    public void stop();
    public void close();

}
