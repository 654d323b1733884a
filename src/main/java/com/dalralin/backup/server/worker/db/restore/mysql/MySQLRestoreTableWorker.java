/*
 * Restores one backed-up table into a MySQL database by running SQL through the DatabaseConnection
 * objects it is given. Each step connects if needed and issues USE for the database named in that
 * connection's own info, so unqualified table names resolve there. It then runs one statement
 * built with String.format from the query templates. Row data is never read into Java: restoreData
 * creates a FEDERATED table on the source connection that points at the destination table, then
 * runs INSERT ... SELECT blocks so the servers move the rows. Database and SQL errors are rethrown
 * as WorkerException with a message key and the table names involved.
 */
package com.dalralin.backup.server.worker.db.restore.mysql;

import com.dalralin.backup.server.db.DatabaseConnection;
import com.dalralin.backup.server.db.DatabaseInstanceException;
import com.dalralin.backup.server.db.info.DatabaseVersion;
import com.dalralin.backup.server.db.mysql.discovery.MySQLTableDiscovery;
import com.dalralin.backup.server.db.mysql.info.MySQLDatabaseVersion;
import com.dalralin.backup.server.db.restore.mysql.FederatedConnectionInfo;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseTable;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseTableConstraint;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseTableIndex;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseTableTrigger;
import com.dalralin.backup.server.disksafe.metadata.entity.db.mysql.MySQLDatabaseTable;
import com.dalralin.backup.server.om.pojo.RestoredDatabase;
import com.dalralin.backup.server.om.pojo.RestoredTableConstraint;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;
import com.dalralin.backup.server.worker.WorkerException;
import com.dalralin.backup.server.worker.db.restore.DatabaseRestoreTableWorker;

import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mazz.i18n.annotation.I18NMessage;

/**
 * Implements the MySQL statements for the restore steps its superclass declares; destVersion,
 * restoredTable and ctx, used below, are inherited rather than declared here.
 */
public class MySQLRestoreTableWorker extends DatabaseRestoreTableWorker {

	/**
	 * Each I18NMessage annotation pairs a message key with its default English text; the {0}, {1}
	 * placeholders are filled from the extra arguments passed to WorkerException, info or
	 * setVerboseRunningStatus.
	 */
	@I18NMessage("Could not create federated table ''{0}''")
	public final static String COULD_NOT_CREATE_FEDERATED_TABLE = "Errors.Main.could-not-create-federated-table";

	@I18NMessage("Could not copy rows from table ''{0}'' to table ''{1}''")
	public final static String COULD_NOT_COPY_ROWS_FROM_TABLE_TO_TABLE = "Errors.Main.could-not-copy-rows-from-table-to-table";

	@I18NMessage("Could not connect to source database")
	public final static String COULD_NOT_CONNECT_TO_SOURCE_DATABASE = "Errors.Main.could-not-connect-to-source-database";

	@I18NMessage("Could not connect to destination database")
	public final static String COULD_NOT_CONNECT_TO_DESTINATION_DATABASE = "Errors.Main.could-not-connect-to-destination-database";

	@I18NMessage("Could not restore trigger ''{0}'' on table ''{1}''")
	public final static String COULD_NOT_RESTORE_TRIGGER_ON_TABLE = "Errors.Main.could-not-restore-trigger-on-table";

	@I18NMessage("Copying rows {0}-{1} of {2} from table ''{3}'' to table ''{4}''")
	public final static String COPYING_ROWS = "Messages.Main.copying-rows";

	@I18NMessage("Creating federated table ''{0}''")
	public final static String CREATING_FEDERATED_TABLE = "Messages.Main.creating-federated-table";

	@I18NMessage("Dropping federated table ''{0}''")
	public final static String DROPPING_FEDERATED_TABLE = "Messages.Main.dropping-federated-table";

	@I18NMessage("{0} rows restored")
	public final static String ROWS_RESTORED = "Messages.Main.rows-restored";

	/**
	 * Placeholders in order: the optional DELAYED keyword, the table written to, the table read
	 * from, then LIMIT and OFFSET; with limit 10000 and offset 20000 it selects the third block.
	 */
	protected static final String COPY_ROWS_QUERY = "INSERT %s INTO `%s` SELECT * FROM `%s` LIMIT %s OFFSET %s";

