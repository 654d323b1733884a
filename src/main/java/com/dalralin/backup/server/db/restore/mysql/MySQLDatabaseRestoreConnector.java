/*
 * Pairs a local and a remote connection for MySQL restores, passing both unchanged to the general
 * restore connector it extends.
 */
package com.dalralin.backup.server.db.restore.mysql;

import com.dalralin.backup.server.db.DatabaseConnection;
import com.dalralin.backup.server.db.restore.DatabaseRestoreConnector;

public class MySQLDatabaseRestoreConnector extends DatabaseRestoreConnector {

	public MySQLDatabaseRestoreConnector(DatabaseConnection localConnection,
			DatabaseConnection remoteConnection) {
		super(localConnection, remoteConnection);
	}

}
