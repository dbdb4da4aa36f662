package welredex.message.repository;

import welredex.objrepos.ObjectRepositoryException;

/**
 * Client ids that one holder at a time may lock.
 */
public interface ClientIdRepository
{
    // false when another holder has the id locked
    boolean lock(String clientId) throws ObjectRepositoryException;
    void unlock(String clientId) throws ObjectRepositoryException;
    void close() throws ObjectRepositoryException;
}
