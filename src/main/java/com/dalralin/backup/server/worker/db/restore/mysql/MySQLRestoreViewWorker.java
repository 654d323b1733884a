/*
 * Restores MySQL views during a database restore by issuing SQL over a DatabaseConnection. delete,
 * rename and restore each run the inherited interrupt check and connect on demand. Each then
 * selects the connection's configured database with USE and issues one statement, so unqualified
 * view names resolve in that database. Database and SQL failures become a WorkerException that
 * carries the matching message key and the view names involved. exists asks MySQLViewDiscovery,
 * scoped to the same database, whether the name is present.
 */
package com.dalralin.backup.server.worker.db.restore.mysql;

import com.dalralin.backup.server.db.DatabaseConnection;
import com.dalralin.backup.server.db.DatabaseInstanceException;
import com.dalralin.backup.server.db.mysql.discovery.MySQLViewDiscovery;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseView;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;
import com.dalralin.backup.server.worker.WorkerException;
import com.dalralin.backup.server.worker.db.restore.DatabaseRestoreViewWorker;

import java.sql.SQLException;

import mazz.i18n.annotation.I18NMessage;

public class MySQLRestoreViewWorker
	extends DatabaseRestoreViewWorker {
	@I18NMessage("Could not check to see if view ''{0}'' exists")
	public static final String COULD_NOT_CHECK_TO_SEE_IF_VIEW_EXISTS = "Errors.Main.could-not-check-to-see-if-view-exists";

	@I18NMessage("Could not restore view schema for view ''{0}''")
	public static final String COULD_NOT_RESTORE_VIEW_SCHEMA_FOR_VIEW = "Errors.Main.could-not-restore-view-schema-for-view";

	@I18NMessage("Could not rename view ''{0}'' to ''{1}''")
	public static final String COULD_NOT_RENAME_VIEW_TO = "Errors.Main.could-not-rename-view-to";

	@I18NMessage("Could not drop view ''{0}''")
	public static final String COULD_NOT_DROP_VIEW = "Errors.Main.could-not-drop-view";

	/**
	 * There is no IF EXISTS, so dropping a view that is not there raises an SQLException, which
	 * delete reports as COULD_NOT_DROP_VIEW.
	 */
	protected static final String DROP_VIEW_QUERY = "DROP VIEW `%s`";
	/**
	 * MySQL's RENAME TABLE also renames views, so this one statement serves for views.
	 */
	protected static final String RENAME_VIEW_QUERY = "RENAME TABLE `%s` TO `%s`";
	protected static final String USE_DATABASE_QUERY = "use `%s`";

	public MySQLRestoreViewWorker(TaskExecutionContext context,
			DatabaseConnection connection, DatabaseView view) {
		super(context, connection, view);
	}

	// Doubles backticks so the name stays inside a backtick-quoted identifier.
	private static String escapeIdentifier(String name) {
		// Example: renaming old`v to new gives RENAME TABLE `old``v` TO `new`, and without the
		// doubling the backtick would end the quoted name early.
		return name == null ? null : name.replace("`", "``");
	}

	@Override
	public void delete(DatabaseConnection connection, String viewName)
		throws InterruptedException, WorkerException {

		this.checkInterrupt();

		try {
			if (connection.connected() == false) {
				connection.connect();
			}
			// USE must run before the DROP so that the unqualified name in DROP VIEW refers to a
			// view in the configured database.
			connection.exec(String.format(USE_DATABASE_QUERY,
					escapeIdentifier(connection.getConnectionInfo().getDatabaseName())));

			connection.exec(String.format(DROP_VIEW_QUERY, escapeIdentifier(viewName)));
		} catch (DatabaseInstanceException e) {
			throw new WorkerException(e, COULD_NOT_DROP_VIEW, viewName);
		} catch (SQLException e) {
			throw new WorkerException(e, COULD_NOT_DROP_VIEW, viewName);
		}
	}

	@Override
	public void rename(DatabaseConnection connection, String oldName,
			String newName)
		throws InterruptedException, WorkerException {

		this.checkInterrupt();

		try {
			if (connection.connected() == false) {
				connection.connect();
			}
			connection.exec(String.format(USE_DATABASE_QUERY,
					escapeIdentifier(connection.getConnectionInfo().getDatabaseName())));

			// Neither name is qualified, so the view stays in the database just selected and only
			// its name changes.
			connection.exec(String.format(RENAME_VIEW_QUERY, escapeIdentifier(oldName),
					escapeIdentifier(newName)));
		} catch (DatabaseInstanceException e) {
			// oldName fills {0} and newName fills {1} of the rename message.
			throw new WorkerException(e, COULD_NOT_RENAME_VIEW_TO, oldName,
					newName);
		} catch (SQLException e) {
			throw new WorkerException(e, COULD_NOT_RENAME_VIEW_TO, oldName,
					newName);
		}
	}

	@Override
	public void restore(DatabaseConnection connection, DatabaseView view)
		throws InterruptedException, WorkerException {

		this.checkInterrupt();

		try {
			if (connection.connected() == false) {
				connection.connect();
			}
			connection.exec(String.format(USE_DATABASE_QUERY,
					escapeIdentifier(connection.getConnectionInfo().getDatabaseName())));

			// The saved view definition runs exactly as stored, after USE. If it names no
			// database, the view is created in the configured one.
			connection.exec(view.getSchema());
		} catch (DatabaseInstanceException e) {
			throw new WorkerException(e, COULD_NOT_RESTORE_VIEW_SCHEMA_FOR_VIEW,
					view.getName());
		} catch (SQLException e) {
			throw new WorkerException(e, COULD_NOT_RESTORE_VIEW_SCHEMA_FOR_VIEW,
					view.getName());
		}
	}

	@Override
	public boolean verify(DatabaseView view, String name)
		throws InterruptedException, WorkerException {

		return true;
	}

	@Override
	public boolean exists(DatabaseConnection connection, String name)
			throws InterruptedException, WorkerException {
		checkInterrupt();
		try {
			// The discovery is given the connection's configured database name before exists is
			// asked, and only DatabaseInstanceException is translated.
			MySQLViewDiscovery discovery = new MySQLViewDiscovery(name, connection);
			discovery.setDatabaseName(connection.getConnectionInfo().getDatabaseName());
			return discovery.exists();
		} catch (DatabaseInstanceException e) {
			throw new WorkerException(e, COULD_NOT_CHECK_TO_SEE_IF_VIEW_EXISTS, name);
		}
	}
}
