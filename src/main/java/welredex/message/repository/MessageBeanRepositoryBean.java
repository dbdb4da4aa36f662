/*
 * Stores message beans across several database tables through DBBeanRepository instances: message
 * body rows and delivery rows are written, while reads, counts and msgid subqueries go through a
 * separate message repository. add writes a body row and a delivery row in one transaction after
 * giving the bean the next per-connector sequence number, which is kept in a property repository.
 * Status changes insert new delivery rows, and receiver-id changes update them, only when the row
 * still holds the expected prior values; otherwise they throw a receive-conflict exception. add,
 * updateState and remove ask for a veto first and fire a change event only after the write
 * succeeds. initialize must run before any other call, since it builds the data source and every
 * repository.
 */
package welredex.message.repository;

import welredex.common.Logger;
import welredex.common.sql.MADataSource;
import welredex.message.MessageBean;
import welredex.message.MessageResources;
import welredex.message.connector.GatewayParameterNames;
import welredex.objrepos.ObjectNotInRepositoryException;
import welredex.objrepos.ObjectRepositoryException;
import welredex.objrepos.ObjectRepositoryInitializationException;
import welredex.objrepos.bean.BeanRepository;
import welredex.objrepos.dbbean.DBBeanRepository;
import welredex.objrepos.dbbean.PropertiesDBBean;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Properties;

import javax.sql.DataSource;

