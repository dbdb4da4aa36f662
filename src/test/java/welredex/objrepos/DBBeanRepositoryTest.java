/*
 * Tests DBBeanRepository, which reads and writes bean objects as table rows, against PostgreSQL
 * tables that setUp creates once for the class. Item uses the id, name and qty columns, while
 * Tagged keeps an Integer in a bytea column. repository() builds each repository with alias "it",
 * two empty sets, the server properties and key column ID, over the data source ds that all tests
 * share. The tables keep their rows between tests, so every test uses keys and names of its own.
 */
package welredex.objrepos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.util.HashSet;
import java.util.Properties;

import javax.sql.DataSource;

import org.junit.BeforeClass;
import org.junit.Test;

import welredex.FreshDatabase;
import welredex.common.Logger;
import welredex.common.sql.MADataSource;
import welredex.objrepos.dbbean.DBBeanRepository;

/**
 * The bean repository over PostgreSQL, with the SQL forms that config/server.properties chooses.
 */
public class DBBeanRepositoryTest {

	/**
	 * Its properties id, name and qty line up with the columns of objrepos_item and objrepos_copy.
	 */
	public static class Item {
		private String id;
		private String name;
		private int qty;
		public String getId() { return id; }
		public void setId(String id) { this.id = id; }
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public int getQty() { return qty; }
		public void setQty(int qty) { this.qty = qty; }
	}

	public static class Tagged {
		private String id;
		private Integer tag;
		public String getId() { return id; }
		public void setId(String id) { this.id = id; }
		public Integer getTag() { return tag; }
		public void setTag(Integer tag) { this.tag = tag; }
	}

	static Properties props;
	static DataSource ds;

	@BeforeClass
	public static void setUp() throws Exception {
		try (Connection c = FreshDatabase.connect()) {
			// objrepos_copy has no primary key, unlike objrepos_item; the procedure objrepos_note
			// writes its argument into objrepos_log.
			FreshDatabase.execute(c, "create table objrepos_item(id varchar(20) primary key, name varchar(40), qty integer);"
				+ "create table objrepos_copy(id varchar(20), name varchar(40), qty integer);"
				+ "create table objrepos_log(txt varchar(40));"
				+ "create table objrepos_tagged(id varchar(20) primary key, tag bytea);"
				+ "create procedure objrepos_note(t varchar) language sql as $$ insert into objrepos_log values (t) $$;");
		}
		props = FreshDatabase.serverProperties();
		ds = new MADataSource.MADataSourceUrlConnection(FreshDatabase.url(), FreshDatabase.USER, "", 5, null, 3);
	}

	static DBBeanRepository repository(String table) throws Exception {
		// Conditions given to this repository may name columns through the alias "it", as in
		// it.name.
		return new DBBeanRepository(table, "it", Item.class, new HashSet(), new HashSet(), props, ds,
			Logger.logger("QA"), new String[] { "ID" });
	}

	static Item item(String id, String name, int qty) {
		Item i = new Item();
		i.setId(id);
		i.setName(name);
		i.setQty(qty);
		return i;
	}

	@Test
	public void keyedOperations() throws Exception {
		DBBeanRepository r = repository("objrepos_item");
		r.add(item("k1", "one", 1));
		// A null name is stored and read back as null.
		r.add(item("k2", null, 2));

		Item got = (Item)r.get("k1");
		assertEquals("one", got.getName());
		assertEquals(1, got.getQty());
		assertNull(((Item)r.get("k2")).getName());

		r.update("k1", item("k1", "uno", 11));
		// The key can also be passed as an Object[] holding one value per key column.
		assertEquals(11, ((Item)r.get(new Object[] { "k1" })).getQty());

		// Once k1 is deleted, get, update and delete each throw ObjectNotInRepositoryException.
		r.delete("k1");
		try {
			r.get("k1");
			fail();
		}
		catch (ObjectNotInRepositoryException e) {
		}
		try {
			r.update("k1", item("k1", "x", 0));
			fail();
		}
		catch (ObjectNotInRepositoryException e) {
		}
		try {
			r.delete("k1");
			fail();
		}
		catch (ObjectNotInRepositoryException e) {
		}
	}

