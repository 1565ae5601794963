/*
 * Appends text to a log file at serverHome/logs/logid.date.rotation.log. Each add picks the file
 * name through setFilename, then opens the file in append mode, writes the text and closes it
 * again. A file that has grown past 5242880 bytes moves writing on to the next rotation number.
 */
package com.quaralia.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Log {

	private String filename;
	private String logid;
	private String serverHome;
	private final String NL = System.getProperty("line.separator");
	private final String FS = System.getProperty("file.separator");
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd",Locale.US);
	private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US);
	/**
	 * Starting at -1 makes the first setFilename call, made from the constructor, always build a
	 * name.
	 */
	private long lastUpdate = -1;
	/**
	 * Kept per instance and only ever increased, so later names keep the highest number reached.
	 */
	private int rotation = 0;
	/**
	 * Static, so one lock orders the prints of every Log instance, not only this one.
	 */
	private static Object lock = new Object();

	/**
	 * Creates a new log.
	 * 
	 * @param logid
	 *            The ID of the log. The log will include the logid, date, and
	 *            rotation number in the filename (ie logid.yyyy-MM-dd.0.log).
	 * @param base
	 *            The application base (ie. catalina.base)
	 */
	public Log(String logid, String base) {
		this.logid = logid;
		this.serverHome = StringUtils.fixFS(base.trim());
		setFilename();
	}

	public Log(String logid) {
		this.logid = logid;
		String base = System.getProperty("catalina.base");
		if (base == null) {
			serverHome = ".";
		} else {
			serverHome = StringUtils.fixFS(base.trim());
		}
		setFilename();
	}

	private void setFilename() {
		long sysTime = System.currentTimeMillis();
		// Calls within 1000 ms of the last rebuild reuse the old filename, which avoids a file
		// check on every write.
		if (sysTime - lastUpdate > 1000) {
			lastUpdate = sysTime;

			// For example, if the .0.log file exceeds 5242880 bytes, rotation becomes 1 and the
			// .1.log file is checked the same way.
			while (true) {
				try {
					filename = serverHome  + FS
							+ "logs" + FS
							+ logid + "."
							+ dateFormat.format(new Date()) + "." + rotation
							+ ".log";
				} catch (Exception e) {
					// If date formatting fails, the name is built without a date.
					filename = serverHome + FS
							+ "logs" + FS
							+ logid + "." + rotation + ".log";
				
				}
				
				
				// rotate to the next file once the current one exceeds 5 MB
				File f = new File(filename);
				if (f.exists() && f.length() > 5242880) {
					rotation++;
				} else {
					break;
				}
			}

		}
	}
	
	public void add(Throwable e) {
		// The entry is a blank line, a timestamp, the throwable and its stack trace.
		addln(NL + dateTimeFormat.format(new Date()) + NL + e.toString() + NL + TraceUtils.getStackTrace(e) + NL);
		
	}

	public void addln(String text) {
		add(text + NL);
	}
	
	public void addln() {
		add(NL);
	}

	public void add(String text) {
		setFilename();
		
		FileOutputStream fos = null;
		PrintStream fout = null;
		try {
			fos = new FileOutputStream(filename,true);

			fout = new PrintStream(fos);
			
			synchronized(lock) {
				fout.print(text);
			}
		
		} catch (Exception ex) {
			// The text is echoed to standard output, so a failed write does not lose it.
			System.out.println("Exception in ELog.add(String text)");
			ex.printStackTrace();
			System.out.println("Here was the text:");
			System.out.println(text);
			return;
		} finally {
			if(fout!=null)
				fout.close();
			if(fos!=null)
				try {
					fos.close();
				} catch(Exception ex) {
					System.out.println("Could not close FileOutputStream in ELog.add(String text)");
					ex.printStackTrace();
					
				}
		
			
			}
	}
}
