/*
 * Checks whether a MySQL server answers by running a mysqladmin ping command through the inherited
 * execWait and reading the inherited exit code. It retries until the exit code is 0 or the retry
 * count runs out, with a fixed wait between tries.
 */
package com.dalralin.backup.server.db.mysql;

import com.dalralin.backup.server.db.ExternalDatabasePinger;

public class ExternalMySQLDatabasePinger extends ExternalDatabasePinger {

	private DBMySQLConfig mysqlConfig = null;
	private Process processHandle = null;
	/**
	 * With the defaults of 15 tries and 3 seconds each, a server that never answers costs about 45
	 * seconds of sleeping.
	 */
	private int ping_retries = 15;
	private int ping_wait = 3;
	
	public ExternalMySQLDatabasePinger(DBMySQLConfig config) {
		mysqlConfig = config;
	}
	
	public int getPingRetries() { return ping_retries; }
	public int getPingWait() { return ping_wait; }
	
	public void setPingRetries(int r) { ping_retries = r; }
	public void setPingWait(int s) { ping_wait = s; }
	
	@Override
	public boolean isRunning() {
		if (run()) {
			// run returns true only after an exit code of 0, so this repeated check matches that
			// result.
			if (getProcessExitCode() == 0) { 
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean run() {
		int attempts = 0;
		boolean result = false;
		
		try {
			
			String command = mysqlConfig.getMySQLAdminBinary() + " --no-defaults " + mysqlConfig.getMySQLSocketFile() + " ping ";

			while(attempts < getPingRetries()) {
				try {
					attempts++;
					execWait(command);

					if (getProcessExitCode() == 0) {
						return true;
					}
				}catch(Exception e) {
				}

				// Wait between retries
				try {
					// The sleep also follows the last failed attempt, and an interrupt is ignored,
					// so the loop keeps going.
					Thread.sleep(ping_wait * 1000);
				}catch(InterruptedException e) { }
			}
			
			
		}catch(Exception e) {
			return false;
		}

		return result;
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
