/*
 * Chooses the connection class from the info's runtime type; only MySQL info is handled, and any
 * other type, or null, gives null.
 */
package com.dalralin.backup.server.db;

import com.dalralin.backup.server.db.mysql.MySQLDatabaseConnection;
import com.dalralin.backup.server.db.mysql.MySQLDatabaseConnectionInfo;

public class DatabaseConnectionFactory {

	public static DatabaseConnection getDatabaseConnection(DatabaseConnectionInfo info){
		if(info instanceof MySQLDatabaseConnectionInfo){
			return new MySQLDatabaseConnection((MySQLDatabaseConnectionInfo) info);
		}

		return null;
	}
}
