/*
 * Runs one MySQL backup on its own thread. main turns the command-line arguments into a Backup.
 * Its run method prunes old backups to make room, has the server dump each table to a text file,
 * and writes each table's CREATE statement beside it. It then zips the dumps, reports, and can
 * copy the folder to a second drive. The errors buffer and the time and size counters are state
 * that each step fills and the report methods read, so run reports only after dumping and
 * compression. Most failures inside run are caught and logged rather than thrown, so later steps
 * still run.
 */
package com.quaralia.mysql;

import com.quaralia.mailer.Mailer;
import com.quaralia.util.DateUtils;
import com.quaralia.util.FileUtils;
import com.quaralia.util.QuickSort;
import com.quaralia.util.StringUtils;
import com.quaralia.util.TraceUtils;
import com.quaralia.zip.ZipUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Extends Thread so main can start the backup with start(); each instance holds one run's settings
 * and its collected results.
 */
public class Backup extends Thread {
	/**
	 * Accepts exactly 6, 8, 10 or 15 arguments, or 18 and more. Any other count, or a non-integer
	 * in positions 6 to 9, prints the usage and returns without a backup.
	 */
	public static void main(String[] args) throws Exception{
		Backup b = null;
		if (args.length == 6) {
			// Six arguments: no free-space minimum, at most 100 backups kept on each side, and no
			// report settings.
			b = new Backup(args[0], args[1], args[2], args[3], args[4], args[5], 0, 0, 100, 100, null, null, null, null, null, null, null, null);
		}else if (args.length == 8) {
			int backupLocalMinFreeSpace = 0;
			int backupExternalMinFreeSpace = 0;
			try {
				backupLocalMinFreeSpace = Integer.parseInt(args[6]);
				backupExternalMinFreeSpace = Integer.parseInt(args[7]);
			}catch(Exception ex) {
				printUsage();
				return;
			}
			b = new Backup(args[0], args[1], args[2], args[3], args[4], args[5], backupLocalMinFreeSpace, backupExternalMinFreeSpace, 100, 100, null, null, null, null, null, null, null, null);
		}else if (args.length == 10) {
			int backupLocalMinFreeSpace = 0;
			int backupExternalMinFreeSpace = 0;
			int backupLocalMaxNum = 100;
			int backupExternalMaxNum = 100;
			try {
				backupLocalMinFreeSpace = Integer.parseInt(args[6]);
				backupExternalMinFreeSpace = Integer.parseInt(args[7]);
				backupLocalMaxNum = Integer.parseInt(args[8]);
				backupExternalMaxNum = Integer.parseInt(args[9]);
			}catch(Exception ex) {
				printUsage();
				return;
			}
			b = new Backup(args[0], args[1], args[2], args[3], args[4], args[5], backupLocalMinFreeSpace, backupExternalMinFreeSpace, backupLocalMaxNum, backupExternalMaxNum, null, null, null, null, null, null, null, null);
		}else if (args.length == 15) {
			int backupLocalMinFreeSpace = 0;
			int backupExternalMinFreeSpace = 0;
			int backupLocalMaxNum = 100;
			int backupExternalMaxNum = 100;
			try {
				backupLocalMinFreeSpace = Integer.parseInt(args[6]);
				backupExternalMinFreeSpace = Integer.parseInt(args[7]);
				backupLocalMaxNum = Integer.parseInt(args[8]);
				backupExternalMaxNum = Integer.parseInt(args[9]);
			}catch(Exception ex) {
				printUsage();
				return;
			}
			// Fifteen arguments add the computer name, backup name and report database login, but
			// no SMTP settings. Passing exactly 18 constructor arguments leaves the varargs e-mail
			// array empty.
			b = new Backup(args[0], args[1], args[2], args[3], args[4], args[5], backupLocalMinFreeSpace, backupExternalMinFreeSpace, backupLocalMaxNum, backupExternalMaxNum, args[10], args[11], args[12], args[13], args[14], null, null, null);
		}else if (args.length >= 18) {
			int backupLocalMinFreeSpace = 0;
			int backupExternalMinFreeSpace = 0;
			int backupLocalMaxNum = 100;
			int backupExternalMaxNum = 100;
			try {
				backupLocalMinFreeSpace = Integer.parseInt(args[6]);
				backupExternalMinFreeSpace = Integer.parseInt(args[7]);
				backupLocalMaxNum = Integer.parseInt(args[8]);
				backupExternalMaxNum = Integer.parseInt(args[9]);
			}catch(Exception ex) {
				printUsage();
				return;
			}
			// Report e-mail addresses follow the SMTP credentials
			String[] emails = new String[args.length - 18];
			int i = 0;
			// Exactly 18 arguments give an empty list, which reportToEmail treats as no
			// recipients.
			for (int x = 18; x < args.length; x++) {
				emails[i++] = args[x];
			}
			b = new Backup(args[0], args[1], args[2], args[3], args[4], args[5], backupLocalMinFreeSpace, backupExternalMinFreeSpace, backupLocalMaxNum, backupExternalMaxNum, args[10], args[11], args[12], args[13], args[14], args[15], args[16], args[17], emails);
		}else {
			printUsage();
			return;
		}
		// The backup runs on the new thread; main returns at once.
		b.start();
	}
	
