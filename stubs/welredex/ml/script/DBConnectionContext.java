package welredex.ml.script;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Stand-in for the host synchronization server's connection context, which the host hands to
 * a synchronization script: the connection of the synchronization in progress.
 */
public class DBConnectionContext
{
    private Connection conn;

    public DBConnectionContext(Connection conn)
    {
        this.conn = conn;
    }

    public Connection getConnection() throws SQLException
    {
        return conn;
    }
}