	/**
	 * Placeholders in order: federated table name, column definitions, charset, the option keyword
	 * (COMMENT or CONNECTION) and the connection string that goes inside the quotes.
	 */
	protected static final String CREATE_FEDERATED_TABLE_QUERY = "CREATE TABLE `%s` %s ENGINE=FEDERATED DEFAULT CHARSET=%s %s='%s'";

	// The table's own default character set, so the copy carries every character the table holds
	public static final Pattern CHARSET_PATTERN = Pattern.compile(".*DEFAULT CHARSET=(\\w+).*", Pattern.DOTALL);

	/**
	 * The stored metadata is appended verbatim after the column list, so engine and charset
	 * options come from the backup.
	 */
	protected static final String CREATE_TABLE_QUERY = "CREATE TABLE `%s` %s %s";

	/**
	 * foreign_key_checks is a session variable, so disabling and re-enabling affect only the
	 * connection the statement runs on.
	 */
	protected static final String DISABLE_FOREIGN_KEYS_QUERY = "SET foreign_key_checks = 0";

	/**
	 * A MySQL versioned comment: servers 4.0.0 or later execute the enclosed ALTER, and older
	 * servers treat the whole text as a comment.
	 */
	protected static final String DISABLE_KEYS_QUERY = "/*!40000 ALTER TABLE `%s` DISABLE KEYS */";

	protected static final String DROP_TABLE_QUERY = "DROP TABLE `%s`";

	protected static final String ENABLE_FOREIGN_KEYS_QUERY = "SET foreign_key_checks = 1";

	protected static final String ENABLE_KEYS_QUERY = "/*!40000 ALTER TABLE `%s` ENABLE KEYS */";

	protected static final String RENAME_TABLE_QUERY = "rename table `%s` TO `%s`";

	protected static final String USE_DATABASE_QUERY = "use `%s`";

	/**
	 * Key into the table's stats map; restoreData parses its value as the expected row count.
	 */
	protected static final String TABLE_ROW_COUNT_KEY = "TABLE_ROWS";

	protected String sourceDBName;
	protected String destDBName;

	/**
	 * Whether ' INSERT DELAYED ' or ' INSERT ' is used when performing copying rows between tables
	 */
	protected Boolean useDelayedInsert = false;

	/**
	 * Amount of rows per block (LIMIT)
	 */
	protected Long bulkSelectSize = 10000L;

	protected MySQLRestoreTableWorker(TaskExecutionContext ctx) {
		super(ctx);
	}

	/**
	 * Everything is handed to the superclass, which holds the state; restoreData later reads
	 * destVersion from it.
	 */
	public MySQLRestoreTableWorker(
		      TaskExecutionContext ctx,
		      DatabaseConnection sourceConnection,
		      DatabaseConnection destConnection,
		      DatabaseVersion destVersion,
		      DatabaseTable table,
		      RestoredDatabase restoredDatabase) {
		      super(ctx, sourceConnection, destConnection, destVersion, table, restoredDatabase);
	}


	public Boolean getUseDelayedInsert() {
		return useDelayedInsert;
	}

	/**
	 * When true, copyRows emits INSERT DELAYED instead of a plain INSERT for every block.
	 */
	public void setUseDelayedInsert(Boolean useDelayedInsert) {
		this.useDelayedInsert = useDelayedInsert;
	}

	public Long getBulkSelectSize() {
		return bulkSelectSize;
	}

	/**
	 * The value serves both as the LIMIT of each block and as the stop test in restoreData:
	 * copying goes on only while a block returns exactly this many rows.
	 */
	public void setBulkSelectSize(Long bulkSelectSize) {
		this.bulkSelectSize = bulkSelectSize;
	}

	@Override
	public void delete(DatabaseConnection conn, String tableName) throws InterruptedException, WorkerException {
		checkInterrupt();
		try {
			if (!conn.connected()) {
				conn.connect();
			}
			// The database comes from conn's own info, not from the caller; restoreData relies on
			// this to drop the federated table on the source connection.
			conn.exec(String.format(USE_DATABASE_QUERY, conn.getConnectionInfo().getDatabaseName()));
			conn.exec(String.format(DROP_TABLE_QUERY, tableName));
		} catch (DatabaseInstanceException e) {
			// Both exception types map to the same key, so the caller cannot tell a connect
			// failure from a failed DROP.
			throw new WorkerException(e, "Errors.Main.could-not-drop-table", tableName);
		} catch (SQLException e) {
			throw new WorkerException(e, "Errors.Main.could-not-drop-table", tableName);
		}
	}

