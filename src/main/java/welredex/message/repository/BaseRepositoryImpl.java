/*
 * Sets up a database-backed bean repository. initialize records the bean class, the excluded read
 * and write property names, the table name and the correlation name. It keeps only the
 * "welredex.qa.db." properties, builds three SQL helpers from them and hands everything to a keyed
 * object repository. Subclasses call initialize with their own table, key columns and bean class.
 * The other methods forward to that keyed repository, so they need initialize to have run first.
 * The helper factory methods are protected so subclasses can supply other helpers.
 */
package welredex.message.repository;

import welredex.common.Logger;
import welredex.objrepos.ObjectRepositoryException;
import welredex.objrepos.ObjectRepositoryInitializationException;
import welredex.objrepos.bean.BeanRepositoryImpl;
import welredex.objrepos.db.KeyedObjectRepositoryDB;
import welredex.objrepos.db.ObjectSQLHelper;
import welredex.objrepos.db.SchemaHelper;
import welredex.objrepos.dbbean.BeanSQLHelper;
import welredex.objrepos.dbbean.ObjectSQLHelperDBBean;
import welredex.objrepos.dbbean.PropertiesDBBean;
import welredex.objrepos.dbbean.SchemaHelperDBBean;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.sql.DataSource;

public abstract class BaseRepositoryImpl extends BeanRepositoryImpl implements PropertiesDBBean, RepositoryConfigProperties {

    protected KeyedObjectRepositoryDB dr;
    /**
     * One empty set per instance, passed by subclasses when no bean properties are to be excluded.
     */
    protected final HashSet emptySet = new HashSet();
    protected Class beanClass;
    protected Set readExcept;
    protected Set writeExcept;
    protected String tabName;
    protected String corrName;


    public void initialize(String tableName, 
                           String correlation, 
                           Class beanClass, 
                           Set readExcept, 
                           Set writeExcept,
                           Properties prop, 
                           DataSource ds, 
                           String keyColumnName[])
    throws ObjectRepositoryInitializationException {

        // These fields must be set before the helper factories below run, because getBeanSQLHelper
        // and getSchemaHelper read them from the instance rather than taking them as arguments.
        this.beanClass = beanClass;
        this.readExcept = readExcept;
        this.writeExcept = writeExcept;
        this.tabName = tableName;
        this.corrName = correlation;

        // Only properties under "welredex.qa.db." are passed on to the database layer.
        Properties dbProp = new Properties();
        Logger logger = Logger.logger("QA");
        Iterator iter = prop.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            String k = (String) entry.getKey();
            if (k.startsWith("welredex.qa.db.")) {
                // The start index is 15 - 3 = 12, so "welredex.qa.db.url" is also stored as
                // "db.url". The full key is kept as well.
                dbProp.setProperty(k.substring("welredex.qa.db.".length()-3), (String) entry.getValue());
                dbProp.setProperty(k, (String) entry.getValue());
            }
        }

        // The bean helper is built first because the schema and object helpers both take it.
        BeanSQLHelper bsh = getBeanSQLHelper(dbProp); 
        SchemaHelper sh = getSchemaHelper(bsh, dbProp); 
        ObjectSQLHelper osh = getObjectSQLHelper(bsh, dbProp); 

        // A caller-supplied data source is used as given. Only when none is passed is one created
        // from the filtered properties, with an SQLException reported as an initialization error.
        if (ds == null)
            try {
                ds = DataSourceHelper.create(dbProp);
            }
            catch(SQLException e) {
                throw new ObjectRepositoryInitializationException(e.getMessage());
            }

        // dr is assigned only here, so close, callFunction and callProcedure throw a
        // NullPointerException if called before initialize.
        dr = new KeyedObjectRepositoryDB();
        dr.initialize(dbProp, ds, sh, osh, keyColumnName, logger);
    }

    public void close() throws ObjectRepositoryException {
        dr.close();
    }

    protected Object callFunction(String proc, Object args[]) throws ObjectRepositoryException {
        return dr.callFunction(proc, args);
    }

    protected void callProcedure(String proc, Object args[]) throws ObjectRepositoryException {
        dr.callProcedure(proc, args);
    }

    protected BeanSQLHelper getBeanSQLHelper(Properties prop) throws ObjectRepositoryInitializationException {
        return new BeanSQLHelper(prop, beanClass, readExcept, writeExcept);
    }

    protected SchemaHelper getSchemaHelper(BeanSQLHelper bbsh, Properties prop) 
    throws ObjectRepositoryInitializationException {
        return new SchemaHelperDBBean(prop, tabName, corrName, bbsh);
    }

    protected ObjectSQLHelper getObjectSQLHelper(BeanSQLHelper bbsh, Properties prop)
    throws ObjectRepositoryInitializationException {
        return new ObjectSQLHelperDBBean(bbsh);
    }

    /**
     * Builds a data source from the given properties and turns an SQLException into an
     * initialization exception.
     */
    private static DataSource createDataSource(Properties prop) 
    throws ObjectRepositoryInitializationException {
        try {
            return DataSourceHelper.create(prop);
        }
        catch( SQLException se) {
            throw new ObjectRepositoryInitializationException(se.getMessage());
        }
    }
}
