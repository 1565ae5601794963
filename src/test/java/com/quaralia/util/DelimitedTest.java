/*
 * Checks that Delimited splits on any character in the delimiter string, trims fields, skips blank
 * lines and looks fields up by header name, with tab as the delimiter when null is given.
 */
package com.quaralia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DelimitedTest {

	@Test
	public void readsRowsByHeaderName() {
		Delimited d = new Delimited("name, email\r\n Ann , ann@x.example\r\n\r\nBob,bob@x.example", ";,");
		// Three rows: the header plus two data rows, with the blank line dropped.
		assertEquals(3, d.getRowCount());
		assertEquals(2, d.getFieldCount());
		assertEquals("email", d.get(0, 1));
		assertEquals("Ann", d.get(1, "name"));
		assertEquals("bob@x.example", d.get(2, "email"));
		// An unknown header gives null, and getSafe past the last row gives "".
		assertNull(d.get(2, "phone"));
		assertEquals("", d.getSafe(5, 0));
	}

	@Test
	public void defaultsToTab() {
		Delimited d = new Delimited("a\tb\n1\t2", null);
		assertEquals("2", d.get(1, "b"));
	}
}