	@Override
	public void disableConstraints(DatabaseConnection conn)
			throws InterruptedException,
			WorkerException {
		checkInterrupt();
		String databaseName = conn.getConnectionInfo().getDatabaseName();
		try {
			if (!conn.connected()) {
				conn.connect();
			}
			conn.exec(String.format(USE_DATABASE_QUERY, databaseName));
			// The setting covers the whole session of conn rather than one table, so databaseName
			// is used only in the USE and in the error.
			conn.exec(DISABLE_FOREIGN_KEYS_QUERY);
		} catch (DatabaseInstanceException e) {
			throw new WorkerException(e, "Errors.Main.could-not-disable-constraints-on-database", databaseName);
		} catch (SQLException e) {
			throw new WorkerException(e, "Errors.Main.could-not-disable-constraints-on-database", databaseName);
		}
	}

	@Override
	public void disableKeys(DatabaseConnection conn, String destTableName)
			throws InterruptedException,
			WorkerException {
		checkInterrupt();
		String databaseName = conn.getConnectionInfo().getDatabaseName();
		try {
			if (!conn.connected()) {
				conn.connect();
			}
			conn.exec(String.format(USE_DATABASE_QUERY, databaseName));
			// Needs the table to exist already, so this runs after restoreSchema has created
			// destTableName.
			conn.exec(String.format(DISABLE_KEYS_QUERY, destTableName));
		} catch (DatabaseInstanceException e) {
			throw new WorkerException(e, "Errors.Main.could-not-disable-keys-on-table", destTableName);
		} catch (SQLException e) {
			throw new WorkerException(e, "Errors.Main.could-not-disable-keys-on-table", destTableName);
		}
	}

	@Override
	public void enableConstraints(DatabaseConnection conn)
			throws InterruptedException,
			WorkerException {
		checkInterrupt();
		String databaseName = conn.getConnectionInfo().getDatabaseName();

		try {
			if (!conn.connected()) {
				conn.connect();
			}
			conn.exec(String.format(USE_DATABASE_QUERY, databaseName));
			conn.exec(ENABLE_FOREIGN_KEYS_QUERY);
		} catch (DatabaseInstanceException e) {
			throw new WorkerException(e, "Errors.Main.could-not-enable-constraints-on-database", databaseName);
		} catch (SQLException e) {
			throw new WorkerException(e, "Errors.Main.could-not-enable-constraints-on-database", databaseName);
		}
	}

	@Override
	public void enableKeys(DatabaseConnection conn, String destTableName)
			throws InterruptedException,
			WorkerException {
		checkInterrupt();
		String databaseName = conn.getConnectionInfo().getDatabaseName();
		try {
			if (!conn.connected()) {
				conn.connect();
			}
			conn.exec(String.format(USE_DATABASE_QUERY, databaseName));
			conn.exec(String.format(ENABLE_KEYS_QUERY, destTableName));
		} catch (DatabaseInstanceException e) {
			throw new WorkerException(e, "Errors.Main.could-not-enable-keys-on-table", destTableName);
		} catch (SQLException e) {
			throw new WorkerException(e, "Errors.Main.could-not-enable-keys-on-table", destTableName);
		}
	}

	@Override
	public void flush(DatabaseConnection conn, String destTableName)
			throws InterruptedException,
			WorkerException {
		String databaseName = conn.getConnectionInfo().getDatabaseName();
	}

	@Override
	public void lock(DatabaseConnection conn, String destTableName)
			throws WorkerException {
		String databaseName = conn.getConnectionInfo().getDatabaseName();
	}

