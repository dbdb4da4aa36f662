package welredex.message.server;

import welredex.common.sql.MADataSource;
import welredex.ml.script.FatalException;
import welredex.ml.script.ServerContext;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Stack;

/**
 * Connection pool over connections made by the ServerContext, capped at maxConnPoolSize. Idle
 * connections sit on a stack, so the most recently returned one is reused first. connPoolSize
 * counts both idle and checked-out connections.
 */
public class MLDataSource extends MADataSource
{		
	protected ServerContext sc;
	private int connPoolSize;
	private int maxConnPoolSize;
	Stack availableConn = new Stack(); // is reused

	public MLDataSource( ServerContext sc, int cacheSize, String txnGran, 
		int maxConnPoolSize )
	{
		super( cacheSize, txnGran );
		this.sc = sc;
		this.maxConnPoolSize = maxConnPoolSize;
		// has to check that maxConnPoolSize is greater than 0
	}


	/**
	 * When nothing is idle and the pool is full, this waits once for a close() to notify it. If
	 * the pool is still exhausted after waking (or after an interrupt), it throws instead of
	 * waiting again.
	 */
	public synchronized Connection getConnection() throws SQLException 
	{
		if ( availableConn.empty() && connPoolSize == maxConnPoolSize ) {
			try {
				// releases the lock until a connection is returned
				wait();
			} catch ( InterruptedException ex ) {
			}
		}

		// need to check again
		if ( availableConn.empty() && connPoolSize == maxConnPoolSize ) {
			throw new IllegalStateException( "All connections in use" );
		}

		// assertion: !availableConn.empty() ||
		//		!(availableConn.empty() && connPoolSize == maxConnPoolSize)
		// the same as
		//		!availableConn.empty() || connPoolSize < maxConnPoolSize
		// => !availableConn.empty() || connPoolSize < maxConnPoolSize
		// => if availableConn not empty connection object is reused
		// => if availableConn empty, then connPoolSize less than maxConnPoolSize
		if ( !availableConn.empty() ) {
			Connection ret =  (Connection)availableConn.pop();
			// An idle connection found closed is dropped, and its slot is freed so a new
			// connection can be opened below.
			if ( !ret.isClosed() ) {
				return ret;
			} 
			// the connection is closed in case a new connection can be made
			connPoolSize--;
		}

		// make a new connection
		Connection c = null;
		// make a connection; retry for 5 seconds (10 times, every half a sec)
		// Up to 10 attempts, 500 ms apart: about 5 seconds in all. An interrupt during the sleep
		// aborts at once as an SQLException.
		for (int i = 0; i < 10; i++ ) {
			try {
				c = sc.makeConnection();
				break;
			} catch ( FatalException ex ) {
				try {
					Thread.sleep( 500 );
				} catch ( InterruptedException ex1 ) {
					throw new SQLException( ex1.getMessage() );
				}
				if ( i==9 ) throw new SQLException( ex.getMessage() ); // throw last exception
			}
		}
		try {
			c.setAutoCommit( true );
			initConnection( c );
		} catch ( SQLException ex ) {
			c.close();
			throw ex;
		}

		// close() puts this wrapper back on the idle stack, once, and wakes one waiter before
		// calling super.close(). connPoolSize is left unchanged because the connection stays
		// owned by the pool.
		MADataSource.MAConnection ret = new MADataSource.MAConnection( c, 1 ) {
			public final void close() throws SQLException {
				synchronized ( MLDataSource.this ) {
					if ( !availableConn.contains( this ) ) {
						availableConn.push( this );
						MLDataSource.this.notify();
					}
				}
				super.close();
			}
		};
		// Counted only once a connection was actually made and initialised.
		connPoolSize++;
		return ret;
	}

	/**
	 * Only idle connections are closed and uncounted. Checked-out connections keep their count and
	 * return to the stack when closed.
	 */
	public synchronized void reset(){
		// closes all the connections
		while ( !availableConn.empty() ) {
			MADataSource.MAConnection c = (MADataSource.MAConnection)availableConn.pop();
			connPoolSize--;
			try {
				c.forceClose();
			} catch ( SQLException ex ) {
				// ignored
			}
		}
	}


	public Connection getConnection(String user, String password)
		throws SQLException
	{
		throw new UnsupportedOperationException();
	}

	public PrintWriter getLogWriter()
		throws SQLException
	{
		throw new UnsupportedOperationException();
	}

	public void setLogWriter(PrintWriter out)
		throws SQLException
	{
		throw new UnsupportedOperationException();
	}

	public void setLoginTimeout(int seconds)
		throws SQLException
	{
		throw new UnsupportedOperationException();
	}

	public int getLoginTimeout()
		throws SQLException
	{
		throw new UnsupportedOperationException();
	}
}
