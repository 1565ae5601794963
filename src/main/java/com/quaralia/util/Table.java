/*
 * Holds a named grid of strings with a separate header array, where each row is a String array and
 * columns are addressed by position or by header name. Name-based methods resolve the name to an
 * index with a case-insensitive search and then call the positional methods, so an unknown name
 * becomes -1, which every bounds check rejects. Out-of-range reads return a caller-supplied
 * default, and typed getters parse the cell text and fall back to the default on any exception.
 * Adding or removing rows and columns builds fresh arrays and copies the cells across, with one
 * cell per header in each rebuilt row.
 */
package com.quaralia.util;

public class Table {
	
	private String[][] data;
	/**
	 * Column headers; its length is the column count that columns() reports and the width each
	 * structural change gives every row.
	 */
	private String[] columnIndeces;
	private String name = "";

	/**
	 * Starts with zero rows and zero headers, so reads return their default until init, addColumn
	 * or addRow fill it.
	 */
	public Table(){
		data = new String[0][0];
		columnIndeces = new String[0];
	}
	
	/**
	 * Keeps the given arrays by reference, so writes through this table show in the caller's
	 * arrays until a structural change replaces them; nothing checks that each row has one cell
	 * per header.
	 */
	public void init(String[][] data, String[] columnIndeces){
		this.data = data;
		this.columnIndeces = columnIndeces;
	}
	
	public void init(String[][] data, String[] columnIndeces, String name){
		init(data,columnIndeces);
		setName(name);
	}
	
	public void setName(String name){
		this.name = name;
	}
	
	public String getName(){ return name; }
	
	public int rows()
	{
		return data.length;
	}
	
	public int columns()
	{
		return columnIndeces.length;
	}
	
	/**
	 * An unknown name becomes index -1, so this returns "" rather than throwing; a null name
	 * throws from the lookup.
	 */
	public String get(int row, String columnName)
	{
		return get(row, getColumnIndex(columnName), "");
	}

	public String get(int row, String columnName, String defaultValue)
	{
		return get(row, getColumnIndex(columnName), defaultValue);
	}
	
	public String get(int row, int column)
	{
		return get(row, column, "");
	}
	
	public String get(int row, int column, String defaultValue)
	{
		if(data==null) return defaultValue;
		if(row >= data.length || row < 0) return defaultValue;
		// The row check above returns first on a table with no rows, so data[0] always exists here.
		// The width of the first row stands for every row.
		if(column >= data[0].length || column < 0) return defaultValue;
		return data[row][column];
	}
	
	/**
	 * Any failure returns defaultValue, such as a missing cell (its "" default does not parse) or
	 * text like "12a"; "42" gives 42.
	 */
	public int get(int row, String columnName, int defaultValue)
	{
		try{
			return Integer.parseInt(get(row, columnName));
		}catch(Exception ex){
			return defaultValue;
		}
	}
	
	public long get(int row, String columnName, long defaultValue)
	{
		try{
			return Long.parseLong(get(row, columnName));
		}catch(Exception ex){
			return defaultValue;
		}
	}
	
	public float get(int row, String columnName, float defaultValue)
	{
		try{
			return Float.parseFloat(get(row, columnName));
		}catch(Exception ex){
			return defaultValue;
		}
	}
	
	public double get(int row, String columnName, double defaultValue)
	{
		try{
			return Double.parseDouble(get(row, columnName));
		}catch(Exception ex){
			return defaultValue;
		}
	}
	
	public short get(int row, String columnName, short defaultValue)
	{
		try{
			return Short.parseShort(get(row, columnName));
		}catch(Exception ex){
			return defaultValue;
		}
	}
	
	/**
	 * "1" maps to true and "0" to false, and anything else goes to Boolean.valueOf, which is true
	 * only for "true" in any case, so "yes" or a missing cell give false, not defaultValue. The
	 * default comes back only when an exception is thrown, such as for a null cell.
	 */
	public boolean get(int row, String columnName, boolean defaultValue)
	{
		try{
			String v = get(row, columnName);
			if(v.equals("1")) return true;
			else if(v.equals("0")) return false;
			else return Boolean.valueOf(v);
		}catch(Exception ex){
			return defaultValue;
		}
	}
	
	public int get(int row, int column, int defaultValue)
	{
		try{
			return Integer.parseInt(get(row, column));
		}catch(Exception ex){
			return defaultValue;
		}
	}
	
	public long get(int row, int column, long defaultValue)
	{
		try{
			return Long.parseLong(get(row, column));
		}catch(Exception ex){
			return defaultValue;
		}
	}
	
	public float get(int row, int column, float defaultValue)
	{
		try{
			return Float.parseFloat(get(row, column));
		}catch(Exception ex){
			return defaultValue;
		}
	}
	
	public double get(int row, int column, double defaultValue)
	{
		try{
			return Double.parseDouble(get(row, column));
		}catch(Exception ex){
			return defaultValue;
		}
	}
	
	public short get(int row, int column, short defaultValue)
	{
		try{
			return Short.parseShort(get(row, column));
		}catch(Exception ex){
			return defaultValue;
		}
	}
	
	/**
	 * Same mapping as the name-based boolean getter; an out-of-range position yields "" and so
	 * false, not defaultValue.
	 */
	public boolean get(int row, int column, boolean defaultValue)
	{
		try{
			String v = get(row, column);
			if(v.equals("1")) return true;
			else if(v.equals("0")) return false;
			else return Boolean.valueOf(v);
		}catch(Exception ex){
			return defaultValue;
		}
	}
	
