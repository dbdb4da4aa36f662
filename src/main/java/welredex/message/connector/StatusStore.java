package welredex.message.connector;

import welredex.message.qa.QAMessageException;

/**
 * Keeps the status requests of a gateway until they are complete.
 */
public interface StatusStore {

    public void add(StatusRequest pRequest) throws GatewayException, QAMessageException;
    public StatusRequestIterator iterator() throws GatewayException;
    public void close();

    /**
     * Returns the stored requests one at a time, null after the last.
     */
    public static interface StatusRequestIterator {
        public StatusRequest next() throws GatewayException;
    }

}
