package com.dalralin;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Assume;

/**
 * The system tools the tests make and look into images with (mkfs.ext4,
 * sfdisk, debugfs...).
 */
public class SystemTools {
	/** the tool's path under /usr/sbin, /sbin or PATH, skipping the test if it is not installed */
	public static String tool(String name) {
		String path = null;
		// Later directories replace earlier matches, so a match on PATH wins over /usr/sbin and
		// /sbin.
		for (String d : ("/usr/sbin:/sbin:" + System.getenv("PATH")).split(":")) {
			if (new File(d, name).canExecute()) {
				path = d + "/" + name;
			}
		}
		// Skips the test rather than failing it when the tool is absent.
		Assume.assumeTrue(name + " absent", path != null);
		return path;
	}

	/** runs a command and returns its output; fails the test unless it exits 0 */
	public static String run(String... cmd) throws Exception {
		return runWithInput(null, cmd);
	}

	/** runs a command with input (if not null) on its standard input, as {@link #run} */
	public static String runWithInput(String input, String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		if (input != null) {
			p.getOutputStream().write(input.getBytes());
		}
		// Stdin is always closed, so a tool that reads input sees end of file.
		p.getOutputStream().close();
		// All output is read before waitFor, so a full pipe cannot stall the process.
		String out = new String(p.getInputStream().readAllBytes());
		// The message carries the command and its output, so a failure shows why.
		assertEquals(String.join(" ", cmd) + ": " + out, 0, p.waitFor());
		return out;
	}
}
