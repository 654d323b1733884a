/*
 * Shuts down the local MySQL server by running "mysqladmin shutdown" against the shared config's
 * socket file, and waits for the command to finish.
 */
package com.dalralin.backup.server.db.mysql;

import com.dalralin.backup.server.db.ExternalDatabaseStopper;

public class ExternalMySQLDatabaseStopper extends ExternalDatabaseStopper {

	private DBMySQLConfig mysqlConfig = null;
	
	public ExternalMySQLDatabaseStopper(DBMySQLConfig config) {
		mysqlConfig = config;
	}
	
	@Override
	public boolean run() {
		try {
			execWait(mysqlConfig.getMySQLAdminBinary() + " --no-defaults " + mysqlConfig.getMySQLSocketFile() + " shutdown ");
			// A non-zero exit code or any exception, such as a missing socket option, yields
			// false.
			if (getProcessExitCode() == 0) {
				return true;
			}
			return false;
		}catch(Exception e) {
			return false;
		}
	}

	@Override
	public boolean stop() {
		// Dummy method
		return true;
	}

	@Override
	public boolean postRun() {
		// Dummy method
		return false;
	}

	@Override
	public boolean preRun() {
		// Dummy method
		return false;
	}

	@Override
	public boolean cleanup() {
		// Dummy method
		return false;
	}

}
