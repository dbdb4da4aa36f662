package welredex.message.repository;

import welredex.message.MessageBean;
import welredex.objrepos.ObjectRepositoryException;

/**
 * Queue access to the message store for the message API: put a message, take the next one
 * from a queue and acknowledge it.
 */
public interface MessageRepository
{
    void add(MessageBean msg) throws ObjectRepositoryException;

    /**
     * The message msgId stored at the address addr (a client, or client\queue; without the "Q"
     * type prefix) or at a queue under it, or with a null msgId the next pending one there
     * (highest priority, then oldest); null when there is none.
     */
    MessageBean getAsQueue(String addr, String msgId) throws ObjectRepositoryException;

    // Moves the message to the received state.
    void acknowledge(String msgId) throws ObjectRepositoryException;
}
