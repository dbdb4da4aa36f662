/*
 * Wraps the given database context's connection in a data source and keeps a reference to the
 * running ExecutionManager in protected fields.
 */
package welredex.message.rules;

import welredex.common.sql.MADataSource;
import welredex.ml.script.DBConnectionContext;

import java.sql.SQLException;

import javax.sql.DataSource;

public class ExecutionManagerTask {

    protected ExecutionManager mgr;
    protected DataSource ds;
    private DBConnectionContext dbConnContext;
    
    public ExecutionManagerTask(DBConnectionContext dbIn) throws SQLException {
	dbConnContext = dbIn;
	ds = MADataSource.createDataSource(dbConnContext.getConnection(), 20);
	// Null until an ExecutionManager constructor has finished.
	mgr = ExecutionManager.mgr;
    }    
}
