package welredex.message.repository;

import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

/**
 * Builds a pooled data source from the welredex.qa.db.* settings (driver, url, uid,
 * password.e, onConnectScript, pstmtCacheSize), for repositories that are given none.
 */
public class DataSourceHelper extends welredex.common.sql.DataSourceHelper
    implements RepositoryConfigProperties
{
    public static DataSource create(Properties props) throws SQLException
    {
        return new DataSourceHelper().createDataSource(props);
    }

    protected String getDriverClassName(Properties props)
    {
        return props.getProperty(DRIVER_CLASS, DRIVER_CLASS_DEFAULT);
    }

    protected String getDBUrl(Properties props)
    {
        return props.getProperty(CONN_URL, CONN_URL_DEFAULT);
    }

    protected String getUid(Properties props)
    {
        return props.getProperty(CONN_UID, CONN_UID_DEFAULT);
    }

    // The password is used as stored.
    protected String getPwd(Properties props)
    {
        return props.getProperty(CONN_PWD, CONN_PWD_DEFAULT);
    }

    protected String getOnConnScript(Properties props)
    {
        return props.getProperty(ON_CONN_SCRIPT, ON_CONN_SCRIPT_DEFAULT);
    }

    // The data source takes no return policy; connections always go back to the pool.
    protected int getConnReturnPolicy(Properties props)
    {
        return 0;
    }

    protected int getMaxCachedPStmts(Properties props)
    {
        return Integer.parseInt(props.getProperty(PSTMT_CACHE_SIZE, PSTMT_CACHE_SIZE_DEFAULT));
    }

    // The same cap as the server's own data source.
    protected int getMaxConnPoolSize(Properties props)
    {
        return 20;
    }
}
