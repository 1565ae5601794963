/*
 * Checks Log file naming and rotation: entries go to logs/<name>.<yyyy-MM-dd>.<n>.log under the
 * given root, and once file n has grown past five megabytes they go to file n+1.
 */
package com.quaralia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void rotatesPastFiveMegabytes() throws Exception {
		File logs = tmp.newFolder("logs");
		String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		File first = new File(logs, "app." + day + ".0.log");
		try (RandomAccessFile f = new RandomAccessFile(first, "rw")) {
			// 5242881 is 5 × 1024 × 1024 + 1 bytes, just past the limit, so the log writes to .1
			// and leaves this file at its original length.
			f.setLength(5242881);
		}
		new Log("app", tmp.getRoot().getPath()).addln("hello");
		assertEquals("hello" + System.getProperty("line.separator"), FileUtils.fileToString(new File(logs, "app." + day + ".1.log")));
		assertEquals(5242881, first.length());

		// A logged exception writes its class name and message, in a fresh .0 file for a new log
		// name.
		new Log("other", tmp.getRoot().getPath()).add(new IllegalStateException("boom"));
		assertTrue(FileUtils.fileToString(new File(logs, "other." + day + ".0.log")).contains("IllegalStateException: boom"));
	}
}
