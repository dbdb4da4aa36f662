package welredex.message.connector;

/**
 * Tracks the messages a gateway sends (direction 1) and receives (direction 2): their native ids
 * and status history.
 */
public interface MessageInfoStore {

    public void add(MessageInfo pInfo, int pDirection) throws GatewayException;
    public void update(MessageInfo pInfo, int pDirection) throws GatewayException;
    public MessageInfo retrieve(String pMsgId, int pDirection) throws GatewayException;
    public MessageInfo retrieve(IDInfo pNativeId, int pDirection) throws GatewayException;
    public void close();

}
