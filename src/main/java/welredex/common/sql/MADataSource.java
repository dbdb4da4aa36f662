package welredex.common.sql;

import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * A DataSource whose connections are MAConnections: closing one hands it back to its data source
 * instead of closing the database connection, and each keeps a cache of prepared statements.
 * A transaction context is a connection with autocommit off that several repositories share;
 * their close() calls are ignored until closeTransactionContext commits or rolls it back.
 */
public abstract class MADataSource implements DataSource {

	/** The result set type and concurrency that ask for a default, cached statement. */
	private static final int DEFAULT_RESULT_SET = -100;

	protected int stmtCacheSize;
	/** SQL run on each new database connection, or null. */
	protected String onConnectScript;

	private PrintWriter logWriter;
	private int loginTimeout;

	/**
	 * txnGran, the transaction granularity, is not used: the connections keep their own.
	 */
	protected MADataSource(int stmtCacheSize, String txnGran) {
		this.stmtCacheSize = stmtCacheSize;
	}

	/**
	 * Prepares a new database connection: runs the on-connect script, if there is one.
	 */
	public void initConnection(Connection conn) throws SQLException {
		if (onConnectScript != null && onConnectScript.trim().length() > 0) {
			Statement stmt = conn.createStatement();
			try {
				stmt.execute(onConnectScript);
			}
			finally {
				stmt.close();
			}
		}
	}

	/**
	 * Drops the idle connections, for instance after an SQL failure. Connections in use are left
	 * alone. This data source keeps none.
	 */
	public void reset() {
	}

	/**
	 * Called by an MAConnection of this data source when it is closed.
	 */
	protected void release(MAConnection conn) throws SQLException {
	}

	/**
	 * Returns a connection with autocommit off. Closing it does nothing; closeTransactionContext
	 * ends the transaction and gives the connection back.
	 */
	public Object createTransactionContext() throws SQLException {
		Connection conn = getConnection();
		TransactionContext ctx = new TransactionContext(conn);
		conn.setAutoCommit(false);
		return ctx;
	}

	public void closeTransactionContext(Object ctx, boolean commit) throws SQLException {
		TransactionContext tc = (TransactionContext)ctx;
		try {
			if (commit)
				tc.conn.commit();
			else
				tc.conn.rollback();
		}
		finally {
			try {
				tc.conn.setAutoCommit(tc.autoCommit);
			}
			finally {
				tc.conn.close();
			}
		}
	}

	public Connection getConnection(String user, String password) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	public PrintWriter getLogWriter() throws SQLException {
		return logWriter;
	}

	public void setLogWriter(PrintWriter out) throws SQLException {
		logWriter = out;
	}

	public void setLoginTimeout(int seconds) throws SQLException {
		loginTimeout = seconds;
	}

