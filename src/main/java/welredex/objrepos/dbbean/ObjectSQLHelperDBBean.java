/*
 * Adapts a BeanSQLHelper to the repository's ObjectSQLHelper calls, passing each one through; both
 * write paths start binding at parameter 1.
 */
package welredex.objrepos.dbbean;

import welredex.objrepos.ObjectRepositoryException;
import welredex.objrepos.db.ObjectSQLHelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * An ObjectSQLHelper for JavaBeans, through a BeanSQLHelper. Beans are written in the order of
 * the helper's write columns.
 */
public class ObjectSQLHelperDBBean implements ObjectSQLHelper {
    private BeanSQLHelper bsh;

    public ObjectSQLHelperDBBean(BeanSQLHelper bsh) {
        this.bsh = bsh;
    }

    public void objectToInsertStatement(Object obj, PreparedStatement stmt)
        throws ObjectRepositoryException
    {
        // The bound count is dropped here, since an insert binds nothing after the bean.
        bsh.beanToStatement(obj, stmt, 1);
    }

    public int objectToUpdateStatement(Object obj, PreparedStatement stmt)
        throws ObjectRepositoryException
    {
        return bsh.beanToStatement(obj, stmt, 1);
    }

    public Object resultSetToObject(ResultSet rset, Object obj)
        throws ObjectRepositoryException
    {
        // A null target means the caller wants a new bean, which the helper creates before the row
        // is read into it.
        if (obj == null)
            obj = bsh.createBean();
        bsh.resultSetRowToBean(rset, obj);
        return obj;
    }

    public String[] getReadColumnNames() {
        return bsh.getReadColumnNames();
    }

    public String convertCase(String colName) {
        return bsh.convertCase(colName);
    }
}
