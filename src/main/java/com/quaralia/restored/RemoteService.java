/*
 * Serves local RPC calls that manage backup schedules, list folders and snapshots, and restore
 * files from snapshots. Each schedule is a properties file loaded by slot index; getSchedules
 * turns them into a Table that getBackups, browseBackup and restore read the backup path and
 * license key from. Snapshots sit under backup.path/index/year/month/date/time, and restore finds
 * sources through getSrc and walks folders with browseBackup, calling itself for each subfolder.
 * Two static fields are shared across all requests: a cache of parsed move logs and a count of
 * restores made without a valid license.
 */
package com.quaralia.restored;

import com.quaralia.rpc.RemoteServiceServlet;
import com.quaralia.util.QuickSort;
import com.quaralia.util.StringUtils;
import com.quaralia.util.Table;
import com.ice.jni.registry.NoSuchKeyException;
import com.ice.jni.registry.Registry;
import com.ice.jni.registry.RegistryException;
import com.ice.jni.registry.RegistryKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.WeakHashMap;

import javax.swing.filechooser.FileSystemView;

import org.apache.commons.io.FileUtils;

@SuppressWarnings("unchecked")
public class RemoteService extends RemoteServiceServlet {
	private static final long serialVersionUID = -609702221973922781L;
	
	/**
	 * Parsed move.log lines keyed by file; weak keys let entries be dropped, and the synchronized
	 * wrapper covers concurrent requests. Once cached, later changes to the file are not re-read
	 * while the entry remains.
	 */
	private static Map<File,String[]> cache = Collections.synchronizedMap(new WeakHashMap<File,String[]>());
	
	/**
	 * Static, so the limit it enforces in restore counts every unlicensed restore in this process,
	 * across all schedules and callers.
	 */
	private static int numRestoredFiles = 0;

	@Override
	protected void onBeforeProcess(Vector<String> args) {
		// only local clients may call this service
		if (getThreadLocalRequest().getRemoteAddr().equals("127.0.0.1") == false)
			throw new IllegalAccessError();
	}
	
	public Table getSchedules() {
		Table schedules = new Table();
		schedules.addColumn("backup.name");
		schedules.addColumn("backup.path");
		schedules.addColumn("backup.minFreeSpace");
		schedules.addColumn("backup.maxNum");
		schedules.addColumn("schedule.interval");
		schedules.addColumn("schedule.start");
		schedules.addColumn("schedule.auto");
		schedules.addColumn("license.key");
		for (int j = 0; j < Backup.MAX_NUM_SOURCES; j++) 
			schedules.addColumn("src."+j+".path");
		
		// Row i always matches schedule slot i: unreadable slots below a readable one still get a
		// row, though it is left unfilled, while unreadable slots after the last readable one add
		// no rows.
		for (int i = 0; i < Backup.MAX_NUM_SCHEDULES; i++) {
			String propertyFilePath = Listener.getPropertyFilePath(i);
			Properties props = new Properties();
			try (FileInputStream in = new FileInputStream(propertyFilePath)) {
				props.load(in);
			}
			catch (IOException e) {
				props = null;
			}
			if (props != null) {
				while (schedules.rows() <= i)
					schedules.addRow();
				schedules.updateData(i, "backup.name", props.getProperty("backup.name"));
				schedules.updateData(i, "backup.path", props.getProperty("backup.path"));
				schedules.updateData(i, "backup.minFreeSpace", props.getProperty("backup.minFreeSpace"));
				schedules.updateData(i, "backup.maxNum", props.getProperty("backup.maxNum"));
				schedules.updateData(i, "schedule.interval", props.getProperty("schedule.interval"));
				schedules.updateData(i, "schedule.start", props.getProperty("schedule.start"));
				schedules.updateData(i, "schedule.auto", props.getProperty("schedule.auto"));
				schedules.updateData(i, "license.key", props.getProperty("license.key"));
				for (int j = 0; j < Backup.MAX_NUM_SOURCES; j++) 
					schedules.updateData(i, "src."+j+".path", props.getProperty("src."+j+".path"));
			}
		}
		return schedules;
	}
	
