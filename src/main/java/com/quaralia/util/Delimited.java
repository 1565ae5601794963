/*
 * Splits text into rows of trimmed fields on one delimiter character, and the first row's values
 * name the columns. The constructor turns all line breaks into "\n", picks the delimiter from a
 * set of candidate characters, and then calls load, which fills rows and the header-to-index map.
 * The get methods read cells by index or header name and return null when the cell is missing, and
 * getSafe returns "" in that case.
 */
package com.quaralia.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

public class Delimited 
{
	private String delimiter = null;
	private String rawText;
	private Vector<Vector<String>> rows;
	private HashMap<String, Integer> fields;
	
	public Delimited(String rawText)
	{
		this(rawText, null);
	}
	
	public Delimited(String rawText, String delimiter)
	{
		if(rawText == null) rawText = "";
		if(delimiter == null || delimiter.equals("")) delimiter = "\t";
		
		//cleanse line breaks!  Thank you, Microsoft.
		rawText = StringUtils.replace(rawText, "\r\n", "\n");
		rawText = StringUtils.replace(rawText, "\r", "\n");
		
		//look for a delimiter character in the first line
		int eol = rawText.indexOf("\n");
		// The delimiter is detected only when the text has a line break after its first character.
		// The first candidate that occurs after position 0 of the first line wins, so candidates
		// ",;" with a first line "a;b" choose ";". Otherwise the first candidate is used.
		if( eol > 0)
		{
			String l = rawText.substring(0, eol);
			for(int i = 0; i < delimiter.length(); i++)
			{
				char c = delimiter.charAt(i);
				if(l.indexOf(c) > 0)
				{
					this.delimiter = String.valueOf(c);
					break;
				}
			}
		}
		if(this.delimiter == null) this.delimiter = String.valueOf(delimiter.charAt(0));
		
		this.rawText = rawText;
		load();
	}
	
	public Delimited(File file, String delimiter) throws FileNotFoundException, IOException
	{
		this(FileUtils.fileToString(file), delimiter);
	}
	
	public Delimited(File file) throws FileNotFoundException, IOException
	{
		this(FileUtils.fileToString(file));
	}
	
	public void reload()
	{
		load();
	}
	
	private void load()
	{
		rows = new Vector<Vector<String>>();
		fields = new HashMap<String,Integer>();
		
		int lineCount = 0;		
		// The tokenizer skips empty lines, so blank lines never become rows.
		StringTokenizer lines = new StringTokenizer(rawText, "\n");
		while(lines.hasMoreTokens())
		{
			String line = lines.nextToken();
			Vector<String> v = new Vector<String>();
			int i;
			int tokenCount = 0;
			while((i = line.indexOf(delimiter)) >= 0)
			{
				String s = line.substring(0,i).trim();
				v.add(s);
				// Header names map to column indexes, and a repeated name keeps its last index.
				// getFieldCount counts distinct names, so duplicates make it smaller than the
				// header's width.
				if (lineCount == 0) fields.put(s, new Integer(tokenCount));
				
				// Skipping i+1 works because the delimiter is always a single character.
				line = line.substring(i+1, line.length());
				tokenCount++;
			}
			line = line.trim();
			v.add(line);
			if (lineCount == 0) fields.put(line, new Integer(tokenCount));
			lineCount++;
			
			rows.add(v);
		}
	}
	
	public int getRowCount()
	{
		return rows.size();
	}
	
	public int getFieldCount()
	{
		return fields.size();
	}
	
	public String get(int row, int field)
	{
		try
		{
			return rows.get(row).get(field);
		}
		catch (Exception ex)
		{
			return null;
		}
	}
	
	public String get(int row, String fieldName)
	{
		try
		{
			// An unknown name makes fields.get return null, and the exception that follows is
			// caught so the method returns null.
			return get(row, fields.get(fieldName).intValue());
		}
		catch (Exception ex)
		{
			return null;
		}
	}
	
	public String getSafe(int row, int field)
	{
		String r = get(row,field);
		if (r == null) return "";
		else return r;
	}
	
	public String getSafe(int row, String fieldName)
	{
		String r = get(row,fieldName);
		if (r == null) return "";
		else return r;
	}
	
	public String getRawText()
	{
		return rawText;
	}
	
	public void print()
	{
		for(int i = 0; i < getRowCount(); i++)
		{
			// Columns are bounded by the header's distinct-name count, so cells missing from a
			// short row print as "null".
			for(int j = 0; j < getFieldCount(); j++)
				System.out.print(get(i,j)+"|");
			System.out.println();
		}
	}
}
