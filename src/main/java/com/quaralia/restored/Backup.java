/*
 * Runs one scheduled backup: the constructor loads a per-schedule properties file, and startBackup
 * copies each source tree into a new yyyy/MM/dd/HHmmss folder under the backup root. Files whose
 * modification time matches the newest earlier backup are moved out of that backup instead of
 * copied, so older backups keep only files that later changed or vanished. Before copying, init
 * prunes old backups, keeping the latest per day and honouring a maximum count, and the copy step
 * deletes more while free space is short. Counters, the running free-space estimate, the
 * oldBackups list and three lazily opened log streams are shared by all these steps. At the end
 * the logs are closed, the temporary log becomes backup.log, and the schedule may be rewritten.
 */
package com.quaralia.restored;

import com.quaralia.util.MathUtils;
import com.quaralia.util.QuickSort;
import com.quaralia.util.StringUtils;
import com.quaralia.util.TraceUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.io.FileUtils;

/**
 * One instance serves one schedule index and can run repeatedly: init resets counters and
 * finishLogging nulls the log streams, while the deleted map persists across runs.
 */
public class Backup {

	public static final int MAX_NUM_SOURCES = 50;
	public static final int MAX_NUM_SCHEDULES = 5;
	
	/** Decides if the given File belongs to a system folder or file. */
	public static boolean filter(File file) {
		
		// Tests use the lowercased absolute path; indexOf(...) == 3 matches a name right after a
		// drive prefix of three characters, so "c:\windows\..." or "d:\windows" match, while Mac
		// tests compare whole top-level paths.
		String lcFilePath = file.getAbsolutePath().toLowerCase();

		// Windows

		if (
				lcFilePath.indexOf("windows") == 3

				|| lcFilePath.indexOf("winnt") == 3
				|| lcFilePath.indexOf("hiberfil.sys") == 3
				|| lcFilePath.indexOf("pagefile.sys") == 3
				|| lcFilePath.indexOf("system volume information") == 3
				|| file.getName().startsWith("$")

				|| lcFilePath.indexOf("config.msi") == 3
				|| lcFilePath.indexOf("autoexec.bat") == 3
				|| lcFilePath.indexOf("arcldr.exe") == 3
				|| lcFilePath.indexOf("arcsetup.exe") == 3
				|| lcFilePath.indexOf("io.sys") == 3
				|| lcFilePath.indexOf("msdos.sys") == 3
				|| lcFilePath.indexOf("ntdetect.com") == 3
				|| lcFilePath.indexOf("ntldr") == 3
				|| lcFilePath.indexOf("boot.ini") == 3
				|| lcFilePath.indexOf("bootsect.bak") == 3
				|| lcFilePath.indexOf("config.sys") == 3
				|| lcFilePath.endsWith("desktop.ini")
				|| lcFilePath.endsWith("thumbs.db")
				|| lcFilePath.indexOf("recycler") == 3
				|| lcFilePath.endsWith("ntuser.ini")
				
				|| lcFilePath.indexOf(".trashes") == 3

				|| lcFilePath.equals("c:\\boot")
				|| lcFilePath.equals("c:\\bootmgr")
				|| lcFilePath.contains("\\appdata\\local\\microsoft\\assistance\\")
				|| lcFilePath.contains("\\appdata\\local\\microsoft\\credentials\\")
				|| lcFilePath.contains("\\appdata\\local\\microsoft\\event viewer\\")
				|| lcFilePath.contains("\\appdata\\local\\microsoft\\feeds\\")
				|| lcFilePath.contains("\\appdata\\local\\microsoft\\internet explorer\\")
				|| lcFilePath.contains("\\appdata\\local\\microsoft\\media player\\")
				|| lcFilePath.contains("\\appdata\\local\\microsoft\\portable devices\\")
				|| lcFilePath.contains("\\appdata\\local\\microsoft\\windows media\\")
				|| lcFilePath.contains("\\appdata\\local\\microsoft\\windows sidebar\\")
				|| lcFilePath.contains("\\appdata\\local\\microsoft\\windows\\")
				|| lcFilePath.contains("\\appdata\\local\\temp\\")
				|| lcFilePath.contains("\\appdata\\local\\virtualstore\\")
				|| lcFilePath.contains("\\appdata\\local\\vmware\\")
				|| lcFilePath.contains("\\appdata\\local\\iconcache.db")
				|| lcFilePath.contains("\\appdata\\local\\d3d9caps.dat")
				|| lcFilePath.contains("\\appdata\\local\\gdipfontcachev1.dat")

				|| lcFilePath.contains("\\appdata\\local\\microsoft\\windows defender\\")

				|| lcFilePath.contains("\\application data\\microsoft\\internet explorer\\")
				|| lcFilePath.contains("\\application data\\microsoft\\html help\\")
				|| lcFilePath.contains("\\application data\\microsoft\\cryptneturlcache\\")
				|| lcFilePath.contains("\\application data\\microsoft\\media player\\")
				|| lcFilePath.contains("\\application data\\microsoft\\protect\\")
				|| lcFilePath.contains("\\application data\\microsoft\\systemcertificates\\")
				|| lcFilePath.contains("\\application data\\sun\\java\\")

				|| lcFilePath.contains("\\local settings\\temp\\")

				|| lcFilePath.contains("\\appdata\\roaming\\")
				|| lcFilePath.contains("\\appdata\\locallow\\")
				|| lcFilePath.contains("\\appdata\\local\\microsoft\\feeds cache")
				|| lcFilePath.contains("\\temporary internet files\\")
				
				|| lcFilePath.endsWith("ntuser.dat") 
				|| lcFilePath.contains("ntuser.dat.") 
				|| lcFilePath.endsWith("usrclass.dat")
				|| lcFilePath.contains("usrclass.dat.")
				
				|| lcFilePath.contains("{")
				|| lcFilePath.equals("c:\\programdata")
				|| lcFilePath.equals("c:\\users\\all users")
				|| lcFilePath.indexOf("perflogs") == 3

				// Mac

				|| lcFilePath.startsWith("/.")
				|| lcFilePath.equals("/desktop db")
				|| lcFilePath.equals("/desktop df")
				|| lcFilePath.equals("/network")
				|| lcFilePath.equals("/volumes")
				|| lcFilePath.equals("/dev")
				|| lcFilePath.equals("/cores")
				|| lcFilePath.equals("/net") 
				|| lcFilePath.startsWith("/mach")
				|| lcFilePath.equals("/system") 

				|| file.getName().equals(".Trash") 
				|| file.getName().equals(".DS_Store")
				|| file.getName().equals(".localized")
		) {
			// A match on any single test excludes the entry; since copy then returns early, an
			// excluded folder drops its whole subtree.
			return true;
		}

		return false;
	}
        	
