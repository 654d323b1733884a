/*
 * Base for a JDBC database connection built from a DatabaseConnectionInfo. Subclasses open the
 * connection in connect and hand it over with setConnection, and the helpers here run plain or
 * parameterized SQL on it. Each statement helper logs the SQL at debug level before it creates the
 * statement. All of them use the connection field directly, so connect has to succeed first.
 */
package com.dalralin.backup.server.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

public abstract class DatabaseConnection {
	protected static final Logger logger = LoggerFactory.getLogger(DatabaseConnection.class);

	@I18NMessage("SQL: {0}")
	public static final String SQL_STATEMENT = "Messages.DB.sql-statement";

	private DatabaseConnectionInfo connectionInfo = null;
	private Connection connection = null;

	public DatabaseConnection(DatabaseConnectionInfo info) {
		connectionInfo = info;
	}

	public abstract void connect() throws SQLException, DatabaseInstanceException;

	public abstract boolean driverTest();

	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	public Connection getConnection() {
		return connection;
	}

	public DatabaseConnectionInfo getConnectionInfo() {
		return connectionInfo;
	}

	public boolean connected() {
		try {
			// A closed or never-set connection counts as not connected, and an isClosed call that
			// throws is reported as false.
			return connection != null && !connection.isClosed();
		} catch (SQLException e) {
			return false;
		}
	}

	public void close() throws SQLException {
		if (connection != null) {
			connection.close();
		}
	}

	/**
	 * Executes a statement that returns no rows
	 * @return the number of rows the statement changed
	 */
	public long exec(String sql) throws SQLException, DatabaseInstanceException {
		// The statement is closed in the finally block even when execute fails.
		Statement statement = createStatement(sql);
		try {
			statement.execute(sql);
			// getUpdateCount returns -1 when the statement produced a result set or no update
			// count.
			return statement.getUpdateCount();
		} finally {
			statement.close();
		}
	}

	public ResultSet query(String sql) throws SQLException, DatabaseInstanceException {
		// The caller receives and owns the ResultSet; closing it is left to the caller.
		return createStatement(sql).executeQuery(sql);
	}

	public ResultSet query(String sql, String... parameters) throws SQLException, DatabaseInstanceException {
		PreparedStatement statement = prepareStatement(sql);
		for (int i = 0; i < parameters.length; i++) {
			// JDBC parameters start at 1, so parameters[0] binds to the first '?', and every value
			// is bound as a string.
			statement.setString(i + 1, parameters[i]);
		}
		return statement.executeQuery();
	}

	public ResultSet query(String sql, List<?> parameters) throws SQLException, DatabaseInstanceException {
		PreparedStatement statement = prepareStatement(sql);
		for (int i = 0; i < parameters.size(); i++) {
			// setObject leaves the SQL type mapping to the driver, so list elements may be
			// numbers, dates or strings.
			statement.setObject(i + 1, parameters.get(i));
		}
		return statement.executeQuery();
	}

	/**
	 * Both debug switches follow the logger's debug level and cannot be set apart.
	 */
	public boolean isDebugSQLResults() {
		return logger.isDebugEnabled();
	}

	public boolean isDebugSQLStatements() {
		return logger.isDebugEnabled();
	}

	private Statement createStatement(String sql) throws SQLException, DatabaseInstanceException {
		if (isDebugSQLStatements()) {
			logger.debug(SQL_STATEMENT, sql);
		}
		return connection.createStatement();
	}

	private PreparedStatement prepareStatement(String sql) throws SQLException, DatabaseInstanceException {
		if (isDebugSQLStatements()) {
			logger.debug(SQL_STATEMENT, sql);
		}
		return connection.prepareStatement(sql);
	}
}
