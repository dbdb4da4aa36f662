package welredex.objrepos.dbbean;

import welredex.objrepos.db.TableSchemaHelper;

import java.util.Properties;

/**
 * The statements of a bean's table: it selects the bean's read columns, and inserts and updates
 * its write columns in the order ObjectSQLHelperDBBean binds them.
 */
public class SchemaHelperDBBean extends TableSchemaHelper {
    public SchemaHelperDBBean(Properties props, String tabName, String corrName, BeanSQLHelper bsh) {
        super(props, tabName, corrName, bsh.getReadColumnNames(),
              bsh.getWriteColumnNames(), bsh.getWriteColumnNames());
    }
}
