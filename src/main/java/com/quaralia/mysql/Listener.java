/*
 * Runs scheduled MySQL backups from numbered property slots, backup.0 to backup.19. On each run
 * cycle it reads each slot's start time ("HH:MM") and repeat interval in minutes, steps through
 * that day's run times, and, when one has the current hour and minute, builds a Backup from the
 * slot's connection, path, limit and report settings and starts it. A slot with a missing or
 * unparseable time is skipped. The properties come from a backup_mysql.properties file under the
 * web application's conf directory.
 */
package com.quaralia.mysql;

import com.quaralia.util.PropertyListener;
import com.quaralia.util.StringUtils;

import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.ServletContextEvent;

public class Listener extends PropertyListener {
  @Override
  public void onRunCycle() {
    Properties properties = this.getProperties();
    for (int i = 0; i < 20; i++) {
      String scheduleTime = properties.getProperty("backup." + i + ".schedule.time");
      String scheduleInterval = properties.getProperty("backup." + i + ".schedule.interval");
      // Both keys must be set, or the slot is not scheduled.
      if (scheduleTime == null || scheduleInterval == null) {
        continue;
      }
      // "02:30" splits into hour 2 and minute 30. A value without a colon throws
      // ArrayIndexOutOfBoundsException below, which leaves minute at -1, so the slot is skipped.
      String[] time = scheduleTime.split(":");
      int hour = -1;
      int minute = -1;
      int interval = -1;
      try {
        hour = Integer.parseInt(time[0]);
        minute = Integer.parseInt(time[1]);
        interval = Integer.parseInt(scheduleInterval);
      } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
      } // ignore error, just leave value as -1
      // Only hour and minute decide whether to skip. A bad interval alone falls through to the
      // default below.
      if (hour < 0 || minute < 0) {
        continue;
      }

      // A zero, negative or unparseable interval means one run a day (1440 minutes).
      if (interval <= 0) {
        interval = 1440;
      }

      GregorianCalendar now = new GregorianCalendar(Locale.US);
      // The schedule starts from today's date, with only hour and minute replaced. Seconds are
      // ignored because only hour and minute are compared.
      GregorianCalendar schedule = new GregorianCalendar(Locale.US);
      schedule.set(GregorianCalendar.HOUR_OF_DAY, hour);
      schedule.set(GregorianCalendar.MINUTE, minute);

      // Integer division. For start 02:30 and interval 360 this is 4, so j = 0..4 checks 02:30,
      // 08:30, 14:30, 20:30 and again 02:30. An interval over 1440 gives 0, so only the start time
      // is checked.
      int numIntervals = 1440 / interval;
      for (int j = 0; j <= numIntervals; j++) {
        if (now.get(GregorianCalendar.HOUR_OF_DAY) == schedule.get(GregorianCalendar.HOUR_OF_DAY)
            && now.get(GregorianCalendar.MINUTE) == schedule.get(GregorianCalendar.MINUTE)) {
          // run backup
          String reportEmails = properties.getProperty("report.emails");
          // Without report.emails the Backup gets an empty recipient list.
          String emails[] = new String[] {};
          if (reportEmails != null) {
            emails = reportEmails.split(",");
          }
          int localMinFreeSpace = 5 * 1024;
          int externalMinFreeSpace = 5 * 1024;
          int localMaxNum = 100;
          int externalMaxNum = 100;
          // each limit is read alone, so one that is unset or invalid keeps its default only
          try {
            localMinFreeSpace = Integer.parseInt(properties.getProperty("backup." + i + ".local.minFreeSpace"));
          } catch (NumberFormatException e) {
          } // ignore, use default
          try {
            externalMinFreeSpace = Integer.parseInt(properties.getProperty("backup." + i + ".external.minFreeSpace"));
          } catch (NumberFormatException e) {
          }
          try {
            localMaxNum = Integer.parseInt(properties.getProperty("backup." + i + ".local.maxNum"));
          } catch (NumberFormatException e) {
          }
          try {
            externalMaxNum = Integer.parseInt(properties.getProperty("backup." + i + ".external.maxNum"));
          } catch (NumberFormatException e) {
          }

          Backup backup = new Backup(properties.getProperty("backup." + i + ".mysql.host"),
              properties.getProperty("backup." + i + ".mysql.username"),
              properties.getProperty("backup." + i + ".mysql.password"),
              properties.getProperty("backup." + i + ".local.path"),
              properties.getProperty("backup." + i + ".external.src"),
              properties.getProperty("backup." + i + ".external.dst"), localMinFreeSpace, externalMinFreeSpace,
              localMaxNum, externalMaxNum, properties.getProperty("computer.name"),
              properties.getProperty("backup." + i + ".name"), properties.getProperty("report.mysql.host"),
              properties.getProperty("report.mysql.username"), properties.getProperty("report.mysql.password"),
              properties.getProperty("report.smtp.host"), properties.getProperty("report.smtp.username"),
              properties.getProperty("report.smtp.password"), emails);
          backup.start();

          // Stops after the first matching time, so one slot starts at most one backup per cycle.
          break;
        }
        // Moves to the next run time. A value that passes midnight rolls into the next day, but
        // its hour and minute still compare correctly.
        schedule.add(GregorianCalendar.MINUTE, interval);
      }
    }
  }

  @Override
  public void setPropertyFilePath(ServletContextEvent sce) {
    // Points the base listener at conf/backup_mysql.properties below the web application's real
    // root path.
    this.propertyFilePath =
        sce.getServletContext().getRealPath("/") + "conf" + StringUtils.FS + "backup_mysql.properties";
  }
}
