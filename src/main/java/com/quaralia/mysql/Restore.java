package com.quaralia.mysql;

import com.quaralia.rpc.RemoteServiceServlet;
import com.quaralia.util.FileUtils;
import com.quaralia.util.StringUtils;
import com.quaralia.util.TraceUtils;
import com.quaralia.zip.ZipUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Properties;
import java.util.Vector;

/**
 * Servlet which restores a MySQL table from an external device
 *
 */
public class Restore extends RemoteServiceServlet{

	private static final long serialVersionUID=-307571331168361101L;

	/**
	 * Not used
	 */
	@Override
	protected void onBeforeProcess(Vector<String> args){

	}

	/**
	 * Returns a list of configured backup schedules
	 * @return an array of configured backup schedules
	 */
	public String[] getSchedules(){

		Vector<String> schedules=new Vector<String>();

		Properties props=Listener.getProperties();

		// Only schedules 0 to 19 are scanned and gaps are skipped. An array position therefore
		// equals the schedule number only when schedules are numbered from 0 without gaps.
		for(int i=0;i<20;i++){

			String backupName=props.getProperty("backup."+i+".name");

			if(backupName!=null){

				schedules.add(backupName);

			}

		}

		return schedules.toArray(new String[schedules.size()]);

	}

	/**
	 * Returns a list of backups for the specified backup schedule
	 * @param schedule the schedule for which to retrieve backups
	 * @return an array of backups for the specified backup schedule
	 * @see #getSchedules
	 */
	public String[] getBackups(int schedule){

		Vector<String> backups=new Vector<String>();

		Properties props=Listener.getProperties();

		String rootPath=props.getProperty("backup."+schedule+".external.src");

		File root=new File(rootPath);

		File[] files=root.listFiles();

		// Returns null rather than an empty array when the folder is missing or unreadable, and
		// again below when it holds no backups.
		if(files==null){

			return null;

		}

		for(File backup:files){

			// Only subfolders holding a backup.log count as backups.
			if(backup.exists()&&backup.isDirectory()){

				File backupLog=new File(backup, "backup.log");

				if(backupLog.exists()){

					backups.add(backup.getName());

				}

			}

		}

		if(backups.size()==0){

			return null;

		}

		return backups.toArray(new String[backups.size()]);

	}

	/**
	 * Returns the contents of the backup log file
	 * @param schedule the schedule for which to load the backup log file
	 * @param backupName the backup session for which to load the backup log file
	 * @return the contents of the backup log file
	 * @see #getBackups
	 * @see #getSchedules
	 */
	public String getLog(int schedule, String backupName){

		Properties props=Listener.getProperties();

		String rootPath=props.getProperty("backup."+schedule+".external.src");

		// Rejecting non-plain names keeps the resolved path directly under the schedule's folder.
		if(!isPlainName(backupName)){

			return null;

		}

		File root=new File(rootPath);

		File backup=new File(root, backupName);

		File backupLog=new File(backup, "backup.log");

		try{

			return FileUtils.fileToString(backupLog);

		}catch(Exception e){

			// Any read failure, including a missing log, gives null.
			return null;

		}

	}

	/**
	 * Returns a list of table backups within a specified backup
	 * @param schedule the schedule for which to retreive table backups
	 * @param backupName the backup for which to retreive table backups
	 * @return an array of table backups within the specified backup
	 * @see #getBackups
	 * @see #getSchedules
	 */
	public String[] getTables(int schedule, String backupName){

		Vector<String> tables=new Vector<String>();

		Properties props=Listener.getProperties();

		String rootPath=props.getProperty("backup."+schedule+".external.src");

		if(!isPlainName(backupName)){

			return null;

		}

		File root=new File(rootPath);

		File backup=new File(root, backupName);

		File[] files=backup.listFiles();

		if(files==null){

			return null;

		}

		for(File f:files){

			if(f.getName().endsWith(".sql")){

				// Strips the four-character ".sql" suffix, so "users.sql" becomes "users".
				tables.add(f.getName().substring(0,f.getName().length()-4));

			}

		}

		if(tables.size()==0){

			return null;

		}

		return tables.toArray(new String[tables.size()]);

	}

