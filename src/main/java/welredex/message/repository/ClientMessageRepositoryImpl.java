/*
 * Client message repository that maps the message bean onto three tables through separate bean
 * repositories, each keyed on "msgid". It also creates a global property repository over the same
 * data source. Each table sees a different slice of the bean, set by its read and write exclusion
 * sets. Adding a message stores it through the superclass and then calls a stored procedure, and
 * this class assigns no sequence numbers.
 */
package welredex.message.repository;

import welredex.message.MessageBean;
import welredex.objrepos.ObjectRepositoryException;
import welredex.objrepos.ObjectRepositoryInitializationException;
import welredex.objrepos.dbbean.DBBeanRepository;

import java.util.HashSet;
import java.util.Properties;

public class ClientMessageRepositoryImpl extends MessageBeanRepositoryBean implements ClientMessageRepository 
{

    private static final HashSet emptySet = new HashSet();

    /**
     * The message table never reads totalChunks or client back into the bean, but it writes every
     * property.
     */
    private static final HashSet msgReposExcept = new HashSet();
    static {
        msgReposExcept.add("totalChunks");
        msgReposExcept.add("client");
    }

    /**
     * The body table reads every property but leaves these delivery, status and routing fields out
     * of writes, so it stores the content side of the bean.
     */
    private static final HashSet msgBodyReposExcept = new HashSet();
    static {
        msgBodyReposExcept.add("target");
        msgBodyReposExcept.add("seqNo");
        msgBodyReposExcept.add("address");
        msgBodyReposExcept.add("status");
        msgBodyReposExcept.add("statusTime");
        msgBodyReposExcept.add("verbiage");
        msgBodyReposExcept.add("client");
        msgBodyReposExcept.add("totalChunks");
        msgBodyReposExcept.add("syncStatus");
        msgBodyReposExcept.add("receiverId");
    }

    /**
     * The delivery table does the reverse: it leaves the content and header fields out of writes
     * and keeps address, status and target.
     */
    private static final HashSet deliveryReposExcept = new HashSet();
    static {
        deliveryReposExcept.add("client");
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


    public ClientMessageRepositoryImpl() {
    }

    public void triggerSendReceive() throws ObjectRepositoryException 
    {
       // Calls the stored procedure through the message table's repository, with the Integer 1 as
       // its single argument.
       msgRepos.callProcedure("ml_qa_user_group.ml_qa_update_sync_status", new Object[] { new Integer(1) });   
    }

    public void add(MessageBean bean) throws ObjectRepositoryException 
    {
        // The procedure runs only after super.add returns. If add throws, the procedure is not
        // called; if the procedure fails, the message has already been added.
        super.add(bean);
        triggerSendReceive();
    }

    protected void initRepositories(Properties prop)
    throws ObjectRepositoryInitializationException 
    {
        String keys[] = new String[] { "msgid" };
        String tableName = prop.getProperty("welredex.qa.db.repository.message", "ml_qa_messages");
        // On the first use the message bean class is loaded by name and cached. The same check
        // before each later repository then reuses the cached class.
        Class msClass = (messageBeanClass == null)
                        ? (messageBeanClass = loadClass("welredex.message.MessageBean"))
                        : messageBeanClass;
        msgRepos = new 
                DBBeanRepository(tableName, 
                                 "mrc", 
                                 msClass, //message
                                 msgReposExcept, //readexcept
                                 emptySet, //writeExcept 
                                 prop, ds, logger, keys);

        tableName = prop.getProperty("welredex.qa.db.repository.messagebody", "ml_qa_repository");
        msClass = (messageBeanClass == null)
                ? (messageBeanClass = loadClass("welredex.message.MessageBean"))
                : messageBeanClass;
        msgBodyRepos =  new DBBeanRepository(tableName, 
                                             "mbr", 
                                             msClass, //message
                                             emptySet, //read except
                                             msgBodyReposExcept, //write except 
                                             prop, ds, logger, keys);

        tableName = prop.getProperty("welredex.qa.db.repository.delivery", "ml_qa_delivery");
        msClass = (messageBeanClass == null)
                ? (messageBeanClass = loadClass("welredex.message.MessageBean"))
                : messageBeanClass;
        deliveryRepos = new DBBeanRepository(tableName, 
                                             "dr", 
                                             msClass, //message
                                             emptySet,    //read except
                                             deliveryReposExcept, //write except
                                             prop, ds, logger, keys);

        // The property repository is initialized with the same data source and properties as the
        // three message repositories.
        gpropRepos = new ClientPropertyRepositoryImpl();
        ((ClientPropertyRepositoryImpl)gpropRepos).initialize(ds, prop);
    }

    /**
     * Overrides the superclass hook with no action, so this class assigns no sequence number to an
     * added bean.
     */
    protected void setSeqNo(MessageBean bean) throws ObjectRepositoryException 
    {
        // do nothing
    }

    private static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } 
        catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
