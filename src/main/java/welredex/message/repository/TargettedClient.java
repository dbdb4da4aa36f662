package welredex.message.repository;

/**
 * A client that messages are addressed to (the clients table, ml_qa_clients).
 */
public class TargettedClient
{
    private String client;

    public TargettedClient() {}

    public String getClient() { return client; }
    public void setClient(String client) { this.client = client; }
}
