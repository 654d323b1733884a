/*
 * MySQL steps for restoring one stored procedure: checking whether it exists, dropping it, and
 * running its saved definition, all in the database named by the connection's ConnectionInfo.
 * exists hands the check to a MySQLStoredProcedureDiscovery scoped to that database. delete and
 * restore connect if needed, switch to that database with a use statement, and then run their own
 * statement, so the unqualified procedure name and the saved text act on the right schema. Each
 * step calls checkInterrupt before any server work. Errors from the instance or the driver are
 * wrapped in a WorkerException that names the procedure.
 */
package com.dalralin.backup.server.worker.db.restore.mysql;

import com.dalralin.backup.server.db.DatabaseConnection;
import com.dalralin.backup.server.db.DatabaseInstanceException;
import com.dalralin.backup.server.db.mysql.discovery.MySQLStoredProcedureDiscovery;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseStoredProcedure;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;
import com.dalralin.backup.server.worker.WorkerException;
import com.dalralin.backup.server.worker.db.restore.DatabaseRestoreStoredProcedureWorker;

import java.sql.SQLException;

import mazz.i18n.annotation.I18NMessage;

public class MySQLRestoreStoredProcedureWorker extends
		DatabaseRestoreStoredProcedureWorker {

	@I18NMessage("Could not check to see if stored procedure ''{0}'' exists")
	public static final String COULD_NOT_CHECK_TO_SEE_IF_STORED_PROCEDURE_EXISTS = "Errors.Main.could-not-check-to-see-if-stored-procedure-exists";
	
	@I18NMessage("Could not restore stored procedure schema for stored procedure ''{0}''")
	public static final String COULD_NOT_RESTORE_STORED_PROCEDURE_SCHEMA_FOR_STORED_PROCEDURE = "Errors.Main.could-not-restore-stored-procedure-schema-for-stored-procedure";
	
	@I18NMessage("Could not rename stored procedure ''{0}'' to ''{1}''")
	public static final String COULD_NOT_RENAME_STORED_PROCEDURE_TO = "Errors.Main.could-not-rename-stored-procedure-to";

	@I18NMessage("Could not drop stored procedure ''{0}''")
	public static final String COULD_NOT_DROP_STORED_PROCEDURE = "Errors.Main.could-not-drop-stored-procedure";
	
	/**
	 * IF EXISTS makes a drop of a procedure that is not there succeed without an error.
	 */
	protected static final String DROP_STORED_PROCEDURE_QUERY = "DROP PROCEDURE IF EXISTS `%s`";
	/**
	 * The database name is escaped like any identifier before it is placed between these
	 * backticks.
	 */
	protected static final String USE_DATABASE_QUERY = "use `%s`";
	
	public MySQLRestoreStoredProcedureWorker(
			TaskExecutionContext taskExecutionContext,
			DatabaseConnection connection, DatabaseStoredProcedure procedure) {
		super(taskExecutionContext, connection, procedure);
	}

	// doubles backticks so the name stays inside a quoted identifier
	private static String escapeIdentifier(String identifier) {
		// Example: p`x becomes p``x, so the statement reads DROP PROCEDURE IF EXISTS `p``x`.
		return identifier == null ? null : identifier.replace("`", "``");
	}

	@Override
	public void delete(DatabaseConnection connection, String name)
			throws InterruptedException, WorkerException {
		checkInterrupt();
		try{

			if(!connection.connected()) {
				connection.connect();
			}

			// DROP PROCEDURE below names the procedure without a schema, so the current database
			// must be switched first.
			connection.exec(String.format(USE_DATABASE_QUERY
					, escapeIdentifier(connection.getConnectionInfo().getDatabaseName())));
			connection.exec(String.format(DROP_STORED_PROCEDURE_QUERY, escapeIdentifier(name)));
		} catch (DatabaseInstanceException e) {
			throw new WorkerException(e, COULD_NOT_DROP_STORED_PROCEDURE, name);
		} catch (SQLException e) {
			throw new WorkerException(e, COULD_NOT_DROP_STORED_PROCEDURE, name);
		}
	}

	@Override
	public boolean exists(DatabaseConnection connection, String name)
			throws InterruptedException, WorkerException {
		checkInterrupt();
		try {
			// Unlike the other steps, this one does not connect first; the connection is handed to
			// the discovery as it stands.
			MySQLStoredProcedureDiscovery discovery =
					new MySQLStoredProcedureDiscovery(name, connection);
			// Scopes the lookup to the same database that delete and restore switch to, so all
			// three steps look at one schema.
			discovery.setDatabaseName(connection.getConnectionInfo().getDatabaseName());
			return discovery.exists();
		} catch (DatabaseInstanceException e) {
			throw new WorkerException(e
					, COULD_NOT_CHECK_TO_SEE_IF_STORED_PROCEDURE_EXISTS, name);
		}
	}

	@Override
	public void rename(DatabaseConnection connection, 
			String oldName, String newName)
			throws InterruptedException, WorkerException {
		// renaming is not supported; intentionally a no-op
	}

	@Override
	public void restore(DatabaseConnection connection, 
			DatabaseStoredProcedure procedure) 
					throws InterruptedException, WorkerException {
		checkInterrupt();
		try {
			if(!connection.connected()) {
				connection.connect();
			}

			connection.exec(String.format(USE_DATABASE_QUERY, 
					escapeIdentifier(connection.getConnectionInfo().getDatabaseName())));
			// The saved definition is executed verbatim as one statement, so it must be complete
			// SQL that creates the procedure in the current database.
			connection.exec(procedure.getProcedure());
		} catch (DatabaseInstanceException e) {
			throw new WorkerException(e
					, COULD_NOT_RESTORE_STORED_PROCEDURE_SCHEMA_FOR_STORED_PROCEDURE
					, procedure.getName());
		} catch (SQLException e) {
			throw new WorkerException(e
					, COULD_NOT_RESTORE_STORED_PROCEDURE_SCHEMA_FOR_STORED_PROCEDURE
					, procedure.getName());
		}
	}
	
	@Override
	public boolean verify(DatabaseStoredProcedure procedure, String name)
			throws InterruptedException, WorkerException {
		// restored procedures are always treated as valid
		return true;
	}	
}