	@Override
	public void rename(DatabaseConnection conn, String oldTableName, String newTableName)
			throws InterruptedException,
			WorkerException {
		checkInterrupt();
		String databaseName = conn.getConnectionInfo().getDatabaseName();
		try {
			if (!conn.connected()) {
				conn.connect();
			}
			conn.exec(String.format(USE_DATABASE_QUERY, databaseName));
			conn.exec(String.format(RENAME_TABLE_QUERY, oldTableName, newTableName));
		} catch (DatabaseInstanceException e) {
			throw new WorkerException(e, "Errors.Main.could-not-rename-table-to", oldTableName, newTableName);
		} catch (SQLException e) {
			throw new WorkerException(e, "Errors.Main.could-not-rename-table-to", oldTableName, newTableName);
		}
	}

	@Override
	public void restoreConstraint(DatabaseConnection conn,
			DatabaseTableConstraint constraint, String destTableName)
			throws InterruptedException,
			WorkerException {
		String databaseName = conn.getConnectionInfo().getDatabaseName();
		RestoredTableConstraint restoredConstraint = new RestoredTableConstraint(constraint.getName(), constraint.getSchema());
	}

	@Override
	public void restoreData(DatabaseConnection sourceConn, DatabaseConnection destConn, DatabaseTable table, String destTableName)
			throws InterruptedException,
			WorkerException {
		checkInterrupt();
		// The name is derived from the source table's name, not from destTableName; for table
		// orders the helper is orders_federated in the source connection's database.
		String federatedTableName = table.getName() + "_federated";


		// Connect to source database
		if (!sourceConn.connected()) {
			try {
				sourceConn.connect();
			} catch (DatabaseInstanceException e) {
				throw new WorkerException(e, COULD_NOT_CONNECT_TO_SOURCE_DATABASE);
			} catch (SQLException e) {
				throw new WorkerException(e, COULD_NOT_CONNECT_TO_SOURCE_DATABASE);
			}
		}

		// Both connections are opened before any statement runs, so a failure to reach either
		// server stops the restore before the helper table exists.
		checkInterrupt();
		// Connect to dest database
		if (!destConn.connected()) {
			try {
				destConn.connect();
			} catch (DatabaseInstanceException e) {
				throw new WorkerException(e, COULD_NOT_CONNECT_TO_DESTINATION_DATABASE);
			} catch (SQLException e) {
				throw new WorkerException(e, COULD_NOT_CONNECT_TO_DESTINATION_DATABASE);
			}
		}

		checkInterrupt();

		// Connection info for the destination database, to be used in the federated table query
		FederatedConnectionInfo connectionInfo = new FederatedConnectionInfo();
		// Only user, port, database and password are copied from the destination; getDatabaseURL
		// receives destTableName so the federated table maps onto the table being restored.
		connectionInfo.setUserName(destConn.getConnectionInfo().getUserName());
		connectionInfo.setPort(destConn.getConnectionInfo().getPort());
		connectionInfo.setDatabaseName(destConn.getConnectionInfo().getDatabaseName());
		connectionInfo.setPassword(destConn.getConnectionInfo().getPassword());

		// Determine the version of the destination mysql instance
		Integer versionMajor = 0, versionMinor = 0, versionRevision = 0;
		// If reading the version throws DatabaseInstanceException, the trace is printed and all
		// three parts stay 0, which selects CONNECTION below.
		try {
			versionMajor = ((MySQLDatabaseVersion) destVersion).getVersionMajor();
			versionMinor = ((MySQLDatabaseVersion) destVersion).getVersionMinor();
			versionRevision = ((MySQLDatabaseVersion) destVersion).getVersionRevision();
		} catch (DatabaseInstanceException e) {
			e.printStackTrace();
		}

		checkInterrupt();
		// CREATE TABLE X (schema) ENGINE=FEDERATED DEFAULT CHARSET=<table's charset> CONNECTION/COMMENT=''
		Matcher charset = CHARSET_PATTERN.matcher(((MySQLDatabaseTable) table).getSchemaMetadata());
		// DOTALL lets .* span newlines in the metadata, and the greedy leading .* captures the
		// last DEFAULT CHARSET= word; ENGINE=InnoDB DEFAULT CHARSET=utf8 gives utf8, and no match
		// gives latin1. For the keyword, 5.0.13 gives COMMENT while 5.0.14 or 5.1.0 give
		// CONNECTION.
		String createFederatedTable = String.format(CREATE_FEDERATED_TABLE_QUERY,
															 federatedTableName,
															 ((MySQLDatabaseTable) table).getSchemaColumns(),
															 charset.matches() ? charset.group(1) : "latin1",
															 // MySQL 5.0.13 and earlier take the connection string in COMMENT,
															 // later versions use CONNECTION
															 (versionMajor == 5 && versionMinor == 0 && versionRevision <= 13) ? "COMMENT" : "CONNECTION",
															 connectionInfo.getDatabaseURL(destTableName));

		info(CREATING_FEDERATED_TABLE, federatedTableName);
		// The helper is created through sourceConn, so each INSERT ... SELECT runs on the source
		// server and the FEDERATED engine forwards the inserted rows to the destination table.
		createFederatedTable(sourceConn, federatedTableName, createFederatedTable);

		// parseLong throws NumberFormatException if TABLE_ROWS is missing or not numeric; the
		// count feeds only the progress text and the stored total, never the loop bound.
		Long totalRowCount = Long.parseLong(table.getStats().get(TABLE_ROW_COUNT_KEY));
		Long bulkStart = 0L;
		restoredTable.setTotalRowCount(totalRowCount);
		// TABLE_ROWS is only an estimate for InnoDB: copy until a block comes back short
		Long copied = bulkSelectSize;
		// Seeding copied with bulkSelectSize forces the first pass, and equals compares Long
		// values where == would compare references. With 10000 per block and 25000 rows, offsets 0
		// and 10000 each return 10000, offset 20000 returns 5000 and ends the loop; with exactly
		// 20000 rows a third block returns 0.
		while (copied.equals(bulkSelectSize)) {
			checkInterrupt();
			// The upper bound shown is always bulkStart + bulkSelectSize, so the last message can
			// read 20000-30000 of 25000.
			setVerboseRunningStatus(COPYING_ROWS, bulkStart, (bulkStart + bulkSelectSize), totalRowCount, table.getName(), federatedTableName);
			copied = copyRows(sourceConn, table.getName(), federatedTableName, bulkSelectSize, bulkStart);
			// Adds the count each block reports, so the final total is the number of rows actually
			// inserted, not TABLE_ROWS.
			restoredTable.incrementRestoredRowCount(copied);
			bulkStart = bulkStart + bulkSelectSize;
		}
		info(ROWS_RESTORED, restoredTable.getRestoredRowCount());

		checkInterrupt();
		info(DROPPING_FEDERATED_TABLE, federatedTableName);


		// Only the helper table on the source side is dropped; the rows it forwarded stay in the
		// destination table.
		delete(sourceConn, federatedTableName);
	}

