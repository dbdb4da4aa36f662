/*
 * Runs MADataSource against the fresh test database in three setups: a pool built on the run's
 * URL, a transaction context shared by two bean repositories, and a wrapper around one existing
 * connection. Checks from outside go through count, which opens its own connection and so sees
 * only committed rows.
 */
package welredex.common.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.Test;

import welredex.FreshDatabase;
import welredex.common.Logger;
import welredex.objrepos.dbbean.DBBeanRepository;
import welredex.objrepos.DBBeanRepositoryTest.Item;

public class MADataSourceTest {

	@BeforeClass
	public static void setUp() throws Exception {
		try (Connection c = FreshDatabase.connect()) {
			// Both tables have the same columns, so the same Item bean is written to each.
			FreshDatabase.execute(c, "create table ma_body(id varchar(20) primary key, name varchar(40), qty integer);"
				+ "create table ma_delivery(id varchar(20) primary key, name varchar(40), qty integer)");
		}
	}

	static MADataSource pool(int stmtCache, String script, int maxPool) throws Exception {
		return new MADataSource.MADataSourceUrlConnection(FreshDatabase.url(), FreshDatabase.USER, "",
			stmtCache, script, maxPool);
	}

	static Object query(Connection c, String sql) throws SQLException {
		// MAConnection gets the three-argument form with -100 for both values. The pool test uses
		// the same form when it expects a cached statement back.
		PreparedStatement ps = c instanceof MADataSource.MAConnection ? c.prepareStatement(sql, -100, -100)
			: c.prepareStatement(sql);
		ResultSet rs = ps.executeQuery();
		rs.next();
		Object o = rs.getObject(1);
		rs.close();
		ps.close();
		return o;
	}

	static int count(String table, String id) throws Exception {
		try (Connection c = FreshDatabase.connect()) {
			return ((Number)query(c, "select count(*) from " + table + " where id = '" + id + "'")).intValue();
		}
	}

	@Test
	public void transactionContextCommitsOrRollsBack() throws Exception {
		// As the message repository does: both repositories share one context.
		MADataSource ds = MADataSource.createDataSource(pool(5, null, 3), 0, -1, null);
		DBBeanRepository body = new DBBeanRepository("ma_body", "b", Item.class, new HashSet(), new HashSet(),
			FreshDatabase.serverProperties(), ds, Logger.logger("QA"), new String[] { "id" });
		DBBeanRepository delivery = new DBBeanRepository("ma_delivery", "d", Item.class, new HashSet(), new HashSet(),
			FreshDatabase.serverProperties(), ds, Logger.logger("QA"), new String[] { "id" });
		Item item = new Item();

		// Pass 0 commits and pass 1 rolls back, with ids t0 and t1 so the passes never collide.
		for (int i = 0; i < 2; i++) {
			boolean commit = i == 0;
			item.setId("t" + i);
			Object ctx = ds.createTransactionContext();
			body.setTransactionContext(ctx);
			delivery.setTransactionContext(ctx);
			body.add(item);
			delivery.add(item);
			// The operations left the context's connection open: the transaction is still open.
			assertEquals(0, count("ma_body", "t" + i));
			// Through the shared context the uncommitted row is visible, though count from outside
			// still saw 0.
			assertEquals(1, body.countByCondition("b.id = ?", new Object[] { "t" + i }));
			// Closing the context ends the transaction for both tables at once; the repositories
			// are then detached from the closed context.
			ds.closeTransactionContext(ctx, commit);
			body.setTransactionContext(null);
			delivery.setTransactionContext(null);
			assertEquals(commit ? 1 : 0, count("ma_body", "t" + i));
			assertEquals(commit ? 1 : 0, count("ma_delivery", "t" + i));
		}

		// The connection went back to the pool with autocommit on again.
		Connection c = ds.getConnection();
		assertTrue(c.getAutoCommit());
		c.close();
	}

	@Test
	public void poolReusesConnectionsAndStatements() throws Exception {
		MADataSource ds = pool(3, "set application_name = 'ma_test'", 1);
		Connection c1 = ds.getConnection();
		// The backend pid identifies the physical connection, so an equal pid later proves reuse.
		// application_name shows that the setup script ran on it.
		Object pid = query(c1, "select pg_backend_pid()");
		assertEquals("ma_test", query(c1, "select current_setting('application_name')"));
		PreparedStatement ps = c1.prepareStatement("select 1");
		Object stmt = ps.unwrap(PreparedStatement.class);
		ps.close();
		assertTrue(ps.isClosed());
		// After the close, the same underlying statement comes back from the cache of 3.
		PreparedStatement again = c1.prepareStatement("select 1", -100, -100);
		assertSame(stmt, again.unwrap(PreparedStatement.class));
		again.close();
		c1.close();
		// Closing returns c1 to the pool without closing it, so the next getConnection hands out
		// the very same object.
		assertFalse(c1.isClosed());

		Connection c2 = ds.getConnection();
		assertSame(c1, c2);
		assertEquals(pid, query(c2, "select pg_backend_pid()"));
		// With c2 still out, a second connection is made.
		Connection c3 = ds.getConnection();
		assertNotSame(c2, c3);
		c2.close();
		// The pool keeps one idle connection: the second one is closed.
		c3.close();
		assertTrue(c3.isClosed());

		// reset closes the idle pooled connection, and the next request opens a new one.
		ds.reset();
		assertTrue(c2.isClosed());
		assertFalse(ds.getConnection().isClosed());
	}

	@Test
	public void singleConnectionIsNeverClosed() throws Exception {
		Connection host = FreshDatabase.connect();
		// Wraps one existing connection. Closing the handed-out connection, reset and a committed
		// transaction context all leave the host open with autocommit on.
		MADataSource ds = MADataSource.createDataSource(host, 5);
		Connection c = ds.getConnection();
		assertEquals(new Integer(1), query(c, "select 1"));
		c.close();
		ds.reset();
		ds.closeTransactionContext(ds.createTransactionContext(), true);
		assertFalse(host.isClosed());
		assertTrue(host.getAutoCommit());
		host.close();
	}
}
