package welredex.message.repository;

import welredex.objrepos.ObjectRepositoryException;

/**
 * The message store in a client's own database.
 */
public interface ClientMessageRepository extends MessageBeanRepository
{
    // Asks the client's synchronization to send and receive the stored messages.
    void triggerSendReceive() throws ObjectRepositoryException;
}
