/*
 * Makes a backup of a small table into the folder of schedule 1, changes the table, and restores
 * it through the mysql RPC service, checking the listing calls and the restored rows. It then
 * checks the replies for a missing backup, a table name with a path, a dump lacking its zip, and a
 * backup name that leaves the folder.
 */
package com.quaralia.mysql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quaralia.WebApp;
import com.quaralia.util.FileUtils;

import java.io.File;

import org.junit.Test;

public class RestoreTest {

	private static String call(String method, String... args) throws Exception {
		WebApp.Reply reply = WebApp.rpc("mysql", method, args);
		assertEquals(reply.toString(), 200, reply.status);
		return reply.body;
	}

	@Test
	public void restoresATableFromABackup() throws Exception {
		WebApp.start();
		MySQLConnection con = new MySQLConnection(WebApp.MYSQL_URL, "root", "");
		con.execute("DROP TABLE IF EXISTS t_restore");
		con.execute("CREATE TABLE t_restore (id INT PRIMARY KEY, name VARCHAR(20))");
		con.execute("INSERT INTO t_restore VALUES (1, 'ann'), (2, 'bob')");
		String folder = WebApp.mysqlRestore.getPath();
		// run is called on the test thread rather than started, so the backup exists before the
		// calls below.
		new Backup(WebApp.MYSQL_URL, "root", "", folder, folder, "", 0, 0, 10, 10, null, null, null, null, null, null, null, null).run();
		String name = WebApp.mysqlRestore.list()[0];
		con.execute("DELETE FROM t_restore WHERE id=2");
		con.execute("UPDATE t_restore SET name='changed'");

		assertTrue(call("getSchedules").contains(",\"restore\""));
		assertEquals("[\"" + name + "\"]", call("getBackups", "1"));
		assertTrue(call("getLog", "1", name).contains("SQL Time: "));
		assertTrue(call("getTables", "1", name).contains("\"t_restore\""));
		// The reply is a JSON string, hence the quotes around the message.
		assertEquals("\"t_restore rolled back to version " + name + " successfully!\"", call("restoreTable", "1", name, "t_restore"));
		MySQLTable t = new MySQLTable(con);
		t.setQuery("SELECT name FROM t_restore ORDER BY id");
		assertEquals(2, t.getNumberOfRows());
		assertEquals("ann", t.rowAt(0).get("name"));
		assertEquals("bob", t.rowAt(1).get("name"));
		con.close();
		assertTrue(call("getFreeSpace", "1").matches("\"\\d+ [KMG]B\""));
		assertEquals("\"test-host\"", call("getComputerName"));

		assertTrue(call("restoreTable", "1", "19990101-0000", "t_restore").startsWith("\"Could not find "));
		assertTrue(call("restoreTable", "1", name, "../t_restore").startsWith("\"Invalid table name"));
		FileUtils.stringToFile(new File(WebApp.mysqlRestore, name + "/t_nozip.sql"), "CREATE TABLE t_nozip (id INT)");
		assertTrue(call("restoreTable", "1", name, "t_nozip").endsWith("t_nozip.zip.\""));
		// .. would leave the schedule folder; the service answers with JSON null.
		assertEquals("null", call("getTables", "1", ".."));
	}
}
