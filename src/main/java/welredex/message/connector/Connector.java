package welredex.message.connector;

/**
 * A connector between the server's store and a native system. Its key is the address it was
 * added under.
 */
public interface Connector {

    public String getKey();
    public String getAddress();
    public int getStartupType();
    public void open();
    public void close();
    public void pause();
    public void resume();
    /** Wakes the connector's outbound gateway to pick up newly stored messages. */
    public void notifySender();

}
