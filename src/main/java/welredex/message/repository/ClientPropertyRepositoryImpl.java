/*
 * Global property repository storing name and value pairs in one table keyed by NAME, with
 * client-scoped operations rejected. In this class every write goes through add, update or remove.
 * Each first fires a vetoable change event and turns a veto into an ObjectRepositoryException
 * before anything is written. It then writes through the keyed repository and finally fires a
 * change event. set and the three-argument update are insert-or-update helpers built on these, and
 * the lookups run conditions against the table and copy the results into PropertyBean arrays.
 */
package welredex.message.repository;

import welredex.objrepos.ObjectNotInRepositoryException;
import welredex.objrepos.ObjectRepositoryException;
import welredex.objrepos.ObjectRepositoryInitializationException;
import welredex.objrepos.bean.BeanRepository;
import welredex.objrepos.dbbean.PropertiesDBBean;

import java.util.HashSet;
import java.util.Properties;

import javax.sql.DataSource;

public class ClientPropertyRepositoryImpl extends BaseRepositoryImpl implements PropertiesDBBean, PropertyRepository, RepositoryConfigProperties 
{
    private Class beanClass;
    private static final HashSet except = new HashSet();
    static {
        except.add("client");
    }
    private static Class propertyBeanClass;

    public void initialize(DataSource ds, Properties prop) throws ObjectRepositoryInitializationException {
        super.initialize(prop.getProperty("welredex.qa.db.repository.globalprop","ml_qa_global_props"),
                    "pr",
                    beanClass, except, except, prop, ds,
                    new String[] { "NAME"} );
    }

    /**
     * Set a property; only a null client is supported
     */
    public void set(String client, String name, String value) throws ObjectRepositoryException {
        // Any non-null client is rejected with IllegalArgumentException before the table is read.
        if (client != null)
            throw(new IllegalArgumentException("No client property"));

        // Reads first, then changes an existing row through update or stores a new bean through
        // add. Both paths fire the same veto and change events as direct calls.
        PropertyBean bean = getByName(null, name);
        if (bean == null) {
            bean = new PropertyBean();
            bean.setName(name);
            bean.setValue(value);
            add(bean);
        }
        else {
            bean.setValue(value);
            update(bean);
        }
    }

    /**
     * Update a property. If the property does not exist it is created
     */
    public void update(String client, String name, String value) 
    throws ObjectRepositoryException {

        if (client != null) 
            throw(new IllegalArgumentException("No client property"));
        
        PropertyBean bean = new PropertyBean();
        bean.setName(name);
        bean.setValue(value);
        try {
            // Tries the update first, with no prior read, and adds only when the repository
            // reports the name missing. For a new name, a vetoable update event therefore fires
            // before the add events.
            update(bean);
        }
        catch(ObjectNotInRepositoryException onfe) {
            add(bean);
        }
    }

    /**
     * Add a property
     */
    public void add(PropertyBean bean) throws ObjectRepositoryException {
        // Event kind 1 is used here, 2 in update and 3 in remove. If the repository write throws,
        // fireChange is skipped.
        BeanRepository.ChangeEvent event = new BeanRepository.ChangeEvent (this, 1, bean);
        try {
            fireVetoableChange(event);
        }catch(BeanRepository.ChangeVetoException cve) {
            throw new ObjectRepositoryException(cve);
        }
        dr.add(bean);
        fireChange (event);
    }

    /**
     * Get all PropertyBeans ordered by name; only a null client is supported
     */
    public PropertyBean[] getByClient(String client) throws ObjectRepositoryException {
        PropertyBean result[] = null;
        if (client == null) {
            // Unlike the other lookups, a zero-row result comes back here as an empty array. null
            // is returned only when the repository itself returns null.
            Object objs[] = dr.getByCondition(null, null, new String[] {"name"}, -1);
            if (objs != null) {
                result = new PropertyBean[objs.length];
                // arraycopy checks each element, so a row object that is not a PropertyBean raises
                // ArrayStoreException.
                System.arraycopy(objs, 0, result, 0, objs.length);
            }
        }
        else
            throw(new IllegalArgumentException("No client property"));

        return result;
    }