	/**
	 * Returns -3 for a rejected license key, -1 for an unusable backup path, the index of the
	 * first bad source path, and otherwise -4 when Listener.save reports true or -2 when it
	 * reports false.
	 */
	public int saveSchedule(int index, String licenseKey, String backupName, int backupMinFreeSpace, 
			int backupMaxNum, boolean scheduleAuto, int scheduleInterval, String scheduleStart,
			String backupPath, String ... srcPaths) {
		
		// validate license key
		if (licenseKey != null && licenseKey.equals("") == false) {
			if (LicenseValidator.validate(licenseKey) == false) {
				return -3;
			}
		}
		
		// validate backup path
		File current = new File("");
		File backupPathTest = new File(backupPath);
		if (backupPathTest.exists() && backupPathTest.isFile())
			return -1;
		// Appending the separator makes this a whole-folder test, so the backup path is refused
		// when it is the working directory or lies inside it; "C:\app" + FS matches
		// "C:\app\data\", but "C:\apple\" does not.
		if ((backupPathTest.getAbsolutePath() + StringUtils.FS).startsWith((current.getAbsolutePath() + StringUtils.FS)))
			return -1;
		if (backupPathTest.getAbsolutePath().toLowerCase().equals("c:\\"))
			return -1;
		if (backupPathTest.exists() == false) {
			if (backupPathTest.mkdirs() == false) {
				return -1;
			}
		}
		
		Properties props = new Properties();
		
		// detect auto backup if srcPaths is empty
		boolean makeNull = true;
		for (String srcPath : srcPaths)
			if (srcPath.equals("") == false)
				makeNull = false;
		if (makeNull)
			srcPaths = null;
		if (srcPaths == null || srcPaths.length == 0) {
			FileSystemView fsv = FileSystemView.getFileSystemView();
			Hashtable<String,String> networkDrives = new Hashtable<String,String>();
			if (System.getProperty("os.name").contains("Windows")) {
				try {
					RegistryKey hc = Registry.HKEY_CURRENT_USER;
					// The subkey names under HKCU\Network are upper-cased and used as drive
					// letters to skip; a missing Network key just leaves the set empty.
					RegistryKey network = hc.openSubKey("Network");
					for (Enumeration<String> e = network.keyElements(); e.hasMoreElements(); ) {
						String key = e.nextElement().toUpperCase();
						networkDrives.put(key, key);
					}
				}
				catch (NoSuchKeyException nske) {
					// ignore the nodes that don't exist
				}
				catch (RegistryException re) {
					re.printStackTrace();
				}	
			}
			File[] roots = File.listRoots();
			// k numbers only the roots that are kept, so the src keys stay contiguous even when
			// drives are skipped.
			for (int i = 0, k = 0; i < roots.length; i++) {
				String driveLetter = roots[i].getAbsolutePath().substring(0, 1).toUpperCase();
				if (networkDrives.containsKey(driveLetter) == false) {
					if (fsv.isFloppyDrive(roots[i]) == false) {
						if (roots[i].canRead() == true) {
							props.setProperty("src."+(k++)+".path", roots[i].getAbsolutePath());
						}
					}
				}
			}
		}
		
		// validate src paths
		Hashtable<String,String> sources = new Hashtable<String,String>();
		if (srcPaths != null && srcPaths.length != 0) {
			// The first failure returns its index, so a key src.i.path is written only after every
			// earlier path has passed.
			for (int i = 0; i < srcPaths.length; i++) {
				String srcPath = srcPaths[i];
				if (srcPath.equals(""))
					return i;
				File srcPathTest = new File(srcPath);
				srcPath = srcPathTest.getAbsolutePath();
				if ((srcPathTest.exists()) && (srcPathTest.isFile()) || (srcPathTest.exists() == false)) 
					return i;
				// Both sides end with the separator, so a source inside another listed source is
				// rejected, and so is a path given twice.
				for (int j = 0; j < srcPaths.length; j++) {
					File srcPathTestTmp = new File(srcPaths[j]);
					if (j != i && (srcPathTest.getAbsolutePath() + StringUtils.FS).contains((srcPathTestTmp.getAbsolutePath() + StringUtils.FS)))
						return i;
				}				
				if (sources.containsKey(srcPath) == false) {
					props.setProperty("src."+i+".path", srcPath);
					sources.put(srcPath, srcPath);
				}
			}
		}
		
		// validation passed, write to disk and return success
		props.setProperty("license.key", licenseKey);
		props.setProperty("backup.name", backupName);
		props.setProperty("backup.path", backupPathTest.getAbsolutePath());
		props.setProperty("backup.minFreeSpace", String.valueOf(backupMinFreeSpace));
		props.setProperty("backup.maxNum", String.valueOf(backupMaxNum));
		if (scheduleAuto == true)
			props.setProperty("schedule.auto", "1");
		else {
			props.setProperty("schedule.auto", "0");
			props.setProperty("schedule.interval", String.valueOf(scheduleInterval));
			props.setProperty("schedule.start", scheduleStart);
		}
		if (Listener.save(props, index))
			return -4;
		return -2;
	}
	
