/*
 * Builds a javax.sql.DataSource whose settings come from abstract getters that subclasses
 * implement over a Properties set. Every createDataSource overload funnels into the three-argument
 * one, which loads the driver class, fills a missing user or password from the properties, and
 * passes the URL, credentials and the getMaxCachedPStmts, getOnConnScript and getMaxConnPoolSize
 * values to a new MADataSource.MADataSourceUrlConnection.
 */
package welredex.common.sql;

import java.sql.SQLException;

public abstract class DataSourceHelper {

    private java.util.Properties props;

    /**
     * These stored props are the ones used by the two overloads that take no Properties argument.
     */
    public DataSourceHelper(java.util.Properties props) {
        this.props = props;
    }

    /**
     * props stays null here, so createDataSource() and createDataSource(uid, pwd) hand null to
     * every subclass getter.
     */
    public DataSourceHelper() {
    }

    public javax.sql.DataSource createDataSource(String uid, String pwd,
			java.util.Properties props) throws SQLException {

		try {
			// Loading the class by name lets a JDBC driver register itself before a connection is
			// opened; a missing class surfaces as an SQLException carrying only the message.
			Class.forName (getDriverClassName(props)); 
		} catch (ClassNotFoundException e) {
			throw new SQLException(e.getMessage());
		}
		// A non-null uid or pwd argument takes precedence; only null ones are read from props.
		if(uid == null) {
			uid = getUid(props);
		}
		if(pwd == null) {
			pwd = getPwd(props);
		}
		String dbUrl = getDBUrl(props);
		int connReturnPolicy = getConnReturnPolicy(props);
		int maxCachedPStmts = getMaxCachedPStmts(props);
		String onConnScript = getOnConnScript(props);
		int maxConnPoolSize = getMaxConnPoolSize(props);
		return new MADataSource.MADataSourceUrlConnection (dbUrl,
				uid, pwd, maxCachedPStmts,
				onConnScript, maxConnPoolSize);
	}

	public javax.sql.DataSource createDataSource(String uid, String pwd)
			throws SQLException {

		return createDataSource(uid, pwd, props);
	}

	public javax.sql.DataSource createDataSource(java.util.Properties props)
			throws SQLException {
		return createDataSource(null, null, props);
	}

	public javax.sql.DataSource createDataSource() throws SQLException {
		return createDataSource(null, null, props);
	}

	protected abstract String getDriverClassName(java.util.Properties props);
	protected abstract String getDBUrl(java.util.Properties props);
	protected abstract String getUid(java.util.Properties props);
	protected abstract String getPwd(java.util.Properties props);
	protected abstract String getOnConnScript(java.util.Properties props);
	protected abstract int getConnReturnPolicy(java.util.Properties props);
	protected abstract int getMaxCachedPStmts(java.util.Properties props);
	protected abstract int getMaxConnPoolSize(java.util.Properties props);
}
