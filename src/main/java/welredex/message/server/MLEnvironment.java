/*
 * Builds what a server run needs: configuration properties, loggers per category and a DataSource.
 * The first two constructors probe a database connection to add vendor-specific settings to the
 * properties, then build the DataSource; the third reuses the logger and DataSource of another
 * environment. Loggers are made on first request and cached.
 */
package welredex.message.server;

import welredex.common.ExecutionEnvironment;
import welredex.common.Logger;
import welredex.common.sql.MADataSource;
import welredex.message.MessageResources;
import welredex.message.repository.RepositoryConfigProperties;
import welredex.ml.script.DBConnectionContext;
import welredex.ml.script.ServerContext;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.varia.LevelRangeFilter;

public class MLEnvironment implements ExecutionEnvironment,
	MessageResources.Keys, ServerConfigProperties, RepositoryConfigProperties
{
	private DataSource datasource;
	private Properties props;
	private HashMap loggers = new HashMap();
	private Logger defaultLogger;

	public MLEnvironment( Properties props, ServerContext sc )
		throws Launcher.LauncherException
	{
		this.props = props;
		// Made first so the connection step below can report SQLExceptions through it.
		defaultLogger = getLogger( "QA" );
		Connection conn = null;

		// An SQLException here is only logged; construction still goes on to build the DataSource,
		// without the vendor settings.
		try {
			conn = sc.makeConnection();
			DBMSProperties.setVendorSpecificProperties( conn, props );
		} catch( SQLException ex ) {
			defaultLogger.error( ex );
		} finally {
			if ( conn != null ) {
				try {
					// The probe connection is closed whichever way the try ends.
					conn.close();
				} catch( SQLException ex ) {
					defaultLogger.error( ex );
				}
			}
		}
		datasource = createDataSource( sc );
	}

	public MLEnvironment( Properties props, DBConnectionContext dc )
		throws Launcher.LauncherException
	{
		this.props = props;
		defaultLogger = getLogger( "QA" );

		try {
			DBMSProperties.setVendorSpecificProperties( 
				dc.getConnection(), props );
		} catch( SQLException ex ) {
			defaultLogger.error( ex );
		}
		datasource = createDataSource( dc );
	}

	public MLEnvironment( Properties props, ExecutionEnvironment ee )
	{
		this.props = props;
		defaultLogger = ee.getLogger();
		datasource = ee.getDataSource();
	}

	public Logger getLogger()
	{
		return defaultLogger;
	}

	public Logger getLogger( String category )
	{
		// The first call for a category, such as "QA", creates and stores the logger; later calls
		// return the same object.
		Logger logger = (Logger)loggers.get( category );
		if ( logger == null ) {
			logger = createLogger( category );
			loggers.put( category, logger );
		}
		return logger;
	}

	public DataSource getDataSource()
	{
		return datasource;
	}

	public Properties getProperties()
	{
		return props;
	}

	private Logger createLogger( String category )
	{
		Logger ret = Logger.getLocalizedLogger( category, props, 
							"welredex.qa.server.logLevel" );

		// The PrintStream's close is a no-op, so closing this writer leaves System.out open.
		PrintWriter wtr = new PrintWriter(
			new java.io.PrintStream( System.out ) {
				public final void close() {}
			}
		);

		Appender app = new WriterAppender( new PatternLayout("[%c] %m%n"), wtr );

		// The stdout appender passes levels up to WARN and the stderr one ERROR and above, so each
		// event reaches one stream.
		LevelRangeFilter filter = new LevelRangeFilter();
		// only for levels up to warnings.
		filter.setLevelMax( Level.WARN );
		app.addFilter( filter );
		app.setName( "stdout" );
		ret.addAppender( app );

		wtr = new PrintWriter(
			new java.io.PrintStream( System.err ) {
				public final void close() {}
			}
		);
		app = new WriterAppender( new PatternLayout("[%c] %m%n"), wtr );
		filter = new LevelRangeFilter();
		// only for errors and fatal.
		filter.setLevelMin( Level.ERROR );
		app.addFilter( filter );
		app.setName( "stderr" );
		ret.addAppender( app );
		return ret;
	}

	private DataSource createDataSource( ServerContext sc )
		throws Launcher.LauncherException
	{
		// Returns the DataSource if it is already built.
		if ( datasource != null ) {
			return datasource;
		}

		int stCacheSize = 0;
		String value = props.getProperty( "welredex.qa.db.pstmtCacheSize", "20" );
		try {
			stCacheSize = Integer.parseInt( value );
		} catch ( NumberFormatException ex ){
			throw new Launcher.LauncherException( 
					MessageResources.Keys.INVALID_PROPERTY.toString( 
						"welredex.qa.db.pstmtCacheSize" ) );
		}

		// Pool of at most 20 connections, with the parsed statement-cache size (20 when the
		// property is unset) and a null txnGran.
		datasource = new MLDataSource( sc, stCacheSize, null, 20 );
		return datasource;
	}

	private DataSource createDataSource( DBConnectionContext dc )
		throws Launcher.LauncherException
	{
		if ( datasource != null ) {
			return datasource;
		}

		try {
			// An SQLException is rethrown as LauncherException.
			datasource = MADataSource.createDataSource( dc.getConnection(), 20 );
			return datasource;
		} catch ( SQLException ex ) {
			throw new Launcher.LauncherException(  ex  );
		}
	}
}
