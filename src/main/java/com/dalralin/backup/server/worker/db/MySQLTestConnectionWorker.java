package com.dalralin.backup.server.worker.db;

import com.dalralin.backup.server.db.DatabaseConnection;
import com.dalralin.backup.server.db.DatabaseConnectionFactory;
import com.dalralin.backup.server.db.DatabaseConnectionInfo;
import com.dalralin.backup.server.db.DatabaseInstanceException;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;
import com.dalralin.backup.server.worker.WorkerException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;
import java.util.regex.Pattern;

import mazz.i18n.annotation.I18NMessage;

/**
 * Tests that a MySQL connection can be opened. By default it also checks that the user has both
 * the Reload and Lock_tables privileges, by reading the user's rows in mysql.user.
 */
public class MySQLTestConnectionWorker extends DatabaseTestConnectionWorker {
	/**
	 * True by default; only the three-argument constructor can turn the privilege check off.
	 */
	protected boolean doFlushAndLockTest = true;
	
	// Used to query mysql tables for appropriate flush/lock permissions
	protected static final String SELECT_USER_ROWS = "SELECT * FROM mysql.user WHERE User = ?";
	
	protected static final String HOST_COL_NAME = "Host";
	/**
	 * Host value that grants access from any client host.
	 */
	protected static final String HOST_WILDCARD = "%";
	
	protected static final String LOCK_PRIV_COLUMN_NAME = "Lock_tables_priv";
	protected static final String FLUSH_PRIV_COLUMN_NAME = "Reload_priv";
	
	/**
	 * mysql.user privilege columns hold 'Y' or 'N'.
	 */
	protected static final String TRUE_VALUE = "Y";

	/**
	 *  Repository Key: Errors.Main.failed-to-connect-to-mysql-server
	 */
	@I18NMessage(value = "Failed to connect to MySQL server")
	public static final String FAILED_TO_CONNECT_TO_MYSQL_SERVER = "Errors.Main.failed-to-connect-to-mysql-server";

	/**
	 *  Repository Key: Errors.Main.failed-to-query-mysql-user-table-for-permissions
	 */
	@I18NMessage(value = "Failed to query mysql.user table for permissions")
	public static final String FAILED_TO_QUERY_MYSQL_USER_TABLE_FOR_PERMISSIONS = "Errors.Main.failed-to-query-mysql-user-table-for-permissions";

	/**
	 *  Repository Key: Errors.Main.user-does-not-have-permission-to-flush-and-lock-tables
	 */
	@I18NMessage(value = "User does not have permission to flush and lock tables")
	public static final String USER_DOES_NOT_HAVE_PERMISSION_TO_FLUSH_AND_LOCK_TABLES = "Errors.Main.user-does-not-have-permission-to-flush-and-lock-tables";

	/**
	 *  Repository Key: Errors.Main.failed-to-close-query-result-set
	 */
	@I18NMessage(value = "Failed to close query result set")
	public static final String FAILED_TO_CLOSE_QUERY_RESULT_SET = "Errors.Main.failed-to-close-query-result-set";

	/**
	 *  Repository Key: Errors.Main.failed-to-close-database-connection
	 */
	@I18NMessage(value = "Failed to close database connection")
	public static final String FAILED_TO_CLOSE_DATABASE_CONNECTION = "Errors.Main.failed-to-close-database-connection";

	/**
 	 * @param context
	 * @param info
	 */
	public MySQLTestConnectionWorker(TaskExecutionContext context, DatabaseConnectionInfo info) {
		super(context);
		this.info = info;
	}
	
	/**
	 * @param context
	 * @param info
	 * @param doFlushAndLockTest
	 */
	public MySQLTestConnectionWorker(TaskExecutionContext context, DatabaseConnectionInfo info, boolean doFlushAndLockTest) {
		this(context, info);
		
		this.doFlushAndLockTest = doFlushAndLockTest;
	}
	