	/**
	 * Compares lower-cased names, so "Price" finds "price"; with duplicate headers the first match
	 * wins, and -1 means no match. A null argument or a null header throws NullPointerException.
	 */
	private int getColumnIndex(String columnName)
	{
		columnName = columnName.toLowerCase();
		for(int i=0; i<columnIndeces.length; i++)
			if(columnIndeces[i].toLowerCase().equals(columnName))
				return i;
		return -1;
	}
	
	public boolean renameColumn(String oldName, String newName)
	{
		return renameColumn(getColumnIndex(oldName),newName);
	}
	
	public boolean renameColumn(int columnIndex, String newName)
	{
		// A name that was not found arrives here as -1 and is rejected, returning false with
		// nothing changed.
		if(columnIndex>=columnIndeces.length || columnIndex<0) return false;
		columnIndeces[columnIndex] = newName;
		return true;
	}
	
	/**
	 * Appends the header last; each existing row is copied into a wider row whose new cell is
	 * null, so get returns null for it, not the default.
	 */
	public void addColumn(String columnName)
	{
		String tempCI[] = columnIndeces;
		columnIndeces = new String[tempCI.length + 1];
		for(int i=0; i<tempCI.length; i++)
		{
			columnIndeces[i] = tempCI[i];
		}
		columnIndeces[columnIndeces.length-1] = columnName;
		
		String tempD[][] = data;
		data = new String[tempD.length][columnIndeces.length];
		for(int r=0; r<tempD.length; r++)
		{
			// Copies the old header count of cells, so each old row must hold at least that many.
			for(int c=0; c<columnIndeces.length-1; c++)
			{
				data[r][c] = tempD[r][c];
			}
		}
	}
	
	public boolean removeColumn(String columnName)
	{
		return removeColumn(getColumnIndex(columnName));
	}

	/**
	 * The headers and each row are rebuilt with a separate write index n that skips columnIndex;
	 * removing index 1 from [a,b,c] gives [a,c].
	 */
	public boolean removeColumn(int columnIndex)
	{
		if(columnIndex>=columnIndeces.length || columnIndex<0) return false;
		String tempCI[] = columnIndeces;
		columnIndeces = new String[tempCI.length-1];
		int n = 0;
		for(int i=0; i<tempCI.length; i++)
		{
			if(i!=columnIndex)
			{
				columnIndeces[n++] = tempCI[i];
			}
		}
		String tempD[][] = data;
		data = new String[tempD.length][columnIndeces.length];
		for(int r=0; r<tempD.length; r++)
		{
			// n restarts for each row so every row is compacted from its first cell.
			n = 0;
			for(int c=0; c<tempCI.length; c++)
			{
				if(c!=columnIndex)
				{
					data[r][n++] = tempD[r][c];
				}
			}
		}
		return true;
	}
	
	public int addRow()
	{
		return addRow(data.length);
	}
	
	/**
	 * Inserts a row of null cells before rowIndex, and rowIndex equal to the row count appends.
	 * When the old row at rowIndex is reached, n jumps one slot ahead: inserting at 1 into rows
	 * [A,B] gives [A,empty,B]. Returns the index, or -1 when out of range.
	 */
	public int addRow(int rowIndex)
	{
		if(rowIndex<0 || rowIndex>data.length) return -1;
		String tempD[][] = data;
		data = new String[tempD.length + 1][columnIndeces.length];
		int n = 0;
		for(int r=0; r<tempD.length; r++)
		{
			if(r==rowIndex) n++;
			// Each old row is copied at the current header width, so rows must be at least that
			// wide.
			for(int c=0; c<columnIndeces.length; c++)
			{
				data[n][c] = tempD[r][c];
			}
			n++;
		}
		return rowIndex;
	}
	
	public boolean removeRow(int rowIndex)
	{
		// Only existing indexes pass, so on an empty table this always returns false.
		if(rowIndex<0 || rowIndex>=data.length) return false;
		String tempD[][] = data;
		data = new String[tempD.length-1][columnIndeces.length];
		int n = 0;
		for(int r=0; r<tempD.length; r++)
		{
			if(r!=rowIndex){
				for(int c=0; c<columnIndeces.length; c++)
				{
					data[n][c] = tempD[r][c];
				}
				n++;
			}
		}
		return true;
	}
	
	public boolean updateData(int row, int column, String newData){
		if(data==null || data.length==0)return false;
		if(row >= data.length || row<0) return false;
		// Column bounds use the first row's width, as in get; a name that was not found arrives as
		// -1 and returns false.
		if(column >= data[0].length || column<0) return false;
		data[row][column] = newData;
		return true;
	}

	public boolean updateData(int row, String columnName, String newData){
		return updateData(row, getColumnIndex(columnName), newData);
	}

	/**
	 * Returns a new array with the headers as row 0 and the data rows shifted down by one, so 2
	 * rows and 3 columns yield a 3-by-3 array.
	 */
	public String[][] toArray()
	{
		String[][] table = new String[data.length+1][columnIndeces.length];
		for(int i=0; i<data.length; i++)
		{
			for(int j=0; j<data[i].length; j++)
			{
				table[i+1][j] = data[i][j];
			}
		}
		for(int i=0; i<columnIndeces.length; i++) table[0][i] = columnIndeces[i];
		
		return table;
	}
}
