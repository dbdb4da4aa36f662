package welredex.message.connector;

/**
 * A store a gateway keeps data in.
 */
public interface DataStore {

    public void close();

}
