package welredex.objrepos.db;

import welredex.objrepos.ObjectRepositoryException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Moves objects into statement parameters and result set rows into objects, in the column order
 * of the repository's SchemaHelper.
 */
public interface ObjectSQLHelper {
    public void objectToInsertStatement(Object obj, PreparedStatement stmt)
        throws ObjectRepositoryException, SQLException;

    /**
     * Binds the object's columns from parameter 1 on and returns how many were bound, so the
     * caller binds its key or condition values after them.
     */
    public int objectToUpdateStatement(Object obj, PreparedStatement stmt)
        throws ObjectRepositoryException, SQLException;

    /**
     * Reads the current row into obj, or into a new object when obj is null, and returns it.
     */
    public Object resultSetToObject(ResultSet rset, Object obj)
        throws ObjectRepositoryException, SQLException;

    public String[] getReadColumnNames();

    public String convertCase(String colName);
}
