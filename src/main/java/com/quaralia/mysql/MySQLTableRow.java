package com.quaralia.mysql;

import com.quaralia.util.StringUtils;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Hashtable;

/**
 * A single row from a MySQLTable
 *
 */
public class MySQLTableRow{

	/**
	 * Columns
	 */
	private Hashtable<String,String> columns=new Hashtable<String,String>();

	/**
	 * Meta data of the result set
	 */
	private ResultSetMetaData rsm;

	/**
	 * Constructor for MySQLTableRow
	 * @param rs the result set from which to create this MySQLTableRow
	 * @exception java.sql.SQLException if an error occurs reading the result set
	 */
	MySQLTableRow(ResultSet rs) throws SQLException{

		// The metadata is kept because the index-based getters and the column info methods all
		// resolve through it after construction.
		rsm=rs.getMetaData();

		// JDBC columns are numbered from 1 to getColumnCount inclusive.
		for(int i=1;i<=rsm.getColumnCount();i++){

			String val;

			// A column that cannot be read as a string is stored as "" instead of failing the
			// whole row.
			try{

				val=rs.getString(i);

			}catch(SQLException sqle){

				val="";

			}

			// Hashtable rejects null values, so SQL NULL is stored as "". A stored value is
			// therefore never null, and get returns null only for a column that is not in the row.
			if(val==null){

				val="";

			}

			// Keys are upper-cased so every lookup is case-insensitive. When two columns share a
			// name, the later one overwrites the earlier.
			String cn=rsm.getColumnName(i).toUpperCase();

			// The label is used only when the column name is blank.
			if(cn.equals("")){

				cn=rsm.getColumnLabel(i).toUpperCase();

			}

			columns.put(cn,val);

		}

	}

	/**
	 * Returns the meta data
	 * @return the meta data for this row
	 */
	public ResultSetMetaData getMetaData(){

		return rsm;

	}

	/**
	 * Returns the specified column value
	 * @param key the name of the field to retreive
	 * @return the value of the field
	 */
	public String get(String key){

		// Returns null for a column not in the row, and throws NullPointerException on a null key.
		return columns.get(key.toUpperCase());

	}

	/**
	 * Returns the specified column value
	 * @param columnNum the column number to retreive
	 * @return the value of the field
	 * @exception java.sql.SQLException if an error occurs extracting the row
	 */
	public String get(int columnNum) throws SQLException{

		// With duplicate names this yields the last column carrying that name.
		return get(getColumnKey(columnNum));

	}

	/**
	 * Returns the key the constructor stores a column under
	 * @param columnNum the 1-based column number
	 * @return the column name, or the label when the name is blank
	 * @exception java.sql.SQLException if an error occurs reading the meta data
	 */
	private String getColumnKey(int columnNum) throws SQLException{

		return rsm.getColumnName(columnNum).equals("")?rsm.getColumnLabel(columnNum):rsm.getColumnName(columnNum);

	}

	/**
	 * Returns the specified column value
	 * If the specified column does not exist, a runtime exception is not thrown, but an empty string ("") is returned
	 * @param key the name of the field to retreive
	 * @return the value of the field
	 */
	public String getSafe(String key){

		// Never returns null: an unknown column and a null key both give "".
		try{

			String v=columns.get(key.toUpperCase());

			if(v!=null){

				return v;

			}
			return "";

		}catch(Exception e){

			return "";

		}

	}

	/**
	 * Returns the specified column value
	 * @param field the name of the field to retreive
	 * @param defaultValue the default value to apply
	 * @return the value of the field
	 */
	public String get(String field, String defaultValue){

		// The default applies only to an unknown column or a null field. A SQL NULL comes back as
		// "", not as the default.
		try{

			String value=get(field);

			if(value!=null){

				return value;

			}else{

				return defaultValue;

			}

		}catch(Exception e){

			return defaultValue;

		}

	}