	public boolean deleteSchedule(int index) {
		return Listener.delete(index);
	}
	
	/**
	 * An empty or null path lists the filesystem roots. Hidden-style names starting with "." or
	 * "$" and folders that Backup.filter accepts are left out; requireRead also demands that
	 * listFiles succeeds on the folder.
	 */
	public String[] browse(String path, boolean requireRead, boolean requireWrite) {
		Vector<String> folders = new Vector<String>();
		File[] files;
		if (path == null || path.equals(""))
			files = File.listRoots();
		else
			files = new File(path).listFiles(); 
		
		if (files != null) {
			for (File f : files) 
				if (f.isDirectory() == true) 
					if (f.getName().startsWith(".") == false && f.getName().startsWith("$") == false)
						if (Backup.filter(f) == false) {
							boolean readOK = true;
							if (requireRead) {
								if (f.canRead() == false || f.listFiles() == null)
									readOK = false;
							}
							boolean writeOK = true;
							if (requireWrite) 
								if (f.canWrite() == false)
									writeOK = false;
							if (readOK && writeOK)
								folders.add(f.getAbsolutePath());
						}
		}
		return folders.toArray(new String[folders.size()]);
	}
	
	public String[] getBackups(int index) {
		Table schedules = getSchedules();
		if (schedules.rows() == 0)
			return null;
		// Snapshots live in backup.path/index, four folder levels deep; each one becomes a name
		// like "Y-M-D-T" built from the folder names.
		File root = new File(schedules.get(index, "backup.path") + StringUtils.FS + index);
		if (root.exists() == false)
			return null;
		
		Vector<String> backups = new Vector<String>();
		
		// fill in backups
		for (File year : root.listFiles()) { if (year.isDirectory()) {
			for (File month : year.listFiles()) { if (month.isDirectory()) {
				for (File date : month.listFiles()) { if (date.isDirectory()) {
					for (File time : date.listFiles()) { if (time.isDirectory()) {
						backups.add(year.getName()+"-"+month.getName()+"-"+date.getName()+"-"+time.getName());
					}}
				}}
			}}
		}}
		
		// sort and return backups list
		return QuickSort.sort(backups.toArray(new String[backups.size()]));
	}
	
