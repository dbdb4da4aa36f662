/*
 * Declares storage for the status history of messages: entries are appended with add and read back
 * by a SQL where clause, its positional arguments and sort columns.
 */
package welredex.message.repository;

import welredex.message.StatusResultBean;
import welredex.objrepos.ObjectRepositoryException;

/**
 * The status history of messages.
 */
public interface StatusResultRepository
{
    void add(StatusResultBean status) throws ObjectRepositoryException;
    // null when nothing matches
    StatusResultBean[] getByCondition(String where, Object[] args, String[] orderby)
        throws ObjectRepositoryException;
    void close() throws ObjectRepositoryException;
}
