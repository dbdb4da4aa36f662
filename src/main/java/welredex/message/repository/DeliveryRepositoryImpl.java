/*
 * Persists delivery records in a table keyed by message id, address and status, lists them per
 * message, and pauses or resumes them through a syncstatus column. add wraps the bean in a change
 * event, offers it to vetoable listeners, stores it only if none veto, and then notifies
 * listeners. The constructor resolves the bean class through a static cache, and initialize passes
 * it with the static "target" exclusion set to the base repository.
 */
package welredex.message.repository;

import welredex.message.DeliveryBean;
import welredex.objrepos.ObjectRepositoryException;
import welredex.objrepos.ObjectRepositoryInitializationException;
import welredex.objrepos.bean.BeanRepository;
import welredex.objrepos.dbbean.PropertiesDBBean;

import java.util.HashSet;
import java.util.Properties;

import javax.sql.DataSource;

/**
 *     Bean-based implementation of DeliveryRepository.
 *
 */
public class DeliveryRepositoryImpl extends BaseRepositoryImpl implements PropertiesDBBean, DeliveryRepository, RepositoryConfigProperties
{	
    private Class beanClass;

    public void initialize(DataSource inDS, Properties inProperties) throws ObjectRepositoryInitializationException
    {
        // The same except set is passed for both exclusion arguments.
        super.initialize(inProperties.getProperty("welredex.qa.db.repository.delivery", "ml_qa_delivery"), "dr",
                beanClass, except, except, inProperties, inDS,
                new String[] {"MSGID", "ADDRESS", "STATUS"});
    }

    /*
     * DeliveryRepository methods.
     */
    public void add(DeliveryBean inBean) throws ObjectRepositoryException 
    {
        // Type code 1 is the same value as MessageBeanRepository.MSG_ADD.
        BeanRepository.ChangeEvent event =
            new BeanRepository.ChangeEvent(this,
                        1,
                        inBean);

        try
        {
               // A veto stops add before anything is written, so no row is stored and no change
               // event is fired.
               fireVetoableChange(event);
        }
        catch (BeanRepository.ChangeVetoException inExp)
        {
                throw new ObjectRepositoryException(inExp);
        }

        dr.add(inBean);

        // Listeners are told only after dr.add returns normally; if it throws, they hear nothing.
        fireChange(event);
    }

    /*
     * Returns the deliveries of a message (of all messages if the id is null),
     * ordered by address and status.
     */    
    public DeliveryBean[] getByMessage(String iMsgId) throws ObjectRepositoryException
    {
        Object[] objs;
        // With a null id no condition is used, so every delivery is returned, ordered by address
        // and then status.
        if (iMsgId == null)
            objs = dr.getByCondition(null, null, new String[]{"address", "status"}, -1);
        else
        {
            objs = dr.getByCondition("msgid = ?", new Object[]{iMsgId},
                                     new String[]{"address", "status"}, -1);
        }
        // A null result stays null rather than becoming an empty array.
        if (objs == null)
            return null;

        // The copy checks each element, so a non-DeliveryBean element raises ArrayStoreException
        // instead of surfacing later as a bad cast.
        DeliveryBean[] beans = new DeliveryBean[objs.length];
        System.arraycopy(objs, 0, beans, 0, objs.length);
        return beans;
    }

    public void pause(String iMsgId) throws ObjectRepositoryException
    {
        // Rows already at 4 are written as 4 again, so pausing twice gives the same result.
        dr.updateByCondition("msgid = ? and syncstatus <> 1", //rows with syncstatus 1 are left untouched
                             new Object[]{iMsgId},
                             new String[]{"syncstatus"},
                             new Object[]{new Integer(4)});
    }

    public void resume(String iMsgId) throws ObjectRepositoryException
    {
        // This is the only step that undoes pause, setting 4 back to 0; rows that pause skipped
        // keep their value.
        dr.updateByCondition("msgid = ? and syncstatus = 4", //RESUME only if message is paused
                             new Object[]{iMsgId},
                             new String[]{"syncstatus"},
                             new Object[]{new Integer(0)});
    }

    // ===================================================================
    // Cached Class Loading mechanisms
    private		static	Class		cachedDeliveryBeanClass;
    /**
     * The static set is shared by every instance and is filled by the block below before any
     * constructor runs.
     */
    private static final HashSet except = new HashSet();
    static {
        except.add("target");
    }

    /**
     * Two threads may both find the cache null and each load the class; the last one stores its
     * result.
     */
    public DeliveryRepositoryImpl()
    {
        Class dbClass = cachedDeliveryBeanClass;
        if (dbClass == null) {
            dbClass = loadClass("welredex.message.DeliveryBean");
            cachedDeliveryBeanClass = dbClass;
        }
        beanClass = dbClass;
    }


    // ---- End of class loading cache mechanics ------------------------

    private static Class loadClass(String className)
    {
        try {            
            return Class.forName(className);
        }
        catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

}