	public static void printUsage() {
		System.out.println("Usage: java -jar mysql-backup.jar [backupDbHost] [backupDbUsername] [backupDbPassword] [backupLocalPath] [backupExternalSrc] [backupExternalDst] <backupLocalMinFreeSpace> <backupExternalMinFreeSpace> <backupLocalMaxNum> <backupExternalMaxNum> <computerName> <backupName> <reportDbHost> <reportDbUsername> <reportDbPassword> <reportSmtpHost> <reportSmtpUsername> <reportSmtpPassword> <reportEmails>");
	}
    
    /**
     * The folder name has minute resolution, so two runs started in the same minute share one
     * folder.
     */
    private SimpleDateFormat folderNameFormat = new SimpleDateFormat("yyyyMMdd-HHmm", Locale.US);
    private SimpleDateFormat sqlDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private SimpleDateFormat sqlTimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US); 
    
    /**
     * Every errorLog call appends here. An empty buffer is what reportToDatabase records as status
     * 1, and its text heads every report.
     */
    private StringBuffer errors = new StringBuffer();
    private StringBuffer progress = new StringBuffer();
    
    private String startDate;
    private String startTime;
    private String endDate;
    private String endTime;
    private String computerName;
    private String backupName;
    
    private int backupLocalMinFreeSpace;
    private int backupLocalMaxNum;

    private int backupExternalMinFreeSpace;
    private int backupExternalMaxNum;
    
    private String backupLocalPath;
    
    private String backupDbHost;
    private String backupDbUsername;
    private String backupDbPassword;
    
    private String reportSmtpHost;
    private String reportSmtpUsername;
    private String reportSmtpPassword;
    
    private String reportDbHost;
    private String reportDbUsername;
    private String reportDbPassword;
    
    private String[] reportEmails;
    
    /**
     * totalSQLTime sums the query durations reported by MySQLTable and MySQLConnection.
     * totalCompressionTime is set once, as wall time over the whole compression loop.
     */
    private long totalSQLTime = 0; 
    private long totalCompressionTime = 0;
    
    /**
     * These sums cover only files that were zipped without an exception.
     */
    private long uncompressedSize = 0;
    private long compressedSize = 0;
    
    /**
     * rootBackupLocal is built from backupExternalSrc, while backupLocalPath is the path the MySQL
     * server writes to. compressBackup looks for the dumps under rootBackupLocal, so both must
     * name the same directory as seen from the server and from this process.
     */
    private File rootBackupLocal;
    /**
     * Stays null when no external destination is given, which makes run skip the copy.
     */
    private File rootBackupExternal = null;

	/**
	 * Throws Error if the database host, local path or source folder is null or empty, or if the
	 * user or password is null; an empty user or password is accepted. Negative minimums become 0
	 * and maximum counts below 1 become 100. E-mail addresses are stored as given and trimmed only
	 * when sent.
	 */
	public Backup(String backupDbHost, String backupDbUsername, String backupDbPassword, String backupLocalPath, String backupExternalSrc, String backupExternalDst, int backupLocalMinFreeSpace, int backupExternalMinFreeSpace, int backupLocalMaxNum, int backupExternalMaxNum, String computerName, String backupName, String reportDbHost, String reportDbUsername, String reportDbPassword, String reportSmtpHost, String reportSmtpUsername, String reportSmtpPassword, String... reportEmails){
		if (backupDbHost == null || backupDbUsername == null || backupDbPassword == null || backupLocalPath == null || backupExternalSrc == null || backupDbHost.equals("") || backupLocalPath.equals("") || backupExternalSrc.equals("")) {
			throw new Error("Cannot create an instance with the given parameters");
		}
		if (backupLocalMinFreeSpace < 0) {
			backupLocalMinFreeSpace = 0;
		}
		if (backupExternalMinFreeSpace < 0) {
			backupExternalMinFreeSpace = 0;
		}
		if (backupLocalMaxNum < 1) {
			backupLocalMaxNum = 100;
		}
		if (backupExternalMaxNum < 1) {
			backupExternalMaxNum = 100;
		}
		this.computerName = computerName != null ? computerName.trim() : null;
		this.backupName = backupName != null ? backupName.trim() : null;
		this.backupDbHost = backupDbHost.trim();
		this.backupDbUsername = backupDbUsername.trim();
		this.backupDbPassword = backupDbPassword.trim();
		this.backupLocalPath = backupLocalPath.trim();
		this.backupLocalMinFreeSpace = backupLocalMinFreeSpace;
		this.backupLocalMaxNum = backupLocalMaxNum;
		this.backupExternalMinFreeSpace = backupExternalMinFreeSpace;
		this.backupExternalMaxNum = backupExternalMaxNum;
		this.reportSmtpHost = reportSmtpHost != null ? reportSmtpHost.trim() : null;
		this.reportSmtpUsername = reportSmtpUsername != null ? reportSmtpUsername.trim() : null;
		this.reportSmtpPassword = reportSmtpPassword != null ? reportSmtpPassword.trim() : null;
		this.reportDbHost = reportDbHost != null ? reportDbHost.trim() : null;
		this.reportDbUsername = reportDbUsername != null ? reportDbUsername.trim() : null;
		this.reportDbPassword = reportDbPassword != null ? reportDbPassword.trim() : null;
		this.reportEmails = reportEmails;
		this.rootBackupLocal = new File(backupExternalSrc);
		// Both root folders are created here, before run lists them.
		this.rootBackupLocal.mkdirs();
		if (backupExternalDst != null && !backupExternalDst.equals("")) {
			this.rootBackupExternal = new File(backupExternalDst);
			this.rootBackupExternal.mkdirs();
		}
	}
	
    @Override
    public void run() {
    	// The start stamps are taken before pruning, so the reported span includes the time spent
    	// deleting old backups.
    	startDate = sqlDateFormat.format(new Date());
    	startTime = sqlTimeFormat.format(new Date());
    	
    	long lastBackupSize = 0;
    	// Takes the size of the last entry in the sorted listing before pruning can delete it;
    	// this size drives both free-space estimates.
    	File[] files = QuickSort.sort(rootBackupLocal.listFiles());
    	if (files.length > 0) {
    		lastBackupSize = FileUtils.getSize(files[files.length - 1]);
    	}
    	
    	String backupFolderName = folderNameFormat.format(new Date());
    	File backupLocal = new File(rootBackupLocal, backupFolderName);
    	
    	// Minimum free space is given in MB; leave room for the uncompressed dump of the last backup
    	long backupLocalMinFreeSpaceEstimate = (this.backupLocalMinFreeSpace * 1024L * 1024L) + (lastBackupSize * 6L);
    	// The new folder is created only afterwards, so, as on the external drive, the listing
    	// holds the old backups alone. If this fails, no report is made.
    	if (!ensureFreeSpace(rootBackupLocal, backupLocalMinFreeSpaceEstimate, backupLocalMaxNum)) {
			// run returns before any report is made, so this message reaches only the console and
			// the errors buffer.
			errorLog("There is not enough free space on local backup drive. (Free Space=" + StringUtils.getFormattedSize(rootBackupLocal.getFreeSpace()) + ")");
    		return;
    	}
		// The folder must exist before the .sql files are written into it and before
		// compressBackup lists it.
		backupLocal.mkdirs();
    	
    	mysqlBackup(backupFolderName, backupLocal);
    	
    	compressBackup(backupLocal);

		endDate = sqlDateFormat.format(new Date());
    	endTime = sqlTimeFormat.format(new Date());
    	
    	// backup.log is written into the new folder. ensureFreeSpace deletes only folders that
    	// hold this file, so a folder without it is never pruned.
    	reportToFile(backupLocal);
    	
    	reportToDatabase(backupLocal);
    	
    	reportToEmail();
    	
    	// The copy happens after all reports, so errors from the copy or from the external space
    	// check reach only the console.
    	if (rootBackupExternal != null) {
    		// The external estimate uses twice the last size: a 500 MB minimum plus a 100 MB last
    		// entry gives 700 MB.
    		long backupExternalMinFreeSpaceEstimate = (this.backupExternalMinFreeSpace * 1024L * 1024L) + (lastBackupSize * 2L);
        	if (ensureFreeSpace(rootBackupExternal, backupExternalMinFreeSpaceEstimate, this.backupExternalMaxNum)) {
            	copyToExternalDrive(backupLocal);
        	}else {
    			errorLog("There is not enough free space on external backup drive. (Free Space=" + StringUtils.getFormattedSize(rootBackupExternal.getFreeSpace()) + ")");
        	}
    	}
    	
    	reportToScreen();
	}
	
	/**
	 * The server dumps each table with SELECT ... INTO OUTFILE under backupPath, then its CREATE
	 * TABLE text is written locally as a .sql file. An exception from a query ends the whole loop
	 * through the outer catch, so later tables are skipped. A failed .sql write is only logged,
	 * and the loop goes on.
	 */
	private void mysqlBackup(String backupFolderName, File backupLocal) {
		// Backslashes become forward slashes, because a backslash is an escape character inside a
		// MySQL string literal.
		String backupPath = StringUtils.replace(this.backupLocalPath + "/" + backupFolderName, "\\", "/");
    	MySQLConnection backupDbCon = new MySQLConnection(this.backupDbHost, this.backupDbUsername, this.backupDbPassword);
    	try {
    		backupDbCon.open();
    		MySQLTable t = new MySQLTable(backupDbCon);
    		t.setQuery("SHOW TABLES");
	    	totalSQLTime += t.getQueryTime();
    		for (int i = 0; i < t.getNumberOfRows(); i++) {
    			// The table name goes into the file path as is, but backticks are doubled in the
    			// FROM clause, so the name stays one quoted identifier. MySQL will not overwrite
    			// an existing OUTFILE.
    			String query = "SELECT * INTO OUTFILE '" + backupPath + "/" + t.rowAt(i).get(1) + ".txt' FROM `" + StringUtils.replace(t.rowAt(i).get(1), "`", "``") + "`";
    			progressLog(query);
    			backupDbCon.execute(query);
    	    	totalSQLTime += backupDbCon.getLastDuration();

    			MySQLTable ct = new MySQLTable(backupDbCon);
    			progressLog(ct.setQuery("SHOW CREATE TABLE `" + StringUtils.replace(t.rowAt(i).get(1), "`", "``") + "`"));
    			String create = "";
    			// If no row comes back, create stays empty and an empty .sql file is written.
    			if (ct.next()) {
    				create = ct.get("Create Table");
    			}
    			
    			FileOutputStream fos = null;
    			PrintStream fout = null;
    			try {
    				// The file opens in append mode, so an existing file of the same name gets the
    				// statement added after its content.
    				fos = new FileOutputStream(new File(backupLocal, t.rowAt(i).get(1) + ".sql"), true);
    				fout = new PrintStream(fos);
    				fout.print(create);
    			}catch(Exception ex) {
    				errorLog("Could not create " + t.rowAt(i).get(1) + ".sql" + ".");
    				errorLog(ex);
    			}finally {
    				if (fout != null) {
    					fout.close();
    				}
    				if (fos != null) {
    					try {
    						fos.close();
    					}catch(Exception ex) {
    						errorLog("Could not close FileOutputStream.");
    						errorLog(ex);
    					}
    				}
    			}
    		}
    	}catch(Exception ex) {
    		errorLog(ex);
    	}finally {
    		backupDbCon.close();
    	}
	}
	
	/**
	 * Zips each .txt file to a .zip of the same base name (users.txt becomes users.zip) and then
	 * deletes the text file. The .sql files are left alone. A failed zip keeps the .txt and adds
	 * nothing to the sizes.
	 */
	private void compressBackup(File backupLocal) {
    	long start = System.currentTimeMillis();
    	for (File f:backupLocal.listFiles()) {
    		if (f.getName().endsWith(".txt")) {
    			String filePath = f.getAbsolutePath();
    			File compressed = new File(filePath.substring(0, filePath.length() - 3) + "zip");
    			try {
            		progressLog("Compressing " + filePath);
    				ZipUtils.zip(f, compressed);
    				// Both lengths are read before the text file is deleted.
    				uncompressedSize += f.length();
    				compressedSize += compressed.length();
    				f.delete();
    			}catch(Exception ex) {
    				errorLog(ex);
    			}
    		}
    	}
    	totalCompressionTime = System.currentTimeMillis() - start;
	}
	
	private void copyToExternalDrive(File backupLocal) {
		progressLog("Copying to " + rootBackupExternal.getAbsolutePath());
		try {
			// On failure the error is logged and the local backup stays as it is.
			FileUtils.copy(backupLocal, rootBackupExternal);
		}catch(Exception ex) {
			errorLog(ex);
		}
	}
    
    /**
     * Appends the errors collected so far and the four totals. Errors logged after this call, from
     * the database, e-mail or copy steps, are not in this file.
     */
    private void reportToFile(File backupFolder) {
		progressLog("Creating backup.log file.");
		File log = new File(backupFolder, "backup.log");
		FileOutputStream fos = null;
		PrintStream fout = null;
		try {
			fos = new FileOutputStream(log, true);
			fout = new PrintStream(fos);
			fout.print(errors.toString());
			fout.println("SQL Time: " + DateUtils.getDurationString(totalSQLTime));
			fout.println("Compression Time: " + DateUtils.getDurationString(totalCompressionTime));
			fout.println("Compressed Size: " + StringUtils.getFormattedSize(compressedSize));
			fout.println("Uncompressed Size: " + StringUtils.getFormattedSize(uncompressedSize));
		}catch(Exception ex) {
			errorLog("Could not create a log file.");
			errorLog(ex);
		}finally {
			if (fout != null) {
				fout.close();
			}
			if (fos != null) {
				try {
					fos.close();
				}catch(Exception ex) {
					errorLog("Could not close FileOutputStream.");
					errorLog(ex);
				}
			}
		}
    }
    
    
    private void reportToDatabase(File backupFolder) {
    	// Skipped unless the report host, user and password and both names are present; an empty
    	// password or user is still accepted.
    	if (reportDbHost == null || reportDbUsername == null || reportDbPassword == null || reportDbHost.equals("") || computerName == null || computerName.equals("") || backupName == null || backupName.equals("")) {
    		return;
    	}
		progressLog("Updating backup reports database.");
		MySQLConnection con = null;
		try {
			con = new MySQLConnection(reportDbHost, reportDbUsername, reportDbPassword);
			con.open();
			// Text values go through encodeSQL. The date and time strings come from the fixed
			// formats and are inserted as they are.
			con.insert("backup_reports",
					"backupComputerName='" + StringUtils.encodeSQL(computerName) + "', " +
					"backupName='" + StringUtils.encodeSQL(backupName) + "', " +
					"backupPath='" + StringUtils.encodeSQL(backupFolder.getAbsolutePath()) + "', " +
					"activityStartingDate='" + startDate + "', " +
					"activityStartingTime='" + startTime + "', " +
					"activityEndingDate='" + endDate + "', " +
					"activityEndingTime='" + endTime + "', " +
					"backupStatus='" + (errors.toString().equals("") ? "1" : "0") + "', " +
					"availDiscSpace='" + StringUtils.getFormattedSize(backupFolder.getFreeSpace()) + "', " +
					"backupReport='" + StringUtils.encodeSQL(errors.toString() + 
							"SQL Time: " + DateUtils.getDurationString(totalSQLTime) + StringUtils.NL +
							"Compression Time: " + DateUtils.getDurationString(totalCompressionTime) + StringUtils.NL +
							"Compressed Size: " + StringUtils.getFormattedSize(compressedSize) + StringUtils.NL + 
							"Uncompressed Size: " + StringUtils.getFormattedSize(uncompressedSize)) + "'");
		}catch(Exception ex) {
			errorLog("Error inserting into backup_reports table in database." + StringUtils.NL + TraceUtils.getStackTrace(ex));
		}finally {
			if (con != null) {
				con.close();
			}
		}
    }
    
    /**
     * Only an empty list returns here; any recipient makes the code below dereference backupName
     * and computerName.
     */
    private void reportToEmail() {
    	if (reportEmails.length <= 0){
    		return;
    	}
    	String subject = backupName;
    	// An empty backup name falls back to the default title; a non-empty computer name adds "
    	// on <name>" to the subject.
    	if (subject.equals("")) {
    		subject = "MySQL Backup Report";
    	}
    	if (!computerName.equals("")) {
    		subject += " on " + computerName;
    	}
    	
		Mailer mailer;
		// Authenticated SMTP is used only when all three SMTP settings are non-empty; otherwise
		// Mailer's no-argument constructor is used.
		if (reportSmtpHost != null && !reportSmtpHost.equals("") && reportSmtpUsername != null && !reportSmtpUsername.equals("") && reportSmtpPassword != null && !reportSmtpPassword.equals("")) {
			mailer = new Mailer(reportSmtpHost, reportSmtpUsername, reportSmtpPassword);
		}else {
			mailer = new Mailer();
		}
		
    	// Each address is sent separately, so a failure for one is logged and the rest still go.
    	for (String notifyEmail:reportEmails) {
			notifyEmail = notifyEmail.trim();
    		progressLog("Sending email to " + notifyEmail + ".");
    		try {
    			mailer.sendPlainTextMail(notifyEmail, "reporter@backup-mailer.example", "MySQL Backup Reporter", subject, errors.toString() + 
						"SQL Time: " + DateUtils.getDurationString(totalSQLTime) + StringUtils.NL +
						"Compression Time: " + DateUtils.getDurationString(totalCompressionTime) + StringUtils.NL +
						"Compressed Size: " + StringUtils.getFormattedSize(compressedSize) + StringUtils.NL + 
						"Uncompressed Size: " + StringUtils.getFormattedSize(uncompressedSize));
    		}catch(Exception ex) {
				errorLog("Error sending email to " + notifyEmail + "." + StringUtils.NL + TraceUtils.getStackTrace(ex));
    		}
    	}
    }
    
    private void reportToScreen() {
		System.out.println("SQL Time: " + DateUtils.getDurationString(totalSQLTime) + StringUtils.NL +
				"Compression Time: " + DateUtils.getDurationString(totalCompressionTime) + StringUtils.NL +
				"Compressed Size: " + StringUtils.getFormattedSize(compressedSize) + StringUtils.NL + 
				"Uncompressed Size: " + StringUtils.getFormattedSize(uncompressedSize));
    }
    
    /**
     * Walks the listing from its first sorted entry until free space reaches minFreeSpace and at
     * most maxNumBackups-1 entries remain, leaving room for the new backup. With maxNumBackups 3
     * and 5 entries, it visits the first three. Only directories holding backup.log are deleted;
     * other entries are stepped over but still counted as passed. Returns false once the listing
     * runs out while a condition is still unmet.
     */
    private boolean ensureFreeSpace(File folder, long minFreeSpace, int maxNumBackups) {
    	File[] files = QuickSort.sort(folder.listFiles());
    	int i = 0;
    	// Free space is read again on each pass, so each deletion counts toward the target.
    	while(folder.getFreeSpace() < minFreeSpace || files.length - i > (maxNumBackups-1)) {
    		if(i >= files.length) {
    			return false;
    		}
    		File f = files[i];
    		if (f.isDirectory()) {
    			File backupLog = new File(f, "backup.log");
    			if (backupLog.exists()) {
            		progressLog("Deleting " + f.getAbsolutePath() + ".");
    				remove(f);
    			}
    		}
    		i++;
    	}
    	return true;
    }
    
	/**
	 * The message goes to stdout and into the errors buffer, so it changes the status and every
	 * later report.
	 */
	private void errorLog(String message) {
		System.out.println("[ERROR] " + message);
		this.errors.append(message + StringUtils.NL);
	}
	
	/**
	 * Prints the stack trace to stderr and appends the same trace to the errors buffer.
	 */
	private void errorLog(Throwable t) {
		t.printStackTrace();
		this.errors.append(TraceUtils.getStackTrace(t));
	}
	
	private void progressLog(String message) {
		System.out.println(message);
		this.progress.append(message + StringUtils.NL);
	}
	
	/**
	 * Deletes depth-first, children before their directory. Each failure is logged and the walk
	 * goes on, so a partly removed folder can remain.
	 */
	private void remove(File src){
		try {
			if (!src.exists()) {
				errorLog("Could not delete " + src.getAbsolutePath() + ". This is probably an operating system problem!");
				return;
			}
			if (!src.isFile()) {
				for(File f:src.listFiles()) {
					remove(f);
				}
			}else {
				src.delete();
				if (src.exists()) {
					errorLog("Could not delete " + src.getAbsolutePath() + ".");
				}
			}
			// The directory can be removed only after its children, since File.delete removes
			// empty directories only.
			src.delete();
			if (src.exists()) {
				errorLog("Could not delete " + src.getAbsolutePath() + ".");
			}
		}catch(Throwable t) {
			errorLog(t);
		}
	}
}
