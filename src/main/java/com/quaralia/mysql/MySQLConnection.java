/*
 * Wraps one JDBC connection to MySQL that opens lazily on first use. Each statement method opens
 * the connection if needed, stamps lastUse and lastQuery, builds its SQL by concatenating the
 * caller's text, and runs it as a prepared statement. It then closes the statement and records
 * lastDuration. SQL errors are rethrown as RuntimeException, with the statement text as the
 * message. MySQLTable and MySQLPool read and set the package-visible fields directly.
 */
package com.quaralia.mysql;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Properties;

public class MySQLConnection {
  private String url;
  private String username;
  private String password;
  /**
   * Package-visible so MySQLTable can prepare queries on the same connection.
   */
  Connection con;
  /**
   * Set only by open() and cleared by close(). It does not track whether the server dropped the
   * connection.
   */
  private boolean open;

  /**
   * Stays 0 until the first statement. The pool compares it with the current time to find idle
   * connections.
   */
  long lastUse;

  /**
   * Stays -1 until a statement has run. After that it is set even when the statement fails.
   */
  long lastDuration = -1L;
  String lastQuery = null;

  public MySQLConnection(String url, String username, String password) {
    this.url = url;
    this.username = username;
    this.password = password;

    this.open = false;
    this.lastUse = 0;
  }

  public long getLastUse() {
    return this.lastUse;
  }

  /**
   * For a connection never used this is the full time since the epoch, because lastUse is 0.
   */
  public long getIdle() {
    return System.currentTimeMillis() - this.lastUse;
  }

  public MySQLConnection open() {
    try {
      // A new driver instance is used for each call, and any previous con is replaced without
      // being closed.
      Driver d = new com.mysql.jdbc.Driver();
      Properties p = new Properties();
      p.setProperty("user", this.username);
      p.setProperty("password", this.password);
      // column names are the labels the statement gives, such as Tables_in_db for SHOW TABLES
      p.setProperty("useOldAliasMetadataBehavior", "true");
      con = d.connect(this.url, p);
    } catch (SQLException e) {
      throw new RuntimeException("Could not open connection.", e);
    }
    // Reached only if connect did not throw, so a failed open leaves the flag false.
    this.open = true;
    return this;
  }

  public void close() {
    // The flag is cleared first, so the next statement reopens even if closing throws.
    this.open = false;
    try {
      if (con != null) con.close();
    } catch (SQLException e) {
      throw new RuntimeException("Could not close statement.", e);
    }
  }

  /**
   * Reports the JDBC connection's own state, apart from the open flag. A connection never opened
   * (con null) counts as closed.
   */
  public boolean isClosed() {
    if (con == null) {
      return true;
    } else {
      try {
        return con.isClosed();
      } catch (SQLException e) {
        throw new RuntimeException(e);
      }
    }
  }

  public boolean isOpen() {
    return this.open;
  }

  @Override
  protected void finalize() {
    if (!this.isClosed()) {
      this.close();
    }
  }

  /**
   * Runs any statement text as given, with no result returned.
   */
  public void execute(String q) {
    if (!this.isOpen()) {
      this.open();
    }
    this.lastUse = System.currentTimeMillis();
    this.lastQuery = q;
    PreparedStatement s = null;

    try {
      s = con.prepareStatement(q);
      s.execute();
    } catch (SQLException e) {
      throw new RuntimeException(q, e);
    } finally {
      try {
        if (s != null) {
          s.close();
        }
      } catch (SQLException e) {
        throw new RuntimeException("Could not close statement.", e);
      }
      s = null;

      // Measured in finally, so failed statements also get a duration.
      this.lastDuration = System.currentTimeMillis() - this.lastUse;
    }
  }

  /**
   * Returns the SQL it ran. For example, insert("t", "a=1") runs "INSERT INTO t SET a=1;".
   */
  public String insert(String tableName, String setClause) {
    if (!this.isOpen()) {
      this.open();
    }
    this.lastUse = System.currentTimeMillis();
    String stmt = "INSERT INTO " + tableName + " SET " + setClause + ";";
    this.lastQuery = stmt;
    PreparedStatement s = null;

    try {
      s = con.prepareStatement(stmt);
      s.executeUpdate();
    } catch (SQLException e) {
      throw new RuntimeException(stmt, e);
    } finally {
      try {
        if (s != null) {
          s.close();
        }
      } catch (SQLException e) {
        throw new RuntimeException("Could not close statement.", e);
      }
      s = null;

      this.lastDuration = System.currentTimeMillis() - this.lastUse;
    }
    return stmt;
  }

  public String update(String tableName, String setClause, String condition) {
    if (!this.isOpen()) {
      this.open();
    }
    this.lastUse = System.currentTimeMillis();
    // A null or empty condition adds no WHERE, so the update touches every row. update("t", "a=1",
    // "id=2") gives "UPDATE t SET a=1 WHERE id=2;".
    if (condition == null || condition.equals("")) {
      condition = "";
    } else {
      condition = " WHERE " + condition;
    }
    String stmt = "UPDATE " + tableName + " SET " + setClause + condition + ";";
    this.lastQuery = stmt;
    PreparedStatement s = null;

    try {
      s = con.prepareStatement(stmt);
      s.executeUpdate();
    } catch (SQLException e) {
      throw new RuntimeException(stmt, e);
    } finally {
      try {
        if (s != null) {
          s.close();
        }
      } catch (SQLException e) {
        throw new RuntimeException("Could not close statement.", e);
      }
      s = null;

      this.lastDuration = System.currentTimeMillis() - this.lastUse;
    }
    return stmt;
  }

  public String delete(String tableName, String condition) {
    if (!this.isOpen()) {
      this.open();
    }
    this.lastUse = System.currentTimeMillis();
    // Same rule as update: without a condition every row of the table is deleted.
    if (condition == null || condition.equals("")) {
      condition = "";
    } else {
      condition = " WHERE " + condition;
    }
    String stmt = "DELETE FROM " + tableName + condition + ";";
    this.lastQuery = stmt;
    PreparedStatement s = null;

    try {
      s = con.prepareStatement(stmt);
      s.executeUpdate();
    } catch (SQLException e) {
      throw new RuntimeException(stmt, e);
    } finally {
      try {
        if (s != null) {
          s.close();
        }
      } catch (SQLException e) {
        throw new RuntimeException("Could not close statement.", e);
      }
      s = null;

      this.lastDuration = System.currentTimeMillis() - this.lastUse;
    }
    return stmt;
  }

  public String drop(String tableName) {
    if (!this.isOpen()) {
      this.open();
    }
    this.lastUse = System.currentTimeMillis();
    // drop("t") runs and returns "DROP TABLE t;".
    String stmt = "DROP TABLE " + tableName + ";";
    this.lastQuery = stmt;
    PreparedStatement s = null;

    try {
      s = con.prepareStatement(stmt);
      s.executeUpdate();
    } catch (SQLException e) {
      throw new RuntimeException(stmt, e);
    } finally {
      try {
        if (s != null) {
          s.close();
        }
      } catch (SQLException e) {
        throw new RuntimeException("Could not close statement.", e);
      }
      s = null;

      this.lastDuration = System.currentTimeMillis() - this.lastUse;
    }
    return stmt;
  }

  public String getUrl() {
    return url;
  }

  public String getLastQuery() {
    return this.lastQuery;
  }

  public long getLastDuration() {
    return this.lastDuration;
  }
}