    /**
     * Epoch milliseconds, rounded down to a whole minute by the constructor; falls back to two
     * minutes after construction when schedule.start cannot be parsed.
     */
    private long scheduleStart = 0;
	private String scheduleStartString = "";
	/**
	 * Minutes between runs; the constructor never leaves it at zero or below, defaulting to 2.
	 */
	private int scheduleInterval = -1;
	/**
	 * When true, reviseSchedule rewrites schedule.start and schedule.interval after each run;
	 * forced true whenever the start or interval cannot be read.
	 */
	private boolean autoSchedule = true;
	/**
	 * Appended as a subfolder to backup.path and passed to Listener when the schedule is revised.
	 */
	private int scheduleIndex = 0;
	private String licenseKey = "";
	
	private long created;
	/** Full path to the property file specific to this backup. */
	private String propertyFilePath;
	
	/**
	 * Used as a set of backup folders removed by this instance; setPreviousBackups skips any
	 * folder listed here even if part of it is still on disk, so a failed deletion is not picked
	 * up again.
	 */
	private Hashtable<File, File> deleted = new Hashtable<File, File>(); 
	
	/** Backups found under backupRoot. */
	private Vector<File> oldBackups; 
	
	/** This is where the backups will be created. */
	private File backupRoot;

	/** The backup folder. This has the actual date and time of the backup. */
	private File rootDst = null;
	
	/** The previous backup folder. This has the actual date and time of the last backup. */
	private File rootPrv = null;
	
	/** Source folders and files to be backed up. */
	private Vector<File> src = new Vector<File>();
	
	/** Total size of files copied as part of this backup. */
	private long totalSizeCopied;
	
	/** Total size of files moved as part of this backup. */
	private long totalSizeMoved;
	
	/** Total size of files deleted as part of this backup. */
	private long totalSizeDeleted;
	
	/** Total size of files copied or moved as part of this backup. */
	private long totalSize;
	
	/** Total number of files copied as part of this backup. */
	private int totalFilesCopied;
	
	/** Total number of files moved as part of this backup. */
	private int totalFilesMoved;
	
	/** Total number of files deleted as part of this backup. */
	private int totalFilesDeleted;
	
	/** Total number of folders deleted as part of this backup. */
	private int totalFoldersDeleted;
	
	/** Total number of files copied or moved as part of this backup. */
	private int totalFiles;
	
	/** Total number of folders scanned as part of this backup. */
	private int totalFolders;
	
	/** Limitation for the minimum amount of free disk space. */
	private long minFreeSpace = 0;
	
	/** The free disk space as the backup progresses. */
	private long freeSpace;	
	
	private String backupName = null;
	/**
	 * Set by stopBackup and checked at the start of every copy and remove call, so the recursion
	 * unwinds without new work once it is set.
	 */
	private boolean stop;
	/**
	 * start and end are 0 until a run begins and ends; getDuration and isRunning derive their
	 * answers from which of them is still 0.
	 */
	private long start;
	private long end;
	/**
	 * Used when backup.maxNum is missing or unparsable; the constructor raises any value below 1
	 * to 1.
	 */
	private int maxNumBackups = 100000;
	
	/** Entries from the configuration file. This is used for schedules. */
	private Properties props;
	
	/**
	 * True only when every source equals a filesystem root; copy then also skips program-files
	 * folders and the listed top-level Unix folders.
	 */
	private boolean isRootBackup;
	/**
	 * The stream and file fields below are opened on the first entry of each log and cleared by
	 * finishLogging, so each run starts fresh files.
	 */
	private FileOutputStream copyFos = null;
	private FileOutputStream moveFos = null;
	private FileOutputStream backupFos = null;
	private PrintStream copyOut = null;
	private PrintStream moveOut = null;
	private PrintStream backupOut = null;
	private File copyLogFile = null;
	private File moveLogFile = null;

	/** Backup log will be gradually written to this log. At the end of backup, this will be renamed to backup.log. */
	private File tempBackupLogFile = null; 
	
	/**
	 * Static, so it is chosen once and every instance revises its schedule to the same minute past
	 * 10.
	 */
	private static String randomMinuteString = null;
	
