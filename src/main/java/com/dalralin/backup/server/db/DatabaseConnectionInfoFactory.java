/*
 * Turns a user's database instance spec into connection info; only the MySQL type is mapped,
 * copying name, host, port, user and password, and other types give null. Database name and URL
 * stay unset.
 */
package com.dalralin.backup.server.db;

import com.dalralin.backup.server.db.mysql.MySQLDatabaseConnectionInfo;

public class DatabaseConnectionInfoFactory {

	public static DatabaseConnectionInfo getDatabaseConnectionInfo(DatabaseInstanceSpec spec){
		if(spec.getType() == SupportedDatabaseType.MYSQL){
			MySQLDatabaseConnectionInfo info = new MySQLDatabaseConnectionInfo();
			info.setUserInstanceName(spec.getName());
			info.setHostName(spec.getHostname());
			info.setPort(spec.getPortNumber());
			info.setUserName(spec.getUsername());
			info.setPassword(spec.getPassword());
			return info;
		}

		return null;
	}
}
