/*
 * Runs Optimize and Repair through their command-line entry points against the local test
 * database, capturing standard output. It checks that each prints a per-table statement line
 * followed by a tab-indented status.
 */
package com.quaralia.mysql;

import static org.junit.Assert.assertTrue;

import com.quaralia.WebApp;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class OptimizeRepairTest {

	private static String run(boolean optimize) {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped here and restored in finally, so later tests print normally even
		// when a run throws.
		System.setOut(new PrintStream(printed));
		try {
			String[] args = {"127.0.0.1", "3306", "test", "root", ""};
			if (optimize)
				Optimize.main(args);
			else
				Repair.main(args);
		} catch (Exception e) {
			throw new AssertionError(e);
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	@Test
	public void printsAStatusLinePerTable() {
		MySQLConnection con = new MySQLConnection(WebApp.MYSQL_URL, "root", "");
		con.execute("CREATE TABLE IF NOT EXISTS t_maintain (id INT) ENGINE=MyISAM");
		con.close();
		String optimized = run(true);
		assertTrue(optimized, optimized.contains("OPTIMIZE TABLE `t_maintain`\n\tstatus: "));
		assertTrue(optimized, optimized.contains("Completed in "));
		String repaired = run(false);
		assertTrue(repaired, repaired.contains("REPAIR TABLE `t_maintain`\n\tstatus: OK"));
	}
}