	@Override
	public void restoreIndex(DatabaseConnection conn, DatabaseTableIndex index, String destTableName)
			throws InterruptedException,
			WorkerException {
		String databaseName = conn.getConnectionInfo().getDatabaseName();
	}

	@Override
	public void restoreSchema(DatabaseConnection conn, DatabaseTable table, String destTableName)
			throws InterruptedException,
			WorkerException {
		checkInterrupt();
		String databaseName = conn.getConnectionInfo().getDatabaseName();

		try {
			if (!conn.connected()) {
				conn.connect();
			}
			conn.exec(String.format(USE_DATABASE_QUERY, databaseName));
			MySQLDatabaseTable mysqlTable = (MySQLDatabaseTable) table;
			// If destTableName already exists, MySQL rejects the CREATE and the error is reported
			// under the source table's name.
			conn.exec(String.format(CREATE_TABLE_QUERY, destTableName, mysqlTable.getSchemaColumns(), mysqlTable.getSchemaMetadata()));
		} catch (DatabaseInstanceException e) {
			throw new WorkerException(e, "Errors.Main.could-not-restore-table-schema-for-table", table.getName());
		} catch (SQLException e) {
			throw new WorkerException(e, "Errors.Main.could-not-restore-table-schema-for-table", table.getName());
		}
	}

