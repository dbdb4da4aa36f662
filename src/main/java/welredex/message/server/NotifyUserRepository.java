package welredex.message.server;

import welredex.objrepos.ObjectRepositoryException;

/**
 * The users to be told that messages wait for them. Each add or update gives the user a new
 * id, which the host's notifier watches.
 */
public interface NotifyUserRepository
{
	void add( String user ) throws ObjectRepositoryException;
	// Returns the number of rows changed, 0 when the user is not there.
	int update( String user ) throws ObjectRepositoryException;
	boolean contains( String user ) throws ObjectRepositoryException;
}