	public String[] browseBackup(int index, String year, String month, String date, String time, String folderPath) throws FileNotFoundException,IOException {
		// The path is taken relative to the snapshot root, and an empty path means the root
		// itself.
		if (folderPath == null || folderPath.equals("")) folderPath = StringUtils.FS;
		folderPath = StringUtils.fixFS(folderPath);
		Table schedules = getSchedules();
		File root = new File(schedules.get(index, "backup.path") + StringUtils.FS + index + StringUtils.FS + year + StringUtils.FS + month + StringUtils.FS + date + StringUtils.FS + time);
		File moveLog = new File(root, "move.log");
		File folder = new File(root, folderPath);
		if (folder.exists() == false && moveLog.exists() == false)
			return null;
		Hashtable<String,String> items = new Hashtable<String,String>();
		if (folder.exists() == true) {
			for (File f : folder.listFiles()) {
				String item = folderPath+f.getName();
				if (f.isDirectory())
					item += StringUtils.FS;
				// Bookkeeping logs are hidden only at the snapshot root, since only there does the
				// item equal separator plus log name.
				if (item.equals(StringUtils.FS+"backup.log") == false && 
						item.equals(StringUtils.FS+"temp_backup.log") == false &&
						item.equals(StringUtils.FS+"move.log") == false &&
						item.equals(StringUtils.FS+"copy.log") == false)
					items.put(item, "");
			}
		}
		if (moveLog.exists()) {
			boolean folderExistsInMoveLog = false;
			String[] lines = getMoveLog(moveLog);
			// Move-log lines under folderPath are cut after the next separator, so with folderPath
			// "\docs\" the line "\docs\a\b.txt" adds the subfolder "\docs\a\" and "\docs\c.txt"
			// adds itself. The Hashtable merges these with the real listing.
			int startIndex = folderPath.length();
			for (String line : lines) {
				if (line.startsWith(folderPath)) {
					folderExistsInMoveLog = true;
					int fsIndex = line.indexOf(StringUtils.FS, startIndex);
					if (fsIndex >= 0)
						items.put(line.substring(0, fsIndex+1), "");
					else
						items.put(line, "");
				}
			}
			// A snapshot folder that is absent on disk still counts as found when the move log
			// holds paths under it.
			if (folder.exists() == false && folderExistsInMoveLog == false)
				return null;
		}
		return QuickSort.sort(items.keySet().toArray(new String[items.size()]));
	}
	
	private String[] getMoveLog(File moveLog) throws FileNotFoundException, IOException {
		String[] lines = cache.get(moveLog);
		if (lines == null) {
			lines = FileUtils.readFileToString(moveLog, "UTF-8").split(StringUtils.NL);
			cache.put(moveLog, lines);
		}
		return lines;
	}
	
	public String getLog(int index, String backupPath) {
		// Any read failure, missing log included, is turned into a null result by the catch below.
		File backupFolder = new File(Listener.getBackup(index).getBackupRoot(), backupPath);
		File logFile = new File(backupFolder, "backup.log");
		try {
			return FileUtils.readFileToString(logFile, "UTF-8");
		}
		catch (Exception e) {
			return null;
		}
	}
	
