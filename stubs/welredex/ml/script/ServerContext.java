package welredex.ml.script;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Stand-in for the host synchronization server's context, which the host hands to the start
 * class. It opens JDBC connections to the consolidated database named by the settings
 * welredex.qa.db.driver, url, uid and password.e (the password as stored). shutdown() calls
 * the registered shutdown listeners, as the host does when it stops.
 */
public class ServerContext
{
    private Properties props;
    private ArrayList listeners = new ArrayList();

    public ServerContext(Properties props)
    {
        this.props = props;
    }

    public Connection makeConnection() throws SQLException
    {
        String driver = props.getProperty("welredex.qa.db.driver");
        if (driver != null && driver.length() > 0) {
            try {
                Class.forName(driver);
            } catch (ClassNotFoundException e) {
                throw new FatalException(e.toString());
            }
        }
        Properties info = new Properties();
        String uid = props.getProperty("welredex.qa.db.uid");
        if (uid != null)
            info.setProperty("user", uid);
        String pwd = props.getProperty("welredex.qa.db.password.e");
        if (pwd != null)
            info.setProperty("password", pwd);
        try {
            return DriverManager.getConnection(props.getProperty("welredex.qa.db.url"), info);
        } catch (SQLException e) {
            throw new FatalException(e.getMessage());
        }
    }

    public synchronized void addShutdownListener(ShutdownListener l)
    {
        listeners.add(l);
    }

    public void shutdown()
    {
        Object[] ls;
        synchronized (this) {
            ls = listeners.toArray();
        }
        for (int i = 0; i < ls.length; i++)
            ((ShutdownListener) ls[i]).shutdownPerformed(this);
    }
}
