/*
 * Looks up client users in a database table through BaseRepositoryImpl, using UserBean as the row
 * type, with ml_user as its single property. contains reports whether a row exists by trying to
 * fetch it. iterator walks the names of users who are listening, have source 'tracking', and whose
 * names do not match ias_%. The constructor resolves the bean class by name into a static cache,
 * and initialize hands the table name, that class and the ml_user column to the base class.
 */
package welredex.message.server;

import welredex.message.repository.BaseRepositoryImpl;
import welredex.message.repository.RepositoryConfigProperties;
import welredex.objrepos.ObjectNotInRepositoryException;
import welredex.objrepos.ObjectRepositoryException;
import welredex.objrepos.ObjectRepositoryInitializationException;

import java.util.Iterator;
import java.util.Properties;

import javax.sql.DataSource;

/**
 * UserRepository implementation class.
 * Operations:
 * - Method contains used to check if the user is registered in the system
 */
public class UserRepositoryBean extends BaseRepositoryImpl
    implements UserRepository, RepositoryConfigProperties {

    private Class beanClass;
    private static Class userBeanClass;

    public void initialize(DataSource ds, Properties props)
        throws ObjectRepositoryInitializationException {

        // The table name falls back to ml_listening when the property is absent; ml_user is passed
        // as the final column list, mirroring msgid in the status staging repository.
        super.initialize(props.getProperty("welredex.qa.db.repository.userAddress", "ml_listening"),
                         "ur",
                         beanClass,
                         emptySet,
                         emptySet,
                         props,
                         ds,
                         new String[]{ "ml_user" });
    }

    /**
     * A missing row surfaces as ObjectNotInRepositoryException and maps to false; any other
     * repository error propagates to the caller.
     */
    public boolean contains(String userId)
        throws ObjectRepositoryException {

        try {
            dr.get(userId);
        } catch (ObjectNotInRepositoryException r) {
            return false;
        }
        return true;
    }

    /**
     * Fetches all matching rows up front, so table changes made later do not show in an iterator
     * that was already returned. next yields each row's ml_user string, and remove is unsupported.
     */
    public Iterator iterator()
        throws ObjectRepositoryException {
        Object[] objs = dr.getByCondition("listening = 'y' and source = 'tracking' and ml_user not like 'ias_%'",
                                          null, null);
        return new Iterator() {
            int index;

            public final boolean hasNext() {
                if (index >= objs.length)
                    return false;
                else
                    return true;
            }
            public final Object next() {
                return ((UserBean)objs[index++]).getMl_user();
            }
            public final void remove() { throw new UnsupportedOperationException(); }
        };
    }

    /**
     * Runs before initialize, so beanClass is already set when it is passed to the base class.
     */
    public UserRepositoryBean() {
        if (userBeanClass == null)
            userBeanClass = loadClass("welredex.message.server.UserRepositoryBean$UserBean");
        beanClass = userBeanClass;
    }

    private static Class loadClass(String name) {

        try {
            return Class.forName(name);
        } catch(ClassNotFoundException exc) {
            throw new NoClassDefFoundError(exc.getMessage());
        }
    }

    public static class UserBean {
        private String name;

        public void setMl_user(String name) {
            this.name = name;
        }

        public String getMl_user() {
            return name;
        }

        public String toString() {
            return name;
        }
    }
}