	@Override
	public void restoreTrigger(DatabaseConnection conn,
			DatabaseTableTrigger trigger,
			String destTableName)
			throws InterruptedException,
			WorkerException {
		checkInterrupt();

		String databaseName = conn.getConnectionInfo().getDatabaseName();
		// The trigger worker runs in this thread, and its target table is set to destTableName
		// before run.
		MySQLRestoreTriggerWorker worker = new MySQLRestoreTriggerWorker(ctx, conn, trigger);
		worker.setTempTableName(destTableName);
		try {
			worker.run();
		} catch (WorkerException e) {
			// The cause is kept and the trigger and table names are added, so callers see which
			// trigger failed.
			throw new WorkerException(e, COULD_NOT_RESTORE_TRIGGER_ON_TABLE, trigger.getName(), destTableName);
		}
	}

	@Override
	public boolean exists(DatabaseConnection conn, String name)
			throws InterruptedException,
			WorkerException {
		checkInterrupt();
		String databaseName = conn.getConnectionInfo().getDatabaseName();
		try {
			// Existence is decided by MySQLTableDiscovery within conn's database; only
			// DatabaseInstanceException is translated into a WorkerException.
			MySQLTableDiscovery discovery = new MySQLTableDiscovery(name, conn);
			discovery.setDatabaseName(databaseName);
			return discovery.exists();
		} catch (DatabaseInstanceException e) {
			throw new WorkerException(e, "Errors.Main.could-not-check-to-see-if-table-exists", name);
		}
	}

	@Override
	public void unlock(DatabaseConnection conn, String destTableName)
			throws InterruptedException,
			WorkerException {
		String databaseName = conn.getConnectionInfo().getDatabaseName();
	}

	@Override
	public boolean verify(DatabaseTable table, String destTableName)
			throws InterruptedException,
			WorkerException {
		// TODO: verify the restored table contents
		return true;
	}

	/**
	 * Copies a block of rows from the source table into the destination table
	 * with an INSERT ... SELECT ... LIMIT/OFFSET statement, executed on the given connection.
	 * Returns the result of the statement as the number of rows copied.
	 */
	protected Long copyRows(DatabaseConnection conn,
									  String sourceTableName,
									  String destTableName,
									  long limit,
									  long offset)
			throws InterruptedException,
			WorkerException {
		checkInterrupt();
		String databaseName = conn.getConnectionInfo().getDatabaseName();
		try {
			if (!conn.connected()) {
				conn.connect();
			}
			conn.exec(String.format(USE_DATABASE_QUERY, databaseName));
			// The value exec returns is taken as the affected-row count and drives restoreData's
			// loop; the first block formats as INSERT INTO `orders_federated` SELECT * FROM
			// `orders` LIMIT 10000 OFFSET 0.
			return conn.exec(String.format(COPY_ROWS_QUERY,
																		useDelayedInsert ? " DELAYED " : "",
																		destTableName,
																		sourceTableName,
																		limit,
																		offset));
		} catch (DatabaseInstanceException e) {
			throw new WorkerException(e, COULD_NOT_COPY_ROWS_FROM_TABLE_TO_TABLE, sourceTableName, destTableName);
		} catch (SQLException e) {
			throw new WorkerException(e, COULD_NOT_COPY_ROWS_FROM_TABLE_TO_TABLE, sourceTableName, destTableName);
		}
	}

	/**
	 * Creates the helper table in conn's own database, using the complete statement that
	 * restoreData built.
	 */
	protected void createFederatedTable(DatabaseConnection conn,
			String federatedTableName,
			String createFederatedQuery)
			throws InterruptedException,
			WorkerException {
		checkInterrupt();
		String databaseName = conn.getConnectionInfo().getDatabaseName();

		try {
			if (!conn.connected()) {
				conn.connect();
			}
			conn.exec(String.format(USE_DATABASE_QUERY, databaseName));
			// In case the table is already there, delete it
			try { conn.exec(String.format(DROP_TABLE_QUERY, federatedTableName)); } catch (Exception e) {}
			// The DROP just before swallows every exception, so a missing table on a first run
			// does not stop creation; if an old table could not be dropped, this CREATE fails and
			// is reported as COULD_NOT_CREATE_FEDERATED_TABLE.
			conn.exec(createFederatedQuery);
		} catch (DatabaseInstanceException e) {
			throw new WorkerException(e, COULD_NOT_CREATE_FEDERATED_TABLE, federatedTableName);
		} catch (SQLException e) {
			throw new WorkerException(e, COULD_NOT_CREATE_FEDERATED_TABLE, federatedTableName);
		}
	}


}
