package com.quaralia.mysql;

import com.quaralia.util.StringUtils;
import com.quaralia.util.Table;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * MySQLTable pseudo-caches a ResultSet.
 */
public class MySQLTable implements Cloneable {
  protected MySQLConnection con;
  protected MySQLPool pool = null;
  protected String query;

  private Vector<MySQLTableRow> tableRows = new Vector<MySQLTableRow>();
  private int rowIndex; // index of current row within rows
  protected String cacheBy; // caches rows by this field value (in uppercase)
  private Hashtable<String, String> cache;

  private long qTime;

  /**
   * 
   * @param con
   *          A connection to the target server
   * @param cacheBy
   *          The column id by which to cache the table
   */
  public MySQLTable(MySQLConnection con, String cacheBy) {
    this.con = con;
    this.cacheBy = cacheBy;
    if (cacheBy != null) {
      this.cache = new Hashtable<String, String>();
    }
    this.qTime = -1;
  }

  /**
   * 
   * @param con
   *          A connection to the target server
   */
  public MySQLTable(MySQLConnection con) {
    this(con, null);
  }

  /**
   * 
   * @param pool
   *          A pool to get a connection for each query from
   * @param cacheBy
   *          The column id by which to cache the table
   */
  public MySQLTable(MySQLPool pool, String cacheBy) {
    this.pool = pool;
    this.cacheBy = cacheBy;
    if (cacheBy != null) {
      this.cache = new Hashtable<String, String>();
    }
    this.qTime = -1;
  }

  /**
   * 
   * @param pool
   *          A pool to get a connection for each query from
   */
  public MySQLTable(MySQLPool pool) {
    this(pool, null);
  }

  /**
   * Sets the query which will be used to refresh the cache. The query can start
   * with SELECT, OPTIMIZE, REPAIR, SHOW or DESC. Use refresh() when there is a new
   * version of the cache to be grabbed.
   * 
   * @param query
   *          The query to base the cache on
   */
  public String setQuery(String query) {
    String queryLowerCase = query.toLowerCase().trim();
    if (query != null
        && (queryLowerCase.startsWith("select") || queryLowerCase.startsWith("repair") || queryLowerCase
            .startsWith("show") || queryLowerCase.startsWith("desc") || queryLowerCase.startsWith("optimize"))) {
      long start = System.currentTimeMillis();
      this.query = query;
      MySQLConnection queryCon = null;
      ResultSet rs = null;
      PreparedStatement s = null;
      try {
        if (this.pool != null) {
          queryCon = this.pool.getConnection();
        } else {
          queryCon = this.con;
        }
        if (!queryCon.isOpen()) {
          queryCon.open();
        }
        queryCon.lastUse = System.currentTimeMillis();
        queryCon.lastQuery = query;
        s = queryCon.con.prepareStatement(query);
        rs = s.executeQuery();
        tableRows.removeAllElements();
        if (cacheBy != null) {
          this.cache.clear();
        }
        int i = 0;
        while (rs.next()) {
          tableRows.addElement(new MySQLTableRow(rs));
          if (cacheBy != null) {
            String cacheKey = rs.getString(cacheBy);
            if (cacheKey != null) {
              this.cache.put(cacheKey.toUpperCase(), String.valueOf(i));
            }
            i++;
          }
        }
        if (!(tableRows.isEmpty())) {
          rowIndex = -1;
        }
        return query;
      } catch (SQLException e) {
        throw new RuntimeException(e);
      } finally {
        if (queryCon != null) {
          queryCon.lastDuration = System.currentTimeMillis() - queryCon.lastUse;
        }
        try {
          if (s != null) {
            s.close();
          }
          if (rs != null) {
            rs.close();
          }
        } catch (SQLException e) {
          throw new RuntimeException(e);
        } finally {
          if (this.pool != null) {
            this.pool.returnConnection(queryCon);
          }
        }
        this.qTime = System.currentTimeMillis() - start;
      }
    } else {
      throw new RuntimeException("Can only accept SELECT, REPAIR, SHOW, DESC and OPTIMIZE queries.");
    }
  }

  /** Returns the time of last query in milliseconds. */
  public long getQueryTime() {
    return this.qTime;
  }

  public void goToFirst() {
    if (!(tableRows.isEmpty())) {
      rowIndex = -1;
    }
  }

  public MySQLTable refresh() {
    setQuery(this.query);
    return this;
  }

  public int getNumberOfRows() {
    return tableRows.size();
  }

  public MySQLTableRow getCache(String key) {
    try {
      return this.rowAt(this.getCacheRowID(key));
    } catch (Exception e) {
      return null; // key not cached, so rowAt gets an out-of-bounds index
    }
  }

  public int getCacheRowID(String key) {
    try {
      return Integer.parseInt(this.cache.get(key.toUpperCase()));
    } catch (Exception e) {
      return -1; // no cache, or key not in cache
    }
  }

