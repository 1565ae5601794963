/*
 * Checks Table: column names match regardless of case, updating a row that does not exist returns
 * false, typed getters fall back to their default for an empty cell, and toArray puts the header
 * row first.
 */
package com.quaralia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TableTest {

	@Test
	public void holdsRowsByColumnName() {
		Table t = new Table();
		t.addColumn("id");
		t.addColumn("Name");
		// Fails because there are no rows yet.
		assertFalse(t.updateData(0, "id", "1"));
		t.addRow();
		t.addRow();
		assertTrue(t.updateData(0, "ID", "1"));
		t.updateData(1, "name", "two");
		t.addRow(1);
		assertEquals(3, t.rows());
		assertEquals("two", t.get(2, "Name"));
		// "1" reads as 1 and as true; row 1 has no id, so the default -1 comes back.
		assertEquals(1, t.get(0, "id", -1));
		assertEquals(-1, t.get(1, "id", -1));
		assertTrue(t.get(0, "id", false));
		// A column that does not exist gives "".
		assertEquals("", t.get(0, "missing"));

		t.removeRow(1);
		t.addColumn("extra");
		t.removeColumn("id");
		t.renameColumn("extra", "more");
		// Removing id and renaming extra leaves the headers Name, more in that order.
		assertArrayEquals(new String[] {"Name", "more"}, t.toArray()[0]);
		assertEquals("two", t.toArray()[2][0]);
	}
}