	/**
	 * Checks whether a mysql.user Host pattern (using % and _ wildcards) matches any of the given hosts
	 */
	private static boolean hostPatternMatches(String hostPattern, Set<String> hosts) {
		StringBuilder regex = new StringBuilder();
		for(char c : hostPattern.toCharArray()) {
			if(c == '%') {
				regex.append(".*");
			} else if(c == '_') {
				regex.append('.');
			} else {
				regex.append(Pattern.quote(String.valueOf(c)));
			}
		}
		// Host names are compared case-insensitively. matches() must cover the whole host string,
		// not a substring.
		Pattern pattern = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE);
		for(String host : hosts) {
			// Null host strings are skipped rather than matched.
			if(host != null && pattern.matcher(host).matches()) {
				return true;
			}
		}
		return false;
	}
	
	/* (non-Javadoc)
	 * @see com.dalralin.backup.server.worker.BaseWorker#run()
	 */
	@Override
	public void run() throws WorkerException, InterruptedException {
		// Created outside the try, so a failure here reaches the caller without the cleanup below.
		DatabaseConnection connection = DatabaseConnectionFactory.getDatabaseConnection(info);
		
		ResultSet resultSet = null;
		
		try {
			try {
				connection.connect();
			} catch (DatabaseInstanceException e) {
				throw new WorkerException(e, FAILED_TO_CONNECT_TO_MYSQL_SERVER);
			} catch (SQLException e) {
				throw new WorkerException(e, FAILED_TO_CONNECT_TO_MYSQL_SERVER);
			}
			
			if(doFlushAndLockTest) {
				// We need to check to see if we have proper permissions to get database table level flush/locks
				
				// We'll need to keep track of whether or not the user has the right permissions, default to false
				boolean hasLockPermission = false;
				
				// These are string values of the local hostnames and IP addresses
				Set<String> localHostnamesAndIPs = getLocalHostnamesAndIPs();
				
				try {
					// Filters by user name only; which rows apply to this machine is decided in
					// the loop below.
					resultSet = connection.query(SELECT_USER_ROWS, connection.getConnectionInfo().getUserName());
				} catch (DatabaseInstanceException e) {
					throw new WorkerException(e, FAILED_TO_QUERY_MYSQL_USER_TABLE_FOR_PERMISSIONS);
				} catch (SQLException e) {
					throw new WorkerException(e, FAILED_TO_QUERY_MYSQL_USER_TABLE_FOR_PERMISSIONS);
				}
				
				try {
					// One row whose Host matches a local name or address and grants both
					// privileges is enough. Rows for other hosts are ignored, and the loop stops
					// at the first qualifying row.
					while(resultSet.next()) {
						// Get the value of the Host column in the mysql.user table
						String hostName = resultSet.getString(HOST_COL_NAME);
						
						// We'll need to determine whether the user has the appropriate privileges
						if(hostName.equals(HOST_WILDCARD) || localHostnamesAndIPs.contains(hostName) || hostPatternMatches(hostName, localHostnamesAndIPs)) {
							String reloadPriv = resultSet.getString(FLUSH_PRIV_COLUMN_NAME);
							String lockTablesPriv = resultSet.getString(LOCK_PRIV_COLUMN_NAME);
							
							// Both columns must be exactly "Y"; a row granting only one of them
							// does not count.
							if(reloadPriv.equals(TRUE_VALUE) && lockTablesPriv.equals(TRUE_VALUE)) {
								hasLockPermission = true;
								
								break;
							}
						}
					}
				} catch (SQLException e) {
					throw new WorkerException(e, FAILED_TO_QUERY_MYSQL_USER_TABLE_FOR_PERMISSIONS);
				}
				
				// If the user does not have permission to flush and lock tables, throw a worker exception
				if(!hasLockPermission) {
					// Also reached when the user has no mysql.user rows, or when none of their
					// Host values match this machine.
					throw new WorkerException(USER_DOES_NOT_HAVE_PERMISSION_TO_FLUSH_AND_LOCK_TABLES);
				}
			}
		} finally {
			try {
				// Stays null when the connection failed, the query failed or the privilege test is
				// off.
				if(resultSet != null && !resultSet.isClosed()) {
					resultSet.close();
				}
			} catch (SQLException e) {
				// This exception propagates unless closing the connection below also fails, in
				// which case that one replaces it.
				throw new WorkerException(e, FAILED_TO_CLOSE_QUERY_RESULT_SET);
			} finally {
				// Close the MySQL connection if it isn't already closed
				if(connection.connected()) {
					// The inner finally closes the connection even when closing the result set
					// threw.
					try {
						connection.close();
					} catch (SQLException e) {
						throw new WorkerException(e, FAILED_TO_CLOSE_DATABASE_CONNECTION);
					}
				}	
			}
		}
	}
}
