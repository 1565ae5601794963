package com.quaralia.util;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 *
 * Allows global properties to be changed while the program is running, without restarting the server.
 * The properties file is checked periodically and reloaded when it has been modified.
 * 
 * This may cause a property not to be visible to other classes for some time.
 */
public abstract class PropertyListener extends Thread implements ServletContextListener{

	/**
	 * Stays null until run() first loads the file, so getProperties() may return null just after
	 * startup.
	 */
	private static Properties properties = null;
	protected static String propertyFilePath = null;
	private static long propertyFileLastUpdate = 0;
	/**
	 * Milliseconds between checks, so 60000 is one minute.
	 */
	protected static long refreshInterval = 60000;

	/**
	 *Returns the list of properties read from properties file.
	 */
	public static synchronized Properties getProperties() {
		return properties;
	}

	/**
	 * Loads all properties from the source properties file
	 */
	public static synchronized void loadProperties()  {
		// The file is loaded into a new object that replaces the old one only once loaded. If
		// loading fails, readers keep what was read before (an empty Properties before the first
		// load), and propertyFileLastUpdate is left as it was.
		Properties loaded = new Properties();
		if (properties == null) properties = loaded;
		try (FileInputStream in = new FileInputStream(propertyFilePath)) {
			loaded.load(in);
			properties = loaded;
			propertyFileLastUpdate = System.currentTimeMillis();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void run() {
		try {
			while (true) {
				reload();
				onRunCycle();
				// Interrupting the thread during sleep ends the loop. If the interrupt comes while
				// reload() is running, the next sleep throws at once.
				sleep(refreshInterval);
			}
		} catch (InterruptedException ee) {
			return;
		}
	}

	/**
	 * Check if the properties file is updated and reload it, in case its modified date is more
	 * recent than the last refresh
	 * 
	 */
	private void reload() {
		File propertyFile = new File(propertyFilePath);
		if (propertyFile.lastModified() > propertyFileLastUpdate ) {
			loadProperties();
		}
	}
	
	/**
	 * Must set propertyFilePath; contextInitialized() calls it before starting the thread.
	 */
	public abstract void setPropertyFilePath(ServletContextEvent sce);
	
	/**
	 * This method is called when the servlet Context is destroyed 
	 * (eg: tomcat is stopped, etc) and stops this thread
	 */
	public void contextDestroyed(ServletContextEvent sce) {
		interrupt();
	}

	public void contextInitialized(ServletContextEvent sce) {
		setPropertyFilePath(sce);
		start();
	}
	
	/**
	 * Called once per cycle, after the reload check and before sleeping. Subclasses override it;
	 * the base version does nothing.
	 */
	protected void onRunCycle() {
		
	}

}
