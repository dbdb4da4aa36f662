package welredex.message.server;

import welredex.message.MessageBean;
import welredex.message.repository.MessageBeanRepository;
import welredex.objrepos.ObjectRepositoryException;

/**
 * The messages staged for a synchronization: uploaded by a client (no user yet) or copied from
 * the message store for a user's download.
 */
public interface MessageStagingRepository
{
	MessageBean[] getMessagesByCondition( String condition, Object[] params, String[] orderBy )
		throws ObjectRepositoryException;
	MessageBean getMessage( String msgid ) throws ObjectRepositoryException;
	void addMessage( MessageBean msg ) throws ObjectRepositoryException;
	// Returns the number of messages copied.
	int addFromMessageRepositoryByCondition( String user, MessageBeanRepository mbr,
			String condition, Object[] params )
		throws ObjectRepositoryException;
	void clear( String user ) throws ObjectRepositoryException;
	void clearByOriginator( String originator ) throws ObjectRepositoryException;
}