	public int getLoginTimeout() throws SQLException {
		return loginTimeout;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

	public Object unwrap(Class iface) throws SQLException {
		if (iface.isInstance(this))
			return this;
		throw new SQLException("not a wrapper for " + iface.getName());
	}

	public boolean isWrapperFor(Class iface) throws SQLException {
		return iface.isInstance(this);
	}

	/**
	 * A data source over the one connection conn, such as the host's. Every getConnection returns
	 * the same MAConnection, and nothing it does closes conn.
	 */
	public static MADataSource createDataSource(Connection conn, int stmtCacheSize)
		throws SQLException
	{
		return new SingleConnectionDataSource(conn, stmtCacheSize);
	}

	/**
	 * A pool over the connections of ds: it keeps up to maxConnPoolSize closed connections for
	 * reuse (-1 for no limit). Dropping one closes the connection of ds, which gives it back to
	 * ds.
	 */
	public static MADataSource createDataSource(DataSource ds, int stmtCacheSize,
		int maxConnPoolSize, String txnGran) throws SQLException
	{
		return new DataSourceConnectionPool(ds, stmtCacheSize, maxConnPoolSize, txnGran);
	}


	/**
	 * A pooled connection. close() hands it back to its data source and keeps the database
	 * connection open; forceClose() closes that. prepareStatement(sql) and
	 * prepareStatement(sql, -100, -100) take statements from a cache of up to stmtCacheSize
	 * statements, and closing such a statement puts it back.
	 */
	public static class MAConnection implements Connection {
		protected Connection conn;
		private int stmtCacheSize;
		private Map stmtCache = new HashMap();
		private MADataSource owner;

		public MAConnection(Connection conn, int stmtCacheSize) {
			this.conn = conn;
			this.stmtCacheSize = stmtCacheSize;
		}

		public void close() throws SQLException {
			if (owner != null)
				owner.release(this);
		}

		public void forceClose() throws SQLException {
			synchronized (this) {
				Object[] stmts = stmtCache.values().toArray();
				stmtCache.clear();
				for (int i = 0; i < stmts.length; i++) {
					try {
						((Statement)stmts[i]).close();
					}
					catch (SQLException e) {
						// The connection is closed below in any case.
					}
				}
			}
			conn.close();
		}

		/**
		 * The state of the database connection.
		 */
		public boolean isClosed() throws SQLException {
			return conn.isClosed();
		}

		public PreparedStatement prepareStatement(String sql) throws SQLException {
			if (stmtCacheSize <= 0)
				return conn.prepareStatement(sql);
			PreparedStatement stmt;
			synchronized (this) {
				stmt = (PreparedStatement)stmtCache.remove(sql);
			}
			if (stmt == null)
				stmt = conn.prepareStatement(sql);
			return (PreparedStatement)Proxy.newProxyInstance(
				PreparedStatement.class.getClassLoader(), new Class[] { PreparedStatement.class },
				new CachedStatement(sql, stmt));
		}

		public PreparedStatement prepareStatement(String sql, int resultSetType,
			int resultSetConcurrency) throws SQLException
		{
			if (resultSetType == DEFAULT_RESULT_SET && resultSetConcurrency == DEFAULT_RESULT_SET)
				return prepareStatement(sql);
			return conn.prepareStatement(sql, resultSetType, resultSetConcurrency);
		}

		/**
		 * Keeps a closed statement for reuse while the cache has room for it.
		 */
		private void statementClosed(String sql, PreparedStatement stmt) throws SQLException {
			synchronized (this) {
				if (stmtCache.size() < stmtCacheSize && !stmtCache.containsKey(sql)
					&& !conn.isClosed())
				{
					stmt.clearParameters();
					stmtCache.put(sql, stmt);
					return;
				}
			}
			stmt.close();
		}

		/**
		 * Stands for a cached statement: close() gives the statement back to the cache.
		 */
		private class CachedStatement implements InvocationHandler {
			private String sql;
			private PreparedStatement stmt;
			private boolean closed;

			CachedStatement(String sql, PreparedStatement stmt) {
				this.sql = sql;
				this.stmt = stmt;
			}

			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				String name = method.getName();
				if (name.equals("close") && method.getParameterTypes().length == 0) {
					if (!closed) {
						closed = true;
						statementClosed(sql, stmt);
					}
					return null;
				}
				if (name.equals("isClosed") && method.getParameterTypes().length == 0)
					return Boolean.valueOf(closed || stmt.isClosed());
				if (closed)
					throw new SQLException("statement is closed");
				try {
					return method.invoke(stmt, args);
				}
				catch (InvocationTargetException e) {
					throw e.getTargetException();
				}
			}
		}

		public Statement createStatement() throws SQLException {
			return conn.createStatement();
		}

		public Statement createStatement(int resultSetType, int resultSetConcurrency)
			throws SQLException
		{
			return conn.createStatement(resultSetType, resultSetConcurrency);
		}

		public Statement createStatement(int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException
		{
			return conn.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
		}

		public PreparedStatement prepareStatement(String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability) throws SQLException
		{
			return conn.prepareStatement(sql, resultSetType, resultSetConcurrency,
				resultSetHoldability);
		}

		public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys)
			throws SQLException
		{
			return conn.prepareStatement(sql, autoGeneratedKeys);
		}

		public PreparedStatement prepareStatement(String sql, int[] columnIndexes)
			throws SQLException
		{
			return conn.prepareStatement(sql, columnIndexes);
		}

		public PreparedStatement prepareStatement(String sql, String[] columnNames)
			throws SQLException
		{
			return conn.prepareStatement(sql, columnNames);
		}

		public CallableStatement prepareCall(String sql) throws SQLException {
			return conn.prepareCall(sql);
		}

		public CallableStatement prepareCall(String sql, int resultSetType,
			int resultSetConcurrency) throws SQLException
		{
			return conn.prepareCall(sql, resultSetType, resultSetConcurrency);
		}

		public CallableStatement prepareCall(String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability) throws SQLException
		{
			return conn.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
		}

		public String nativeSQL(String sql) throws SQLException {
			return conn.nativeSQL(sql);
		}

		public void setAutoCommit(boolean autoCommit) throws SQLException {
			conn.setAutoCommit(autoCommit);
		}

		public boolean getAutoCommit() throws SQLException {
			return conn.getAutoCommit();
		}

		public void commit() throws SQLException {
			conn.commit();
		}

		public void rollback() throws SQLException {
			conn.rollback();
		}

		public void rollback(Savepoint savepoint) throws SQLException {
			conn.rollback(savepoint);
		}

		public DatabaseMetaData getMetaData() throws SQLException {
			return conn.getMetaData();
		}

		public void setReadOnly(boolean readOnly) throws SQLException {
			conn.setReadOnly(readOnly);
		}

		public boolean isReadOnly() throws SQLException {
			return conn.isReadOnly();
		}

		public void setCatalog(String catalog) throws SQLException {
			conn.setCatalog(catalog);
		}

		public String getCatalog() throws SQLException {
			return conn.getCatalog();
		}

		public void setTransactionIsolation(int level) throws SQLException {
			conn.setTransactionIsolation(level);
		}

		public int getTransactionIsolation() throws SQLException {
			return conn.getTransactionIsolation();
		}

		public SQLWarning getWarnings() throws SQLException {
			return conn.getWarnings();
		}

		public void clearWarnings() throws SQLException {
			conn.clearWarnings();
		}

		public Map getTypeMap() throws SQLException {
			return conn.getTypeMap();
		}

		public void setTypeMap(Map map) throws SQLException {
			conn.setTypeMap(map);
		}

		public void setHoldability(int holdability) throws SQLException {
			conn.setHoldability(holdability);
		}

		public int getHoldability() throws SQLException {
			return conn.getHoldability();
		}

		public Savepoint setSavepoint() throws SQLException {
			return conn.setSavepoint();
		}

		public Savepoint setSavepoint(String name) throws SQLException {
			return conn.setSavepoint(name);
		}

		public void releaseSavepoint(Savepoint savepoint) throws SQLException {
			conn.releaseSavepoint(savepoint);
		}

		public Clob createClob() throws SQLException {
			return conn.createClob();
		}

		public Blob createBlob() throws SQLException {
			return conn.createBlob();
		}

		public NClob createNClob() throws SQLException {
			return conn.createNClob();
		}

		public SQLXML createSQLXML() throws SQLException {
			return conn.createSQLXML();
		}

		public boolean isValid(int timeout) throws SQLException {
			return conn.isValid(timeout);
		}

		public void setClientInfo(String name, String value) throws SQLClientInfoException {
			conn.setClientInfo(name, value);
		}

		public void setClientInfo(Properties properties) throws SQLClientInfoException {
			conn.setClientInfo(properties);
		}

		public String getClientInfo(String name) throws SQLException {
			return conn.getClientInfo(name);
		}

		public Properties getClientInfo() throws SQLException {
			return conn.getClientInfo();
		}

		public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
			return conn.createArrayOf(typeName, elements);
		}