	/**
	 * Returns the specified column value
	 * @param field the name of the field to retreive
	 * @param defaultValue the default value to apply
	 * @return the value of the field
	 */
	public int get(String field, int defaultValue){

		// The default is returned for "" from SQL NULL, an unknown column, non-numeric text, and
		// out-of-range text such as "3000000000".
		try{

			return Integer.parseInt(get(field));

		}catch(Exception e){

			return defaultValue;

		}

	}

	/**
	 * Returns the specified column value
	 * @param field the name of the field to retreive
	 * @param defaultValue the default value to apply
	 * @return the value of the field
	 */
	public long get(String field, long defaultValue){

		// Same fallbacks as the int version; text with a fraction such as "1.5" also gives the
		// default.
		try{

			return Long.parseLong(get(field));

		}catch(Exception e){

			return defaultValue;

		}

	}

	/**
	 * Returns the specified column value
	 * @param field the name of the field to retreive
	 * @param defaultValue the default value to apply
	 * @return the value of the field
	 */
	public float get(String field, float defaultValue){

		try{

			return Float.parseFloat(get(field));

		}catch(Exception e){

			return defaultValue;

		}

	}

	/**
	 * Returns the specified column value
	 * @param field the name of the field to retreive
	 * @param defaultValue the default value to apply
	 * @return the value of the field
	 */
	public double get(String field, double defaultValue){

		try{

			return Double.parseDouble(get(field));

		}catch(Exception e){

			return defaultValue;

		}

	}

	/**
	 * Returns the specified column value
	 * @param field the name of the field to retreive
	 * @param defaultValue the default value to apply
	 * @return the value of the field
	 */
	public short get(String field, short defaultValue){

		try{

			return Short.parseShort(get(field));

		}catch(Exception e){

			return defaultValue;

		}

	}

	/**
	 * Returns the specified column value
	 * @param field the name of the field to retreive
	 * @param defaultValue the default value to apply
	 * @return the value of the field
	 */
	public boolean get(String field, boolean defaultValue){

		try{

			String v=get(field);

			// "1" and "0" are checked first so numeric flags work. Any other text is false unless
			// it reads "true" ignoring case, so "" gives false. The default applies only to an
			// unknown column, whose null value fails at v.equals.
			if(v.equals("1")){

				return true;

			}else if(v.equals("0")){

				return false;

			}

			return Boolean.valueOf(v).booleanValue();

		}catch(Exception e){

			return defaultValue;

		}

	}

	/**
	 * Returns the specified column value
	 * @param field the name of the field to retreive
	 * @param defaultValue the default value to apply
	 * @return the value of the field
	 */
	public String get(int field, String defaultValue){

		try{

			String value=get(field);

			if(value!=null){

				return value;

			}
			return defaultValue;

		}catch(Exception e){

			return defaultValue;

		}

	}

	/**
	 * Returns the specified column value
	 * @param field the name of the field to retreive
	 * @param defaultValue the default value to apply
	 * @return the value of the field
	 */
	public int get(int field, int defaultValue){

		// An invalid column index raises SQLException, which also yields the default.
		try{

			return Integer.parseInt(get(field));

		}catch(Exception e){

			return defaultValue;

		}

	}

	/**
	 * Returns the specified column value
	 * @param field the name of the field to retreive
	 * @param defaultValue the default value to apply
	 * @return the value of the field
	 */
	public long get(int field, long defaultValue){

		try{

			return Long.parseLong(get(field));

		}catch(Exception e){

			return defaultValue;

		}

	}

	/**
	 * Returns the specified column value
	 * @param field the name of the field to retreive
	 * @param defaultValue the default value to apply
	 * @return the value of the field
	 */
	public float get(int field, float defaultValue){

		try{

			return Float.parseFloat(get(field));

		}catch(Exception e){

			return defaultValue;

		}

	}

	/**
	 * Returns the specified column value
	 * @param field the name of the field to retreive
	 * @param defaultValue the default value to apply
	 * @return the value of the field
	 */
	public double get(int field, double defaultValue){

		try{

			return Double.parseDouble(get(field));

		}catch(Exception e){

			return defaultValue;

		}

	}

