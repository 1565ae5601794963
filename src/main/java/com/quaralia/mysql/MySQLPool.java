/*
 * Keeps returned MySQLConnections in a list and hands out the most recently returned one. It
 * creates a new, unopened connection when the list is empty. At most once per minute, a request
 * instead takes from the oldest end and closes connections idle over a minute, while keeping at
 * least one in the list. All list access is synchronized on the pool.
 */
package com.quaralia.mysql;

import com.quaralia.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

public class MySQLPool {
  /**
   * Both the minimum gap between cleanups and the idle age beyond which a connection is closed, in
   * milliseconds.
   */
  private static final long KILL_INTERVAL = 60000;

  private LinkedList<MySQLConnection> connections;
  private String url;
  private String username;
  private String password;
  private long lastCleanup;
  private Log connectionLog;
  private SimpleDateFormat dateTimeFormat;

  public MySQLPool(String url, String username, String password) {
    this.connections = new LinkedList<MySQLConnection>();
    this.url = url;
    this.username = username;
    this.password = password;
    this.lastCleanup = System.currentTimeMillis();

    this.connectionLog = new Log("pool");
    this.dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
  }

  public synchronized MySQLConnection getConnection() {
    MySQLConnection con;
    if (connections.size() == 0) {
      // The new connection is not opened here. Its first statement opens it.
      con = this.createConnection();
    } else {
      long curTime = System.currentTimeMillis();
      if (this.lastCleanup > curTime - KILL_INTERVAL) {
        // Within a minute of the last cleanup, reuse the newest connection, the one most likely
        // still fresh.
        con = connections.removeLast();
      } else {
        this.lastCleanup = curTime;
        con = connections.removeFirst();
        // keep idling connections to a minimum of 1 (ie, don't let pool get empty)
        while (connections.size() > 1 && con.getLastUse() < curTime - KILL_INTERVAL) {
          con.close();
          con = connections.removeFirst();
        }
        // Logs a timestamp and the number of connections left idle after cleanup.
        this.connectionLog.addln(dateTimeFormat.format(new Date()) + "\t" + connections.size());
      }
    }
    return con;
  }

  private MySQLConnection createConnection() {
    return new MySQLConnection(this.url, this.username, this.password);
  }

  public synchronized void returnConnection(MySQLConnection con) {
    if (con != null) {
      // Null is ignored. The same connection returned twice would be listed twice.
      this.connections.addLast(con);
    }
  }

  public synchronized void closeAllConnections() {
    while (!connections.isEmpty()) {
      MySQLConnection con = connections.removeFirst();
      con.close();
    }
  }
}
