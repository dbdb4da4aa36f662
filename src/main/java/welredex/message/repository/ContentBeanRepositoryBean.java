/*
 * Stores and fetches content beans keyed by a message id plus a sequence number, passing each call
 * on to dr. The constructor resolves the bean class once through a static cache, and initialize
 * hands that class, the table name, the "cbr" prefix and the two key columns to
 * BaseRepositoryImpl.initialize.
 */
package welredex.message.repository;

import welredex.objrepos.ObjectRepositoryException;
import welredex.objrepos.ObjectRepositoryInitializationException;
import welredex.objrepos.dbbean.PropertiesDBBean;

import java.util.Properties;

import javax.sql.DataSource;

/**
 *     Bean-based implementation of ContentBeanRepository.
 *
 */
public class ContentBeanRepositoryBean extends BaseRepositoryImpl implements PropertiesDBBean, ContentBeanRepository, RepositoryConfigProperties
{
    /**
     * Set by the constructor and used as an argument by initialize, so it is already filled when
     * initialize runs.
     */
    private		Class		beanClass;

    public void initialize(DataSource inDS, Properties inProperties) throws ObjectRepositoryInitializationException
    {
        // The table name comes from "welredex.qa.db.repository.content", or
        // "ml_qa_repository_content" when unset; get and delete must build their key arrays in
        // this MSGID, SEQNO order.
        super.initialize(inProperties.getProperty("welredex.qa.db.repository.content", "ml_qa_repository_content"),
                            "cbr", beanClass, readExcept, writeExcept, inProperties, inDS,
                            new String[] {"MSGID", "SEQNO"});
    }	

    /**
     ContentBean-specific methods.
     */
    public void add(ContentBean iContentBean) throws ObjectRepositoryException {
        dr.add(iContentBean);
    }
    public void delete(String iMsgId, int iSequenceNumber) throws ObjectRepositoryException {
        // The int is boxed so the key matches the two key columns, e.g. ("m1", 3) becomes {"m1",
        // Integer 3}.
        dr.delete(new Object[]{iMsgId, new Integer(iSequenceNumber)});
    }
    public ContentBean get(String iMsgId, int iSequenceNumber) throws ObjectRepositoryException {
        // A null from dr.get passes through the cast as null.
        return (ContentBean)dr.get(new Object[]{iMsgId, new Integer(iSequenceNumber)});
    }

    // =====================================
    // Class Loading Cache mechanisms
    private static Class cachedContentBeanClass; 

    public ContentBeanRepositoryBean()
    {
        // The static is read once into a local, so the test and the assignment below see the same
        // value.
        Class cbClass = cachedContentBeanClass;
        if (cbClass == null) {
            cbClass = loadClass("welredex.message.repository.ContentBean");
            cachedContentBeanClass = cbClass;
        }
        beanClass = cbClass;
    }
    // ----- End of class loading cache mechanics ---------

    private static Class loadClass(String className)
    {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException cnfe) {
            // Turns the checked exception into an Error so the constructor needs no throws clause;
            // only the message is kept.
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

}
