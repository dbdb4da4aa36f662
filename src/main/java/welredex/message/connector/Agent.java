package welredex.message.connector;

/**
 * A part of a native connection that works on messages: sending, listening or status checking.
 */
public interface Agent {

    public void close() throws GatewayException;

}
