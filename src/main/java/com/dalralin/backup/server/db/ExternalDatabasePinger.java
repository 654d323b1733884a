/*
 * A runner whose subclasses must supply their own isRunning check in place of the process flag.
 */
package com.dalralin.backup.server.db;

public abstract class ExternalDatabasePinger extends ExternalDatabaseRunner {

	public abstract boolean isRunning();
	
}
