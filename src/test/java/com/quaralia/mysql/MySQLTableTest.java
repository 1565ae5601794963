/*
 * Exercises MySQLPool and MySQLTable on a scratch table. A returned connection is handed out
 * again, and results are read by column with typed defaults. Rows are cached by the name column
 * without regard to case, and refresh reruns the query. Non-SELECT queries are expected to be
 * refused.
 */
package com.quaralia.mysql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.quaralia.WebApp;
import com.quaralia.util.Table;

import org.junit.Test;

public class MySQLTableTest {

	@Test
	public void cachesQueryResultsFromAPooledConnection() throws Exception {
		MySQLPool pool = new MySQLPool(WebApp.MYSQL_URL, "root", "");
		MySQLConnection con = pool.getConnection();
		con.execute("DROP TABLE IF EXISTS t_table");
		con.execute("CREATE TABLE t_table (id INT PRIMARY KEY, name VARCHAR(20), price DOUBLE, active TINYINT, note VARCHAR(9))");
		con.insert("t_table", "id=1, name='Ann', price=2.5, active=1, note=NULL");
		con.insert("t_table", "id=2, name='Bob', price=3, active=0, note='x'");
		con.update("t_table", "name='Bea'", "id=2");
		pool.returnConnection(con);
		assertSame(con, pool.getConnection());
		pool.returnConnection(con);

		// The second argument names the column whose values key the cache, looked up below as bea
		// and BEA alike.
		MySQLTable t = new MySQLTable(pool, "name");
		t.setQuery("SELECT * FROM t_table ORDER BY id");
		assertEquals(2, t.getNumberOfRows());
		assertTrue(t.next());
		// Column lookup ignores case here: ID finds id. A NULL column reads as an empty string,
		// and a missing column gives the default.
		assertEquals(1, t.get("ID", -1));
		assertEquals(2.5, t.get("price", 0.0), 0);
		assertTrue(t.get("active", false));
		assertEquals("", t.get("note"));
		assertEquals("dflt", t.get("missing", "dflt"));
		assertTrue(t.next());
		assertFalse(t.next());
		assertEquals(1, t.getCacheRowID("bea"));
		assertEquals("2", t.getCache("BEA").get("id"));
		assertNull(t.getCache("nobody"));
		// Reading by position, 2 gives Ann from the name column, so positions start at 1.
		assertEquals("Ann", t.rowAt(0).get(2));
		assertEquals(2, t.rowAt(1).get("id", 0));

		Table table = t.toTable();
		assertEquals("Bea", table.get(1, "name"));

		// After row 0 is removed, bea still finds the remaining row; refresh after the database
		// delete drops ann from the cache.
		assertTrue(t.removeRow(0));
		assertEquals("2", t.getCache("bea").get("id"));
		con.delete("t_table", "id=1");
		assertEquals(1, t.refresh().getNumberOfRows());
		assertNull(t.getCache("ann"));
		try {
			t.setQuery("DELETE FROM t_table");
			throw new AssertionError("no exception");
		} catch (RuntimeException expected) {
			assertTrue(expected.getMessage().startsWith("Can only accept"));
		}
		con.drop("t_table");
		pool.closeAllConnections();

		MySQLPool unused = new MySQLPool(WebApp.MYSQL_URL, "root", "");
		unused.returnConnection(unused.getConnection());
		unused.closeAllConnections();
	}
}