    /**
     * Get a property with the given name; only a null client is supported
     */
    public PropertyBean getByName(String client, String name) throws ObjectRepositoryException {
        PropertyBean result = null;
        if (client == null) {
            // Only the first matching row is taken, and no match gives null rather than an
            // exception.
            Object objs[] = dr.getByCondition("name = ?", new Object[] { name}, null, 1);
            if (objs != null && objs.length != 0) 
                result = (PropertyBean)objs[0];
        }
        else
            throw(new IllegalArgumentException("No client property"));
        
        return result;
    }

    /**
     * Get all properties whose names begin with the given prefix
     */
    public PropertyBean[] getByNamesBeginningWith(String client, String prefix)
        throws ObjectRepositoryException {
            
        PropertyBean result[] = null;
        if (client == null) {
            // The prefix becomes a LIKE pattern, so "%" and "_" inside it act as wildcards. For
            // example, "mail." becomes "mail.%" and matches "mail.host", and a null prefix becomes
            // "null%". No match gives null.
            Object objs[] = dr.getByCondition("name like ?", new Object[] { prefix + "%" }, new String[] {"name"}, -1);
            if (objs != null && objs.length != 0) {
                result = new PropertyBean[objs.length];
                System.arraycopy(objs, 0, result, 0, objs.length);
            }
        }
        else
            throw(new IllegalArgumentException("No client property"));

        return result;
    }

    /**
     * Get the PropertyBeans with the given value.
     */
    public PropertyBean[] getByValue(String value) throws ObjectRepositoryException {
        PropertyBean result[] = null;
        // There is no client argument, so this searches every row, and zero matches give null.
        Object objs[] = dr.getByCondition("value = ?", new Object[] { value }, null, -1);
        if (objs != null && objs.length != 0) {
            result = new PropertyBean[objs.length];
            System.arraycopy(objs, 0, result, 0, objs.length);
        }

        return result;
    }

    public PropertyBean[] getByValue(String name, String value) throws ObjectRepositoryException {
        PropertyBean result[] = null;
        // A row must match both name and value, and null is returned when none does.
        Object objs[] = dr.getByCondition("name = ? and value = ?", 
                                          new Object[] { name, value}, 
                                          null, -1);
        if (objs != null && objs.length != 0) {
            result = new PropertyBean[objs.length];
            System.arraycopy(objs, 0, result, 0, objs.length);
        }

        return result;
    }

    /**
     * update a property bean
     */
    public void update(PropertyBean bean) throws ObjectRepositoryException {
        BeanRepository.ChangeEvent event = new BeanRepository.ChangeEvent(this, 2, bean);
        try {
            fireVetoableChange(event);
        }
        catch(BeanRepository.ChangeVetoException cve) {
            throw new ObjectRepositoryException(cve);
        }
        // The key comes from the bean's own name, so update cannot rename a property. A name with
        // no row fails in the repository, and the three-argument update relies on that failure.
        dr.update(new Object[] { bean.getName()}, bean);
        fireChange(event);
    }

    public void updateClient(String oldClient, String newClient) throws ObjectRepositoryException {
        // Client-scoped changes are rejected because properties here carry no client.
        throw(new UnsupportedOperationException());
    }

    /**
     * Remove this bean from the repository
     */
    public void remove(PropertyBean bean) throws ObjectRepositoryException {
        BeanRepository.ChangeEvent event = new BeanRepository.ChangeEvent(this, 3, bean);
        try {
            fireVetoableChange(event);
        }
        catch( BeanRepository.ChangeVetoException cve) {
            throw new ObjectRepositoryException(cve);
        }
        // Deletes by name only, so the bean's value need not match the stored one.
        dr.delete(new Object[] { bean.getName()});
        fireChange(event);
    }

    public void removeByClient(String client) throws ObjectRepositoryException {
        throw(new UnsupportedOperationException());
    }

    public ClientPropertyRepositoryImpl() {
        // On first construction the bean class is loaded by name and kept in the static field;
        // later instances reuse it.
        beanClass = (propertyBeanClass != null)
                        ? propertyBeanClass
                        : (propertyBeanClass = loadClass("welredex.message.repository.PropertyBean"));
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
