/*
 * Gives repository access to synchronization status records, stored in the
 * "ml_qa_user_group.ml_qaagent_sync_status" table under the alias "sr". The constructor resolves
 * the bean class by reflection, caching it in a static field. initialize hands that class, the
 * environment's properties and its data source to the base repository. get then reads the stored
 * records through the base class and returns only the first.
 */
package welredex.message.admin.client;

import welredex.common.ExecutionEnvironment;
import welredex.message.repository.BaseRepositoryImpl;
import welredex.message.repository.RepositoryConfigProperties;
import welredex.objrepos.ObjectRepositoryException;
import welredex.objrepos.ObjectRepositoryInitializationException;
import welredex.objrepos.dbbean.PropertiesDBBean;

public class SynchronizationRepositoryImpl
extends BaseRepositoryImpl
implements
PropertiesDBBean,
SynchronizationRepository,
RepositoryConfigProperties {
    private Class beanClass;
    /**
     * Shared by all instances: the first constructor that finds it null fills it, and later
     * constructors reuse it without another lookup.
     */
    private static Class cachedBeanClass;

    public void initialize( ExecutionEnvironment exenv ) throws ObjectRepositoryInitializationException {
        // beanClass is always set by the constructor, so it is non-null here; initialize must run
        // before get, which reads through the base class's dr.
        super.initialize( "ml_qa_user_group.ml_qaagent_sync_status", "sr", beanClass, emptySet, emptySet, exenv.getProperties(), exenv.getDataSource(), new String[] {"ml_user"} );
    }

    /**
     * Returns the first synchronization status bean in the repository, or null if there is none
     */
    public SynchronizationBean get() throws ObjectRepositoryException {
        // With no condition given, the result can hold several rows; their order comes from dr,
        // and every row after the first is ignored.
        Object[] beans = dr.getByCondition( null, null, null, -1 );
        if ( beans == null || beans.length == 0 ) {
            return null;
        }
        return ( SynchronizationBean ) beans[ 0 ];
    }

    public SynchronizationRepositoryImpl() {
        Class beanType = SynchronizationRepositoryImpl.cachedBeanClass;
        if ( null == beanType ) {
            Class loaded = SynchronizationRepositoryImpl.classForName( "welredex.message.admin.client.SynchronizationBean" );
            SynchronizationRepositoryImpl.cachedBeanClass = loaded;
            beanType = loaded;
        }
        this.beanClass = beanType;
    }

    private static Class classForName( String className ) {
        try {
            return Class.forName( className );
        }
        catch ( ClassNotFoundException e ) {
            // Turns the checked exception into an Error, so the constructor needs no throws
            // clause.
            throw new NoClassDefFoundError( e.getMessage() );
        }
    }

}
