/*
 * Chooses the database discovery implementation for a connection: a MySQL connection gets a MySQL
 * database discovery, and any other connection type gets null.
 */
package com.dalralin.backup.server.db.discovery;

import com.dalralin.backup.server.db.DatabaseConnection;
import com.dalralin.backup.server.db.mysql.MySQLDatabaseConnection;
import com.dalralin.backup.server.db.mysql.discovery.MySQLDatabaseDiscovery;

public class DatabaseDiscoveryFactory {

	public static DatabaseDiscovery getDatabaseDiscovery(DatabaseConnection conn, String databaseName){	
		if(conn instanceof MySQLDatabaseConnection){
			return new MySQLDatabaseDiscovery(databaseName, conn);
		}
		
		return null;
	}
}