  public boolean removeRow(int i) {
    try {
      this.tableRows.removeElementAt(i);
      // the removed row leaves the cache and the rows after it move up one
      if (cacheBy != null) {
        for (Iterator<Map.Entry<String, String>> it = this.cache.entrySet().iterator(); it.hasNext();) {
          Map.Entry<String, String> e = it.next();
          int row = Integer.parseInt(e.getValue());
          if (row == i) {
            it.remove();
          } else if (row > i) {
            e.setValue(String.valueOf(row - 1));
          }
        }
      }
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  public boolean removeRow(String key) {
    try {
      return removeRow(this.getCacheRowID(key));
    } catch (Exception e) {
      return false;
    }
  }

  public MySQLTableRow rowAt(int i) {
    if (i < 0 || i >= this.getNumberOfRows()) {
      // i is either negative or exceeds upper bound
      throw new IndexOutOfBoundsException("Your algorithm has tried to access row " + i
          + ". Current bounds are between 0 and " + this.getNumberOfRows() + ".");
    }
    return tableRows.elementAt(i);
  }

  public String get(String field) {
    if (rowIndex < 0) {
      throw new IndexOutOfBoundsException("Your algorithm has tried to access row " + rowIndex
          + ". Current bounds are between 0 and " + this.getNumberOfRows() + ".");
    }
    return this.rowAt(rowIndex).get(field);
  }

  public String getSafe(String field) {
    try {
      return this.get(field);
    } catch (Exception e) {
      return "";
    }
  }

  public String get(String field, String defaultValue) {
    try {
      String value = this.get(field);
      if (value != null) {
        return value;
      } else {
        return defaultValue;
      }
    } catch (Exception e) {
      return defaultValue;
    }
  }

  public int get(String field, int defaultValue) {
    try {
      return Integer.parseInt(this.get(field));
    } catch (Exception e) {
      return defaultValue;
    }
  }

  public long get(String field, long defaultValue) {
    try {
      return Long.parseLong(this.get(field));
    } catch (Exception e) {
      return defaultValue;
    }
  }

  public float get(String field, float defaultValue) {
    try {
      return Float.parseFloat(this.get(field));
    } catch (Exception e) {
      return defaultValue;
    }
  }

  public double get(String field, double defaultValue) {
    try {
      return Double.parseDouble(this.get(field));
    } catch (Exception e) {
      return defaultValue;
    }
  }

  public short get(String field, short defaultValue) {
    try {
      return Short.parseShort(this.get(field));
    } catch (Exception e) {
      return defaultValue;
    }
  }

  public boolean get(String field, boolean defaultValue) {
    try {
      String v = this.get(field);
      if (v.equals("1")) {
        return true;
      } else if (v.equals("0")) {
        return false;
      } else {
        return Boolean.valueOf(v);
      }
    } catch (Exception e) {
      return defaultValue;
    }
  }

  public String getForInputText(String field) {
    return StringUtils.encodeInputText(this.getSafe(field));
  }

  public String getForHTML(String field) {
    return StringUtils.encodeHTMLLB(this.getSafe(field));
  }

  public String getForEmail(String field) {
    return StringUtils.encodeEmail(this.getSafe(field));
  }

  public String getForXML(String field) {
    return StringUtils.encodeXML(this.getSafe(field));
  }

  public String getForEmailParam(String field) {
    return StringUtils.encodeEmailParam(this.getSafe(field));
  }

  public String getForTextArea(String field) {
    return StringUtils.encodeTextArea(this.getSafe(field));
  }

  public String getForRTE(String field) {
    return StringUtils.encodeRTE((this.getSafe(field)));
  }

  /**
   * Iterates to the next row and returns true if successful.
   */
  public boolean next() {
    try {
      this.rowAt(this.rowIndex + 1);
    } catch (IndexOutOfBoundsException e) {
      return false;
    }
    this.rowIndex++;
    return true;
  }

  /**
   * Returns true if another row is available.
   */
  public boolean hasNext() {
    try {
      this.rowAt(this.rowIndex + 1);
      return true;
    } catch (IndexOutOfBoundsException e) {
      return false;
    }
  }

  public String getQuery() {
    return this.query;
  }

  @Override
  public MySQLTable clone() {
    try {
      MySQLTable t = (MySQLTable) super.clone();
      // the copy gets rows and cache of its own
      t.tableRows = new Vector<MySQLTableRow>(this.tableRows);
      if (cacheBy != null) {
        t.cache = new Hashtable<String, String>(this.cache);
      }
      return t;
    } catch (CloneNotSupportedException e) {
      e.printStackTrace();
      return this;
    }
  }

  public Table toTable() {
    Table t = new Table();
    int numRows = this.tableRows.size();
    if (numRows == 0) {
      return t;
    }
    try {
      MySQLTableRow firstRow = this.rowAt(0);
      int numColumns = firstRow.getColumnCount();
      String[] columnIndeces = new String[numColumns];
      for (int i = 0; i < numColumns; i++) {
        columnIndeces[i] = firstRow.getColumnName(i + 1);
      }
      String[][] data = new String[numRows][numColumns];
      for (int r = 0; r < numRows; r++) {
        MySQLTableRow row = this.tableRows.elementAt(r);
        for (int c = 0; c < numColumns; c++) {
          data[r][c] = row.get(c + 1);
        }
      }
      t.init(data, columnIndeces);
      return t;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }
}
