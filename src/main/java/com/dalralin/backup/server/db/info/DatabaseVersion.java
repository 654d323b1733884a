/*
 * Holds a database's raw version string, and leaves it to subclasses to derive the numeric major
 * and minor parts, which may fail with DatabaseInstanceException.
 */
package com.dalralin.backup.server.db.info;

import com.dalralin.backup.server.db.DatabaseInstanceException;

public abstract class DatabaseVersion {
	private String versionString = null;
	
	/**
	 * Protected fields left for subclasses to fill.
	 */
	protected Integer versionMajor;
	protected Integer versionMinor;

	
	public String getVersionString() {
		return versionString;
	}
	public void setVersionString(String versionString) { this.versionString = versionString; }
	
	
	public abstract int getVersionMajor() throws DatabaseInstanceException;
	public abstract int getVersionMinor() throws DatabaseInstanceException;
	
}