	/**
	 * Restores the specified table from the specified backup
	 * @param schedule the schedule from which to perform the restore
	 * @param backupName the backup that we are restoring from
	 * @param tableName the table that we are restoring from backup
	 * @return the results of the restore
	 * @see #getBackups
	 * @see #getSchedules
	 * @see #getTables
	 */
	public String restoreTable(int schedule, String backupName, String tableName){

		Properties props=Listener.getProperties();

		String rootPath=props.getProperty("backup."+schedule+".external.src");

		if(rootPath==null||rootPath.equals("")){

			return "Could not load backup."+schedule+".external.src property.";

		}

		String localPath=props.getProperty("backup."+schedule+".local.path");

		if(localPath==null||localPath.equals("")){

			return "Could not load backup."+schedule+".local.path property.";

		}

		// windows fix
		localPath=StringUtils.replace(localPath,"\\","/");

		if(!isPlainName(backupName)){

			return "Invalid backup name \""+backupName+"\".";

		}

		if(!isPlainName(tableName)){

			return "Invalid table name \""+tableName+"\".";

		}

		File root=new File(rootPath);

		File backup=new File(root, backupName);

		File tableSql=new File(backup, tableName+".sql");

		File tableZip=new File(backup, tableName+".zip");

		// Both files must exist before anything is unzipped or dropped.
		if(!tableSql.exists()){

			return "Could not find "+tableSql.getAbsolutePath()+".";

		}

		if(!tableZip.exists()){

			return "Could not find "+tableZip.getAbsolutePath()+".";

		}

		try{

			// unzip to <backupName>/<tableName>.txt
			ZipUtils.unzip(tableZip, backup);

		}catch(FileNotFoundException e){

			return "Could not unzip "+tableZip.getAbsolutePath()+".";

		}

		// This is the data file loaded below. It is deleted only after a successful load.
		File tableData=new File(backup, tableName+".txt");

		if(!tableData.exists()){

			return "Could not find "+tableData.getAbsolutePath()+".";

		}

		String mysqlHost=props.getProperty("backup."+schedule+".mysql.host");

		String mysqlUsername=props.getProperty("backup."+schedule+".mysql.username");

		String mysqlPassword=props.getProperty("backup."+schedule+".mysql.password");

		MySQLConnection con=new MySQLConnection(mysqlHost, mysqlUsername, mysqlPassword);

		try{

			con.open();

		}catch(Exception e){

			return "Could not open SQL connection to "+mysqlHost+" using username \""+mysqlUsername+"\".";

		}

		try{

			con.drop("`"+StringUtils.replace(tableName,"`","``")+"`");

		}catch(Exception e){

			// the table may not exist yet
			// safely ignore

		}

		try{

			con.execute(FileUtils.fileToString(tableSql));

		}catch(Exception e){

			con.close();

			return "Could not create "+tableName+":\n"+TraceUtils.getStackTrace(e);

		}

		// LOAD DATA INFILE without LOCAL reads the file on the MySQL server host. That is why the
		// path is built from local.path, which must name the external.src folder as the server
		// sees it. REPLACE overwrites rows whose keys already exist.
		try{

			// use a LOAD DATA INFILE statement to insert right into the database from the file
			con.execute("LOAD DATA INFILE '"+escapeLiteral(localPath+"/"+backupName+"/"+tableName+".txt")+"' REPLACE INTO TABLE `"+StringUtils.replace(tableName,"`","``")+"`");

		}catch(Exception e){

			con.close();

			return "Could not load data infile \""+localPath+"/"+backupName+"/"+tableName+".txt\":\n"+TraceUtils.getStackTrace(e);

		}

		// Reached only on success; after a failed load the extracted .txt stays in the backup
		// folder.
		tableData.delete();

		con.close();

		return tableName+" rolled back to version "+backupName+" successfully!";

	}

	/**
	 * Returns the amount of free space left on this device
	 * @param schedule the schedule from which to perform the lookup
	 * @return the amount of free space left on this device in human-readable format
	 */
	public String getFreeSpace(int schedule){

		Properties props=Listener.getProperties();

		String rootPath=props.getProperty("backup."+schedule+".external.src");

		File root=new File(rootPath);

		// Returns "N/A" when the folder is missing; otherwise it reports the free bytes in
		// formatted form.
		if(!root.exists()){

			return "N/A";

		}

		return StringUtils.getFormattedSize(root.getFreeSpace());

	}

	/**
	 * Checks that a name denotes a single entry directly inside its parent folder
	 * @param name the name to check
	 * @return true if the name is a single path element
	 */
	private static boolean isPlainName(String name){

		// Rejects null, "", "." and "..", any '/' or platform separator, and anything File.getName
		// would shorten. For example, "a/b" and ".." both fail.
		if(name==null||name.equals("")||name.equals(".")||name.equals("..")){

			return false;

		}

		return name.indexOf('/')<0&&name.indexOf(File.separatorChar)<0&&new File(name).getName().equals(name);

	}

	/**
	 * Escapes a value for use inside a quoted SQL string literal
	 * @param value the value to escape
	 * @return the escaped value
	 */
	private static String escapeLiteral(String value){

		// Backslashes are doubled and single quotes are doubled for a single-quoted MySQL literal,
		// so it's becomes it''s and a\b becomes a\\b.
		return StringUtils.replace(StringUtils.replace(value,"\\","\\\\"),"'","''");

	}

	/**
	 * Returns the computer name
	 * @return the computer name
	 */
	public String getComputerName(){

		Properties props=Listener.getProperties();

		// Returns null when computer.name is unset.
		return props.getProperty("computer.name");

	}

}