	public Vector<String> restore(int index, boolean backupOnReplace, String year, String month, String date, String time, String dstPath, String ... srcPaths) {
		Table schedules = getSchedules();
		String licenseKey = schedules.get(index, "license.key");
		// Without a valid key, each call may restore only a single source that does not end with a
		// separator, and only while fewer than five such restores have run in this process.
		if (licenseKey == null || licenseKey.equals("") || LicenseValidator.validate(licenseKey) == false) {
			if (srcPaths.length > 1 || srcPaths[0].endsWith("/") || srcPaths[0].endsWith("\\") == true || numRestoredFiles >= 5)
				throw new IllegalArgumentException("Invalid License Key");
			else
				numRestoredFiles++;
		}
		String backupPath = schedules.get(index, "backup.path");
		File backupRoot = new File(backupPath);
		File dstRoot = new File(dstPath);
		// With the separator appended, this refuses a destination that is the backup folder, lies
		// inside it, or contains it.
		if ((dstRoot.getAbsolutePath() + StringUtils.FS).startsWith((backupRoot.getAbsolutePath() + StringUtils.FS)) ||
				(backupRoot.getAbsolutePath() + StringUtils.FS).startsWith((dstRoot.getAbsolutePath() + StringUtils.FS))) {
			return null;
		}
		if (dstRoot.exists() == false) {
			dstRoot.mkdirs();
			if (dstRoot.exists() == false) { 
				return null;
			}
		}
		else
			if (dstRoot.isFile())
				return null;
		// Problems with single sources are collected and returned, while a null return means the
		// destination itself could not be used.
		Vector<String> errors = new Vector<String>();
		for (String srcPath : srcPaths) {
			// Each source is looked up again, so it may come from a later snapshot than the one
			// asked for.
			File src = getSrc(backupPath, index, year, month, date, time, srcPath);
			if (src == null)
				errors.add(srcPath + " (can't find source)");
			else {
				File dst = new File(dstRoot, src.getName());
				try {
					if (src.isFile()) {
						if (backupOnReplace && backupDst(dst) == false) 
							errors.add(srcPath + " (can't create backup)");
						else
							FileUtils.copyFile(src, dst);
					}
					else {
						dst.mkdirs();
						if (!dst.isDirectory())
							errors.add(srcPath + " (can't create as directory)"); 
						else { 
							// Folder contents are listed relative to the snapshot and restored
							// into the new folder by the same method, so the whole tree is copied,
							// and nested errors join this list.
							String[] contents = browseBackup(index, year, month, date, time, srcPath);
							// what failed inside the folder is reported with the rest
							Vector<String> nested = contents == null ? null : restore(index, backupOnReplace, year, month, date, time, dst.getAbsolutePath(), contents);
							if (nested == null)
								errors.add(srcPath + " (can't find source)");
							else
								errors.addAll(nested);
						}
					}
				}
				catch (IOException ioe) {
					errors.add(srcPath + " (copy error)");
					ioe.printStackTrace();
				}
			}
		}
		return errors;
	}
	
	private boolean backupDst(File dst) {
		if (dst.exists() == false)
			return true;
		File backup = null;
		// Tries "(Backup)", then "(Backup 1)", "(Backup 2)" and so on until a free name is found,
		// then moves the existing file there; the copy proceeds only if the rename succeeds.
		for (int index = 0; (backup = getBackupFile(dst, index)).exists() == true; index++);
		return dst.renameTo(backup);
	}
	
	private File getBackupFile(File dst, int index) {
		String postfix = " (Backup";
		if (index > 0)
			postfix += " " + index;
		postfix += ")";
		String name = dst.getName();
		int dotIndex = name.lastIndexOf(".");
		// The suffix goes before the last dot: "report.txt" becomes "report (Backup).txt", while
		// ".profile", whose dot is at index 0, becomes ".profile (Backup)".
		if (dotIndex > 0)
			name = name.substring(0, dotIndex) + postfix + name.substring(dotIndex);
		else
			name = name + postfix;
		return new File(dst.getParentFile(), name);
	}
	
	private File getSrc(String backupPath, int index, String year, String month, String date, String time, String srcPath) {
		// manually walk through folders looking for matching src folder and date
		File root = new File(backupPath + StringUtils.FS + index);
		// Snapshots are scanned in ascending name order, starting at the requested time. Each
		// level filters by name only while the levels above equal the request; once a level is
		// past it, everything below is accepted. The first snapshot that holds srcPath wins, and
		// null means none does.
		for (File curYear : QuickSort.sort(root.listFiles())) if (curYear.isDirectory() && curYear.getName().compareTo(year) >= 0) {
			for (File curMonth : QuickSort.sort(curYear.listFiles())) if (curMonth.isDirectory() && (curYear.getName().equals(year) == false || curMonth.getName().compareTo(month) >= 0)) { 
				for (File curDate : QuickSort.sort(curMonth.listFiles())) if (curDate.isDirectory() && (curYear.getName().equals(year) == false || curMonth.getName().equals(month) == false || curDate.getName().compareTo(date) >= 0)) {
					for (File curTime : QuickSort.sort(curDate.listFiles())) if (curTime.isDirectory() && (curYear.getName().equals(year) == false || curMonth.getName().equals(month) == false || curDate.getName().equals(date) == false || curTime.getName().compareTo(time) >= 0)) {
						File src = new File(curTime, srcPath);
						if (src.exists()) 
							return src;
					}
				}
			}
		}
		return null;
	}
}
