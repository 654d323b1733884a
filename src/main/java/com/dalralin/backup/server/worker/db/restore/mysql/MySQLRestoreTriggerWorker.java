/*
 * Restores MySQL triggers during a database restore by running SQL over a DatabaseConnection. Each
 * operation first runs the inherited interrupt check and connects if the connection is not
 * connected. It then wraps DatabaseInstanceException and SQLException in a WorkerException keyed
 * by one of the message constants below. restore selects the connection's configured database and
 * runs the trigger's stored schema statement as is. delete drops a trigger by name, and exists
 * asks MySQLTriggerDiscovery, scoped to that same database.
 */
package com.dalralin.backup.server.worker.db.restore.mysql;

import com.dalralin.backup.server.db.DatabaseConnection;
import com.dalralin.backup.server.db.DatabaseInstanceException;
import com.dalralin.backup.server.db.mysql.discovery.MySQLTriggerDiscovery;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseTableTrigger;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;
import com.dalralin.backup.server.worker.WorkerException;
import com.dalralin.backup.server.worker.db.restore.DatabaseRestoreTriggerWorker;

import java.sql.SQLException;

import mazz.i18n.annotation.I18NMessage;

public class MySQLRestoreTriggerWorker
	extends DatabaseRestoreTriggerWorker {
	/**
	 * Each key carries its English text in the annotation, and {0} and {1} are filled from the
	 * arguments given to WorkerException, for example the trigger name.
	 */
	@I18NMessage("Could not check to see if trigger ''{0}'' exists")
	public static final String COULD_NOT_CHECK_TO_SEE_IF_TRIGGER_EXISTS = "Errors.Main.could-not-check-to-see-if-trigger-exists";

	@I18NMessage("Could not restore trigger schema for trigger ''{0}''")
	public static final String COULD_NOT_RESTORE_TRIGGER_SCHEMA_FOR_TRIGGER = "Errors.Main.could-not-restore-trigger-schema-for-trigger";

	@I18NMessage("Could not rename trigger ''{0}'' to ''{1}''")
	public static final String COULD_NOT_RENAME_TRIGGER_TO = "Errors.Main.could-not-rename-trigger-to";

	@I18NMessage("Could not drop trigger ''{0}''")
	public static final String COULD_NOT_DROP_TRIGGER = "Errors.Main.could-not-drop-trigger";

	protected static final String USE_DATABASE_QUERY = "use `%s`";
	protected static final String DROP_TRIGGER_QUERY = "DROP TRIGGER IF EXISTS `%s`";

	public MySQLRestoreTriggerWorker(TaskExecutionContext context,
			DatabaseConnection connection, DatabaseTableTrigger trigger) {
		super(context, connection, trigger);
	}

	// Doubles backticks so the name stays inside a backtick-quoted identifier.
	private static String escapeIdentifier(String name) {
		// Example: a`b becomes a``b, giving DROP TRIGGER IF EXISTS `a``b`, whereas an undoubled
		// backtick would close the quoted name early. A null name stays null, which String.format
		// prints as the text null.
		return name == null ? null : name.replace("`", "``");
	}

	@Override
	public void delete(DatabaseConnection connection, String triggerName)
			throws InterruptedException, WorkerException {
		checkInterrupt();

		try {
			if (connection.connected() == false) {
				connection.connect();
			}
			// The DROP runs before the USE, so an unqualified trigger name is looked up in
			// whichever database is selected on the connection at that moment. IF EXISTS turns a
			// missing trigger into a no-op instead of an SQLException.
			connection.exec(String.format(DROP_TRIGGER_QUERY, escapeIdentifier(triggerName)));
			connection.exec(String.format(USE_DATABASE_QUERY,
					escapeIdentifier(connection.getConnectionInfo().getDatabaseName())));
		} catch (DatabaseInstanceException e) {
			throw new WorkerException(e, COULD_NOT_DROP_TRIGGER, triggerName);
		} catch (SQLException e) {
			throw new WorkerException(e, COULD_NOT_DROP_TRIGGER, triggerName);
		}
	}

	@Override
	public boolean exists(DatabaseConnection connection, String name)
			throws InterruptedException, WorkerException {
		checkInterrupt();
		try {
			MySQLTriggerDiscovery discovery = new MySQLTriggerDiscovery(name,
					connection);
			// The lookup is scoped to the connection's configured database, and only
			// DatabaseInstanceException is translated here.
			discovery.setDatabaseName(connection.getConnectionInfo()
					.getDatabaseName());
			return discovery.exists();
		} catch (DatabaseInstanceException e) {
			throw new WorkerException(e,
					COULD_NOT_CHECK_TO_SEE_IF_TRIGGER_EXISTS, name);
		}
	}

	@Override
	public void rename(DatabaseConnection connection, String oldName,
			String newName)
					throws InterruptedException, WorkerException {
		// NO OP
	}

	@Override
	public void restore(DatabaseConnection connection, String name,
			DatabaseTableTrigger trigger) throws InterruptedException,
					WorkerException {
		checkInterrupt();

		try {
			if (connection.connected() == false) {
				connection.connect();
			}
			// USE comes first so that, if the stored statement does not name a database, the
			// trigger is created in the configured one.
			connection.exec(String.format(USE_DATABASE_QUERY,
					escapeIdentifier(connection.getConnectionInfo().getDatabaseName())));
			connection.exec(trigger.getTriggerSchemaStatement());
		} catch (DatabaseInstanceException e) {
			throw new WorkerException(e,
					COULD_NOT_RESTORE_TRIGGER_SCHEMA_FOR_TRIGGER,
					trigger.getName());
		} catch (SQLException e) {
			throw new WorkerException(e,
					COULD_NOT_RESTORE_TRIGGER_SCHEMA_FOR_TRIGGER,
					trigger.getName());
		}
	}
}