	/**
	 * A missing properties file throws; every other bad or missing setting is logged through
	 * errorLog and leaves its field at the default.
	 */
	public Backup(String propertyFilePath, int scheduleIndex) throws FileNotFoundException, IOException {

		this.propertyFilePath = propertyFilePath;
		this.scheduleIndex = scheduleIndex;
		this.created = System.currentTimeMillis();

		props = new Properties();
		try (FileInputStream in = new FileInputStream(propertyFilePath)) {
			props.load(in);
		}

		// Source folders and files.
		
		String tempSrcPath;
		// Reads src.0.path, src.1.path and so on, stopping at the first missing index, so src.0
		// and src.2 without src.1 yields only src.0; a path that does not exist is logged and
		// skipped but still advances the index.
		for (int i = 0; (tempSrcPath = props.getProperty("src." + i + ".path")) != null; i++) {
			File tempSrc = new File(tempSrcPath);
			if (tempSrc.exists()) {
				src.add(tempSrc);
			}
			else {
				errorLog("src." + i + ".path=" + tempSrcPath + " does not exist.");
			}
		}
		
		// Root folder where the backups will be created.
		
		String tempBackupPath = props.getProperty("backup.path");
		if (tempBackupPath != null && !tempBackupPath.equals("")) {
			// A separate subfolder per schedule keeps schedules apart: backup.path "/bk" with
			// index 2 becomes "/bk" + StringUtils.FS + "2".
			backupRoot = new File(tempBackupPath + StringUtils.FS + scheduleIndex);
			backupRoot.mkdirs();
			if (!backupRoot.exists()) {
				errorLog("backup.path=" + tempBackupPath + " does not exist.");
			}
			else {
				if (backupRoot.isFile()) {
					errorLog("backup.path=" + tempBackupPath + " is not a directory.");
				}
			}
		}
		else {
			errorLog("backup.path property is not set in the configuration file.");
		} 
		
		// Minimum disk space to leave free. Backup will start deleting older files 
		// to make room for the new files. 
		
		try {
			// The setting is in megabytes; the 1024L factors force long arithmetic, so 4096
			// becomes 4294967296 bytes without int overflow. A missing property makes parseInt
			// throw NumberFormatException, leaving 0.
			this.minFreeSpace = Integer.parseInt(props.getProperty("backup.minFreeSpace")) * 1024L * 1024L;
		}
		catch (NumberFormatException e) {}
		
		// Auto-schedule
		
		try {
			// A missing property yields null and the caught NullPointerException keeps the default
			// true; any value other than "1" turns it off.
			autoSchedule = props.getProperty("schedule.auto").equals("1");
		} catch (NullPointerException e) {}
		
		// License key
		
		licenseKey = props.getProperty("license.key");
		
		// Backup schedule start time.
		
		scheduleStartString = props.getProperty("schedule.start");
		// Parsing a missing value also throws, which the catch below treats like a malformed one.
		SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
		try {
			Date date = inputFormat.parse(scheduleStartString);
			scheduleStart = date.getTime();
		}
		catch (Exception e) {
			// Whether parsed or defaulted, the start is then cut to a whole minute, e.g. 125500 ms
			// loses 125500 % 60000 = 5500 and becomes 120000.
			scheduleStart = System.currentTimeMillis() + (2 * 60 * 1000);
			autoSchedule = true;
		}
		
		// Round down to a minute 0 seconds 
		
		scheduleStart -= (scheduleStart % 60000);
		
		// Backup schedule interval in minutes	

		try {
			// A missing or non-numeric value, or one of zero or less, gives 2 minutes and enables
			// auto-scheduling.
			scheduleInterval = Integer.parseInt(props.getProperty("schedule.interval"));
		}
		catch (Exception e) {
			scheduleInterval = 2; 
			autoSchedule = true;
		}
		
		if (scheduleInterval <= 0) {
			scheduleInterval = 2;
			autoSchedule = true;
		}
		
		// Random minute used when revising the schedule start.
		
		if (randomMinuteString == null) {
			// Values below 10 get a leading zero so the revised start reads as a two-digit minute,
			// e.g. 7 becomes "07".
			int randomMinute = MathUtils.randomizer(60);
			randomMinuteString = String.valueOf(randomMinute);
			if (randomMinute < 10) {
				randomMinuteString = "0" + randomMinute;
			}
		}
		
		// Backup name
		
		backupName = props.getProperty("backup.name");
		if (backupName == null) {
			backupName = "Unknown";
			errorLog("backup.name property is not set in the configuration file.");
		}
		
		// Limit the number of most recent backups.
		
		try {
			maxNumBackups = Integer.parseInt(props.getProperty("backup.maxNum"));
		}
		catch (Exception e) {}
		
		// Zero or negative limits become 1, so init always leaves room for the new backup.
		if (maxNumBackups <= 1) {
			maxNumBackups = 1;
		}
	}

