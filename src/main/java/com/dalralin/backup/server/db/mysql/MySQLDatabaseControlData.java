/*
 * Wires the MySQL runner, pinger and stopper to one shared config, so starting, checking and
 * stopping the server all use the same binaries and socket file.
 */
package com.dalralin.backup.server.db.mysql;

import com.dalralin.backup.server.db.DatabaseControlData;

public class MySQLDatabaseControlData extends DatabaseControlData {

	private DBMySQLConfig databaseConfig = null;
	public MySQLDatabaseControlData(DBMySQLConfig dbConfig) {
		super(dbConfig);
		databaseConfig = dbConfig;
		setRunner(new ExternalMySQLDatabaseRunner(databaseConfig));
		setPinger(new ExternalMySQLDatabasePinger(databaseConfig));
		setStopper(new ExternalMySQLDatabaseStopper(databaseConfig));
	}
	
}
