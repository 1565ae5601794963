/*
 * Drives Backup end to end against the test MySQL database and GreenMail. main gets a local folder
 * that already holds three dated folders, and the test then checks the new dump, zips, log,
 * external copy, report row, emailed report and pruning. Backups run on their own threads, so
 * joinBackups waits for them before anything is checked. A second test checks that wrong arguments
 * print the usage text.
 */
package com.quaralia.mysql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.quaralia.WebApp;
import com.quaralia.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Test;

public class BackupTest {

	/** Waits for every backup thread that main started. */
	static void joinBackups() throws InterruptedException {
		// getAllStackTraces lists only live threads, so a backup that already finished is skipped,
		// and each join gives up after 60 seconds.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof Backup)
				t.join(60000);
	}

	@Test
	public void commandLineBackupDumpsZipsReportsCopiesAndPrunes() throws Exception {
		WebApp.loadSchema();
		MySQLConnection con = new MySQLConnection(WebApp.MYSQL_URL, "root", "");
		con.execute("DROP TABLE IF EXISTS t_backup");
		con.execute("CREATE TABLE t_backup (id INT PRIMARY KEY, name VARCHAR(20))");
		con.execute("INSERT INTO t_backup VALUES (1, 'ann'), (2, 'bob')");
		// A hyphenated table name checks that names needing backquotes are dumped and zipped too.
		con.execute("CREATE TABLE IF NOT EXISTS `t-backup` (id INT)");
		File local = WebApp.tempFolder("mysql-local");
		File external = WebApp.tempFolder("mysql-external");
		// Of these three, the assertions expect only 20000101-0000 to be removed; 20000102-0000,
		// which has no backup.log, survives even though it is older than 20000103-0000.
		new File(local, "20000101-0000").mkdirs();
		FileUtils.stringToFile(new File(local, "20000101-0000/backup.log"), "old");
		new File(local, "20000102-0000").mkdirs();
		new File(local, "20000103-0000").mkdirs();
		FileUtils.stringToFile(new File(local, "20000103-0000/backup.log"), "old");
		String name = "cli-" + System.nanoTime();
		GreenMail smtp = WebApp.smtp();

		Backup.main(new String[] {WebApp.MYSQL_URL, "root", "", local.getPath(), local.getPath(), external.getPath(),
				"0", "0", "2", "10", "test-host", name, WebApp.MYSQL_URL, "root", "", "", "", "", "admin@shop.example"});
		joinBackups();

		String[] left = local.list();
		java.util.Arrays.sort(left);
		assertEquals(3, left.length);
		assertEquals("20000102-0000", left[0]);
		assertEquals("20000103-0000", left[1]);
		File backup = new File(local, left[2]);
		assertTrue(FileUtils.fileToString(new File(backup, "t_backup.sql")).startsWith("CREATE TABLE `t_backup`"));
		assertTrue(new File(backup, "t_backup.zip").exists());
		assertFalse(new File(backup, "t_backup.txt").exists());
		assertTrue(new File(backup, "t-backup.zip").exists());
		String log = FileUtils.fileToString(new File(backup, "backup.log"));
		assertTrue(log, log.startsWith("SQL Time: "));
		// The external folder receives a copy of only the new backup, not of the older local ones.
		assertArrayEquals(new String[] {left[2]}, external.list());
		assertTrue(new File(external, left[2] + "/t_backup.zip").exists());

		MySQLTable reports = new MySQLTable(con);
		reports.setQuery("SELECT * FROM backup_reports WHERE backupName='" + name + "'");
		assertTrue(reports.next());
		assertEquals("1", reports.get("backupStatus"));
		assertEquals(backup.getAbsolutePath(), reports.get("backupPath"));
		con.execute("DROP TABLE `t-backup`");
		con.close();

		assertEquals(name + " on test-host", smtp.getReceivedMessages()[0].getSubject());
		assertTrue(GreenMailUtil.getBody(smtp.getReceivedMessages()[0]).contains("SQL Time: "));
	}

	@Test
	public void printsUsageForAWrongArgumentCount() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			// Two calls, each expected to print the usage text once: seven arguments, then eight
			// with a non-numeric seventh.
			Backup.main(new String[] {"a", "b", "c", "d", "e", "f", "g"});
			Backup.main(new String[] {"a", "b", "c", "d", "e", "f", "x", "0"});
		} finally {
			System.setOut(out);
		}
		// Splitting on the marker gives one more piece than there are occurrences, as long as text
		// follows the last one, so 2 means usage was printed exactly twice.
		assertEquals(2, printed.toString().split("Usage: ").length - 1);
	}
}
