/*
 * File system object for a symbolic link, exposing only its target as a string.
 */
package com.dalralin.backup.server.fs;

public interface SymLink extends FsObject {
	public String getLink();
}