		public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
			return conn.createStruct(typeName, attributes);
		}

		public void setSchema(String schema) throws SQLException {
			conn.setSchema(schema);
		}

		public String getSchema() throws SQLException {
			return conn.getSchema();
		}

		public void abort(Executor executor) throws SQLException {
			conn.abort(executor);
		}

		public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
			conn.setNetworkTimeout(executor, milliseconds);
		}

		public int getNetworkTimeout() throws SQLException {
			return conn.getNetworkTimeout();
		}

		public Object unwrap(Class iface) throws SQLException {
			if (iface.isInstance(this))
				return this;
			return conn.unwrap(iface);
		}

		public boolean isWrapperFor(Class iface) throws SQLException {
			return iface.isInstance(this) || conn.isWrapperFor(iface);
		}
	}


	/**
	 * The connection of a transaction context: close() does nothing, so the repositories that
	 * share it cannot end the transaction.
	 */
	private static class TransactionContext extends MAConnection {
		boolean autoCommit;

		TransactionContext(Connection conn) throws SQLException {
			super(conn, 0);
			autoCommit = conn.getAutoCommit();
		}

		public void close() {
		}
	}


	/**
	 * Keeps closed connections for reuse, up to maxConnPoolSize of them (-1 for no limit), and
	 * opens new ones when none is idle.
	 */
	abstract static class ConnectionPool extends MADataSource {
		private int maxConnPoolSize;
		private LinkedList idle = new LinkedList();

		ConnectionPool(int stmtCacheSize, String txnGran, int maxConnPoolSize) {
			super(stmtCacheSize, txnGran);
			this.maxConnPoolSize = maxConnPoolSize;
		}

		protected abstract Connection openConnection() throws SQLException;

		public Connection getConnection() throws SQLException {
			synchronized (this) {
				while (!idle.isEmpty()) {
					MAConnection conn = (MAConnection)idle.removeFirst();
					if (!conn.isClosed())
						return conn;
				}
			}
			Connection c = openConnection();
			initConnection(c);
			MAConnection conn = new MAConnection(c, stmtCacheSize);
			conn.owner = this;
			return conn;
		}

		protected void release(MAConnection conn) throws SQLException {
			synchronized (this) {
				if (idle.contains(conn))
					return;
				if ((maxConnPoolSize < 0 || idle.size() < maxConnPoolSize) && !conn.isClosed()) {
					idle.addFirst(conn);
					return;
				}
			}
			conn.forceClose();
		}

		public void reset() {
			Object[] conns;
			synchronized (this) {
				conns = idle.toArray();
				idle.clear();
			}
			for (int i = 0; i < conns.length; i++) {
				try {
					((MAConnection)conns[i]).forceClose();
				}
				catch (SQLException e) {
					// A connection that fails to close is dropped all the same.
				}
			}
		}
	}


	/**
	 * A pool of connections opened by DriverManager.
	 */
	public static class MADataSourceUrlConnection extends ConnectionPool {
		private String url;
		private String uid;
		private String pwd;

		public MADataSourceUrlConnection(String url, String uid, String pwd,
			int maxCachedPStmts, String onConnScript, int maxConnPoolSize)
		{
			super(maxCachedPStmts, null, maxConnPoolSize);
			this.url = url;
			this.uid = uid;
			this.pwd = pwd;
			this.onConnectScript = onConnScript;
		}

		protected Connection openConnection() throws SQLException {
			return DriverManager.getConnection(url, uid, pwd);
		}
	}


	private static class DataSourceConnectionPool extends ConnectionPool {
		private DataSource ds;

		DataSourceConnectionPool(DataSource ds, int stmtCacheSize, int maxConnPoolSize,
			String txnGran)
		{
			super(stmtCacheSize, txnGran, maxConnPoolSize);
			this.ds = ds;
		}

		protected Connection openConnection() throws SQLException {
			return ds.getConnection();
		}

		/**
		 * The underlying data source pools its own connections: each one goes straight back.
		 */
		protected void release(MAConnection conn) throws SQLException {
			conn.forceClose();
		}
	}


	private static class SingleConnectionDataSource extends MADataSource {
		private MAConnection conn;

		SingleConnectionDataSource(Connection conn, int stmtCacheSize) {
			super(stmtCacheSize, null);
			this.conn = new MAConnection(conn, stmtCacheSize);
		}

		public Connection getConnection() throws SQLException {
			return conn;
		}
	}
}
