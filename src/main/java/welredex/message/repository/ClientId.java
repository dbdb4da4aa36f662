package welredex.message.repository;

/**
 * A client id and its state, ACTIVE while a client holds it, else INACTIVE.
 */
public class ClientId
{
    private String clientId;
    private String state;

    public ClientId() {}

    public String getClientId() { return clientId; }
    public void setClientId(String clientId) { this.clientId = clientId; }

    public String getState() { return state; }
    public void setState(String state) { this.state = state; }
}
