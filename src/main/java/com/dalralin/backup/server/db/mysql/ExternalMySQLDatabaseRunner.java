/*
 * Starts mysqld as a background process, using the binary path and full option string from the
 * shared config.
 */
package com.dalralin.backup.server.db.mysql;

import com.dalralin.backup.server.db.ExternalDatabaseRunner;

public class ExternalMySQLDatabaseRunner extends ExternalDatabaseRunner {

	private DBMySQLConfig mysqlConfig = null;
	private Process processHandle = null;
	
	public ExternalMySQLDatabaseRunner(DBMySQLConfig config) {
		mysqlConfig = config;
	}
	
	@Override
	public boolean run() {
		// Returns true as soon as the process is launched, without waiting for the server to
		// accept connections. The pinger checks that separately.
		try {
			// A space separates the binary from the options, which are rebuilt at this moment.
			execNoWait(mysqlConfig.getMySQLBinary() + " " + mysqlConfig.getMySQLArgs());
			return true;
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
