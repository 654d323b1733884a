package com.dalralin.nat.fs;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * File system links.
 */
public class Link {

	/**
	 * @return 1 when the path is a symbolic link, 0 when it is not
	 */
	public static int isLink(String path) {
		return Files.isSymbolicLink(Paths.get(path)) ? 1 : 0;
	}
}
