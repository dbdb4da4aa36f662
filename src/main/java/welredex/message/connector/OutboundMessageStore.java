package welredex.message.connector;

/**
 * Takes the messages the outbound gateway picks up and sends them through the SendingAgent.
 */
public interface OutboundMessageStore extends MessageStore {

    public void start();

}
