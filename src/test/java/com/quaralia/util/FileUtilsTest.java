/*
 * Checks FileUtils: the command-line commands, recursive copy rules, size, find-and-replace, and
 * the exceptions for missing paths. Every file is built under a per-test temporary folder, and
 * text written with stringToFile reads back with a trailing newline.
 */
package com.quaralia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Creates parent folders before writing, so nested paths work.
	 */
	private File file(String path, String text) {
		File f = new File(tmp.getRoot(), path);
		f.getParentFile().mkdirs();
		FileUtils.stringToFile(f, text);
		return f;
	}

	private String read(File f) throws Exception {
		return FileUtils.fileToString(f);
	}

	@Test
	public void mainRunsEachCommand() throws Exception {
		File a = file("src/a.txt", "one");
		File b = file("src/sub/b.txt", "two");
		File joined = new File(tmp.getRoot(), "joined.txt");
		// The last argument is the output file; the others are joined in order.
		FileUtils.main(new String[] {"concat", a.getPath(), b.getPath(), joined.getPath()});
		assertEquals("one\ntwo\n", read(joined));

		File copyDir = tmp.newFolder("copy");
		// Copying a folder into an existing folder nests it there as src, and the copy keeps the
		// modification times.
		FileUtils.main(new String[] {"copy", new File(tmp.getRoot(), "src").getPath(), copyDir.getPath()});
		assertEquals("two\n", read(new File(copyDir, "src/sub/b.txt")));
		assertEquals(b.lastModified(), new File(copyDir, "src/sub/b.txt").lastModified());

		// Replaces text only in files with the txt extension.
		FileUtils.main(new String[] {"findAndReplace", copyDir.getPath(), "two", "2", "txt"});
		assertEquals("2\n", read(new File(copyDir, "src/sub/b.txt")));

		File moved = tmp.newFolder("moved");
		// Moving into a folder keeps the file's name.
		FileUtils.main(new String[] {"move", a.getPath(), moved.getPath()});
		assertFalse(a.exists());
		assertEquals("one\n", read(new File(moved, "a.txt")));

		FileUtils.main(new String[] {"remove", copyDir.getPath()});
		assertFalse(copyDir.exists());
	}

	@Test
	public void copyCreatesAMissingDestination() throws Exception {
		File src = file("src/a.txt", "one");
		File newFolder = new File(tmp.getRoot(), "new");
		// A missing destination folder is created and receives the source folder inside it, as
		// new/src/a.txt.
		assertTrue(FileUtils.copy(src.getParentFile(), newFolder));
		assertEquals("one\n", read(new File(newFolder, "src/a.txt")));

		File intoMissingFolder = new File(tmp.getRoot(), "missing/a.txt");
		// A missing parent of a destination file is created.
		assertTrue(FileUtils.copy(src, intoMissingFolder));
		assertEquals("one\n", read(intoMissingFolder));

		// A relative path with no parent folder must also work; it is deleted afterwards because
		// it lands in the working directory.
		File relative = new File("quaralia-copy-" + System.nanoTime() + ".txt");
		try {
			assertTrue(FileUtils.copy(src, relative));
			assertEquals("one\n", read(relative));
		} finally {
			relative.delete();
		}
	}

	@Test
	public void folderCopySkipsOldFilesIntoASiblingThenSizesAndReplaces() throws Exception {
		File old = file("src/old.txt", "old");
		old.setLastModified(1000000000000L);
		file("src/new.txt", "new");
		File sibling = tmp.newFolder("src2");
		// Files modified before 1500000000000 ms are skipped, and old.txt at 1000000000000 ms is
		// among them. The src2 name shares the prefix src without lying inside it. getSize is 4
		// because only "new\n" was copied.
		assertTrue(FileUtils.copy(old.getParentFile(), sibling, true, 1500000000000L));
		assertFalse(new File(sibling, "src/old.txt").exists());
		assertEquals(4, FileUtils.getSize(sibling));

		FileUtils.findAndReplace(sibling, "new", "N");
		assertEquals("N\n", read(new File(sibling, "src/new.txt")));
	}

	@Test(expected = IllegalArgumentException.class)
	public void copyRefusesAFolderIntoItself() throws Exception {
		File src = file("src/a.txt", "one").getParentFile();
		// A destination inside the source throws IllegalArgumentException.
		FileUtils.copy(src, new File(src, "inner"));
	}

	@Test
	public void removeAndMoveNeedAnExistingSource() throws Exception {
		try {
			FileUtils.remove(new File(tmp.getRoot(), "nothing"));
			throw new AssertionError("no exception");
		} catch (java.io.FileNotFoundException expected) {
		}
		try {
			// Moving into a folder that does not exist also throws FileNotFoundException.
			FileUtils.move(file("a.txt", "x"), new File(tmp.getRoot(), "nowhere"));
			throw new AssertionError("no exception");
		} catch (java.io.FileNotFoundException expected) {
		}
	}
}
