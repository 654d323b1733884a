/*
 * Picks the instance discovery implementation for a connection: MySQL connections get a MySQL
 * instance discovery, and every other connection type gets null.
 */
package com.dalralin.backup.server.db.discovery;

import com.dalralin.backup.server.db.DatabaseConnection;
import com.dalralin.backup.server.db.mysql.MySQLDatabaseConnection;
import com.dalralin.backup.server.db.mysql.discovery.MySQLInstanceDiscovery;

public class InstanceDiscoveryFactory {
    
    public static InstanceDiscovery getInstanceDiscovery(DatabaseConnection conn){
        
    	if(conn instanceof MySQLDatabaseConnection){
    		return new MySQLInstanceDiscovery(conn);
    	}
    	return null;
    }
    
}
