package welredex.message.server;

import welredex.message.MessageBean;
import welredex.message.repository.MessageBeanRepository;
import welredex.objrepos.ObjectRepositoryException;

/**
 * The message statuses staged for a user's synchronization.
 */
public interface StatusStagingRepository
{
    void addStatus(MessageBean msg) throws ObjectRepositoryException;
    // Returns the number of statuses copied.
    int addFromMessageRepositoryByCondition(String user, MessageBeanRepository mrepos,
                                            String condition, Object[] args)
        throws ObjectRepositoryException;
    void clear(String user) throws ObjectRepositoryException;
}
