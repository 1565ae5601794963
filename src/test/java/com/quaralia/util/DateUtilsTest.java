/*
 * Checks DateUtils: conversions between formats chosen by numeric codes, wording of durations, and
 * naming of nearby days. Expected values that depend on the clock or the default time zone are
 * computed from the same clock and zone.
 */
package com.quaralia.util;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;

public class DateUtilsTest {

	@Test
	public void convertsBetweenFormats() throws Exception {
		// Codes 12 to 1 turn a short US date-time into SQL form; the one-digit year 9 becomes
		// 2009.
		assertEquals("2009-05-07 13:05:00", DateUtils.dateConverter("5/7/9 1:05 PM", 12, 1));
		// 00:30 becomes 12:30 AM.
		assertEquals("12:30 AM", DateUtils.dateConverter("00:30", 6, 7));
		// Input that cannot be parsed is returned unchanged.
		assertEquals("bad", DateUtils.dateConverter("bad", 1, 2));
		// A one-digit day still parses and comes out as 07 in code 4.
		assertEquals("07.05.2009", DateUtils.dateConverter("2009-05-7", 2, 4));
		assertEquals("May", DateUtils.resolveDateValues("2009-05-07", 2).get("monthNameShort"));
		// Only the first 25 characters are compared, which leaves out everything after the time.
		assertEquals("Thu, 07 May 2009 13:05:09", DateUtils.sqlToStandardDate("2009-05-07 13:05:09").substring(0, 25));
		// Parsed in the default zone, exactly as SimpleDateFormat does.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2009-05-07 13:05:09").getTime(), DateUtils.sqlToMillis("2009-05-07 13:05:09"));
		// In May, New York runs at UTC−4, so 13:05 UTC is 09:05.
		assertEquals("2009-05-07 09:05", DateUtils.convertTimeZone("yyyy-MM-dd HH:mm", "2009-05-07 13:05", "UTC", "America/New_York"));
		// The second argument is subtracted from the first: one day is 86400000 ms.
		assertEquals(86400000L, DateUtils.sqlDiff("2009-05-08", "2009-05-07"));
		// Leading zeros are dropped from the month, the day and the hour.
		assertEquals("5/7 8:30", DateUtils.trimDateTime("05/07 08:30"));
	}

	@Test
	public void describesDurations() {
		assertEquals("1 hour, 2 minutes and 5 seconds", DateUtils.getDurationString(3725000));
		// 45999 ms gives 45 seconds because the part below a second is dropped; 61000 ms shows
		// that single units are singular.
		assertEquals("45 seconds", DateUtils.getDurationString(45999));
		assertEquals("1 minute and 1 second", DateUtils.getDurationString(61000));
	}

	@Test
	public void smartDateNamesNearbyDays() throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		long day = 86400000L;
		String tz = java.util.TimeZone.getDefault().getID();
		// Nearby days are named; three days back appends " (3 days ago)", and a distant date falls
		// back to M/d/yyyy.
		assertEquals("Today", DateUtils.smartDate("yyyy-MM-dd", f.format(new Date()), tz, tz));
		assertEquals("Yesterday", DateUtils.smartDate("yyyy-MM-dd", f.format(new Date(System.currentTimeMillis() - day)), tz, tz));
		assertEquals("Tomorrow", DateUtils.smartDate("yyyy-MM-dd", f.format(new Date(System.currentTimeMillis() + day)), tz, tz));
		String threeDaysAgo = DateUtils.smartDate("yyyy-MM-dd", f.format(new Date(System.currentTimeMillis() - 3 * day)), tz, tz);
		assertEquals(" (3 days ago)", threeDaysAgo.substring(threeDaysAgo.indexOf(" (")));
		assertEquals("1/2/2001", DateUtils.smartDate("yyyy-MM-dd", "2001-01-02", tz, tz));
	}
}
