/*
 * Builds the JDBC URL for a MySQL server from host, port, database and credentials.
 */
package com.dalralin.backup.server.db.mysql;

import com.dalralin.backup.server.db.DatabaseConnectionInfo;

public class MySQLDatabaseConnectionInfo extends DatabaseConnectionInfo {
	static final long serialVersionUID = 1L;
	
	@Override
	public String getDatabaseURL() {
		// An explicitly set URL takes precedence over all the individual fields.
		if (getURL() != null) {
			return getURL();
		}

		String url = "jdbc:mysql://";
		if(getHostName() == null) {
			url += "127.0.0.1";
		}else {
			url += getHostName();
		}	
		
		if(getPort() != null) {
			url += ":"+getPort();
		}
		
		if (getDatabaseName() != null) {
			url += "/" + getDatabaseName();
		}
		
		url = url+"?";
		
		if(getUserName() != null) {
			url  = url+"user="+getUserName()+"&";
		}
		
		
		if (getPassword() != null) {
			url = url + "password="+getPassword()+"&";
		}
		
		url =url+ "autoReconnect=true&reconnectAtTxEnd=true";
		
		return url;
	}
}
