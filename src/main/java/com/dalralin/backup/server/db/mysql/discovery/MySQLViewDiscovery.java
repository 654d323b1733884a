/*
 * Checks whether a MySQL view exists in a set database and, if it does, reads its CREATE VIEW text
 * into a MySQLViewSchema. Both methods need a database name (otherwise IllegalStateException),
 * switch the current database with a USE statement and wrap SQLExceptions with the view-discovery
 * key. discoverSchema runs viewExists first, so a missing database or view stops it.
 */
package com.dalralin.backup.server.db.mysql.discovery;

import com.dalralin.backup.server.db.DatabaseConnection;
import com.dalralin.backup.server.db.DatabaseInstanceException;
import com.dalralin.backup.server.db.discovery.ViewDiscovery;
import com.dalralin.backup.server.db.mysql.MySQLDatabaseConnection;
import com.dalralin.backup.server.db.mysql.info.MySQLViewSchema;

import java.sql.ResultSet;
import java.sql.SQLException;

public class MySQLViewDiscovery extends ViewDiscovery {

	protected static final String SHOW_DATABASES_LIKE_QUERY = "SHOW DATABASES LIKE ?";
	protected static final String SHOW_TABLES_LIKE_QUERY = "SHOW TABLES LIKE ?";
	protected static final String SHOW_CREATE_VIEW_QUERY = "SHOW CREATE VIEW `%s`";

	public MySQLViewDiscovery(String viewName, DatabaseConnection connection) {
		super(viewName, connection);

	}

	// Escapes backticks so the name stays inside a quoted MySQL identifier
	private static String quoteIdentifier(String name) {
		// For example, a`b becomes a``b; null passes through unchanged.
		return name == null ? null : name.replace("`", "``");
	}

	public boolean exists() throws DatabaseInstanceException {
		return viewExists();
	}

	@Override
	public boolean viewExists() throws DatabaseInstanceException {
		if (getDatabaseName() == null) {
			throw new IllegalStateException("Database name has not been set");
		}

		ResultSet rs = null;
		try {
			MySQLDatabaseConnection conn = (MySQLDatabaseConnection) getConnection();

			if (!conn.connected()) {
				conn.connect();
			}

			// No row from SHOW DATABASES LIKE returns false before the current database is
			// changed.
			rs = conn.query(SHOW_DATABASES_LIKE_QUERY, MySQLDatabaseDiscovery.escapeLikePattern(getDatabaseName()));
			if (rs.next()) {
				// This closes the first result set early because rs is reused, and the finally
				// block closes only the last one assigned.
				rs.close();
			} else {
				return false;
			}

			// Set DB name to required one
			String useStatement = String.format(USE_DATABASE_QUERY, quoteIdentifier(getDatabaseName()));
			conn.exec(useStatement);
			// SHOW TABLES lists views as well as base tables, so a match on the view name counts
			// as existing.
			rs = conn.query(SHOW_TABLES_LIKE_QUERY, getName());
			if (rs.next()) {
				return true;
			}

		} catch (SQLException se) {
			throw new DatabaseInstanceException(se, "Errors.DB.view-discovery-error");
		} finally {
			// Clean up
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException se) {
					throw new DatabaseInstanceException(se, "Errors.DB.view-discovery-error");
				}
			}
		}
		return false;
	}

	@Override
	public void discoverSchema() throws DatabaseInstanceException {
		if (getDatabaseName() == null) {
			throw new IllegalStateException("Database name has not been set");
		}
		if (!viewExists()) {
			throw new IllegalStateException("View does not exist");
		}

		ResultSet rs = null;
		try {
			MySQLDatabaseConnection conn = (MySQLDatabaseConnection) getConnection();

			if (!conn.connected())
				conn.connect();

			// Set DB name to required one
			String useStatement = String.format(USE_DATABASE_QUERY, quoteIdentifier(getDatabaseName()));
			// viewExists already issued USE; repeating it here binds SHOW CREATE VIEW to this
			// database.
			conn.exec(useStatement);
			rs = conn.query(String.format(SHOW_CREATE_VIEW_QUERY, quoteIdentifier(getName())));
			while (rs.next()) {

				// Column 2 of SHOW CREATE VIEW holds the full CREATE VIEW statement, which
				// MySQLViewSchema later slices.
				String viewSchema = rs.getString(2);
				MySQLViewSchema visc = new MySQLViewSchema();
				visc.setSchema(viewSchema);
				this.setViewSchema(visc);
			}

		} catch (SQLException se) {
			throw new DatabaseInstanceException(se, "Errors.DB.view-discovery-error");
		} finally {
			// Clean up
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException se) {
					throw new DatabaseInstanceException(se, "Errors.DB.view-discovery-error");
				}
			}
		}
	}

}
