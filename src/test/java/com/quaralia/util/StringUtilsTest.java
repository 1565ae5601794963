/*
 * Checks the StringUtils formatters, replacers, encoders and input checks against fixed expected
 * strings, including null, empty and boundary inputs.
 */
package com.quaralia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringUtilsTest {

	@Test
	public void formatsNumbersSizesAndNames() {
		assertEquals("1,234,567", StringUtils.formatNumber("1234567"));
		assertEquals("123", StringUtils.formatNumber("123"));
		assertEquals("1,234,567.50", StringUtils.formatDollar("1234567.5"));
		// 12.345 gives 12.34, not 12.35; negative amounts keep the sign ahead of the grouped
		// digits.
		assertEquals("12.34", StringUtils.formatDollar("12.345"));
		assertEquals("-123,456.00", StringUtils.formatDollar("-123456"));
		// 1048575 is one byte short of 1 MB, so it shows as whole kilobytes: 1023 KB.
		assertEquals("1023 KB", StringUtils.getFormattedSize(1048575));
		assertEquals("5 MB", StringUtils.getFormattedSize(5L * 1024 * 1024));
		assertEquals("2 GB", StringUtils.getFormattedSize(2L * 1024 * 1024 * 1024));
		// The double space collapses and each word is capitalised with the rest in lower case, so
		// MCDONALD becomes Mcdonald.
		assertEquals("John Mcdonald", StringUtils.formatName("JOHN  MCDONALD"));
		// Every digit but the last four is masked.
		assertEquals("XXXX1234", StringUtils.safeCCNumber("56781234"));
		assertEquals("07", StringUtils.getTwoDigit(7));
	}

	@Test
	public void replacesWithoutRescanning() {
		// Replaced text is not scanned again, so a→aa on "aa" stops at "aaaa".
		assertEquals("aaaa", StringUtils.replace("aa", "a", "aa"));
		// A null source gives "".
		assertEquals("", StringUtils.replace(null, "a", "b"));
		// Backslashes become slashes and doubled slashes collapse, except a leading pair, which
		// stays for a network path.
		assertEquals("/a/b", StringUtils.fixFS("\\a//b"));
		assertEquals("//srv/share", StringUtils.fixFS("\\\\srv\\\\share"));
	}

	@Test
	public void encodesForSqlHtmlXmlAndUrls() {
		// Single quotes, double quotes and backslashes are each escaped with a backslash.
		assertEquals("it\\'s \\\"a\\\\b\\\"", StringUtils.encodeSQL("it's \"a\\b\""));
		assertEquals("&lt;a href=&quot;x&quot;&gt; &amp; &apos;", StringUtils.encodeXML("<a href=\"x\"> & '"));
		assertEquals("a<br>b", StringUtils.encodeHTMLLB("a\r\nb"));
		// A <br> that is already present is kept, with its newline left in place.
		assertEquals("a<br>\nb", StringUtils.encodeHTMLLB("a<br>\nb"));
		assertEquals("a%20b%0a", StringUtils.escape("a b\n"));
		// The round trip also holds for the non-ASCII euro sign.
		assertEquals("a b\n\u20ac", StringUtils.unescape(StringUtils.escape("a b\n\u20ac")));
		// The closing script tag is caught whatever its case.
		assertEquals("[[/script>", StringUtils.encodeJSParam("</Script>"));
		assertEquals("&#97;&#64;", StringUtils.encodeEmail("a@"));
		assertEquals("x@y", StringUtils.decodeEmailParam(StringUtils.encodeEmailParam("x@y")));
		assertEquals("a\\nb", StringUtils.encodeLineBreaks("a\r\nb"));
	}

	@Test
	public void classifiesInput() {
		// A leading zero is allowed; a minus sign and an empty string are not.
		assertTrue(StringUtils.validatePositiveInteger("0123"));
		assertFalse(StringUtils.validatePositiveInteger("-1"));
		assertFalse(StringUtils.validatePositiveInteger(""));
		assertEquals("txt", StringUtils.getExtension("a.TXT"));
		// A name that only starts with a dot has no extension.
		assertEquals("", StringUtils.getExtension(".profile"));
		assertEquals("a.csv", StringUtils.fixExtension("a.txt", ".csv"));
		assertTrue(StringUtils.isTextFile("index.JSP"));
		// The script check allows for a space and upper case, and a null name is not suspicious.
		assertTrue(StringUtils.isSuspicious("x", "< SCRIPT>"));
		assertFalse(StringUtils.isSuspicious(null, "plain"));
		// The value ends at the second '=', and the empty pair between && is ignored.
		assertEquals("a", StringUtils.resolveParameters("k=a=b&&x").get("k"));
		// Characters outside the allowed set are replaced, or removed when the replacement is
		// empty.
		assertEquals("a-b", StringUtils.replaceInvalidChars("a b", "ab-", "-"));
		assertEquals("ab", StringUtils.replaceInvalidChars("a !b", "ab", ""));
	}
}
