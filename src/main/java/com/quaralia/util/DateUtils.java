/*
 * Static helpers that parse, reformat and compare date and time text, with no shared state: each
 * call builds its own formatters and calendars. convertTimeZone reads text in one zone and writes
 * it in another, and smartDate uses it before turning a date into a label relative to today.
 * sqlToMillis calls sqlToDate, which calls sqlToStandardDate, which splits its input with
 * resolveDateValues format 1. dateConverter tokenizes text by one numbered layout and rebuilds it
 * in another. diff and sqlDiff return millisecond differences.
 */
package com.quaralia.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class DateUtils 
{
	//Example:
	//Input: EEE, MMM d, yyyy HH:mm aa zzz
	//"Input Date" to "Output Date" with "Date Format"
	public static String convertTimeZone (String dateFormat, String d, String srcTZ, String dstTZ) throws ParseException
	{
		// One formatter does both the parse and the format, and only its zone changes in between,
		// so the same pattern is used for reading and writing. TimeZone.getTimeZone returns GMT
		// for an ID it does not recognise, and a null ID falls back to the JVM default zone.
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);
		
		//Set source timezone
		if(srcTZ!=null) sdf.setTimeZone(TimeZone.getTimeZone(srcTZ));
		else sdf.setTimeZone(TimeZone.getDefault());
		
		//Parse in the source timezone
		Date specifiedTime = sdf.parse(d);
		
		//Set destination timezone
		if (dstTZ != null) sdf.setTimeZone(TimeZone.getTimeZone(dstTZ));
		else sdf.setTimeZone(TimeZone.getDefault());
		
		//Format date
		return sdf.format(specifiedTime);
	}
	
	/**
	 * Takes milliseconds and drops the sub-second part by integer division. For example, 3,725,000
	 * ms becomes 3725 s, which gives 62 total minutes, 1 hour, 2 minutes and 5 seconds: "1 hour, 2
	 * minutes and 5 seconds".
	 */
	public static String getDurationString(long duration)
	{
		//convert ms to seconds
		duration = duration / 1000;
		
		//total minutes, then hours
		int min = (int)(duration / 60);
		int hour = min / 60;
		// With no full hour, min is already below 60, so the modulo is needed only when hours are
		// split out.
		if(hour > 0) min = min % 60;
		
		//get second remainder
		int sec = (int)(duration % 60);
		
		String result = "";
		if(hour != 0) {result += hour + (hour==1 ? " hour, ":" hours, ");}
		// Minutes are shown whenever there is an hour, even when zero: 3,600,000 ms gives "1 hour,
		// 0 minutes and 0 seconds".
		if(!(hour == 0 && min == 0)) {result += min + (min==1 ? " minute and ":" minutes and ");}
		// Seconds are always appended, so an input under 1000 ms yields "0 seconds".
		result += sec + (sec==1 ? " second":" seconds");
		
		return result;
	}

	/**
	 * Expects the "YYYY-M-D h:mm:ss" layout and returns it as "EEE, dd MMM yyyy HH:mm:ss zzz" text
	 * in the default zone. Year, month and day must be numeric, or Integer.parseInt throws
	 * NumberFormatException.
	 */
	public static String sqlToStandardDate (String d)
	{
		Hashtable<String, String> vars = resolveDateValues(d,1);
		// The calendar starts at the current instant in the default zone. set() does not touch
		// milliseconds, but the output pattern has no millisecond field, so they never show.
		Calendar c = new GregorianCalendar();
		int year = Integer.parseInt(vars.get("year"));
		// Calendar months are zero-based, so "3" becomes 2 (March).
		int month = Integer.parseInt(vars.get("month"))-1;
		int day = Integer.parseInt(vars.get("day"));
		
		int hour = 0;
		int minute = 0;
		int second = 0;
		// The first time token that is missing ("??") or not numeric ends the block, and the later
		// fields stay 0. "2024-3-5" therefore gives midnight, and "2024-3-5 14" gives 14:00:00.
		try
		{
			hour = Integer.parseInt(vars.get("hour"));
			minute = Integer.parseInt(vars.get("minute"));
			second = Integer.parseInt(vars.get("second"));
		}
		catch (Exception e){}
		c.set(year, month, day, hour, minute, second);
		
		SimpleDateFormat custom = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		return custom.format(c.getTime());
	}
	
	public static Date sqlToDate (String d) throws ParseException 
	{
		SimpleDateFormat custom = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		// Goes through text, so the result is whole seconds in the default zone.
		return custom.parse(sqlToStandardDate(d));
	}
	
	public static long sqlToMillis(String d) throws ParseException 
	{
		Date date = sqlToDate(d);
		
		// Moving through the calendar gives the same epoch milliseconds as date.getTime().
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTime(date);

		return gc.getTimeInMillis();
	}
	
	/**
	 * Splits d into tokens on any of "- :./()," and treats a run of delimiters as one. The format
	 * number decides which named fields the tokens fill, in order. Fields with no token keep their
	 * "?" placeholders, and an unknown format leaves them all as placeholders. hxms is never
	 * filled here. For example, "2024-03-05 14:07:09" with format 1 gives year "2024", month "03",
	 * day "05", hour "14", minute "07", second "09", monthNameShort "Mar".
	 */
	public static Hashtable<String,String> resolveDateValues (String d, int format)
	{
		String year = "????";
		String month = "??";
		String day = "??";
		
		String hour = "??";
		String hxms = "??";
		String minute = "??";
		String second = "??";
		String xm = "?M";

		StringTokenizer st = new StringTokenizer(d, "- :./(),");
		try
		{
			switch(format)
			{
				case 1:
					//YYYY-M-D h:mm:ss
					year = st.nextElement().toString();
					month = st.nextElement().toString();
					day = st.nextElement().toString();
					hour = st.nextElement().toString();
					minute = st.nextElement().toString();
					second = st.nextElement().toString();
					break;
				case 2:
					//YYYY-M-D
					year = st.nextElement().toString();
					month = st.nextElement().toString();
					day = st.nextElement().toString();
					break;
				case 3:
					//M/D/YYYY
					month = st.nextElement().toString();
					day = st.nextElement().toString();
					year = st.nextElement().toString();
					break;
				case 4:
					//D.M.YYYY
					day = st.nextElement().toString();
					month = st.nextElement().toString();
					year = st.nextElement().toString();
					break;
				case 5:
					//hh:mm:ss
					hour = st.nextElement().toString();
					minute = st.nextElement().toString();
					second = st.nextElement().toString();
					break;
				case 6:
					//hh:mm
					hour = st.nextElement().toString();
					minute = st.nextElement().toString();
					break;
				case 7:
					//h:mm xm
					hour = st.nextElement().toString();
					minute = st.nextElement().toString();
					xm = st.nextElement().toString();
					break;
				case 8:
					//h:mm:ss xm
					hour = st.nextElement().toString();
					minute = st.nextElement().toString();
					second = st.nextElement().toString();
					xm = st.nextElement().toString();
					break;
				case 9:
					//MM/DD/YYYY hh:mm:ss
					month = st.nextElement().toString();
					day = st.nextElement().toString();
					year = st.nextElement().toString();
					hour = st.nextElement().toString();
					minute = st.nextElement().toString();
					second = st.nextElement().toString();
					break;
				default:
					break;
			}
		}
		catch (NoSuchElementException ex)
		{
			//don't break the bank on missing date portions
		}
		
		// Index 0 holds "???", so months 1 to 12 line up with their names.
		String [] monthsLong = {"???", "January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};
		String [] monthsShort = {"???", "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
		
		int mIndex = 0;
		// A month that is missing or not numeric keeps index 0 and names "???".
		try {mIndex = Integer.parseInt(month);}
		catch (Exception e) {}
		
		Hashtable<String, String> vars = new Hashtable<String, String>();
		
		vars.put("year", year);
		vars.put("month", month);
		vars.put("day", day);
		vars.put("hour", hour);
		vars.put("hxms", hxms);
		vars.put("minute", minute);
		vars.put("second", second);
		vars.put("xm", xm);
		vars.put("monthNameLong", monthsLong[mIndex]);
		vars.put("monthNameShort", monthsShort[mIndex]);
		
		return vars;
	}

	/**
	 * When the pattern contains "HH:", the text is first rewritten from inputTimeZone into
	 * outputTimeZone and then parsed in the default zone. Patterns with "hh:" or no time skip that
	 * step. The parsed day is compared with today, and a day within seven days on either side gets
	 * a relative label. Any pattern containing ":mm" adds an "h:mm aa" time to the output.
	 */
	public static String smartDate (String dateFormat, String d, String inputTimeZone, String outputTimeZone) throws ParseException
	{
		//incoming date format for parsing
		if(dateFormat.contains("HH:"))
			d=DateUtils.convertTimeZone(dateFormat, d, inputTimeZone, outputTimeZone);
		
		SimpleDateFormat inFormat = new SimpleDateFormat(dateFormat, Locale.US);
		Date date = inFormat.parse(d);
		
		SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy", Locale.US);
		// Year, month and day are read back through the default-zone formatter, so they are the
		// calendar date that the parsed text names.
		int pYear = Integer.parseInt(yearFormat.format(date));
		
		SimpleDateFormat monthFormat = new SimpleDateFormat("MM", Locale.US);
		int pMonth = Integer.parseInt(monthFormat.format(date))-1;
		
		SimpleDateFormat dayFormat = new SimpleDateFormat("dd", Locale.US);
		int pDay = Integer.parseInt(dayFormat.format(date));
		
		GregorianCalendar today = new GregorianCalendar(TimeZone.getTimeZone(outputTimeZone));
		// Takes today's year, month and day as seen in outputTimeZone and rebuilds them as
		// midnight in the default zone, so that it compares with dst, which is also a default-zone
		// midnight.
		today = new GregorianCalendar(today.get(GregorianCalendar.YEAR),today.get(GregorianCalendar.MONTH),today.get(GregorianCalendar.DAY_OF_MONTH),0,0,0);
		today.set(GregorianCalendar.HOUR,0);
		today.set(GregorianCalendar.MINUTE,0);
		today.set(GregorianCalendar.SECOND,0);
		
		GregorianCalendar dst = new GregorianCalendar(pYear,pMonth,pDay,0,0,0);
		
		int diff = 0;
		
		boolean match = false;
		// Steps today one day at a time toward dst, for at most seven steps, and counts the signed
		// distance in diff. For example, today Mar 5 and a date of Mar 8 match after three steps,
		// so diff is 3. Equal days match at once with diff 0. If no step lands on dst, match stays
		// false and today ends seven days away.
		int compare = today.compareTo(dst);
		if(compare < 0)
		{
			for(int i = 0; i < 7; i++)
			{
				today.add(GregorianCalendar.DAY_OF_MONTH, 1);
				diff++;
				if(today.compareTo(dst) == 0)
				{
					match = true;
					break;
				} 
			}
		}
		else if(compare > 0)
		{
			for(int i = 0; i < 7; i++)
			{	
				today.add(GregorianCalendar.DAY_OF_MONTH, -1);
				diff--;
				if(today.compareTo(dst) == 0)
				{
					match = true;
					break;
				}
			}
		}
		else match = true;
		

		if(match)
		{
			// diff 0 prints only the time when the pattern has minutes, otherwise "Today".
			if(diff == 0)
			{
				if(dateFormat.indexOf(":mm")>=0)
				{
					SimpleDateFormat outFormat = new SimpleDateFormat("h:mm aa", Locale.US);
					return outFormat.format(date);
				}
				else
				{
					return "Today";
				}
			}
			else if(diff == 1)
			{
				if(dateFormat.indexOf(":mm")>=0)
				{
					SimpleDateFormat outFormat = new SimpleDateFormat("h:mm aa", Locale.US);
					return ("Tomorrow " + outFormat.format(date));
				}
				else
				{
					return "Tomorrow";
				}
			}
			else if(diff >= 2)
			{
				String oFormat="MMM d (EEE)";
				if(dateFormat.indexOf(":mm")>=0)
				{
					oFormat = oFormat + " h:mm aa";
				}
				SimpleDateFormat sdf = new SimpleDateFormat(oFormat, Locale.US);
				return sdf.format(date);
			} 
			else if(diff == -1)
			{
				if(dateFormat.indexOf(":mm")>=0)
				{
					SimpleDateFormat outFormat = new SimpleDateFormat("h:mm aa", Locale.US);
					return ("Yesterday " + outFormat.format(date));
				}
				else
				{
					return "Yesterday";
				}
			}
			else 
			{
				String oFormat="MMM d";
				if(dateFormat.indexOf(":mm")>=0)
				{
					oFormat = oFormat + " h:mm aa";
				}
				SimpleDateFormat sdf = new SimpleDateFormat(oFormat, Locale.US);
				return (sdf.format(date) + " (" + diff*-1 + " days ago)");
			}
		}
		else
		{
			SimpleDateFormat sdf;
			// Outside the seven-day window, the year is shown only when it differs from the
			// current one (today was stepped up to seven days away above).
			if(pYear == new GregorianCalendar(TimeZone.getTimeZone(outputTimeZone)).get(GregorianCalendar.YEAR))
			{
				String oFormat="MMM d";
				if(dateFormat.indexOf(":mm")>=0)
				{
					oFormat = oFormat + " h:mm aa";
				}
				sdf = new SimpleDateFormat(oFormat, Locale.US);
			}
			else
			{
				String oFormat="M/d/yyyy";
				if(dateFormat.indexOf(":mm")>=0)
				{
					oFormat = oFormat + " h:mm aa";
				}
				sdf = new SimpleDateFormat(oFormat, Locale.US);
			}
			return sdf.format(date);
		}
	}
	
	/**
	 * Reads d in the numbered layout from and writes it in layout to, using the same tokenizing as
	 * resolveDateValues. 12-hour inputs (7, 8, 11, 12) fill hxms and xm, and 24-hour inputs fill
	 * hour. An unknown from code, too few tokens or an unknown to code returns d unchanged. Fields
	 * the input lacks print as "?" placeholders. For example, "3/5/24 2:07 pm" from 12 to 1 gives
	 * "2024-03-05 14:07:00".
	 */
	public static String dateConverter(String d, int from, int to)
	{
		String year = "????";
		String month = "??";
		String day = "??";
		String hour = "??";
		String hxms = "??";
		String minute = "??";
		String second = "??";
		String xm = "?M";
		
		StringTokenizer st = new StringTokenizer(d, "- :./(),");
		try
		{
			//grab the available date values, according to the specified format
			switch (from)
			{
				case 1:
					//YYYY-M-D h:mm:ss
					year = st.nextToken();
					month = st.nextToken();
					day = st.nextToken();
					hour = st.nextToken();
					minute = st.nextToken();
					second = st.nextToken();
					break;
				case 2:
					//YYYY-M-D
					year = st.nextToken();
					month = st.nextToken();
					day = st.nextToken();
					break;
				case 3:
					//M/D/YYYY
					month = st.nextToken();
					day = st.nextToken();
					year = st.nextToken();
					break;
				case 4:
					//D.M.YYYY
					day = st.nextToken();
					month = st.nextToken();
					year = st.nextToken();
					break;
				case 5:
					//hh:mm:ss
					hour = st.nextToken();
					minute = st.nextToken();
					second = st.nextToken();
					break;
				case 6:
					//hh:mm
					hour = st.nextToken();
					minute = st.nextToken();
					second = "00";
					break;
				case 7:
					//h:mm xm
					hxms = st.nextToken();
					minute = st.nextToken();
					xm = st.nextToken();
					second = "00";
					break;
				case 8:
					//h:mm:ss xm
					hxms = st.nextToken();
					minute = st.nextToken();
					second = st.nextToken();
					xm = st.nextToken();
					break;
				case 9:
					//MM/DD/YYYY HH:MM:SS
					month = st.nextToken();
					day = st.nextToken();
					year = st.nextToken();
					hour = st.nextToken();
					minute = st.nextToken();
					second = st.nextToken();
					break;
				case 10:
					//MM/DD/YYYY HH:MM
					month = st.nextToken();
					day = st.nextToken();
					year = st.nextToken();
					hour = st.nextToken();
					minute = st.nextToken();
					second = "00";
					break;
				case 11:
					//MM/DD/YYYY h:mm:ss xm
					month = st.nextToken();
					day = st.nextToken();
					year = st.nextToken();
					hxms = st.nextToken();
					minute = st.nextToken();
					second = st.nextToken();
					xm = st.nextToken();
					break;
				case 12:
					//MM/DD/YYYY h:mm xm
					month = st.nextToken();
					day = st.nextToken();
					year = st.nextToken();
					hxms = st.nextToken();
					minute = st.nextToken();
					second = "00";
					xm = st.nextToken();
					break;
				default:
					//return if 'from' is set to an invalid number
					return d;
			}
		}
		catch (NoSuchElementException ex)
		{
			//return if a field can't be found
			return d;
		}
		
		//Convert 'XM' to 'hour' and 'hour' to 'XM'
		int hxm;
		// Without an AM/PM token, a 12-hour form is derived from a 24-hour hour. "14" gives "02"
		// PM, "00" gives "12" AM and "12" gives "12" PM. The hour must be numeric here, or
		// Integer.parseInt throws.
		if(xm.equals("?M"))
		{
			if(!hour.equals("??"))
			{
				//get hxm
				hxm = Integer.parseInt(hour);
				if(hxm >= 12)
				{
					xm = "PM";
					if(hxm >= 13) hxm = hxm-12;
				}
				else
				{
					xm = "AM";
					if(hxm == 0) hxm=12;
				}
				
				if(hxm < 10) hxms = "0"+hxm;
				else hxms = String.valueOf(hxm);
			}
		}
		else
		{
			// The AM/PM check ignores case. 12 AM becomes hour "00", and PM adds 12 below noon, so
			// "3" PM becomes "15" and 12 PM stays "12". A marker that is neither AM nor PM leaves
			// hour as "??".
			if(xm.toUpperCase().equals("AM"))
			{
				hxm = Integer.parseInt(hxms);
				if(hxm == 12) hxm = 0;
				
				if(hxm < 10) hour = "0"+hxm; 
				else hour = String.valueOf(hxm);
			}
			else if(xm.toUpperCase().equals("PM"))
			{
				hxm = Integer.parseInt(hxms);
				if(hxm < 12) hxm = hxm+12;
				
				hour = String.valueOf(hxm);
			}			
		}
		
		//Add 2000 to year if under 100
		try
		{
			int y = Integer.parseInt(year);
			// Two-digit years are taken as 2000-based: "24" becomes "2024" and "99" becomes
			// "2099".
			if(y<100)
			{
				y = y + 2000;
				year = String.valueOf(y);
			}
		}
		catch (Exception ex)
		{
			//leave a non-numeric year unchanged
		}
		
		//Add zeros
		if(month.length() == 1) month = "0"+month;
		// Only month, day and hour get a leading zero. Minute and second are printed as they were
		// read.
		if(day.length() == 1) day = "0"+day;
		if(hour.length() == 1) hour = "0"+hour;

		switch(to)
		{
			case 1:
				//YYYY-M-D h:mm:ss
				return year + "-" + month + "-" + day + " " + hour + ":" + minute + ":" + second;
			case 2:
				//YYYY-M-D
				return  year + "-" + month + "-" + day;
			case 3:
				//M/D/YYYY
				return  month + "/" + day + "/" + year;
			case 4:
				//D.M.YYYY
				return  day + "." + month + "." + year;
			case 5:
				//hh:mm:ss
				return hour + ":" + minute + ":" + second;
			case 6:
				//hh:mm
				return hour + ":" + minute;
			case 7:
				//h:mm xm 
				return hxms + ":" + minute + " " + xm;
			case 8:
				//h:mm:ss xm
				return hxms + ":" + minute + ":" + second + " " + xm;
			case 9:
				//MM/DD/YYYY hh:mm:ss
				return  month + "/" + day + "/" + year + " " + hour + ":" + minute + ":" + second;
			case 10:
				//MM/DD/YYYY HH:MM
				return  month + "/" + day + "/" + year + " " + hour + ":" + minute;
			case 11:
				//MM/DD/YYYY h:mm:ss xm
				return  month + "/" + day + "/" + year + " " + hxms + ":" + minute + ":" + second + " " + xm;
			case 12:
				//MM/DD/YYYY h:mm xm
				return  month + "/" + day + "/" + year + " " + hxms + ":" + minute + " " + xm;
			default:
				//return if 'to' is set to an invalid number
				return d;
		}
	}
	
	/**
	 * Strips zero padding from text such as dateConverter output. For example, "03/05/2024 09:07
	 * PM" becomes "3/05/2024 09:07 PM", then "3/5/2024 09:07 PM", then "3/5/2024 9:07 PM".
	 */
	public static String trimDateTime (String s)
	{
		//remove leading zero
		if(s.startsWith("0")) s = s.substring(1);
		
		//reduce /0 or -0 to just /
		int x = s.indexOf("/0");
		// Only the first "/0" is reduced, and "-0" is tried only when there is no "/0". Requiring
		// x>0 leaves a match at the very start alone.
		if(x<0) x = s.indexOf("-0");
		if(x>0) s = s.substring(0,x+1) + s.substring(x+2, s.length());
		
		//remove zeros after spaces
		s = s.replaceAll(" 0", " ");
		
		//remove double spaces
		s = s.replaceAll("  ", " ");
		
		return s;
	}
	
	/**
	 * Returns d1 minus d2 in milliseconds, so the result is positive when the first date is later.
	 * Each string is parsed with its own pattern, in the default zone unless the pattern carries a
	 * zone.
	 */
	public static long diff (String dateFormatString1, String dateString1, String dateFormatString2, String dateString2) throws ParseException
	{
		SimpleDateFormat df = new SimpleDateFormat(dateFormatString1, Locale.US);
		Date d1 = df.parse(dateString1);
		
		df = new SimpleDateFormat(dateFormatString2, Locale.US);
		Date d2 = df.parse(dateString2);
		
		return (d1.getTime() - d2.getTime());
	}

	//diff "d" from now formatted by "df"
	public static long diff (String df, String d) throws ParseException
	{
		SimpleDateFormat sdf = new SimpleDateFormat(df, Locale.US);
		Date date = sdf.parse(d);

		// Positive for dates in the past and negative for future ones.
		return (System.currentTimeMillis() - date.getTime());
	}
	
	/**
	 * A colon switches the pattern to include "HH:mm:ss", so date-only and date-time strings can
	 * be mixed. For example, "2024-03-05" minus "2024-03-04 12:00:00" gives 43,200,000 ms when no
	 * clock change falls in between.
	 */
	public static long sqlDiff (String d1, String d2) throws ParseException
	{
		String df1 = "yyyy-MM-dd";
		if(d1.contains(":")) df1 = df1 + " HH:mm:ss";
		String df2 = "yyyy-MM-dd";
		if(d2.contains(":")) df2 = df2 + " HH:mm:ss";
		
		return diff(df1, d1, df2, d2);
	}
	
	//diff against now formatted by SQL standard
	public static long sqlDiff (String d1) throws ParseException
	{
		String df = "yyyy-MM-dd";
		if(d1.contains(":")) df = df + " HH:mm:ss";
		
		return diff(df, d1);
	}
	
	
	
	public static void main (String[] args) throws Exception
	{

	}



}
