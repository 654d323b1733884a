/*
 * Opens a JDBC connection to MySQL after first checking that the driver class can be loaded, and
 * takes the URL from the connection info.
 */
package com.dalralin.backup.server.db.mysql;

import com.dalralin.backup.server.db.DatabaseConnection;
import com.dalralin.backup.server.db.DatabaseInstanceException;

import java.sql.DriverManager;
import java.sql.SQLException;

import mazz.i18n.annotation.I18NMessage;

public class MySQLDatabaseConnection extends DatabaseConnection {
	public final static String MYSQL_JAR_FILE_NAME = "mysql-connector.jar";
	public final static String MYSQL_DRIVER_CLASS_NAME = "org.gjt.mm.mysql.Driver";
	@I18NMessage("Database driver for MySQL not found")
	public final static String MYSQL_CLIENT_DRIVER_NOT_FOUND = "Errors.Main.database-driver-for-mysql-not-found";

	public MySQLDatabaseConnection(MySQLDatabaseConnectionInfo info) {
		super(info);
	}
	
	@Override
	public boolean driverTest() {
		try {
			// Loading the class by name both tests for the driver and registers it with
			// DriverManager.
			Class.forName(MYSQL_DRIVER_CLASS_NAME);
			return true;
		}catch(ClassNotFoundException e) {
			return false;
		}
	}
	
	@Override
	public void connect() throws SQLException, DatabaseInstanceException {
		// Failing here with a localized error keeps DriverManager from reporting only a
		// missing-driver SQLException.
		if (!driverTest())
			throw new DatabaseInstanceException(MYSQL_CLIENT_DRIVER_NOT_FOUND);
		// User and password are passed as null, so any credentials must come from the URL
		// parameters.
		setConnection(DriverManager.getConnection(getConnectionInfo().getDatabaseURL(), null, null));
	}

}
