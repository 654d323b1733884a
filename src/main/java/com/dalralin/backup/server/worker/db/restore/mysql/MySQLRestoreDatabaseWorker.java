/*
 * MySQL implementation of the exists, delete and createDatabase steps that
 * DatabaseRestoreWorker.run calls. Each step connects the DatabaseConnection if it is not already
 * connected, so whichever step runs first opens the connection and the later steps reuse it. Names
 * go into backtick-quoted identifiers with any backtick doubled. exists binds the name as a LIKE
 * parameter instead of formatting it into the SQL. A SQLException or DatabaseInstanceException
 * from any step becomes a WorkerException whose message names the database.
 */
package com.dalralin.backup.server.worker.db.restore.mysql;

import com.dalralin.backup.server.db.DatabaseConnection;
import com.dalralin.backup.server.db.DatabaseInstanceException;
import com.dalralin.backup.server.db.mysql.discovery.MySQLDatabaseDiscovery;
import com.dalralin.backup.server.disksafe.metadata.entity.db.Database;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;
import com.dalralin.backup.server.worker.WorkerException;
import com.dalralin.backup.server.worker.db.restore.DatabaseRestoreWorker;

import java.sql.ResultSet;
import java.sql.SQLException;

import mazz.i18n.annotation.I18NMessage;

public class MySQLRestoreDatabaseWorker extends DatabaseRestoreWorker {

	/**
	 * The %s is filled with the output of escapeIdentifier, so the surrounding backticks always
	 * enclose the whole name.
	 */
	protected static final String CREATE_DATABASE_QUERY = "CREATE DATABASE `%s`";
	protected static final String DROP_DATABASE_QUERY = "DROP DATABASE `%s`";
	protected static final String SHOW_DATABASES_LIKE_QUERY = "SHOW DATABASES LIKE ?";


	@I18NMessage("Creating database ''{0}''")
	public static final String CREATING_DATABASE
			= "Messages.Main.creating-database";

	@I18NMessage("Dropping existing database ''{0}''")
	public static final String DROPPING_EXISTING_DATABASE
			= "Messages.Main.dropping-existing-database";

	@I18NMessage("Failed to create database ''{0}''")
	public static final String FAILED_TO_CREATE_DATABASE
		= "Messages.Main.failed-to-create-database";

	@I18NMessage("Failed to drop existing database ''{0}''")
	public static final String FAILED_TO_DROP_EXISTING_DATABASE
		= "Messages.Main.failed-to-drop-existing-database";

	@I18NMessage("Could not check to see if database ''{0}'' exists")
	public static final String COULD_NOT_CHECK_TO_SEE_IF_DATABASE_EXISTS
			= "Messages.Main.could-not-check-to-see-if-database-exists";

	public MySQLRestoreDatabaseWorker(TaskExecutionContext taskExecutionContext,
			DatabaseConnection connection, Database database
			, boolean dropExisting) {
		super(taskExecutionContext, connection, database, dropExisting);
	}

	// doubles backticks so the name stays inside a quoted identifier
	private static String escapeIdentifier(String identifier) {
		// Example: the name a`b becomes a``b, which gives CREATE DATABASE `a``b`; an unescaped
		// backtick would end the identifier early.
		return identifier == null ? null : identifier.replace("`", "``");
	}

	@Override
	protected void createDatabase(DatabaseConnection connection,
			String databaseName) throws InterruptedException, WorkerException {
		try {
			if(!connection.connected()) {
				connection.connect();
			}

			this.info(CREATING_DATABASE, databaseName);
			connection.exec(String.format(CREATE_DATABASE_QUERY,escapeIdentifier(databaseName)));
		} catch (SQLException e) {
			throw new WorkerException(e, FAILED_TO_CREATE_DATABASE
					, databaseName);
		} catch (DatabaseInstanceException e) {
			throw new WorkerException(e, FAILED_TO_CREATE_DATABASE
					, databaseName);
		}
	}

	@Override
	protected void delete(DatabaseConnection connection, String name)
			throws InterruptedException, WorkerException {
		try {
			if(!connection.connected()) {
				connection.connect();
			}
			this.info(DROPPING_EXISTING_DATABASE, name);
			// There is no IF EXISTS here; run calls delete only after exists has returned true.
			connection.exec(String.format(DROP_DATABASE_QUERY, escapeIdentifier(name)));
		} catch (DatabaseInstanceException e) {
			throw new WorkerException(e, FAILED_TO_DROP_EXISTING_DATABASE
					, name);
		} catch (SQLException e) {
			throw new WorkerException(e, FAILED_TO_DROP_EXISTING_DATABASE
					, name);
		}
	}

	@Override
	protected boolean exists(DatabaseConnection connection, String name)
			throws InterruptedException, WorkerException {
		ResultSet rs = null;
		try {
			if(!connection.connected()){
				connection.connect();
			}

			// The name is bound to the ? placeholder after
			// MySQLDatabaseDiscovery.escapeLikePattern, so it is passed as data rather than as SQL
			// text.
			rs = connection.query(SHOW_DATABASES_LIKE_QUERY, MySQLDatabaseDiscovery.escapeLikePattern(name));
			// Any returned row counts as a match, so the first row is enough to answer.
			if(rs.next()){
				return true;
			}
			return false;
		}catch(SQLException e){
			throw new WorkerException(e
					, COULD_NOT_CHECK_TO_SEE_IF_DATABASE_EXISTS
					, name);

		} catch (DatabaseInstanceException e) {
			throw new WorkerException(e
					, COULD_NOT_CHECK_TO_SEE_IF_DATABASE_EXISTS
					, name);
		}finally{
			// A failure to close the result set is reported as a failed existence check, and
			// because it is thrown from finally it replaces any return value already chosen.
			if(rs!=null){
				try {
					rs.close();
				} catch (SQLException e) {
					throw new WorkerException(e
							, COULD_NOT_CHECK_TO_SEE_IF_DATABASE_EXISTS
							, name);

				}
			}
		}
	}

}
