package com.dalralin.util;

/**
 * Tells which operating system the server runs on.
 */
public class NativeUtil {

	public static boolean isWindows() {
		return System.getProperty("os.name").toLowerCase().startsWith("windows");
	}

	public static boolean isLinux() {
		return System.getProperty("os.name").toLowerCase().startsWith("linux");
	}
}