	/**
	 * Rebuilds oldBackups by walking year, month, day and time folders, sorting each level with
	 * QuickSort.sort; listFiles returns null for plain files, so stray files at those levels are
	 * skipped.
	 */
	private void setPreviousBackups() {
		
		oldBackups = new Vector<File>();
		
		File[] years = backupRoot.listFiles();
		if (years != null) {
			
			years = QuickSort.sort(years);

			for (File year : years) {
				File[] months = year.listFiles();
				if (months != null) {
					
					months = QuickSort.sort(months);

					for (File month : months) {
						File[] days = month.listFiles();
						if (days != null) {
							
							days = QuickSort.sort(days);

							for (File day : days) {
								File[] times = day.listFiles();
								if (times != null) {
									
									times = QuickSort.sort(times);
									
									for (File time : times) {
										File backupLog = new File(time, "backup.log");
										// Only folders holding backup.log count; the current run's
										// folder lacks it until finishLogging renames the
										// temporary log, so it is not treated as an earlier
										// backup.
										if (time.isDirectory() && backupLog.exists()) {
											if (!deleted.containsKey(time)) {
												oldBackups.add(time);
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		
		// rootPrv is the last entry; with none found every file is copied rather than moved.
		rootPrv = null;
		if (oldBackups.size() > 0) {
			rootPrv = oldBackups.lastElement();
		}
	}

	/**
	 * Resets per-run state, then prunes: first the one-per-day rule, then oldest backups until
	 * fewer than maxNumBackups remain, so with a limit of 3 and 3 existing, one is deleted to make
	 * room for this run.
	 */
	private void init() {
		
		rootDst = null;
		
		totalSizeCopied = 0;
		totalSizeMoved = 0;
		totalSizeDeleted = 0;
		totalSize = 0;
		totalFilesCopied = 0;
		totalFilesMoved = 0;
		totalFilesDeleted = 0;
		totalFoldersDeleted = 0;
		totalFiles = 0;
		totalFolders = 0;
		stop = false;
		start = 0;
		end = 0;
		// Measured before pruning; remove adds the lengths of deleted files back to this estimate
		// instead of re-reading the disk.
		freeSpace = getUsableSpace();
		
		if (backupRoot == null || !backupRoot.exists() || !backupRoot.isDirectory()) {
			return;
		}

		deleteReduntantBackups();

		// Each call drops one entry even if its files cannot be deleted, because the folder is
		// recorded in deleted, so the loop ends.
		while (oldBackups.size() >= maxNumBackups) {
			deleteOldestBackup("Maximum number of backups of " + maxNumBackups + " reached.");
		}

	}
	
	/**
	 * Returns 0 when the backup root is not set or missing.
	 */
	public long getUsableSpace() {
		if (backupRoot != null && backupRoot.exists()) {
			return backupRoot.getUsableSpace();
		}
		return 0;
	}
	
	/**
	 * Runs synchronously: init, copy every source, finish the logs, then revise the schedule; with
	 * no usable backup root only a console message is printed, though the schedule is still
	 * revised.
	 */
	public void startBackup() {
		
		start = System.currentTimeMillis();
		init();
		
		if (backupRoot != null && backupRoot.exists() && backupRoot.isDirectory()) {

			if (src.size() > 0) {
		
				// Uses local time, so a run at 14:05:09 writes into .../dd/140509.
				SimpleDateFormat folderNameFormat = new SimpleDateFormat("yyyy" + StringUtils.FS + "MM" + StringUtils.FS + "dd" + StringUtils.FS + "HHmmss");
				rootDst = new File(backupRoot, folderNameFormat.format(new Date()));
				
				// Create the folder.
				rootDst.mkdirs();
				if (!rootDst.exists()) {
					// Thrown as an Error, so finishLogging and reviseSchedule are skipped for this
					// run.
					throw new Error("Error creating " + rootDst.getAbsolutePath());
				}
				
				// For example, sources C:\ and D:\ keep this true, while C:\ with C:\Users sets it
				// false.
				isRootBackup = true;
				File[] roots = File.listRoots();
				for (File srcFile : src) {
					boolean foundInRoots = false;
					for (File rootFile : roots) {
						if (srcFile.equals(rootFile)) {
							foundInRoots = true;
							break;
						}
					}
					if (!foundInRoots) {
						isRootBackup = false;
						break;
					}
				}
				progressLog("isRootBackup=" + isRootBackup);
				
				for (int i = 0; i < src.size(); i++) {
					// Colons are removed so a drive path such as C:\Users\a maps to C\Users\a
					// under rootDst; the same relative path is looked up under rootPrv.
					String path = StringUtils.replace(src.elementAt(i).getAbsolutePath(), ":", "");
					File dst = new File(rootDst, path);
					File prv = rootPrv;
					if (prv != null) {
						prv = new File(prv, path);
					}
					
					progressLog("Copying " + src.elementAt(i).getAbsolutePath());
					copy(src.elementAt(i), dst, prv);
				}
			}
		}
		else {
			System.out.println("Backup.path does not exist. Network resource or USB device might be unavailable. [backupRoot=" + (backupRoot == null ? null : backupRoot.getAbsolutePath()) + "]");
		}
		
		end = System.currentTimeMillis();
		
		// Megabyte figures use integer division, so 1572864 bytes shows as 1 MB.
		String completed = 
			"Copied: " + StringUtils.formatNumber(String.valueOf(totalSizeCopied / 1024 / 1024)) + " MB (" + StringUtils.formatNumber(String.valueOf(totalFilesCopied)) + " files)" + StringUtils.NL 
			+ "Moved: " + StringUtils.formatNumber(String.valueOf(totalSizeMoved / 1024 / 1024)) + " MB (" + StringUtils.formatNumber(String.valueOf(totalFilesMoved)) + " files)" + StringUtils.NL
			+ "Deleted: " + StringUtils.formatNumber(String.valueOf(totalSizeDeleted / 1024 / 1024)) + " MB (" + StringUtils.formatNumber(String.valueOf(totalFilesDeleted)) + " files, " + StringUtils.formatNumber(String.valueOf(totalFoldersDeleted)) + " folders)" + StringUtils.NL
			+ "Scanned: " + StringUtils.formatNumber(String.valueOf(totalSize / 1024 / 1024)) + " MB (" + StringUtils.formatNumber(String.valueOf(totalFiles)) + " files, " + StringUtils.formatNumber(String.valueOf(totalFolders)) + " folders)" + StringUtils.NL
			+ "Completed in " + getDurationString() + "."
		;
		
		finishLogging(completed);
		
		reviseSchedule();
	}
	
	/**
	 * Sets the next start to today at 10:<random minute> and picks an interval from the run time:
	 * with no moves, a 10-minute run (600000 ms) gives 60; with moves, a 50-second run gives 30;
	 * an unavailable backup root gives 1 minute.
	 */
	private void reviseSchedule() {

		if (!autoSchedule) {
			return;
		}
		
		// The file is located through Listener by schedule index rather than through
		// propertyFilePath; if it is gone nothing is saved.
		File propFile = new File(Listener.getPropertyFilePath(scheduleIndex));
		if (!propFile.exists()) {
			return;
		}
		
		long duration = getDuration();
		String revisedStart;
		int revisedInterval;
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		revisedStart = sdf.format(new Date()) + " 10:" + randomMinuteString;
		
		// The revised interval depends on whether any files were moved
		// and on how long the backup took.
		
		if (backupRoot != null && backupRoot.exists() && backupRoot.isDirectory()) {
			if (totalFilesMoved == 0) {
				if (duration < 300000) {
					revisedInterval = 30;
				}
				else if (duration < 900000) {
					revisedInterval = 60;
				}
				else {
					revisedInterval = 120;
				}
			}
			else {
				if (duration < 40000) {
					revisedInterval = 20;
				}
				else if (duration < 90000) {
					revisedInterval = 30;
				}
				else if (duration < 180000) {
					revisedInterval = 60;
				}
				else if (duration < 360000) {
					revisedInterval = 120;
				}
				else if (duration < 600000) {
					revisedInterval = 180;
				}
				else {
					revisedInterval = 1440;
				}
			}
		}
		else {
			// Check again in a minute.
			revisedInterval = 1; 
		}

		props.setProperty("schedule.start", revisedStart);
		props.setProperty("schedule.interval", String.valueOf(revisedInterval));

		// Only props changes; this instance's scheduleStart and scheduleInterval fields keep their
		// old values.
		Listener.save(props, scheduleIndex);
	}

	/**
	 * The flag stays set until init clears it at the next startBackup.
	 */
	public void stopBackup() {
		errorLog("Backup stopped by user.");
		stop = true;
	}
	
	/** Returns true if deleted. */
	private boolean deleteOldestBackup(String reason) {
		setPreviousBackups();  
		
		if (oldBackups.size() == 0) {
			return false;
		}
		
		//	Delete the oldest backup.
		File oldest = oldBackups.firstElement();
		if (rootDst != null && oldest.getAbsolutePath().equals(rootDst.getAbsolutePath())) {
			return false;
		}
		
		progressLog("Deleting oldest backup " + oldest.getAbsolutePath() + ": " + reason);
		// Recorded before removal so a partly deleted folder is left out of later scans.
		deleted.put(oldest, oldest);
		remove(oldest);
		if (oldest.exists()) {
			this.errorLog("Problem deleting oldest backup at " + oldest.getAbsolutePath() + ".");
		}
		else {
			
			// Removes the emptied day folder and, going up, its month and year folders if they end
			// up empty too.
			deleteEmptyBackupFolders(oldest.getParentFile());
			
		}
		// Keeps oldBackups in step without another scan, so callers looping on its size see it
		// shrink.
		oldBackups.remove(0);
		
		return true;
	}
	
	/**
	 * Walks backups newest first, keeping every backup of the newest day and the first one met,
	 * which is the latest, of each other day; further backups of that day are deleted only when at
	 * least 30 positions from the end.
	 */
	private void deleteReduntantBackups() {
		
		setPreviousBackups();
		if (oldBackups.size() == 0) {
			return;
		}
		
		// The most recent backup.
		File latestBackup;
		
		String latestDay = "";
		String prevBackupDay = "";
		
		// It is enough to keep one copy of the backups created on a particular date.
		// Keep the backup taken the latest on that date.
		
		for (int i = oldBackups.size() - 1; i >= 0; i--) {
			if (i == oldBackups.size() - 1) {
				latestBackup = oldBackups.elementAt(i);
				latestDay = latestBackup.getParentFile().getPath();
			}
			
			File backup = oldBackups.elementAt(i);
			// The day is its whole yyyy/MM/dd folder, so the same day of another month differs.
			String backupDay = backup.getParentFile().getPath();

			// Keep the latest backup.
			if (backupDay.equals(latestDay)) {
				continue;
			}

			// First backup encountered for this day.
			if (!prevBackupDay.equals(backupDay)) {

				prevBackupDay = backupDay;
				continue;
			}

			// Not a backup for this day we are processing.
			if (!backupDay.equals(prevBackupDay)) {
				continue;
			}
			
			// Only delete backups at least 30 positions older than the most recent one.
			if (oldBackups.size() - 30 < i) {
				continue;
			}
			
			progressLog("Deleting " + backup.getAbsolutePath() + ".");
			deleted.put(backup, backup);
			remove(backup);
			if (backup.exists()) {
				this.errorLog("Problem deleting backup at " + backup.getAbsolutePath() + ".");
			}
			else {
				
				deleteEmptyBackupFolders(backup.getParentFile());
				
			}
			
		}
		
		// Rescans so oldBackups and rootPrv exclude what was just deleted.
		setPreviousBackups();
	}

	/** If the input File is a backup folder, it is recursively deleted 
	 * if it has no files under it. */
	private void deleteEmptyBackupFolders(File file) {
		
		// Climbs upward deleting empty folders and stops at the first folder whose name is not an
		// integer, that cannot be listed, or that still has entries.
		if (file == null) {
			return;
		}
		
		try {
			Integer.parseInt(file.getName());
		}
		catch (Exception e) {
			return;
		}

		File[] files = file.listFiles();
		if (files == null || files.length != 0) {
			return;
		}

		file.delete();
		deleteEmptyBackupFolders(file.getParentFile());
	}
	
	/**
	 * Checks run in order: stop flag, vanished source, source inside the backup root, excluded
	 * entries, unreadable source, then folder or file. Each early return deletes dst when it is a
	 * folder the caller pre-created, which only succeeds while it is empty.
	 */
	private void copy(File src, File dst, File prv) {
		if (stop) {
			return;
		}
		try {

			if (!src.exists()) { 
				if (dst.exists() && dst.isDirectory()) {
					dst.delete();
				}
				progressLog(src.getAbsolutePath() + " does not exist. File was probably deleted during the copy operation. This is nothing to worry about.");
				return;
			}
			
			// Adding a separator to both sides stops a prefix false match, e.g. a source /bk/10 is
			// not treated as inside a backup root /bk/1.
			if ((src.getAbsolutePath() + StringUtils.FS).startsWith(backupRoot.getAbsolutePath() + StringUtils.FS)) {
				if (dst.exists() && dst.isDirectory()) {
					dst.delete();
				}
				progressLog("Skipping " + src.getAbsolutePath() + ", because it is under backupRoot.");
				return;
			}
			
			String lcSrc = src.getAbsolutePath().toLowerCase();

			if (
				filter(src)
				|| (isRootBackup 
					&& (
						lcSrc.indexOf("program files") == 3 
						|| lcSrc.equals("/library") 
						|| lcSrc.equals("/bin")
						|| lcSrc.equals("/etc")
						|| lcSrc.equals("/home")
						|| lcSrc.equals("/opt")
						|| lcSrc.equals("/private")
						|| lcSrc.equals("/sbin")
						|| lcSrc.equals("/tmp")
						|| lcSrc.equals("/usr")
						|| lcSrc.equals("/var")
						|| lcSrc.equals("/applications")
						|| lcSrc.equals("/developer")
					)
				)
			) {

				if (dst.exists() && dst.isDirectory()) {
					dst.delete();
				}
				progressLog("Skipping system file: " + src.getAbsolutePath());
				return;
			}

			if (!src.canRead()) {
				if (dst.exists() && dst.isDirectory()) {
					dst.delete();
				}
				errorLog("Do not have read access to " + src.getAbsolutePath());
				return;
			}

			// The folder's own length also feeds the scanned total.
			if (src.isDirectory()) {
				
				long srcLength = src.length();
				totalSize += srcLength;
				totalFolders++;

				File[] files = src.listFiles();
				if (files == null) {
					if (dst.exists() && dst.isDirectory()) {
						dst.delete();
					}
					errorLog("Cannot list files from " + src.getAbsolutePath());
					return;
				}

				for (File srcNew : files) {
					File prvNew = null;
					if (prv != null) {
						prvNew = new File(prv, srcNew.getName());
					}
					File dstNew = new File(dst, srcNew.getName());

					// Create immediate folders.
					if (srcNew.isDirectory() && !filter(srcNew)) {
						dstNew.mkdirs();
					}
					copy(srcNew, dstNew, prvNew);
				}
			}
			else {
				
				// A file counts as unchanged when its modification time matches within two
				// seconds; size is not compared.
				if (prv != null && prv.exists() && lastModifiedIsEqual(src, prv)) {
					// Move the file.
					move(src, prv, dst);
				}
				else {
					// Copy the file.
					copy(src, dst);
				}
			}

		} catch (Throwable t) {
			// Catching Throwable keeps one failing entry from ending the walk of its siblings.
			errorLog(t);
		}
	}
	
	/**
	 * Builds "_x" + sum of the name's char codes + extension, e.g. "ab.txt" sums
	 * 97+98+46+116+120+116 = 593 and gives "_x593.txt", counting up while that name is taken; a
	 * leading-dot name gets no extension.
	 */
	private File tinyFile(File file) {
		// Split off the extension
		String name = file.getName();
		String ext = "";
		int lastDotIndex = name.lastIndexOf(".");
		if (lastDotIndex > 0) {
			ext = name.substring(lastDotIndex);
		}
		
		// Generate sum of char values of name
		int sum = 0;
		for (int i = 0; i < name.length(); i++) {
			sum += name.charAt(i);
		}
		
		// Short name that does not collide with an existing file.
		File tiny = new File(file.getParentFile(), "_x" + sum + ext);
		while (tiny.exists()) {
			sum++;
			tiny = new File(file.getParentFile(), "_x" + sum + ext);
		}
		return tiny;
	}

	/**
	 * On Windows, destination paths over 255 characters get a short name, recorded as "short =
	 * original" in _x.log in the same folder; returns true only after length and modification time
	 * have been verified.
	 */
	private boolean copy(File sourceFile, File destFile) throws IOException {
		
		if (System.getProperty("os.name").startsWith("Windows") && destFile.getAbsolutePath().length() > 255) {
			File tiny = tinyFile(destFile);
			if (tiny.getAbsolutePath().length() > 255) {
				errorLog("File name is too long for " + destFile.getAbsolutePath() + ". Cannot copy " + sourceFile.getAbsolutePath() + ". tinyFile algorithm did not work either.");
				return false;
			}
			
			progressLog("File name is too long for " + destFile.getAbsolutePath() + ". Using a shorter name instead: " + tiny.getAbsolutePath());

			File tinyLog = new File(destFile.getParentFile(), "_x.log");
			FileOutputStream tinyFos = null;
			PrintStream tinyOut = null;
			try {
				tinyFos = new FileOutputStream(tinyLog, true);
				tinyOut = new PrintStream(tinyFos);
				tinyOut.println(tiny.getName() + " = " + destFile.getName());
			}
			catch (Exception e) {
				errorLog("Could not create log file for tiny file " + tiny.getAbsolutePath() + ".");
			}
			finally {
				try {
					if (tinyOut != null) {
						tinyOut.close();
					}
					if (tinyFos != null) {
						tinyFos.close();
					}
				}
				catch (Exception e) {
					errorLog(e);
				}
			}
			
			destFile = tiny;
		}
		
		long srcLength = sourceFile.length();

		// Delete the oldest backup to make room
		while (oldBackups.size() > 0 && freeSpace - srcLength <= minFreeSpace) {
			// The following may fail if the oldest backup is currently being created.
			if (!deleteOldestBackup("Minimum free space limit of " + StringUtils.formatNumber(String.valueOf(minFreeSpace / 1024 / 1024)) + " MB reached.")) {
				errorLog("There is not enough disk space.");
				return false;
			}
		}
		
		destFile.getParentFile().mkdirs();
		if (!destFile.getParentFile().exists()) {
			errorLog("Could not create " + destFile.getParentFile().getAbsolutePath());
			return false;
		}

		// Commons IO copyFile keeps the source's modification date by default, which the check
		// further down verifies.
		FileUtils.copyFile(sourceFile, destFile);

		if (!destFile.exists()) {
			errorLog("Could not copy " + destFile.getAbsolutePath());
			return false;
		}

		// A length mismatch means an incomplete copy; the partial file is deleted so it is not
		// mistaken for a good one next run.
		if (destFile.length() != sourceFile.length()) {
			errorLog("Corrupt file copy: " + destFile.getAbsolutePath());

			if (!destFile.delete()) {
				errorLog("Could not delete corrupt version of " + destFile.getAbsolutePath());
			}
			return false;
		}

		if (!lastModifiedIsEqual(sourceFile, destFile)) {
			errorLog("Could not set last modified for " + destFile.getAbsolutePath());
			errorLog("\tsrc: " + sourceFile.getAbsolutePath() + " --> " + sourceFile.lastModified());
			errorLog("\tdst: " + destFile.getAbsolutePath() + " --> " + destFile.lastModified());
			return false;
		}

		copyLog(destFile);
		totalSizeCopied += srcLength;
		totalSize += srcLength;
		// freeSpace is a running estimate reduced by each copy rather than re-read from the disk.
		freeSpace -= srcLength;
		totalFilesCopied++;
		totalFiles++;
		return true;
	}

	/** Move the file from a previous backup to the current backup 
	 * instead of copying. This method returns true if it was 
	 * able to move rather than copy. */
	private boolean move(File src, File prv, File dst) throws IOException { 
		
		if (System.getProperty("os.name").startsWith("Windows") && dst.getAbsolutePath().length() > 255) {
			File tiny = tinyFile(dst);
			if (tiny.getAbsolutePath().length() > 255 || tiny.exists()) {
				errorLog("File name is too long for " + dst.getAbsolutePath() + ". Cannot move " + prv.getAbsolutePath() + ". tinyFile algorithm did not work either.");
				return false;
			}
			
			progressLog("File name is too long for " + dst.getAbsolutePath() + ". Using a shorter name instead: " + tiny.getAbsolutePath() + ".");

			File tinyLog = new File(dst.getParentFile(), "_x.log");
			FileOutputStream tinyFos = null;
			PrintStream tinyOut = null;
			try {
				tinyFos = new FileOutputStream(tinyLog, true);
				tinyOut = new PrintStream(tinyFos);
				tinyOut.println(tiny.getName() + " = " + dst.getName());
			}
			catch (Exception e) {
				errorLog("Could not create log file for tiny file " + tiny.getAbsolutePath() + ".");
			}
			finally {
				try {
					if (tinyOut != null) {
						tinyOut.close();
					}
					if (tinyFos != null) {
						tinyFos.close();
					}
				}
				catch (Exception e) {
					errorLog(e);
				}
			}
			
			dst = tiny;
		}

		dst.getParentFile().mkdirs();
		
		boolean successfulMove = prv.renameTo(dst);
		if (!successfulMove) {
			successfulMove = prv.renameTo(dst);
		}
		if (!successfulMove) {
			if (copy(src, dst)) {
				progressLog("Could not move " + prv.getAbsolutePath() + " to " + dst.getAbsolutePath() + ", but copied it instead.");
				return false;
			}
			else {
				errorLog("Could not move " + prv.getAbsolutePath() + " to " + dst.getAbsolutePath()); 
			}
		}
		
		// Restores the source's modification time on the moved or copied file.
		dst.setLastModified(src.lastModified());
		
		if (!lastModifiedIsEqual(src, dst)) {
			errorLog("Could not set last modified for " + dst.getAbsolutePath());
			errorLog("\tsrc: " + src.getAbsolutePath() + " --> " + src.lastModified());
			errorLog("\tdst: " + dst.getAbsolutePath() + " --> " + dst.lastModified());
		}

		// Only a rename counts as a move; the fallback copy was already counted by copy.
		if (successfulMove) {
			long dstLength = dst.length();
			totalSizeMoved += dstLength;
			totalSize += dstLength;
			totalFilesMoved++;
			totalFiles++;
			moveLog(prv);
		}
		
		// Delete the parent folder if it is empty.
		File parent = prv.getParentFile();
		if (parent.list().length == 0) {
			remove(parent);
		}
		
		return true;
	}
	
	/** Returns true if the dst file's last modified date is the same 
	 * as src file's. Some file systems only keep the time in seconds, 
	 * dropping the millisecond portion. */
	private boolean lastModifiedIsEqual(File src, File dst) {
		long dstLM = dst.lastModified();
		long srcLM = src.lastModified();
		if (dstLM != srcLM) {
			if (dstLM % 1000 == 0  || srcLM % 1000 == 0) {
				long diff = srcLM - dstLM;
				// If time difference is less than 2 seconds.
				if ((diff < 0 && diff > -2000) || (diff > 0 && diff < 2000)) {
					return true;
				}
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Appends to move.log inside the previous backup, listing paths relative to rootPrv, so that
	 * backup records which files left it.
	 */
	private void moveLog(File src) {
		try {
			if (moveLogFile == null) {
				moveLogFile = new File(rootPrv, "move.log");
			}
			if (moveFos == null) {
				moveFos = new FileOutputStream(moveLogFile, true);
			}
			if (moveOut == null) {
				moveOut = new PrintStream(moveFos);
			}

			String entry = StringUtils.replace(src.getAbsolutePath(), rootPrv.getAbsolutePath(), "");
			moveOut.println(entry);

		} catch (Exception ex) {
			System.out.println("Error outputting to move.log.");
			ex.printStackTrace();
		}
	}
		
	/**
	 * Appends to copy.log inside the new backup, listing paths relative to rootDst.
	 */
	private void copyLog(File src) {
		try {
			if (copyLogFile == null) {
				copyLogFile = new File(rootDst, "copy.log");
			}
			if (copyFos == null) {
				copyFos = new FileOutputStream(copyLogFile, true);
			}
			if (copyOut == null) {
				copyOut = new PrintStream(copyFos);
			}

			String entry = StringUtils.replace(src.getAbsolutePath(), rootDst.getAbsolutePath(), "");
			copyOut.println(entry);

		} catch (Exception ex) {
			System.out.println("Error outputting to copy.log.");
			ex.printStackTrace();
		}
	}
	
	/**
	 * Does nothing while there is no usable backup root; the file is opened in append mode, so an
	 * existing temp_backup.log is extended.
	 */
	private void backupLog(String message) {
		if (backupRoot == null || !backupRoot.exists() || !backupRoot.isDirectory()) {
			return;
		}
			
		try {
			if (tempBackupLogFile == null) {
				// While rootDst is still null, as during init() deletions or constructor errors,
				// the log starts in backupRoot, on the same drive as rootDst. Once opened, the same
				// stream is reused for the rest of the run and is renamed to rootDst/backup.log at
				// the end.
				tempBackupLogFile = new File(rootDst != null ? rootDst : backupRoot, "temp_backup.log");
			}
			if (backupFos == null) {
				backupFos = new FileOutputStream(tempBackupLogFile, true);
			}
			if (backupOut == null) {
				backupOut = new PrintStream(backupFos);
			}
			backupOut.println(message);

		} catch (Exception ex) {
			System.out.println("Error outputting to temp_backup.log.");
			ex.printStackTrace();
		}
	}
	
	/**
	 * The rename to backup.log is what lets setPreviousBackups count this run as a finished
	 * backup.
	 */
	private void finishLogging(String completed) {
		if (backupRoot == null || !backupRoot.exists() || !backupRoot.isDirectory()) {
			return;
		}
		
		backupLog(completed);
		closeLog(copyOut, copyFos, copyLogFile);
		closeLog(moveOut, moveFos, moveLogFile);
		closeLog(backupOut, backupFos, tempBackupLogFile);
		
		if (tempBackupLogFile.exists()) {
			File orgBackupLog = new File(rootDst, "backup.log");
			tempBackupLogFile.renameTo(orgBackupLog);
		}
			
		// Clearing the fields makes the next run open new log files in its own folders.
		copyOut = null;
		copyFos = null;
		copyLogFile = null;
		moveOut = null;
		moveFos = null;
		moveLogFile = null;
		backupOut = null;
		backupFos = null;
		tempBackupLogFile = null;
	}

	private void closeLog(PrintStream out, FileOutputStream fos, File logFile) {
		if (out != null) {
			out.close();
		}
		if (fos != null) {
			try {
				fos.close();
			} catch (Exception ex) {
				System.out.println("Could not close PrintStream.");
				ex.printStackTrace();
			}
		}
	}
	
	private void errorLog(String message) {
		// "[ERROR]    " and "[PROGRESS] " are both 11 characters, so messages line up in the log.
		backupLog("[ERROR]    " + message);
	}

	private void errorLog(Throwable t) {
		backupLog("[ERROR]    " + TraceUtils.getStackTrace(t));
	}

	private void progressLog(String message) {
		backupLog("[PROGRESS] " + message);
	}
	
	/** Returns true if removed. */
	private boolean remove(File src) {
		
		if (stop) {
			return false;
		}
		
		try {

			if (!src.exists()) { 
				errorLog("Could not delete " + src.getAbsolutePath() + ". This is probably an operating system problem!");
				return false;
			}
						
			boolean srcIsDirectory = src.isDirectory();
			
			if (srcIsDirectory) {

				File[] files = src.listFiles();
				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						remove(files[i]);
					}
				}
			}

			long srcLength = src.length();
			src.delete();
			if (src.exists()) {
				errorLog("Could not delete " + src.getAbsolutePath() + ".");
				return false;
			}
			
			// Freed bytes raise the freeSpace estimate, which ends the free-space loop in copy.
			totalSizeDeleted += srcLength;
			freeSpace += srcLength;
			if (srcIsDirectory) {
				totalFoldersDeleted++;
			}
			else {
				totalFilesDeleted++;
			}
			
			return true;

		} catch (Throwable t) {
			errorLog(t);
			return false;
		}
	}

	/** Returns duration of the current backup in milliseconds. */
	public long getDuration() {
		if (start == 0) {
			return 0;
		}
		if (end == 0) {
			return System.currentTimeMillis() - start;
		}
		return end - start;
	}
	
	/**
	 * For example, 3725 s gives 62 minutes, hence 1 hour and 2 minutes: "1 hour, 2 minutes and 5
	 * seconds"; 45 s gives "45 seconds".
	 */
	public String getDurationString() {
		long duration = getDuration() / 1000;

		int min  = (int) (duration / 60);
		int hour = min / 60; 
		if (hour > 0) {
			min = min % 60;
		}
		int sec  = (int) (duration % 60);
		
		return (hour == 0 ? "" : hour + (hour == 1 ? " hour, " : " hours, ")) + (hour == 0 && min == 0 ? "" : min + (min == 1 ? " minute and " : " minutes and ")) + sec + (sec == 1 ? " second" : " seconds");
	}
	
	/**
	 * True only between the start of startBackup and its end timestamp.
	 */
	public boolean isRunning() {
		if (start > 0 && end == 0) {
			return true;
		}
		return false;
	}

	public long getTotalSizeCopied() {
		return totalSizeCopied;
	}
	public long getTotalSizeMoved() {
		return totalSizeMoved;
	}
	public long getTotalSizeDeleted() {
		return totalSizeDeleted;
	}
	public long getTotalSize() {
		return totalSize;
	}
	public int getTotalFilesCopied() {
		return totalFilesCopied;
	}
	public int getTotalFilesMoved() {
		return totalFilesMoved;
	}
	public int getTotalFilesDeleted() {
		return totalFilesDeleted;
	}
	public int getTotalFoldersDeleted() {
		return totalFoldersDeleted;
	}
	public int getTotalFiles() {
		return totalFiles;
	}
	public int getTotalFolders() {
		return totalFolders;
	}
	public long getMinFreeSpace() {
		return minFreeSpace;
	}
	public String getBackupName() {
		return backupName;
	}
	public String getPropertyFilePath() {
		return propertyFilePath;
	}
	public long getCreated() {
		return created;
	}
	/**
	 * Returns the field itself; it stays null until the first startBackup scans the backups.
	 */
	public Vector<File> getOldBackups() {
		return oldBackups;
	}
	public File getBackupRoot() {
		return backupRoot;
	}
	public long getScheduleStart() {
		return scheduleStart;
	}
	public String getScheduleStartString() {
		return scheduleStartString;
	}
	public int getScheduleInterval() {
		return scheduleInterval;
	}
	/**
	 * For example, 1500 minutes gives 1 day with 60 left, then 1 hour with 0 left: "1 day, 1 hour,
	 * " minus the trailing ", ". The constructor keeps the interval above zero, so the string is
	 * never empty.
	 */
	public String getScheduleIntervalString() {
		int min = scheduleInterval;
		int day  = min / 1440;
		if (day > 0) {
			min = min % 1440;
		}
		int hour  = min / 60;
		if (hour > 0) {
			min = min % 60;
		}
		
		String result = (day == 0 ? "" : day + (day == 1 ? " day, " : " days, ")) + (hour == 0 ? "" : hour + (hour == 1 ? " hour, " : " hours, ")) + (min == 0 ? "" : min + (min == 1 ? " minute, " : " minutes, "));
		return result.substring(0, result.length() - 2);
	}
	public boolean getAutoSchedule() {
		return autoSchedule;
	}
	/**
	 * Lists only the sources that existed when the constructor ran.
	 */
	public String[] getSourcePaths() {
		String[] srcPaths = new String[src.size()];
		int i = 0;
		for (File f : src) {
			srcPaths[i++] = f.getAbsolutePath();
		}
		return srcPaths;
	}
	/**
	 * The parent of backupRoot is the configured backup.path, without the schedule-index
	 * subfolder.
	 */
	public String getBackupPath() {
		return backupRoot.getParentFile().getAbsolutePath(); 
	}
	public int getMaxNumBackups() {
		return maxNumBackups;
	}
	/**
	 * Null when license.key is missing from the configuration.
	 */
	public String getLicenseKey() {
		return licenseKey;
	}
	
}
