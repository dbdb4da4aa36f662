package welredex.message.repository;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Opens a dedicated connection that commits only when told to.
 */
public class ConnectionHelper implements RepositoryConfigProperties
{
    /**
     * The user and password come from the welredex.qa.db.uid and password.e settings; the
     * password is used as stored.
     */
    public static Connection createConn(String driver, String url, Properties props)
        throws SQLException
    {
        try {
            Class.forName(driver);
        }
        catch (ClassNotFoundException e) {
            throw new SQLException(e.getMessage());
        }
        Connection conn = DriverManager.getConnection(url,
            props.getProperty(CONN_UID, CONN_UID_DEFAULT),
            props.getProperty(CONN_PWD, CONN_PWD_DEFAULT));
        conn.setAutoCommit(false);
        return conn;
    }
}