	@Test
	public void conditionOperations() throws Exception {
		DBBeanRepository r = repository("objrepos_item");
		r.add(item("c1", "cond", 5));
		r.add(item("c2", "cond", 7));
		r.add(item("c3", "cond", 9));

		assertEquals(3, r.countByCondition("it.name = ?", new Object[] { "cond" }));
		// Ordered by qty descending, c3 (qty 9) comes first.
		Object[] all = r.getByCondition("it.name = ?", new Object[] { "cond" }, new String[] { "qty desc" });
		assertEquals(3, all.length);
		assertEquals("c3", ((Item)all[0]).getId());
		// With a limit of 1 and ascending qty, only c1 (qty 5) is returned.
		Object[] first = r.getByCondition("it.name = ?", new Object[] { "cond" }, new String[] { "qty" }, 1);
		assertEquals(1, first.length);
		assertEquals("c1", ((Item)first[0]).getId());
		// qty > 6 matches c2 (7) and c3 (9); ordered by id with a limit of 1 this gives c2.
		Object[] ids = r.getFieldsByCondition("id", "it.qty > ?", new Object[] { new Integer(6) }, new String[] { "id" }, 1);
		assertEquals("c2", ids[0]);

		// The update and delete conditions use bare column names; two rows, c2 and c3, get qty 0.
		assertEquals(2, r.updateByCondition("name = ? and qty > ?", new Object[] { "cond", new Integer(6) },
			new String[] { "qty" }, new Object[] { new Integer(0) }));
		assertEquals(2, r.countByCondition("it.name = ? and it.qty = 0", new Object[] { "cond" }));
		assertEquals(3, r.deleteByCondition("name = ?", new Object[] { "cond" }));
		assertEquals(0, r.countByCondition("it.name = ?", new Object[] { "cond" }));
	}

	@Test
	public void copyRowsAndCallDatabase() throws Exception {
		DBBeanRepository src = repository("objrepos_item");
		DBBeanRepository dst = repository("objrepos_copy");
		src.add(item("p1", "copy", 3));
		// Source expressions fill the target columns: the literal 'copied' for name and qty * 2
		// for qty, so 3 becomes 6.
		assertEquals(1, dst.addFromRepositoryByCondition(src, new String[] { "id", "name", "qty" },
			new String[] { "id", "'copied'", "qty * 2" }, "it.id = ?", new Object[] { "p1" }));
		Item copied = (Item)dst.get("p1");
		assertEquals("copied", copied.getName());
		assertEquals(6, copied.getQty());

		// callFunction returns the function's result: upper("ab") gives "AB".
		assertEquals("AB", src.callFunction("upper", new Object[] { "ab" }));
		src.callProcedure("objrepos_note", new Object[] { "called" });
		try (Connection c = FreshDatabase.connect()) {
			java.sql.ResultSet rs = c.createStatement().executeQuery("select txt from objrepos_log");
			rs.next();
			assertEquals("called", rs.getString(1));
		}
	}

	@Test
	public void sqlFailureBecomesRepositoryException() throws Exception {
		DBBeanRepository r = repository("objrepos_item");
		r.add(item("e1", "dup", 1));
		try {
			// The duplicate primary key makes the insert fail; the SQLException arrives as the
			// cause of an ObjectRepositoryException.
			r.add(item("e1", "dup", 1));
			fail();
		}
		catch (ObjectRepositoryException e) {
			assertTrue(e.getCause() instanceof java.sql.SQLException);
		}
		// The data source still serves after the failure.
		assertEquals(1, r.countByCondition("it.id = ?", new Object[] { "e1" }));
	}

	@Test
	public void transactionContextStaysOpenForItsOwner() throws Exception {
		DBBeanRepository r = repository("objrepos_item");
		try (Connection c = FreshDatabase.connect()) {
			c.setAutoCommit(false);
			// Until it is set back to null, the repository works on c and its transaction instead
			// of on ds.
			r.setTransactionContext(c);
			r.add(item("t1", "tx", 1));
			r.add(item("t2", "tx", 2));
			c.commit();
			// A failed operation leaves the connection for its owner to roll back.
			try {
				r.add(item("t1", "tx", 1));
				fail();
			}
			catch (ObjectRepositoryException e) {
			}
			c.rollback();
			// Cleared so that the count below goes through ds again.
			r.setTransactionContext(null);
		}
		// Only t1 and t2 from the committed transaction are counted; the failed insert added
		// nothing.
		assertEquals(2, r.countByCondition("it.name = ?", new Object[] { "tx" }));
	}

	@Test
	public void nullSerializedPropertyReadsAsNull() throws Exception {
		// An Integer property is stored serialized; SQL NULL in its column stands for null.
		try (Connection c = FreshDatabase.connect()) {
			FreshDatabase.execute(c, "insert into objrepos_tagged values ('s1', null)");
		}
		// Tagged uses the alias "tg" but the same key column ID.
		DBBeanRepository r = new DBBeanRepository("objrepos_tagged", "tg", Tagged.class, new HashSet(), new HashSet(),
			props, ds, Logger.logger("QA"), new String[] { "ID" });
		assertNull(((Tagged)r.get("s1")).getTag());
	}
}
