/*
 * Drives the restored RPC service over HTTP through WebApp.rpc, using a source tree of a.txt and
 * sub/b.txt that is built once for the class, and calls Listener.runSchedules directly to run the
 * schedules that are due. The tests cover schedule validation, backups that move unchanged files,
 * browsing and restoring, pruning past the kept count, running several due schedules in one pass,
 * folder browsing and refused calls. Each test uses its own schedule index and deletes that
 * schedule at the end, after which getBackups for the index replies null.
 */
package com.quaralia.restored;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quaralia.WebApp;
import com.quaralia.WebApp.Reply;
import com.quaralia.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

public class RemoteServiceTest {

	/**
	 * Shared by every test: the backup source tree and the default backup target.
	 */
	private static File src;
	private static File backups;

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
		src = WebApp.tempFolder("src");
		backups = WebApp.tempFolder("backups");
		new File(src, "sub").mkdirs();
		FileUtils.stringToFile(new File(src, "a.txt"), "one");
		FileUtils.stringToFile(new File(src, "sub/b.txt"), "two");
	}

	private static Reply call(String method, String... args) throws Exception {
		return WebApp.rpc("restored", method, args);
	}

	/**
	 * Fills the nine fixed saveSchedule arguments ahead of the sources: index, key, name, 0, a
	 * kept count of 5, false for auto, an interval of 1 minute, a start of the current minute, and
	 * the backup path. The fifth argument caps the number of kept backups (the limited test keeps
	 * 2 after three runs). The interval is in minutes (43200 minutes is 30 days in the monthly
	 * test).
	 */
	private static String save(int index, String key, String backupPath, String... sources) throws Exception {
		String[] args = new String[9 + sources.length];
		String start = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
		// A start of the current minute makes the schedule due as soon as runSchedules is called.
		System.arraycopy(new String[] {String.valueOf(index), key, "docs", "0", "5", "false", "1", start, backupPath}, 0, args, 0, 9);
		System.arraycopy(sources, 0, args, 9, sources.length);
		Reply reply = call("saveSchedule", args);
		assertEquals(200, reply.status);
		return reply.body;
	}

	@Test
	public void saveScheduleValidates() throws Exception {
		// Reply codes: -3 for a malformed key, -1 for a backup path that is a file or the target
		// folder, 1 when a source is missing or lies inside another source, and 0 when the only
		// source is a plain file. No failed save writes schedule 3's property file.
		assertEquals("-3", save(3, "ABCDE-12345", backups.getPath(), src.getPath()));
		assertEquals("-1", save(3, "", new File(src, "a.txt").getPath(), src.getPath()));
		assertEquals("-1", save(3, "", new File("target").getAbsolutePath(), src.getPath()));
		assertEquals("1", save(3, "", backups.getPath(), src.getPath(), new File(src, "missing").getPath()));
		assertEquals("1", save(3, "", backups.getPath(), src.getPath(), new File(src, "sub").getPath()));
		assertEquals("0", save(3, "", backups.getPath(), new File(src, "a.txt").getPath()));
		assertFalse(new File(Listener.getPropertyFilePath(3)).exists());
	}

	@Test
	public void dueScheduleBacksUpAndTheNextBackupMovesUnchangedFiles() throws Exception {
		// -4 is the reply to every valid save in these tests.
		assertEquals("-4", save(0, "", backups.getPath(), src.getPath()));
		assertTrue(call("getSchedules").body.contains(src.getPath()));
		Listener listener = new Listener();
		listener.runSchedules();
		// Waiting more than a second gives the second backup its own timestamp folder. The second
		// run moves the unchanged a.txt out of the first backup and copies the changed b.txt, so
		// the first backup keeps only its old b.txt.
		Thread.sleep(1100);
		FileUtils.stringToFile(new File(src, "sub/b.txt"), "changed");
		listener.runSchedules();

		String list = call("getBackups", "0").body;
		// The reply is a JSON array of names. Stripping the [" and "] ends and splitting on ","
		// yields names whose four dash-separated parts are the folder levels under backups/0, the
		// same year/month/day/time layout the monthly test builds.
		String[] names = list.substring(2, list.length() - 2).split("\",\"");
		assertEquals(list, 2, names.length);
		String[] first = names[0].split("-");
		String[] second = names[1].split("-");
		String srcFolder = src.getPath() + "/";
		// Files are listed by full path and folders with a trailing slash.
		assertEquals("[\"" + srcFolder + "a.txt\",\"" + srcFolder + "sub/\"]",
				call("browseBackup", "0", first[0], first[1], first[2], first[3], srcFolder).body);
		File firstFolder = new File(backups, "0/" + names[0].replace('-', '/'));
		// Each backup mirrors the absolute source path inside its own timestamp folder.
		assertFalse(new File(firstFolder, src.getPath() + "/a.txt").exists());
		assertTrue(new File(firstFolder, src.getPath() + "/sub/b.txt").exists());
		assertTrue(call("getLog", "0", names[1].replace('-', '/')).body.contains("Moved: 0 MB (1 files)"));
		assertTrue(call("getLog", "0", names[0].replace('-', '/')).body.contains("Copied: 0 MB (2 files)"));

		// restore without a licence key: single files only, at most five
		File dst = WebApp.tempFolder("restore");
		FileUtils.stringToFile(new File(dst, "a.txt"), "mine");
		// Restoring over an existing a.txt keeps the old copy as "a (Backup).txt"; the reply is an
		// empty array.
		Reply reply = call("restore", "0", "true", first[0], first[1], first[2], first[3], dst.getPath(), srcFolder + "a.txt");
		assertEquals("[]", reply.body);
		assertEquals("one\n", FileUtils.fileToString(new File(dst, "a.txt")));
		assertEquals("mine\n", FileUtils.fileToString(new File(dst, "a (Backup).txt")));
		// Restoring a folder without a key is refused with a 500.
		reply = call("restore", "0", "true", first[0], first[1], first[2], first[3], dst.getPath(), srcFolder + "sub/");
		assertEquals(500, reply.status);
		assertTrue(reply.body.contains("Invalid License Key"));
		int refused = 0;
		// Four of these five single-file restores succeed and one is refused; together with the
		// earlier a.txt restore, that makes five granted.
		for (int i = 0; i < 5; i++)
			if (call("restore", "0", "false", second[0], second[1], second[2], second[3], dst.getPath(), srcFolder + "sub/b.txt").status == 500)
				refused++;
		assertEquals(1, refused);
		// The restore comes from the second backup, so b.txt holds the changed text.
		assertEquals("changed\n", FileUtils.fileToString(new File(dst, "b.txt")));

		assertEquals("true", call("deleteSchedule", "0").body);
		assertEquals("null", call("getBackups", "0").body);
	}

	@Test
	public void autoScheduleIsRevisedAndBackupsPastMaxNumAreDeleted() throws Exception {
		File auto = WebApp.tempFolder("auto");
		// With auto set to true, an interval of 0 and an empty start, one run rewrites the
		// schedule to a 30-minute interval starting at 10:xx today.
		Reply reply = call("saveSchedule", "1", "", "auto", "0", "5", "true", "0", "", auto.getPath(), src.getPath());
		assertEquals("-4", reply.body);
		Listener listener = new Listener();
		listener.runSchedules();
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(Listener.getPropertyFilePath(1))) {
			props.load(in);
		}
		assertEquals("true", call("deleteSchedule", "1").body);
		assertEquals("30", props.getProperty("schedule.interval"));
		assertTrue(props.getProperty("schedule.start").matches(new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " 10:\\d\\d"));
		// The first run made exactly one backup folder under auto/1.
		assertEquals(1, new File(auto, "1").list().length);

		File limited = WebApp.tempFolder("limited");
		String start = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
		// A kept count of 2 with three runs more than a second apart leaves only two backups.
		assertEquals("-4", call("saveSchedule", "2", "", "limited", "0", "2", "false", "1", start, limited.getPath(), src.getPath()).body);
		for (int i = 0; i < 3; i++) {
			Thread.sleep(1100);
			listener.runSchedules();
		}
		String list = call("getBackups", "2").body;
		assertEquals("true", call("deleteSchedule", "2").body);
		assertEquals(list, 2, list.split(",").length);
	}

	@Test
	public void everyDueScheduleRunsInOnePassAndOtherMonthsKeepTheirBackups() throws Exception {
		// When fewer than ten seconds of the minute remain, waits 11 s, so the start written as
		// the current minute and the run fall in the same minute.
		if (new SimpleDateFormat("ss").format(new Date()).compareTo("50") >= 0)
			Thread.sleep(11000);
		File monthly = WebApp.tempFolder("monthly");
		// Lays out 32 old backups for schedule 4, one per month starting January 2000, each on day
		// 15 except the last; m=31 gives 2002/08/20.
		for (int m = 0; m < 32; m++) {
			File old = new File(monthly, String.format("4/%d/%02d/%s/000000", 2000 + m / 12, m % 12 + 1, m < 31 ? "15" : "20"));
			old.mkdirs();
			FileUtils.stringToFile(new File(old, "backup.log"), "old");
		}
		SimpleDateFormat minute = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// 43200 minutes × 60000 ms is 30 days ago, one interval of schedule 4, so it is due now.
		String monthAgo = minute.format(new Date(System.currentTimeMillis() - 43200L * 60000));
		assertEquals("-4", call("saveSchedule", "3", "", "now", "0", "5", "false", "1", minute.format(new Date()), WebApp.tempFolder("now").getPath(), src.getPath()).body);
		assertEquals("-4", call("saveSchedule", "4", "", "monthly", "0", "100", "false", "43200", monthAgo, monthly.getPath(), src.getPath()).body);
		new Listener().runSchedules();
		String list = call("getBackups", "4").body;
		assertEquals("true", call("deleteSchedule", "3").body);
		assertEquals("true", call("deleteSchedule", "4").body);
		// 32 old backups plus one new one make 33. That means both due schedules ran in one pass
		// and a kept count of 100 pruned nothing from earlier months.
		assertEquals(list, 33, list.split(",").length);
	}

	@Test
	public void browseListsFoldersWithoutSystemOnes() throws Exception {
		File root = WebApp.tempFolder("browse");
		new File(root, "docs").mkdirs();
		new File(root, ".hidden").mkdirs();
		new File(root, "$RECYCLE").mkdirs();
		new File(root, "thumbs.db").mkdirs();
		FileUtils.stringToFile(new File(root, "file.txt"), "x");
		// Only docs is listed: the hidden folder, the $-prefixed folder, thumbs.db and the plain
		// file are all left out.
		assertEquals("[\"" + root.getPath() + "/docs\"]", call("browse", root.getPath(), "true", "true").body);
		assertFalse(call("browse", "/", "false", "false").body.contains("\"/dev\""));
	}

	@Test
	public void refusesBadCallsAndOtherHosts() throws Exception {
		// An unknown method, a non-numeric index and a wrong argument count each get 400.
		assertEquals(400, call("noSuchMethod").status);
		assertEquals(400, call("getBackups", "x").status);
		assertEquals(400, call("deleteSchedule", "1", "2").status);
		Assume.assumeTrue(InetAddress.getByName("::1").isReachable(1000));
		assertEquals(403, WebApp.postUrl(WebApp.url("[::1]", "/rpc/restored"), "method", "getSchedules").status);
	}
}
