/*
 * Starts Bootstrapper in its own JVM with a stub browser script and checks that it asks the
 * browser to open the local service address. It then checks that the web app serves a start page
 * pointing at rpc/restored and answers an RPC call there.
 */
package com.quaralia.restored;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quaralia.WebApp;
import com.quaralia.WebApp.Reply;
import com.quaralia.util.FileUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.Test;

public class BootstrapperTest {

	@Test
	public void opensThePageThatReachesTheServices() throws Exception {
		File dir = WebApp.tempFolder("browser");
		File opened = new File(dir, "opened");
		File browser = new File(dir, "browser.sh");
		// The script writes its arguments to the opened file, so the URL that the bootstrapper
		// launches can be read back.
		FileUtils.stringToFile(browser, "#!/bin/sh\necho \"$@\" > " + opened);
		Files.setPosixFilePermissions(browser.toPath(), PosixFilePermissions.fromString("rwxr-xr-x"));
		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), Bootstrapper.class.getName());
		// stubs/bin comes first on PATH, so its commands are found before the system's.
		pb.environment().put("PATH", new File("stubs/bin").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
		pb.environment().put("BROWSER", browser.getPath());
		assertEquals(0, pb.inheritIO().start().waitFor());
		// Polls for the script's output for up to 50 × 100 ms = 5 s, since the file may not exist
		// yet when the process exits.
		for (int i = 0; i < 50 && !opened.exists(); i++)
			Thread.sleep(100);
		assertEquals("http://127.0.0.1:8128\n", FileUtils.fileToString(opened));

		WebApp.start();
		Reply page = WebApp.post("/");
		assertEquals(200, page.status);
		assertTrue(page.body.contains("value=\"rpc/restored\""));
		assertEquals(200, WebApp.post("/rpc/restored", "method", "getSchedules").status);
	}
}