public abstract class MessageBeanRepositoryBean extends BaseRepositoryImpl 
                implements PropertiesDBBean, MessageBeanRepository, 
                RepositoryConfigProperties, MessageResources.Keys, 
                GatewayParameterNames {    
    /**
     * Single-column name arrays handed to the repositories as key columns, update targets or
     * subquery select lists.
     */
    private static final String[] SYNC_STATUS_NAME_PARAM = new String[] {"syncstatus"};
    private static final String[] MSGID_NAME_PARAM = new String[] {"msgid"};
    private static final String[] CLIENT_NAME_PARAM = new String[] {"client"};
    private static final String[] RCVR_ID_NAME_PARAM = new String[] {"receiverid"};
    
    /**
     * Read-side repository: get, getByCondition, counts and the msgid subqueries all query it, and
     * nothing in this class writes to it.
     */
    DBBeanRepository      msgRepos;
    PropertyRepository    gpropRepos;
    DBBeanRepository      msgBodyRepos;
    DBBeanRepository      deliveryRepos;
    DBBeanRepository      targettedClientsRepos;
    MADataSource          ds;
    Logger            logger;
    /**
     * Both flags are true only when the property is exactly "true"; any other value, or no value,
     * leaves them false.
     */
    private boolean   supportsNewDeliveryColumns;
    private boolean   supportsNewClientsTempTable;
    /**
     * -1 means the stored sequence number has not been read yet; setSeqNo loads it on first use
     * and then only increments in memory.
     */
    int               lastSeqNo=-1;
    Object            lastSeqNoLock = new Object();
    /**
     * Owner key under which the sequence number is stored; initialize defaults it to "##", so it
     * is null only before initialize has run.
     */
    String            seqNoClient;
 
    /**
     * Property-name sets passed to the DBBeanRepository constructors; the shared emptySet fills
     * whichever of the two set arguments a repository does not use.
     */
    protected static final HashSet emptySet        = new HashSet();
    private static final HashSet msgReposExcept = new HashSet();
    protected static final HashSet msgBodyReposExcept = new HashSet();
    private static final HashSet deliveryReposExcept = new HashSet();

    static {
        msgReposExcept.add("totalChunks");
        msgReposExcept.add("target");
        msgReposExcept.add("receiverid");
        
        msgBodyReposExcept.add("target");
        msgBodyReposExcept.add("address");
        msgBodyReposExcept.add("status");
        msgBodyReposExcept.add("statusTime");
        msgBodyReposExcept.add("verbiage");
        msgBodyReposExcept.add("client");
        msgBodyReposExcept.add("totalChunks");
        msgBodyReposExcept.add("syncStatus");
        msgBodyReposExcept.add("receiverId");


        deliveryReposExcept.add("target");
        deliveryReposExcept.add("seqNo");
        deliveryReposExcept.add("statusTime");
        deliveryReposExcept.add("originator");
        deliveryReposExcept.add("priority");
        deliveryReposExcept.add("expires");
        deliveryReposExcept.add("props");
        deliveryReposExcept.add("kind");
        deliveryReposExcept.add("content");    
        deliveryReposExcept.add("contentSize");
        deliveryReposExcept.add("totalChunks");
    }
    
    private static Class messageBeanClass;
    private static Class targettedClientClass;
    
    
    public void initialize(DataSource ds, Properties props, Logger logger)  
                throws ObjectRepositoryInitializationException {
        this.logger = logger;
        try {
            // The wrapped source must exist before initRepositories, because every repository is
            // built from this.ds and this.logger.
            this.ds = MADataSource.createDataSource(ds, 0, -1, null);
        } catch (SQLException e) {
            throw new ObjectRepositoryInitializationException(e);
        }
                
        supportsNewDeliveryColumns = props.getProperty("welredex.qa.db.supportsNewDeliveryColumns", "false").equals("true");
        supportsNewClientsTempTable = props.getProperty("welredex.qa.db.supportsNewClientsTempTable", "false").equals("true");
        
        initRepositories(props);
        seqNoClient = props.getProperty("welredex.connector.address", "##");
    }
    
    public void add(MessageBean bean) throws ObjectRepositoryException {
        BeanRepository.ChangeEvent evt = new BeanRepository.ChangeEvent(this, MSG_ADD, bean);
        try {
            // A veto aborts the add before any sequence number is used or any row is written.
            fireVetoableChange(evt);
        } catch (BeanRepository.ChangeVetoException cve) { throw new ObjectRepositoryException(cve); }
        // The sequence number is assigned and stored before the transaction context is opened.
        setSeqNo(bean);
        try {
            Object ctxt  = ds.createTransactionContext();
            try {
                // Both repositories share one context so the body and delivery inserts commit or
                // roll back together.
                msgBodyRepos.setTransactionContext(ctxt);
                deliveryRepos.setTransactionContext(ctxt);
                msgBodyRepos.add(bean);
                deliveryRepos.add(bean);
                ds.closeTransactionContext(ctxt, true);
            }
            catch (ObjectRepositoryException e) {
                ds.closeTransactionContext(ctxt, false);
                throw e;
            }
            finally {
                // Clearing the context in finally keeps later calls on these repositories from
                // using a context that has already been closed.
                msgBodyRepos.setTransactionContext(null);
                deliveryRepos.setTransactionContext(null);
            }
        }
        catch (SQLException e) {
            throw new ObjectRepositoryException(e);
        }
        fireChange(evt);
    }
    
    public void updateStateByCondition(String condition, Object[] arguments, int status) throws ObjectRepositoryException {
        // Copies matching message rows into new delivery rows: each entry in vals is the source
        // column or literal for the target column in cols, so client takes the originator and
        // status takes the given number; for example, status 30 gives the literal "30", and
        // syncstatus always starts at 0.
        String[] cols = new String[] {"msgid", "address", "client", "status", "syncstatus"};
        String[] vals = new String[] {"msgid", "address", "originator", new StringBuffer("").append(status).toString(), "0"};
        deliveryRepos.addFromRepositoryByCondition(msgRepos, cols, vals, condition, arguments);
    }
    
    public void updateState(MessageBean bean, int status) throws ObjectRepositoryException {
        
        BeanRepository.ChangeEvent evt = new BeanRepository.ChangeEvent(this, MSG_UPDATE, bean);
        try {
            fireVetoableChange(evt);
        } catch (BeanRepository.ChangeVetoException cve) { throw new ObjectRepositoryException(cve); }
        
        // The client is temporarily set to the originator and restored in finally, even when the
        // insert fails.
        String curClient = bean.getClient();
        bean.setClient(bean.getOriginator());
        try {
            int rowsInserted;
            // With the newer columns the source is the delivery table itself and the row must be
            // the latest (status = maxstatus); otherwise the candidate row is looked up in the
            // message repository. In both cases a new delivery row holding the new status is
            // inserted.
            if (supportsNewDeliveryColumns) {
                String[] cols = new String[] {"msgid", "address", "client", "status", "syncstatus", "receiverid"};
                String[] vals = new String[] {"msgid", "address", toSqlLiteral(bean.getOriginator()), 
                                new StringBuffer("").append(status).toString(), "0", toSqlLiteral(bean.getReceiverId())};
                String condition = "status = maxstatus and msgid = ? and maxstatus = ? and address = ? and syncstatus = 0";
                rowsInserted = deliveryRepos.addFromRepositoryByCondition(deliveryRepos, cols, vals, condition, new Object[]{bean.getMsgId(),
                            new Integer(bean.getStatus()), bean.getAddress()});
            }
            else {
                String[] cols = new String[] {"msgid", "address", "client", "status", "syncstatus", "receiverid"};
                String[] vals = new String[] {"msgid", "address", toSqlLiteral(bean.getOriginator()), 
                                new StringBuffer("").append(status).toString(), "0", toSqlLiteral(bean.getReceiverId())};
                String condition = "msgid = ? and status = ? and address = ? and syncstatus = 0";
                rowsInserted = deliveryRepos.addFromRepositoryByCondition(msgRepos, cols, vals, condition, new Object[]{bean.getMsgId(),
                            new Integer(bean.getStatus()), bean.getAddress()});
            }
            // No inserted row means the expected status is gone. For example, a bean at status 10
            // moving to 20 fails here if the row no longer has status 10 at that address with
            // syncstatus 0. The bean keeps its old status and no change event is fired.
            if (rowsInserted < 1) 
                throw new ObjectNotInRepositoryException(MessageResources.Keys.MSG_RECEIVE_CONFLICT.toString(bean.getMsgId()));
            bean.setStatus(status);
        }
        finally {
            bean.setClient(curClient);
        }
        fireChange(evt);
    }

    // Renders a value as a quoted SQL string literal, or SQL null
    private static String toSqlLiteral(String value) {
        if (value == null) return "null";
        return new StringBuffer("'").append(value.replace("'", "''")).append("'").toString();
    }
    
    public void updateReceiverId(MessageBean bean, String receiverId) throws ObjectRepositoryException {
        StringBuffer condbuf = new StringBuffer();
        Object[] args;
        // A null receiver id needs "is null", because "receiverid = ?" bound to null matches no
        // row in SQL.
        if (bean.getReceiverId() == null) {
            condbuf.append("msgid = ? and status = ? and receiverid is null");
            args = new Object[] {bean.getMsgId(), new Integer(bean.getStatus())};
        }
        else {
            condbuf.append("msgid = ? and status = ? and receiverid = ?");
            args = new Object[] {bean.getMsgId(), new Integer(bean.getStatus()), bean.getReceiverId()};
        }
        // The update applies only while the row still has the bean's msgid, status and old
        // receiver id; zero rows updated counts as a conflict, and the bean is changed only after
        // a successful update.
        if (deliveryRepos.updateByCondition(condbuf.toString(), 
               args, RCVR_ID_NAME_PARAM, new Object[] {receiverId}) < 1) 
            throw new ObjectNotInRepositoryException(MessageResources.Keys.MSG_RECEIVE_CONFLICT.toString(bean.getMsgId()));
        bean.setReceiverId(receiverId);
    }

    public void updateSyncStatus(int newSyncStatus, String client, int priorSyncStatus) throws ObjectRepositoryException { 
        Object[] syncStatusArray = new Object[] {client, new Integer(priorSyncStatus)};
        Object[] newSyncStatusArray = new Object[] {new Integer(newSyncStatus)};
        // Two updates cover rows whose latest status is 20 or above and rows whose latest status
        // is below 10; rows at status 10 to 19 keep their sync status.
        if (supportsNewDeliveryColumns) {
            deliveryRepos.updateByCondition("client = ? and syncstatus = ? and maxstatus = status and maxstatus >= " + 20 , syncStatusArray, SYNC_STATUS_NAME_PARAM, newSyncStatusArray);
            deliveryRepos.updateByCondition("client = ? and syncstatus = ? and maxstatus = status and maxstatus < " + 10 , syncStatusArray, SYNC_STATUS_NAME_PARAM, newSyncStatusArray);
        }
        else
            updateSyncStatus(newSyncStatus, "client = ? and syncstatus = ?", syncStatusArray);
    }
    
    /**
     * For each of the two status bands, it builds a msgid subquery over the message repository
     * from the caller's condition plus the band, then updates delivery rows with those msgids in
     * the same band. The arguments bind the placeholders in the subquery. For example, "client = ?
     * and syncstatus = ?" becomes "msgid in (<select msgid where client = ? and syncstatus = ? and
     * status >= 20>) and status >= 20".
     */
    public void updateSyncStatus(int newSyncStatus, String condition, Object[] arguments) throws ObjectRepositoryException {
        Object[] newSyncStatusArray = new Object[] {new Integer(newSyncStatus)};
        StringBuffer quesBuf = new StringBuffer();
        quesBuf.append("msgid in (");
        quesBuf.append(msgRepos.getSchemaHelper().getSelectColumnsByConditionStatement(MSGID_NAME_PARAM, new StringBuffer(String.valueOf(condition)).append(" and status >= ").append(20).toString(), null));
        quesBuf.append(new StringBuffer(") and status >= ").append(20).toString());
        deliveryRepos.updateByCondition(quesBuf.toString(), arguments, SYNC_STATUS_NAME_PARAM, newSyncStatusArray);
        StringBuffer quesBuf2 = new StringBuffer();
        quesBuf2.append("msgid in (");
        quesBuf2.append(msgRepos.getSchemaHelper().getSelectColumnsByConditionStatement(MSGID_NAME_PARAM, new StringBuffer(String.valueOf(condition)).append(" and status < ").append(10).toString(), null));
        quesBuf2.append(new StringBuffer(") and status < ").append(10).toString());
        deliveryRepos.updateByCondition(quesBuf2.toString(), arguments, SYNC_STATUS_NAME_PARAM, newSyncStatusArray);
    }
    
    /**
     * Calls to this and the next method always end in UnsupportedOperationException.
     */
    public void addFromRepository(MessageBeanRepository other, String condition) throws ObjectRepositoryException {
        throw new UnsupportedOperationException();  
    }

    public void updateByCondition(String condition, Object[] arguments, String[] names, Object[] values) throws ObjectRepositoryException {
        throw new UnsupportedOperationException();  
    }
    

    /**
     * clean up the message from the message body repository
     * 
     */
    public void delete(String msgId) throws ObjectRepositoryException {
         // Removes only the body row, with no veto check and no change event; delivery rows are
         // not touched here.
         msgBodyRepos.delete(msgId);
    }

    /**
     * try to veto first, and if it works, clean up the message from the message body repository
     * 
     */
    public void remove(MessageBean msg) throws ObjectRepositoryException {
        BeanRepository.ChangeEvent evt = new BeanRepository.ChangeEvent(this, MSG_DELETE, msg);
        try {
            fireVetoableChange(evt);
        } catch (BeanRepository.ChangeVetoException cve) { throw new ObjectRepositoryException(cve); }
        // Only the body row is deleted, and listeners hear of it only after the delete succeeds.
        msgBodyRepos.delete(msg.getMsgId());
        fireChange(evt);
    }
    
    public MessageBean get(String msgId) throws ObjectRepositoryException {
        return (MessageBean) msgRepos.get(msgId); 
    }
    
    public MessageBean[] getByCondition(String condition, Object[] args, String[] orderBy, int maxRecords) throws ObjectRepositoryException {
        Object[] objs = msgRepos.getByCondition(condition, args, orderBy, maxRecords);
        if (objs == null) return null;
        // Copies the untyped result into a typed array; System.arraycopy throws
        // ArrayStoreException if an element is not a MessageBean, and a null result is passed
        // through as null.
        MessageBean[] newArray = new MessageBean[objs.length];
        System.arraycopy(objs, 0, newArray, 0, objs.length);
        return newArray;
    }
    
    public Object[] getDistinctPropertyValuesByCondition(String columnName, String condition,
                    Object[] args, String[] orderBy) throws ObjectRepositoryException {
        // The column name is joined into the select expression as given, for example "distinct
        // client".
        return msgRepos.getFieldsByCondition("distinct " + columnName, 
                        condition, args, orderBy, -1);
    }

    public void resetTargettedClients() throws ObjectRepositoryException {
        // With the temp-table flag off, this is a no-op; with it on, a null condition deletes
        // every row.
        if (supportsNewClientsTempTable) targettedClientsRepos.deleteByCondition(null, null);
    }
    
    public Object[] getTargettedClients(String originator) throws ObjectRepositoryException {
        // With the temp-table flag on, the originator is ignored and every distinct client in the
        // table is returned.
        if (supportsNewClientsTempTable)
            return targettedClientsRepos.getFieldsByCondition("distinct client", null, null, null, -1);
        else
            return getDistinctPropertyValuesByCondition("client", "originator = ?", new Object[] {originator}, null);
    }

    
    public MessageBean getFirstByCondition(String condition, Object[] args, String[] orderBy)
        throws ObjectRepositoryException {
        
        // Limits the query to one row and returns null when nothing matches.
        Object[] objs = msgRepos.getByCondition(condition, args, orderBy, 1);
        if (objs == null || objs.length == 0) return null;
        return (MessageBean) objs[0];
    }
    
    public int countByCondition(String condition, Object[] args) 
                    throws ObjectRepositoryException {
        return msgRepos.countByCondition(condition, args);
    }
    
    public boolean existsByCondition(String condition, Object[] args) 
                        throws ObjectRepositoryException {
        try {
            // Selects the constant 1 with at most one row, so rows are not loaded as beans; a
            // not-found exception is treated as false.
            Object[] objs = msgRepos.getFieldsByCondition("1", condition, 
                                        args, null, 1);
            return objs != null && objs.length == 1;
        } catch (ObjectNotInRepositoryException e) {
            return false;
        }
    }

    public void deleteByCondition(String condition, Object[] args)
            throws ObjectRepositoryException {
        
        // The condition and args run inside a msgid subquery over the message repository, and only
        // the matching body rows are deleted.
        StringBuffer quesBuf = new StringBuffer();
        quesBuf.append("msgid in (");
        quesBuf.append(msgRepos.getSchemaHelper().getSelectColumnsByConditionStatement(MSGID_NAME_PARAM, condition, null));
        quesBuf.append(")");

        msgBodyRepos.deleteByCondition(quesBuf.toString(), args);
    
    }
    
    /**
     * Closed in sequence, so an exception from one repository leaves the ones after it open; the
     * property repository is not closed here.
     */
    public void close() throws ObjectRepositoryException {
        msgRepos.close();
        msgBodyRepos.close();
        deliveryRepos.close();
        targettedClientsRepos.close();
    }

    public DBBeanRepository getUnderlyingReadRepository() {
        return msgRepos;
    }
    
    /**
     * Creates the message, message body, delivery, targetted client and
     * property repositories backing this message repository.
     */
    protected void initRepositories(Properties props) throws ObjectRepositoryInitializationException {
        
        String[] msgidName = MSGID_NAME_PARAM;
        // Table names come from properties with built-in defaults; the targetted-clients table
        // name below is fixed and keyed by client instead of msgid.
        String msgReposTableName = props.getProperty(
                            "welredex.qa.db.repository.message", 
                            "ml_qa_messages");
        // The bean class is cached in a static field, so once the first lookup loads it, later
        // lookups reuse it.
        Class msgReposClass = messageBeanClass;
        if (msgReposClass == null)
            msgReposClass = messageBeanClass = loadClass("welredex.message.MessageBean");
        msgRepos = new DBBeanRepository(msgReposTableName, msgReposTableName, msgReposClass, msgReposExcept,
                         emptySet, props, ds, logger, msgidName);

        String mbrTableName = props.getProperty(
                        "welredex.qa.db.repository.messagebody",
                        "ml_qa_repository");
                        
        Class mbrClass = messageBeanClass;
        if (mbrClass == null)
            mbrClass = messageBeanClass = loadClass("welredex.message.MessageBean");
        msgBodyRepos = new DBBeanRepository(mbrTableName, 
                                        "mbr", 
                                        mbrClass, emptySet, msgBodyReposExcept,
                                        props, ds, logger, msgidName);
 
        String drTableName = props.getProperty(
                "welredex.qa.db.repository.delivery",
                "ml_qa_delivery");
                
        Class drClass = messageBeanClass;
        if (drClass == null)
            drClass = messageBeanClass = loadClass("welredex.message.MessageBean");
        deliveryRepos = new DBBeanRepository(drTableName, 
                                "dr", 
                                drClass, emptySet, deliveryReposExcept, 
                                props, ds, logger, msgidName);
        
        Class tcClass = targettedClientClass;
        if (tcClass == null)
            tcClass = targettedClientClass = loadClass("welredex.message.repository.TargettedClient");
        targettedClientsRepos = new DBBeanRepository("ml_qa_clients", 
                "tc", tcClass, emptySet, 
                emptySet, props, ds, logger, CLIENT_NAME_PARAM);

        // The property repository is given the wrapped data source, so sequence numbers use the
        // same database as the messages.
        gpropRepos = new PropertyRepositoryBean();
        ((PropertyRepositoryBean)gpropRepos).initialize(ds, props);
    }
    
    protected void setSeqNo(MessageBean bean) throws ObjectRepositoryException {

        // Returns without a sequence number only before initialize has set seqNoClient.
        if (seqNoClient == null) return;
        // The lock makes each read-increment-store step atomic, so concurrent adds in this
        // instance never get the same number.
        synchronized (lastSeqNoLock) {
            // First use continues from the stored value. A stored "41" gives lastSeqNo 42, and the
            // pre-increment makes it 43, which is written with set. A missing or unparseable value
            // starts at 0, so the first number is 1.
            if (lastSeqNo == -1) {
                // first use: continue from the sequence number stored for this client
                PropertyBean prop = gpropRepos.getByName(seqNoClient, 
                                    "welredex.qa.originatorSeqNo");    
                if (prop == null || prop.getValue() == null) {
                    lastSeqNo = 0;
                        
                }
                else {
                    try {
                        lastSeqNo = Integer.parseInt(prop.getValue())+1;
                    } catch (NumberFormatException e) {
                        logger.warn(e);
                        lastSeqNo = 0;
                    }
                }          
                gpropRepos.set(seqNoClient, "welredex.qa.originatorSeqNo", new StringBuffer("").append((++lastSeqNo)).toString()); 
            }
            else {
                // Later calls increment in memory and overwrite the stored value with update,
                // without reading it back.
                gpropRepos.update(seqNoClient, "welredex.qa.originatorSeqNo", new StringBuffer("").append((++lastSeqNo)).toString());
            }
            bean.setSeqNo(lastSeqNo); 
        }
    }
    
    // Loads a class by name, turning a missing class into NoClassDefFoundError
    private static Class loadClass(String className) 
    {
        // A missing class is turned into an Error, so callers need not declare
        // ClassNotFoundException.
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
