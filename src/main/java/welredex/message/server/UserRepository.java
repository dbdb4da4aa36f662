package welredex.message.server;

import java.util.Iterator;

import welredex.objrepos.ObjectRepositoryException;

/**
 * The users that the host knows.
 */
public interface UserRepository
{
    boolean contains(String userId) throws ObjectRepositoryException;
    // The names of the users that listen for notifications.
    Iterator iterator() throws ObjectRepositoryException;
}
