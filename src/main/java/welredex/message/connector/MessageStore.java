package welredex.message.connector;

import welredex.message.qa.QAMessage;
import welredex.message.qa.QAMessageException;

/**
 * A DataStore that also accepts whole messages.
 */
public interface MessageStore extends DataStore{

     /**
     * Adds a message to the data store.
     *
     * @param pMsg The message to add.
     */
    public void add(QAMessage pMsg) throws QAMessageException;
}
