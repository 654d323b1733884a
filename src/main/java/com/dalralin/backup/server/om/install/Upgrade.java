/*
 * Base for one schema-upgrade step, built by reflection and run on a JDBC connection.
 */
package com.dalralin.backup.server.om.install;

import java.sql.Connection;
import java.sql.SQLException;

public abstract class Upgrade {
	public Upgrade() {
	}

	public abstract void upgrade(Connection c) throws SQLException;

	public abstract int getVersion();
}
