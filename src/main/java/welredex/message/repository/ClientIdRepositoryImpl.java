/*
 * Client id repository that marks a client id ACTIVE while a caller holds it, using one dedicated
 * database connection. initialize opens that connection, wraps it in a data source with a
 * prepared-statement cache, and passes it to the base setup keyed by CLIENTID. lock creates a
 * missing row as INACTIVE and commits it, then updates the row to ACTIVE without committing.
 * unlock rolls back that connection, and close shuts the keyed repository before the connection.
 */
package welredex.message.repository;

import welredex.common.sql.MADataSource;
import welredex.objrepos.ObjectLockedException;
import welredex.objrepos.ObjectNotInRepositoryException;
import welredex.objrepos.ObjectRepositoryException;
import welredex.objrepos.ObjectRepositoryInitializationException;
import welredex.objrepos.db.DBProperties;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import javax.sql.DataSource;

public class ClientIdRepositoryImpl extends BaseRepositoryImpl implements ClientIdRepository, DBProperties, RepositoryConfigProperties {

    private Class beanClass;
    private Connection conn;
    private static Class clientIdClass;

    public void initialize (String driver, String uri, Properties prop)
    throws ObjectRepositoryInitializationException {
        try {
            conn = createConnection(driver, uri, prop);
        }
        catch(ObjectRepositoryException ore) {
            throw new ObjectRepositoryInitializationException(ore.getMessage());
        }

        DataSource ds;
        try {
            // The cache size defaults to 20. A value that is not an integer, such as "twenty",
            // fails parseInt and surfaces as an initialization exception.
            String size = prop.getProperty("welredex.qa.db.pstmtCacheSize", "20");
            ds = MADataSource.createDataSource(conn, Integer.parseInt(size));
        }
        catch(SQLException se) {
            throw new ObjectRepositoryInitializationException(se.getMessage());
        }
        catch(NumberFormatException ne) {
            throw new ObjectRepositoryInitializationException(ne.getMessage());
        }

        super.initialize(prop.getProperty("welredex.qa.db.repository.clientid", "CLIENTIDREPOSITORY"),
                    "cir",
                    beanClass, emptySet, emptySet, prop, ds,  
                    new String[] { "CLIENTID" });
    }

    public boolean lock(String clientId) throws ObjectRepositoryException {
        ClientId bean = null;
        try {
            // A row locked elsewhere makes lock return false at once, with nothing written. A
            // missing row falls through with bean still null.
            bean = (ClientId) dr.get(clientId);
        }
        catch(ObjectNotInRepositoryException onfe) {
            // if clientId was not found in the repository, bean stays null.
            // A new entry for this clientId will be created for a later update.
        }
        catch(ObjectLockedException ole) {
            return false;
        }

        if (bean == null) {
            bean = new ClientId();
            bean.setClientId(clientId); //clientId is also the primary key
            bean.setState("INACTIVE");
            // The new INACTIVE row is committed on its own, so it stays in the table even when the
            // ACTIVE change below is later rolled back.
            dr.add(bean);

            try {
                conn.commit();
            }
            catch( SQLException se ) {
                throw new ObjectRepositoryException(se.getMessage());
            }
        }

        // Nothing here commits the ACTIVE change. unlock rolls back the connection the data source
        // was built over, and close closes it.
        bean.setState("ACTIVE");
        dr.update(clientId, bean);
        return true;
    }

    public void unlock(String clientId) throws ObjectRepositoryException {
        try {
            // Rolls back all uncommitted work on the connection, whatever clientId is passed.
            conn.rollback();
        }
        catch( SQLException se ) {
            throw new ObjectRepositoryException(se.getMessage());
        }
    }

    public void close() throws ObjectRepositoryException {
        // The keyed repository is closed before the connection it was built over. If super.close
        // throws, the connection is not closed.
        super.close();
        if (conn != null)
            try {
                conn.close();
            }
            catch( SQLException se ) {
                throw new ObjectRepositoryException(se.getMessage());
            }
    }

    private static Connection createConnection(String driver, String uri, Properties prop) 
    throws ObjectRepositoryException {
        Connection tmpConn = null;
        try {
            // The statement runs once on each new connection before it is returned. If opening the
            // connection or running the statement fails, the SQL error is rethrown as a repository
            // exception.
            tmpConn = ConnectionHelper.createConn(driver, uri, prop);
            Statement stmt = tmpConn.createStatement();
            stmt.executeUpdate("set option BLOCKING = 'OFF'");
            stmt.close();
            return tmpConn;
        }
        catch( SQLException se ) {
            // Closing the connection closes its statement too.
            if (tmpConn != null)
                try { tmpConn.close(); } catch( SQLException ce ) { }
            throw new ObjectRepositoryException(se.getMessage());
        }
    }

    /**
     * Opens a new connection into the conn field and builds a cached data source over it, using
     * the same cache-size default and error mapping as initialize.
     */
    private DataSource createDataSource(String driver, String uri, Properties prop) 
    throws ObjectRepositoryInitializationException {
        try {
            conn = createConnection(driver, uri, prop);
        }
        catch( ObjectRepositoryException ore ) {
            throw new ObjectRepositoryInitializationException(ore.getMessage());
        }

        try {
            String size = prop.getProperty("welredex.qa.db.pstmtCacheSize", "20");
            return MADataSource.createDataSource(conn, Integer.parseInt(size));
        }
        catch(SQLException se) {
            throw new ObjectRepositoryInitializationException(se.getMessage());
        }
        catch(NumberFormatException ne) {
            throw new ObjectRepositoryInitializationException(ne.getMessage());
        }
    }

    public ClientIdRepositoryImpl() {
        // On first construction the bean class is loaded by name and kept in the static field;
        // later instances reuse it.
        beanClass = (clientIdClass != null)
                        ? clientIdClass
                        : (clientIdClass = loadClass("welredex.message.repository.ClientId"));
    }

    /**
     * A missing class becomes NoClassDefFoundError, an unchecked Error, so the constructor needs
     * no throws clause.
     */
    private static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } 
        catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