	/**
	 * Returns the specified column value
	 * @param field the name of the field to retreive
	 * @param defaultValue the default value to apply
	 * @return the value of the field
	 */
	public short get(int field, short defaultValue){

		try{

			return Short.parseShort(get(field));

		}catch(Exception e){

			return defaultValue;

		}

	}

	/**
	 * Returns the specified column value
	 * @param field the name of the field to retreive
	 * @param defaultValue the default value to apply
	 * @return the value of the field
	 */
	public boolean get(int field, boolean defaultValue){

		try{

			String v=get(field);

			if(v.equals("1")){

				return true;

			}else if(v.equals("0")){

				return false;

			}

			return Boolean.valueOf(v);

		}catch(Exception e){

			return defaultValue;

		}

	}

	/**
	 * Returns a specified column value for input text
	 * @param key the key to retreive
	 * @return the value for input text
	 */
	public String getForInputText(String key){

		// Unlike getForHTML, this passes the raw lookup, which is null for an unknown column.
		return StringUtils.encodeInputText(columns.get(key.toUpperCase()));

	}

	/**
	 * Returns a specified column value for XML
	 * @param key the key to retreive
	 * @return the value for XML
	 */
	public String getForXML(String key){

		return StringUtils.encodeXML(columns.get(key.toUpperCase()));

	}

	/**
	 * Returns a specified column value for input text
	 * @param columnNum the column number to retreive
	 * @return the value for input text
	 * @exception java.sql.SQLException if an error occurs extracting the row
	 */
	public String getForInputText(int columnNum) throws SQLException{

		return getForInputText(getColumnKey(columnNum));

	}

	/**
	 * Returns a specified column value for XML
	 * @param columnNum the column number to retreive
	 * @return the value for XML
	 * @exception java.sql.SQLException if an error occurs extracting the row
	 */
	public String getForXML(int columnNum) throws SQLException{

		return getForXML(getColumnKey(columnNum));

	}

	/**
	 * Returns a specified column value for TextArea display
	 * @param key the key to retreive
	 * @return the value for TextArea display
	 */
	public String getForTextArea(String key){

		return StringUtils.encodeTextArea(columns.get(key.toUpperCase()));

	}

	/**
	 * Returns a specified column value for HTML display (encoded linebreaks)
	 * @param key the key to retreive
	 * @return the value for HTML display
	 */
	public String getForHTML(String key){

		return StringUtils.encodeHTMLLB(getSafe(key));

	}

	/**
	 * Returns a specified column value for emails
	 * @param key the key to retreive
	 * @return the value for emails
	 */
	public String getForEmail(String key){

		return StringUtils.encodeEmail(getSafe(key));

	}

	/**
	 * Returns a specified column value for email query parameters
	 * @param key the key to retreive
	 * @return the value for email query parameters
	 */
	public String getForEmailParam(String key){

		return StringUtils.encodeEmailParam(getSafe(key));

	}

	/**
	 * Gets the number of columns in this row
	 * @return the number of columns in this row
	 * @exception java.sql.SQLException if an error occurs extracting the row
	 */
	public int getColumnCount() throws SQLException{

		return rsm.getColumnCount();

	}

	/**
	 * Gets the designated table name of the specified column
	 * @param columnNum the column number
	 * @return the table name of the specified column
	 * @exception java.sql.SQLException if an error occurs extracting the row
	 */
	public String getTableName(int columnNum) throws SQLException{

		// Column numbers here are 1-based, as in JDBC.
		return rsm.getTableName(columnNum);

	}

	/**
	 * Gets the designated column name of the specified column
	 * @param columnNum the column number
	 * @return the name of the specified column
	 * @exception java.sql.SQLException if an error occurs extracting the row
	 */
	public String getColumnName(int columnNum) throws SQLException{

		return rsm.getColumnName(columnNum);

	}

	/**
	 * Retrieves the designated column's database-specific type name
	 * @param columnNum the column number
	 * @return the type name of the specified column
	 * @exception java.sql.SQLException if an error occurs extracting the row
	 */
	public String getColumnTypeName(int columnNum) throws SQLException{

		return rsm.getColumnTypeName(columnNum);

	}

}
