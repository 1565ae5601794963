/*
 * Checks the web app's backup scheduler in the embedded server from WebApp. Schedule 0 is due when
 * the app starts and must leave a report row and a new backup, with the old backup pruned. A
 * schedule appended to the properties file must appear once the change is noticed.
 */
package com.quaralia.mysql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quaralia.WebApp;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class ListenerTest {

	@Test
	public void startsTheScheduleThatIsDueWhenTheWebAppStarts() throws Exception {
		WebApp.start();
		MySQLTable reports = new MySQLTable(new MySQLConnection(WebApp.MYSQL_URL, "root", ""));
		// Polls up to 60 times, half a second apart, since the backup runs after startup without
		// the test waiting on it.
		for (int i = 0; i < 60 && reports.getNumberOfRows() == 0; i++) {
			Thread.sleep(500);
			reports.setQuery("SELECT * FROM backup_reports WHERE backupName='" + WebApp.SCHEDULED_BACKUP_NAME + "'");
		}
		assertEquals(1, reports.getNumberOfRows());
		assertEquals("test-host", reports.rowAt(0).get("backupComputerName"));
		File backup = new File(reports.rowAt(0).get("backupPath"));
		assertEquals(WebApp.mysqlScheduled, backup.getParentFile());
		assertTrue(new File(backup, "backup.log").exists());
		assertFalse(new File(WebApp.mysqlScheduled, "20000101-0000").exists());
	}

	@Test
	public void reloadsTheScheduleFileWhenItChanges() throws Exception {
		File conf = new File(WebApp.start(), "conf/backup_mysql.properties");
		FileUtils.writeStringToFile(conf, "backup.2.name=reloaded\n", "UTF-8", true);
		// A modification time a second ahead makes the file look newer than when it was last
		// loaded, even on a coarse file clock.
		conf.setLastModified(System.currentTimeMillis() + 1000);
		String schedules = "";
		for (int i = 0; i < 75 && !schedules.contains("reloaded"); i++) {
			Thread.sleep(1000);
			schedules = WebApp.rpc("mysql", "getSchedules").body;
		}
		assertTrue(schedules, schedules.endsWith(",\"restore\",\"reloaded\"]"));
	}
}
