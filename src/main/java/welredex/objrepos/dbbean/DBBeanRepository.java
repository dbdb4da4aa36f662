package welredex.objrepos.dbbean;

import welredex.common.Logger;
import welredex.objrepos.ObjectRepositoryInitializationException;
import welredex.objrepos.db.KeyedObjectRepositoryDB;

import java.util.Properties;
import java.util.Set;

import javax.sql.DataSource;

/**
 * A keyed repository of JavaBeans in one table. The columns are the bean's properties, less the
 * exclusions; the welredex.qa.db.* settings in props choose the column case, the stream
 * thresholds and the SQL dialect.
 */
public class DBBeanRepository extends KeyedObjectRepositoryDB {

    public DBBeanRepository(String tabName, String corrName, Class beanClass,
                            Set readExclusions, Set writeExclusions, Properties props,
                            DataSource ds, Logger logger, String[] keyCols)
        throws ObjectRepositoryInitializationException
    {
        BeanSQLHelper bsh = new BeanSQLHelper(props, beanClass, readExclusions, writeExclusions);
        initialize(props, ds, new SchemaHelperDBBean(props, tabName, corrName, bsh),
                   new ObjectSQLHelperDBBean(bsh), keyCols, logger);
    }
}
