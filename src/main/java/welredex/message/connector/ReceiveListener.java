package welredex.message.connector;

/**
 * Takes the messages a ListeningAgent receives.
 */
public interface ReceiveListener {

    public MessageInfo onReceive(ReceivedMessage pMsg) throws GatewayException;

}
