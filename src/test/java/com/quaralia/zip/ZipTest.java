/*
 * Checks ZipUtils round trips. A folder zipped with a |ext|ext| filter keeps only the matching
 * files plus the folders holding them, with entry names relative to the zipped folder. Unzip with
 * no target writes next to the archive, into a folder named after it, and a filtered unzip
 * extracts only the matching types. A single file is stored under its own name, and writing into a
 * missing folder throws.
 */
package com.quaralia.zip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quaralia.util.FileUtils;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void zipsAFolderWithATypesFilterAndUnzipsIt() throws Exception {
		File src = tmp.newFolder("site");
		new File(src, "css").mkdirs();
		FileUtils.stringToFile(new File(src, "index.html"), "<html>");
		FileUtils.stringToFile(new File(src, "css/main.css"), "body{}");
		FileUtils.stringToFile(new File(src, "notes.txt"), "skip");
		File zip = new File(tmp.getRoot(), "out.zip");

		ZipUtils.zip(src, zip, "|html|css|");
		Set<String> names = new TreeSet<String>();
		for (ZipEntry e : ZipUtils.getEntries(zip))
			names.add(e.getName());
		// notes.txt is filtered out, and css/ has an entry of its own.
		assertEquals("[css/, css/main.css, index.html]", names.toString());

		ZipUtils.unzip(zip);
		File out = new File(tmp.getRoot(), "out");
		assertEquals("body{}\n", FileUtils.fileToString(new File(out, "css/main.css")));

		File only = tmp.newFolder("only");
		ZipUtils.unzip(zip, only, "|css|");
		assertTrue(new File(only, "css/main.css").exists());
		assertFalse(new File(only, "index.html").exists());
	}

	@Test
	public void zipsASingleFileUnderItsOwnName() throws Exception {
		File txt = tmp.newFile("users.txt");
		FileUtils.stringToFile(txt, "1\tann");
		File zip = new File(tmp.getRoot(), "users.zip");
		ZipUtils.zip(txt, zip);
		txt.delete();
		// The file is stored under its own name, so unzipping into the root recreates users.txt.
		ZipUtils.unzip(zip, tmp.getRoot());
		assertEquals("1\tann\n", FileUtils.fileToString(txt));
	}

	@Test
	public void zipStripsOnlyTheLeadingPathSkipsMissingFilesAndThrowsOnAFailedWrite() throws Exception {
		File src = tmp.newFolder("site");
		// Builds a folder inside src that repeats src's absolute path.
		File nested = new File(src, src.getAbsolutePath() + "/a.txt");
		nested.getParentFile().mkdirs();
		FileUtils.stringToFile(nested, "a");
		File zip = new File(tmp.getRoot(), "out.zip");
		// Only the leading src folder is stripped from the listed file's name, which leaves the
		// repeated absolute path without its first slash; the missing file is skipped.
		ZipUtils.zip(src, zip, true, nested, new File(src, "missing"));
		ZipEntry[] entries = ZipUtils.getEntries(zip);
		assertEquals(1, entries.length);
		assertEquals(src.getAbsolutePath().substring(1) + "/a.txt", entries[0].getName());
		try {
			// The archive's folder does not exist, so the write throws IOException.
			ZipUtils.zip(src, new File(tmp.getRoot(), "missing/out.zip"));
			throw new AssertionError("no exception");
		} catch (java.io.IOException expected) {
		}
	}
}
