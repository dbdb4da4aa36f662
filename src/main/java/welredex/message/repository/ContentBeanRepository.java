package welredex.message.repository;

import welredex.objrepos.ObjectRepositoryException;

/**
 * The pieces of message contents, by message id and sequence number.
 */
public interface ContentBeanRepository
{
    void add(ContentBean content) throws ObjectRepositoryException;
    void delete(String msgId, int seqNo) throws ObjectRepositoryException;
    ContentBean get(String msgId, int seqNo) throws ObjectRepositoryException;
}
