/*
 * Device node object: block or character kind, plus major and minor numbers.
 */
package com.dalralin.backup.server.fs;

public interface Device extends FsObject  {
	public boolean isBlockDev();
	public boolean isCharDev();
	public int getMajor();
	public int getMinor();
}
