/*
 * Declares the operations on a store of MessageBean objects looked up by message id. They cover
 * adding, including copying one message by id from another repository, changing state, receiver id
 * or sync status, removing, and querying with a condition string, positional parameters, ordering
 * fields and a limit. As a BeanRepository it also carries change events, whose types are given by
 * the three constants below.
 */
package welredex.message.repository;

import welredex.message.MessageBean;
import welredex.objrepos.ObjectRepositoryException;
import welredex.objrepos.bean.BeanRepository;

/**
 *	This interface declares message queue access methods.
 *
 */
public interface MessageBeanRepository extends BeanRepository
{
    // Event Types
    public static final int MSG_ADD = 1;
    /**
     * The three codes 1, 2 and 3 are distinct, and DeliveryRepositoryImpl.add uses the literal 1
     * for its event.
     */
    public static final int MSG_UPDATE = 2;
    public static final int MSG_DELETE = 3;

    void add(MessageBean inMessage) throws ObjectRepositoryException;
    void addFromRepository(MessageBeanRepository inMessageRepository, String msgid) throws ObjectRepositoryException;

    /**
     * The second form changes the state of every message matching the condition instead of a
     * single bean.
     */
    void updateState(MessageBean inBean, int inState) throws ObjectRepositoryException;
    void updateStateByCondition(String iCondition, Object[] iParameters, int iState) throws ObjectRepositoryException;
    void updateReceiverId(MessageBean inBean, String inReceiverId) throws ObjectRepositoryException;
    /**
     * The two overloads share the first two arguments; one then takes positional parameters for
     * iWhere, the other a second status value.
     */
    void updateSyncStatus(int statusFromClause, String iWhere, Object[] iParameters) throws ObjectRepositoryException;
    void updateSyncStatus(int statusFromClause, String iWhere, int statusToClause) throws ObjectRepositoryException;
    void updateByCondition(String where,
            Object[] parameters,
            String[] fieldNames,
            Object[] values) throws ObjectRepositoryException;


    /**
     * delete takes a message id, while remove takes the bean itself.
     */
    void delete(String inMessage) throws ObjectRepositoryException;
    void remove(MessageBean inMessage) throws ObjectRepositoryException;

    MessageBean get(String inMessageId) throws ObjectRepositoryException;
    void close() throws ObjectRepositoryException;
    /**
     * Conditions take "?" placeholders filled in order from iParameters, as in
     * DeliveryRepositoryImpl's "msgid = ?" with {id}.
     */
    MessageBean[] getByCondition(String iCondition, Object[] iParameters, String[] iOrderFields, int iLimit) throws ObjectRepositoryException;
    MessageBean getFirstByCondition(String iCondition, Object[] iParameters, String[] iOrderFields) throws ObjectRepositoryException;
    /**
     * Returns the distinct values of one property among the matching messages.
     */
    Object[] getDistinctPropertyValuesByCondition(String iProperty, String iCondition, Object[] iParameters, String[] iOrderFields) throws ObjectRepositoryException;


    Object[] getTargettedClients(String inExceptMessage) throws ObjectRepositoryException;
    void resetTargettedClients() throws ObjectRepositoryException;

    /**
     * countByCondition and existsByCondition take the same condition and parameters as
     * getByCondition, but neither takes ordering fields or a limit.
     */
    int countByCondition(String iCondition, Object[] iParameters) throws ObjectRepositoryException;
    boolean existsByCondition(String iCondition, Object[] iParameters) throws ObjectRepositoryException;
    void deleteByCondition(String iCondition, Object[] iParameters) throws ObjectRepositoryException;

} //end of interface MessageBeanRepository
