/*
 * A thread started with the web application wakes at each minute boundary and starts every
 * configured backup that falls due. Settings live in numbered properties files under the conf
 * folder, and static methods cache Backup objects by index and save, delete and look up those
 * files. Shutdown stops the cached backups and interrupts the thread.
 */
package com.quaralia.restored;

import com.quaralia.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class Listener extends Thread implements ServletContextListener {
  private static Vector<Backup> instance = new Vector<Backup>();
  private static String rootPath = null;

  public Listener() {
  }

  public static synchronized Backup createNewInstance(int index) {
    try {
      String propertyFilePath = getPropertyFilePath(index);
      File propertyFile = new File(propertyFilePath);
      if (!propertyFile.exists()) return null;

      Backup backup = new Backup(propertyFilePath, index);
      // Grows the vector with null slots so set() stays in range; for example, size 2 and index 4
      // gives size 5.
      if (index >= instance.size()) instance.setSize(index + 1);
      instance.set(index, backup);
      return backup;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  public static synchronized boolean save(Properties properties, int index) {
    // saves to both the config file
    // and the temp file
    try {
      File tempFile = new File(rootPath + "conf" + StringUtils.FS + "temp" + index + ".properties");
      File propertyFile = new File(getPropertyFilePath(index));
      // The temp copy is written first, so a failed temp write leaves the config file untouched;
      // any IOException returns false.
      try (FileOutputStream tempOut = new FileOutputStream(tempFile)) {
        properties.store(tempOut, null);
      }
      try (FileOutputStream propertyOut = new FileOutputStream(propertyFile)) {
        properties.store(propertyOut, null);
      }
    } catch (IOException ioe) {
      return false;
    }
    return true;
  }

  public static synchronized boolean delete(int index) {
    boolean error = false;
    File tempFile = new File(rootPath + "conf" + StringUtils.FS + "temp" + index + ".properties");
    File propertyFile = new File(getPropertyFilePath(index));
    // Both deletes are tried, and the result is false if either file was not removed.
    if (!tempFile.delete()) error = true;
    if (!propertyFile.delete()) error = true;

    return !error;
  }

  public static String getPropertyFilePath(int index) {
    return rootPath + "conf" + StringUtils.FS + "backup" + index + ".properties";
  }

  public static synchronized Backup getBackup(int index) {
    if (index < 0 || index >= instance.size()) return null;
    return instance.elementAt(index);
  }

  /**
   * At 12,345 ms past a minute the sleep is 47,655 ms; an interrupt from contextDestroyed ends the
   * loop.
   */
  public void run() {
    try {
      while (true) {
        runSchedules();
        // run minutely, at the start of each minute, however long the pass took
        sleep(1000 * 60 - System.currentTimeMillis() % (1000 * 60));
      }
    } catch (InterruptedException ie) { }
  }

  public void runSchedules() {
    // one minute for the whole pass, so a backup due in it still starts after another one ran
    long now = System.currentTimeMillis();
    // Because now is minute-aligned, the divisibility test below can only match when the schedule
    // start is also a whole minute.
    now = now - now % (1000 * 60);
    for (int i = 0; i < Backup.MAX_NUM_SCHEDULES; i++) {
      Backup backup = getBackup(i);
      if (backup == null) backup = createNewInstance(i);
      if (backup != null && !backup.isRunning()) {
        File propertyFile = new File(backup.getPropertyFilePath());
        if (propertyFile.exists()) {
          // A file edited since this Backup was built is reloaded so the new settings apply in
          // this pass.
          if (propertyFile.lastModified() > backup.getCreated())
            backup = createNewInstance(i);

          long scheduleStart = backup.getScheduleStart();

          long interval = backup.getScheduleInterval() * 60L * 1000;
          // For example, a 15-minute interval is 900,000 ms, and a start 30 minutes before now
          // leaves remainder 0, so the backup starts.
          if ((now - scheduleStart) % interval == 0) {
            backup.startBackup();
          }
        }
      }
    }
  }

  public void contextDestroyed(ServletContextEvent sce) {
    for (int i = 0; i < Backup.MAX_NUM_SCHEDULES; i++) {
      Backup backup = getBackup(i);
      if (backup != null)
        backup.stopBackup();
    }
    interrupt();
  }

  public void contextInitialized(ServletContextEvent sce) {
    rootPath = sce.getServletContext().getRealPath("/");
    // rootPath is set first because every file path the thread uses is built from it.
    start();
  }
}
