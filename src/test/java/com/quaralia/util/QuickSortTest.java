/*
 * Checks that QuickSort returns ascending arrays of ints, Strings and Files, keeping duplicates
 * and accepting an empty array; Files come out in path order.
 */
package com.quaralia.util;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;

import org.junit.Test;

public class QuickSortTest {

	@Test
	public void sortsIntsStringsAndFiles() {
		assertArrayEquals(new int[] {1, 2, 2, 3, 9}, QuickSort.sort(new int[] {9, 2, 3, 1, 2}));
		assertArrayEquals(new int[0], QuickSort.sort(new int[0]));
		assertArrayEquals(new String[] {"2009", "2010", "2011"}, QuickSort.sort(new String[] {"2011", "2009", "2010"}));
		assertArrayEquals(new File[] {new File("/b/01"), new File("/b/02"), new File("/b/10")},
				QuickSort.sort(new File[] {new File("/b/10"), new File("/b/01"), new File("/b/02")}));
	}
}
