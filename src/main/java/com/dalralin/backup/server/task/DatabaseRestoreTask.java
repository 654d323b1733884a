/*
 * Restores selected MySQL databases from a disk safe recovery point onto a destination server. run
 * first works out which data files the chosen tables need, restores them into a per-run temporary
 * directory on the agent and starts a temporary MySQL instance over them. It then recreates each
 * database's schema, tables, views and stored procedures through workers connected to the
 * destination. setUp and setUpAfterDiskSafe must run first, because they fill dbRestoreSpec,
 * dbRestoreStats, directoryUUID and the path delimiters that every path helper reads. Per-database
 * results are persisted as each one finishes, and the finally block of run tears down any started
 * instance and sets the task state from whether alerts were raised.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.db.DatabaseConnection;
import com.dalralin.backup.server.db.DatabaseConnectionFactory;
import com.dalralin.backup.server.db.DatabaseConnectionInfo;
import com.dalralin.backup.server.db.info.DatabaseVersion;
import com.dalralin.backup.server.db.mysql.MySQLDatabaseConnection;
import com.dalralin.backup.server.db.mysql.MySQLDatabaseConnectionInfo;
import com.dalralin.backup.server.disksafe.metadata.DiskSafeManager;
import com.dalralin.backup.server.disksafe.metadata.MetaDataException;
import com.dalralin.backup.server.disksafe.metadata.entity.DiskSafeMetaData;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint;
import com.dalralin.backup.server.disksafe.metadata.entity.db.Database;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseInstance;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseStoredProcedure;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseTable;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseView;
import com.dalralin.backup.server.disksafe.metadata.entity.db.mysql.MySQLDatabase;
import com.dalralin.backup.server.disksafe.metadata.entity.db.mysql.MySQLDatabaseInstance;
import com.dalralin.backup.server.disksafe.metadata.entity.db.mysql.MySQLDatabaseStoredProcedure;
import com.dalralin.backup.server.disksafe.metadata.entity.db.mysql.MySQLDatabaseTable;
import com.dalralin.backup.server.disksafe.metadata.entity.db.mysql.MySQLDatabaseView;
import com.dalralin.backup.server.facade.TaskFacade;
import com.dalralin.backup.server.fs.SymLink;
import com.dalralin.backup.server.net.CommonProto;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.PersistenceException;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.entity.TaskState;
import com.dalralin.backup.server.om.pojo.RestoredDatabase;
import com.dalralin.backup.server.om.pojo.RestoredFile;
import com.dalralin.backup.server.om.pojo.RestoredStoredProcedure;
import com.dalralin.backup.server.om.pojo.RestoredView;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;
import com.dalralin.backup.server.task.DatabaseRestoreSpec.DatabaseChildSpec;
import com.dalralin.backup.server.worker.AgentRestoreFilesWorker;
import com.dalralin.backup.server.worker.AgentWorkerException;
import com.dalralin.backup.server.worker.EstimateFileRestoreSizeWorker;
import com.dalralin.backup.server.worker.WorkerException;
import com.dalralin.backup.server.worker.db.DatabaseInstanceDiscoveryWorker;
import com.dalralin.backup.server.worker.db.restore.DatabaseRestoreStoredProcedureWorker;
import com.dalralin.backup.server.worker.db.restore.DatabaseRestoreTablesWorker;
import com.dalralin.backup.server.worker.db.restore.DatabaseRestoreViewWorker;
import com.dalralin.backup.server.worker.db.restore.DatabaseRestoreWorker;
import com.dalralin.backup.server.worker.db.restore.mysql.MySQLInstanceSetupWorker;
import com.dalralin.backup.server.worker.db.restore.mysql.MySQLInstanceSetupWorker.MySQLInstanceSetupSpec;
import com.dalralin.backup.server.worker.db.restore.mysql.MySQLRestoreDatabaseWorker;
import com.dalralin.backup.server.worker.db.restore.mysql.MySQLRestoreStoredProcedureWorker;
import com.dalralin.backup.server.worker.db.restore.mysql.MySQLRestoreTablesWorker;
import com.dalralin.backup.server.worker.db.restore.mysql.MySQLRestoreViewWorker;
import com.dalralin.backup.server.worker.db.restore.mysql.MySQLTeardownInstanceWorker;
import com.dalralin.util.LocalizedException;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import mazz.i18n.annotation.I18NMessage;

/**
 * Fields such as dsmd, channel, osFlags, agent, ctx, hostMode and diskSafeTaskInstance are
 * inherited from BaseDiskSafeTask; the methods here read them and, in setUp, assign some of them.
 */
public class DatabaseRestoreTask extends BaseDiskSafeTask {
	static final long serialVersionUID = 1L;

	@I18NMessage("Restoring needed files for databases")
	public static final String RESTORING_NEEDED_FILES_FOR_DATABASES = "Messages.Main.restoring-needed-files-for-databases";

	@I18NMessage("File restore complete")
	public static final String FILE_RESTORE_COMPLETE = "Messages.Main.file-restore-complete";

	@I18NMessage("Could not perform database restore")
	public static final String COULD_NOT_PEFORM_DATABASE_RESTORE_ALERT = "Alerts.Main.could-not-restore-database";

	@I18NMessage("Could not open recovery point")
	public static final String COULD_NOT_OPEN_RECOVERY_POINT = "Errors.Main.could-not-open-recovery-point";

	@I18NMessage("One or more databases failed file restore")
	public static final String ONE_OR_MORE_DATABASES_FAILED_FILE_RESTORE = "Alerts.Main.one-or-more-databases-failed-file-restore";

	@I18NMessage("Failure to control temporary MySQL instance")
	public static final String COULD_NOT_CONTROL_TEMP_INSTANCE = "Alerts.Main.could-not-control-temp-database";

	@I18NMessage("Failed to restore files for databases")
	public static final String FAILED_TO_RESTORE_FILES_FOR_DATABASES = "Errors.Main.failed-to-restore-files-for-databases";

	@I18NMessage("Failed to start temporary database instance")
	public static final String FAILED_TO_START_TEMP_DATABASE_INSTANCE = "Errors.Main.failed-to-start-temp-instance";

	@I18NMessage("Failed to kill temporary database instance")
	public static final String FAILED_TO_KILL_TEMP_DATABASE_INSTANCE = "Errors.Main.failed-to-kill-temp-instance";

	@I18NMessage("Failed to restore schema for database ''{0}''")
	public static final String FAILED_TO_RESTORE_SCHEMA_FOR_DATABASE = "Errors.Main.failed-to-restore-schema-for-database";

	@I18NMessage("Restoring tables in database ''{0}''")
	public static final String RESTORING_TABLES_IN_DATABASE = "Messages.Main.restoring-tables-in-database";

	@I18NMessage("Errors encountered restoring tables in database ''{0}''")
	public static final String ERRORS_ENCOUNTERED_RESTORING_TABLES_IN_DATABASE = "Messages.Main.errors-encountered-restoring-tables-in-database";

	@I18NMessage("Restoring table ''{0}''")
	public static final String RESTORING_TABLE = "Messages.Main.restoring-table";

	@I18NMessage("Failed to restore table ''{0}'' in database ''{1}''")
	public static final String FAILED_TO_RESTORE_TABLE_IN_DATABASE = "Errors.Main.failed-to-restore-table-in-database";

	@I18NMessage("Restoring views in database ''{0}''")
	public static final String RESTORING_VIEWS_IN_DATABASE = "Messages.Main.restoring-views-in-database";

	@I18NMessage("Restoring view ''{0}''")
	public static final String RESTORING_VIEW = "Messages.Main.restoring-view";

	@I18NMessage("Failed to restore view ''{0}'' in database ''{1}''")
	public static final String FAILED_TO_RESTORE_VIEW_IN_DATABASE = "Errors.Main.failed-to-restore-view-in-datbase";

	@I18NMessage("Restoring stored procedures in database ''{0}''")
	public static final String RESTORING_STORED_PROCEDURES_IN_DATABASE = "Messages.Main.restoring-stored-procedures-in-database";

	@I18NMessage("Restoring stored procedure ''{0}''")
	public static final String RESTORING_STORED_PROCEDURE = "Messages.Main.restoring-stored-procedure";

	@I18NMessage("Failed to restore stored procedure ''{0}'' in database ''{1}''")
	public static final String FAILED_TO_RESTORE_STORED_PROCEDURE_IN_DATABASE = "Errors.Main.failed-to-restore-stored-procedure-in-database";

	@I18NMessage("One or more database children failed to restore")
	public static final String ONE_OR_MORE_DATABASE_CHILDREN_FAILED_TO_RESTORE = "Errors.Main.one-or-more-database-children-failed-to-restore";

	@I18NMessage("Disabling constraints on database ''{0}''")
	public static final String DISABLING_CONSTRAINTS_ON_DATABASE = "Errors.Main.disabling-constraints-on-database";

	@I18NMessage("Setting up temporary MySQL instance")
	public static final String SETTING_UP_TEMPORARY_MYSQL_INSTANCE = "Messages.Main.setting-up-temporary-mysql-instance";

	@I18NMessage("Failed to configure temporary MySQL instance")
	public static final String FAILED_TO_CONFIGURE_TEMPORARY_MYSQL_INSTANCE = "Errors.Main.failed-to-configure-temporary-mysql-instance";

	@I18NMessage("Cleaning up temporary MySQL instance")
	public static final String CLEANING_UP_TEMPORARY_MYSQL_INSTANCE = "Messages.Main.cleaning-up-temporary-mysql-instance";

	@I18NMessage("Failed to clean-up temporary MySQL instance")
	public static final String FAILED_TO_CLEAN_UP_TEMPORARY_MYSQL_INSTANCE = "Messages.Main.failed-to-clean-up-temporary-mysql-instance";

	@I18NMessage("Errors encountered during database restore")
	public static final String ERRORS_ENCOUNTERED_DURING_DATABASE_RESTORE = "Alerts.Main.errors-encountered-during-database-restore";

	@I18NMessage("Failed to close connection to database ''{0}''")
	public static final String FAILED_TO_CLOSE_CONNECTION_TO_DATABASE = "Messages.Main.failed-to-close-connection-to-database";

	@I18NMessage("Performing discovering on database instance at {0} port {1}")
	public static final String PERFORMING_DISCOVERY_ON_DB_INSTANCE = "Messages.Main.performing-discovery-on-db-instance";

	@I18NMessage("Error saving database restore status")
	public static final String FAILED_TO_SAVE_DATABASE_RESTORE_STATUS = "Messages.Main.failed-to-save-database-restore-status";

	@I18NMessage("Could not load data directory from disk safe")
	public static final String COULD_NOT_LOAD_DATA_DIRECTORY_FROM_DISK_SAFE = "Messages.Main.could-not-load-data-directory-from-disk-safe";

	@I18NMessage("Data directory path (''{0}'') is a symlink that does not point to a directory.")
	public static final String DATA_DIRECTORY_PATH_IS_A_SYMLINK_THAT_DOES_NOT_POINT_TO_A_DIRECTORY = "Messages.Main.data-directory-path-is-a-symlink-that-does-not-point-to-a-directory";

	@I18NMessage("Failed to determine what files need to be restored.")
	public static final String FAILED_TO_DETERMINE_WHAT_FILES_NEED_TO_BE_RESTORED = "Messages.Main.failed-to-determine-what-files-need-to-be-restore";

	/**
	 * Keys looked up in the source instance's captured configuration by getConfigurationVar, plus
	 * the engine names compared against table engines.
	 */
	public static final String MYSQL_BASE_DIR = "basedir";
	public static final String MYSQL_DATA_DIR = "datadir";

	public static final String MYSQL_ENGINE_MYISAM = "MyISAM";
	public static final String MYSQL_ENGINE_INNODB = "InnoDB";

	public static final String MYSQL_INNODB_DATA_HOME_DIR = "innodb_data_home_dir";
	public static final String MYSQL_INNODB_DATA_FILE_PATH = "innodb_data_file_path";
	public static final String MYSQL_INNODB_LOG_GROUP_HOME_DIR = "innodb_log_group_home_dir";
	public static final String MYSQL_INNODB_LOG_FILES_IN_GROUP = "innodb_log_files_in_group";
	public static final String MYSQL_INNODB_FILE_PER_TABLE = "innodb_file_per_table";
	public static final String MYSQL_INNODB_LOG_FILE_SIZE = "innodb_log_file_size";
	/**
	 * Name of the system schema, whose files are restored even when only other databases were
	 * selected.
	 */
	public static final String MYSQL_DATABASE_NAME = "mysql";

	/**
	 * Base directories for the temporary restore area, used only when the spec gives no temp path
	 * of its own.
	 */
	public static final String DEFAULT_WINDOWS_TEMP_DIR = "C:\\Windows\\Temp";
	public static final String DEFAULT_UNIX_TEMP_DIR = "/var/lib/dalralin/tmp";

	/**
	 * Value holder that pairs file restore statistics with the list of files restored.
	 */
	public static class DatabaseRestoredFilesStats {
		protected FileRestoreStats fileRestoreStats;
		protected List<RestoredFile> restoredFiles;

		public DatabaseRestoredFilesStats(FileRestoreStats fileRestoreStats,
				List<RestoredFile> restoredFiles) {
			super();
			this.fileRestoreStats = fileRestoreStats;
			this.restoredFiles = restoredFiles;
		}

		public FileRestoreStats getFileRestoreStats() {
			return fileRestoreStats;
		}

		public List<RestoredFile> getRestoredFiles() {
			return restoredFiles;
		}

	}

	/**
	 * Per-table file extensions. .frm is fetched for every table, .MYD and .MYI only for MyISAM
	 * tables, and .ibd only for InnoDB tables when innodb_file_per_table is exactly "ON".
	 */
	public static String EXT_FRM = ".frm";
	public static String EXT_MYD = ".MYD";
	public static String EXT_MYI = ".MYI";
	public static String EXT_IDB = ".ibd";

	/**
	 * Path separator of the operating system the recovery point was taken from, set in
	 * setUpAfterDiskSafe; every join, trim and split of paths in this class uses it. The regex
	 * twin exists because String.split treats a lone backslash as an escape.
	 */
	public String sourcePathDelim = "/";
	public String sourcePathDelimRegex = "/";

	/**
	 * Generated once per setUp, so every temp path built during one run points into the same
	 * directory.
	 */
	private DatabaseRestoreSpec dbRestoreSpec;
	private DatabaseRestoreStats dbRestoreStats;
	private UUID directoryUUID;

	/**
	 * This boolean serves as a flag to indicate whether or not innodb files
	 * have been restored.
	 */
	private boolean restoredInnoDB = false;
	/**
	 * This boolean is used for mysql instances to keep track of whether or not
	 * we are connected to a windows instance.
	 */
	private boolean connectedToWindows = false;

	public DatabaseRestoreTask(TaskExecutionContext ctx) {
		super(ctx);
	}

	/**
	 * The spec is read from the task instance's stored data under "databaseRestoreSpec". An
	 * alternate agent wins over an alternate hostname; a hostname that is blank after trimming
	 * counts as absent. Only the alternate hostname path sets requireRecoveryMode, and with
	 * neither alternate the host mode keeps whatever the superclass set.
	 */
	@Override
	protected void setUp() {
		super.setUp();
		dbRestoreSpec = (DatabaseRestoreSpec) TaskFacade
				.getTaskInstanceDataValue(this.diskSafeTaskInstance,
						"databaseRestoreSpec");

		if (dbRestoreSpec.getAlternateAgent() != null) {
			this.hostMode = HostMode.ALTERNATE_AGENT;
			this.alternateAgent = EntityManagerFacade.find(Agent.class,
					dbRestoreSpec.getAlternateAgent().getId());
		} else if (dbRestoreSpec.getAlternateHostname() != null
				&& !dbRestoreSpec.getAlternateHostname().trim().equals("")) {
			this.hostMode = HostMode.ALTERNATE_HOSTNAME;
			this.alternateHostname = dbRestoreSpec.getAlternateHostname();
			this.alternatePort = dbRestoreSpec.getAlternateAgentPort();
			this.requireRecoveryMode = true;
		}
		directoryUUID = UUID.randomUUID();
	}

	/**
	 * Needs dsmd to be open already, which run guarantees by calling openDiskSafe first. The
	 * recovery point is opened only to read its OS type and creation time and is closed in the
	 * finally block even if later steps throw.
	 */
	protected void setUpAfterDiskSafe() throws MetaDataException {
		RecoveryPoint rp = null;
		try {
			rp = dsmd.openRecoveryPointForReading(dbRestoreSpec
					.getRecoveryPointID());
			// Must be set before anything builds or splits paths; getNeededMySQLDataFiles and the
			// temp path helpers all depend on it.
			sourcePathDelim = rp.getOsType().getPathSeparator();

			dbRestoreStats = new DatabaseRestoreStats(ctx);
			dbRestoreStats.setRecoveryPointID(dbRestoreSpec
					.getRecoveryPointID());
			dbRestoreStats.setRecoveryPointCreatedOnTimeStamp(rp
					.getCreatedOnTimestamp());

			dbRestoreStats.setDatabasesSelected(dbRestoreSpec.getDatabases()
					.size());

			setContextData("databaseRestoreStats", dbRestoreStats);
			saveTaskExecutionContext();
			// Example: a Windows recovery point gives "\\" as the delimiter, and the regex becomes
			// "\\\\" so that split matches one literal backslash.
			if (sourcePathDelim.equals("\\")) {
				sourcePathDelimRegex = "\\\\";
			} else {
				sourcePathDelimRegex = sourcePathDelim;
			}

		} finally {
			if (rp != null) {
				rp.close();
			}
		}
	}

	@Override
	public boolean scheduleable() {
		return true;
	}

	/**
	 * Reads from the instance configuration captured in the spec, not from the live server.
	 */
	private String getConfigurationVar(final String name) {
		return dbRestoreSpec.getDatabaseInstance()
				.getConfiguration().get(name);
	}

	/**
	 * Returns a specific location which is appended with a randomly generated
	 * UUID value for use as the destination for restored files and for the
	 * data-directory of the temporary MySQL instance.
	 * 
	 * @return The full path to the directory. The correct forward/backward
	 *         slash is used depending on the OS designated/detected for this
	 *         task instance.
	 */
	private String getTempFilesPath(final CommonProto.SystemVersionInfo.OsFlags osFlags) {
		// Only OsFlags.Windows selects the Windows default; any other value, including null, falls
		// through to the Unix default.
		return getTempFilesPath(osFlags == CommonProto.SystemVersionInfo.OsFlags.Windows);
	}

	/**
	 * Returns a specific location which is appended with a randomly generated
	 * UUID value for use as the destination for restored files and for the
	 * data-directory of the temporary MySQL instance.
	 * 
	 * @param windows
	 *            Whether or not we are connecting to a windows instance.
	 * @return The full path to the directory. The correct forward/backward
	 *         slash is used depending on the OS designated/detected for this
	 *         task instance.
	 */
	private String getTempFilesPath(final boolean windows) {
		// An explicit temp path from the spec wins regardless of OS. Example: no spec path on a
		// Windows target gives "C:\Windows\Temp" joined to the UUID with sourcePathDelim, the
		// separator of the recovery point's OS, not necessarily the target's.
		if (dbRestoreSpec.getTempFilesPath() != null) {
			return appendToPath(dbRestoreSpec.getTempFilesPath(),
					directoryUUID.toString());
		}
		if (windows) {
			return appendToPath(DEFAULT_WINDOWS_TEMP_DIR,
					directoryUUID.toString());
		}
		return appendToPath(DEFAULT_UNIX_TEMP_DIR, directoryUUID.toString());
	}

	/**
	 * connectedToWindows is only assigned inside restoreFiles, so a call made before that still
	 * sees false and gets the Unix default.
	 */
	private String getDestinationDataDir() {
		return getTempFilesPath(connectedToWindows);
	}

	@Override
	public void run() throws InterruptedException {
		// Remains null unless startTemporaryMySQLInstance succeeds; the outer finally tears an
		// instance down only when this holds an ID.
		UUID temporaryMySQLInstanceID = null;
		setUp();
		// When the disk safe cannot be opened the method returns before the try, so neither
		// returnDiskSafe nor the final state update in the finally block runs.
		if (!openDiskSafe()) {
			return;
		}
		// Keys are source path tokens inside the recovery point; values are destination tokens
		// relative to the temp directory. Maps from several databases are merged with putAll, so a
		// repeated source path keeps the last destination.
		Map<List<String>, List<String>> needToRestore;
		try {
			setUpAfterDiskSafe();
			needToRestore = new HashMap<List<String>, List<String>>();
			boolean mysqlExplicitlyRequested = false;
			List<DatabaseChildSpec> dbChildSpecs = new ArrayList<DatabaseChildSpec>();
			// With restore-all set, a child spec is built for every database recorded in the
			// metadata for the instance, each with all children selected.
			if (dbRestoreSpec.getRestoreAllDatabases() == true) {
				DatabaseInstance dbInstance = dbRestoreSpec
						.getDatabaseInstance();
				List<Database> allDatabases = dsmd.getDatabases(dbInstance);
				for (Database db : allDatabases) {
					DatabaseChildSpec dbChildSpec = new DatabaseChildSpec();
					dbChildSpec.setDatabase(db);
					dbChildSpec.setRestoreAllChildren(true);
					dbChildSpecs.add(dbChildSpec);
				}
			} else {
				dbChildSpecs.addAll(dbRestoreSpec.getDatabases());
			}
			// determine what files need to be restored
			for (DatabaseChildSpec dbChildSpec : dbChildSpecs) {
				// Any database whose file list cannot be determined aborts the whole task, before
				// anything has been restored.
				checkInterrupt();
				if (dbChildSpec.getDatabase().getName()
						.equals(MYSQL_DATABASE_NAME)) {
					mysqlExplicitlyRequested = true;
				}
				try {
					needToRestore.putAll(getFilesToRestore(dbChildSpec));
				} catch (TaskException e) {
					assureAlertErrorWithException(e,
							COULD_NOT_PEFORM_DATABASE_RESTORE_ALERT,
							FAILED_TO_DETERMINE_WHAT_FILES_NEED_TO_BE_RESTORED);
					return;
				}
			}
			// The mysql schema's files are added only when some other files are needed, and only
			// if the metadata holds a database of that name.
			if (mysqlExplicitlyRequested == false) {
				/*
				 * Check whether or not the user was restoring the "mysql"
				 * schema explicitly. If not, we still need to restore the files
				 * for the "mysql" schema
				 */
				if (!needToRestore.isEmpty()) {
					DatabaseInstance dbInstance = dbRestoreSpec
							.getDatabaseInstance();
					List<Database> allDatabases = dsmd.getDatabases(dbInstance);
					Database mysqlDatabase = null;
					// The scan keeps the last database named "mysql" if more than one matches.
					for (Database db : allDatabases) {
						if (db.getName().equals(MYSQL_DATABASE_NAME)) {
							mysqlDatabase = db;
						}
					}
					if (mysqlDatabase != null) {
						DatabaseChildSpec dbChildSpec = new DatabaseChildSpec();
						dbChildSpec.setDatabase(mysqlDatabase);
						dbChildSpec.setRestoreAllChildren(true);
						try {
							needToRestore.putAll(getFilesToRestore(dbChildSpec));
						} catch (TaskException e) {
							assureAlertErrorWithException(e,
									COULD_NOT_PEFORM_DATABASE_RESTORE_ALERT,
									FAILED_TO_DETERMINE_WHAT_FILES_NEED_TO_BE_RESTORED);
							return;
						}
					}
				}
			}
			// restore files
			if (needToRestore != null && !needToRestore.isEmpty()) {
				// Files are restored and the temporary instance started only when at least one
				// table file is needed; otherwise the code goes straight to the destination
				// connection.
				info(RESTORING_NEEDED_FILES_FOR_DATABASES);
				boolean restoredFilesResult = true;
				// The temp path is recorded and saved before the transfer, so progress views can
				// show it while the restore runs; it uses the same directoryUUID that restoreFiles
				// will use.
				dbRestoreStats.setTempFilesPath(getTempFilesPath(this.osFlags));
				setContextData("databaseRestoreStats", dbRestoreStats);
				saveTaskExecutionContext();
				try {
					// Worker and metadata failures and a short file count each raise an alert and
					// return, and the finally block then sets the ERROR state.
					restoredFilesResult = restoreFiles(getDataDir(),
							needToRestore);
				} catch (WorkerException e) {
					assureAlertErrorWithException(e,
							ONE_OR_MORE_DATABASES_FAILED_FILE_RESTORE,
							FAILED_TO_RESTORE_FILES_FOR_DATABASES);
					return;
				} catch (MetaDataException e) {
					assureAlertErrorWithException(e,
							ONE_OR_MORE_DATABASES_FAILED_FILE_RESTORE,
							FAILED_TO_RESTORE_FILES_FOR_DATABASES);
					return;
				}
				if (!restoredFilesResult) {
					assureAlertError(ONE_OR_MORE_DATABASES_FAILED_FILE_RESTORE,
							FAILED_TO_RESTORE_FILES_FOR_DATABASES);
					return;
				} else {
					info(FILE_RESTORE_COMPLETE);
				}
				checkInterrupt();
				// Start temporary MySQL instance with the data directory where
				// we restored the files to
				try {
					// The instance is started over the directory the files were just restored
					// into, so the file restore must finish first.
					temporaryMySQLInstanceID = startTemporaryMySQLInstance();
				} catch (WorkerException e) {
					assureAlertErrorWithException(e,
							COULD_NOT_CONTROL_TEMP_INSTANCE,
							FAILED_TO_START_TEMP_DATABASE_INSTANCE);
					return;
				}
			}

			// From here on, the destination is used whether or not any files were restored.
			checkInterrupt();
			/*
			 * Create a connection to the MySQL server
			 */
			DatabaseConnection dbConn = getDestinationConnection();

			// Discovery supplies the server version that restoreTables passes on. On failure an
			// alert is raised but the restore goes on with dbVersion left null.
			DatabaseInstanceDiscoveryWorker discoveryWorker = new DatabaseInstanceDiscoveryWorker(
					ctx, dbConn);
			DatabaseVersion dbVersion = null;
			info(PERFORMING_DISCOVERY_ON_DB_INSTANCE, dbConn
					.getConnectionInfo().getHostName(), dbConn
					.getConnectionInfo().getPort());
			try {
				discoveryWorker.run();
				dbVersion = discoveryWorker.getInstanceDiscovery()
						.getDBVersion();
			} catch (WorkerException e) {
				assureAlertErrorWithException(e,
						"Alerts.Main.one-or-more-database-instances-failed-discovery",
						"Messages.Main.failed-to-perform-discovery-on-databases-using-username",
						dbConn.getConnectionInfo().getHostName(), dbConn
								.getConnectionInfo().getPort(), dbConn
								.getConnectionInfo().getUserName());
			} finally {
				// The connection is closed after discovery, yet the same dbConn object is handed
				// to each per-database worker below.
				if (dbConn.connected()) {
					try {
						dbConn.close();
					} catch (SQLException e) {
						warn(FAILED_TO_CLOSE_CONNECTION_TO_DATABASE, dbConn
								.getConnectionInfo().getHostName());
					}
				}
			}
			// restore child databases that were selected
			for (DatabaseChildSpec dbChildSpec : dbChildSpecs) {
				// Both flags start true, so the finally below counts a database as restored unless
				// a step clears one of them.
				boolean toplevelDatabaseSuccess = true;
				boolean childrenOK = true;
				try {
					RestoredDatabase rd = restoreDatabase(dbConn, dbChildSpec);
					// A failed schema restore skips the tables, views and stored procedures of
					// that database.
					if (rd.getSuccessful() == false) {
						toplevelDatabaseSuccess = false;
					} else {
						// Points the connection info at this database so the table, view and
						// procedure workers act on it.
						dbConn.getConnectionInfo().setDatabaseName(
								dbChildSpec.getDatabase().getName());
						// Tables, views and stored procedures are restored in that order. A
						// failure in one group clears childrenOK but does not stop the next group.
						if (dbChildSpec.restoringAnyTables()) {
							boolean tablesResult = restoreTables(dbConn,
									dbVersion, dbChildSpec, rd);
							if (tablesResult == false) {
								childrenOK = false;
							}
						}
						checkInterrupt();
						if (dbChildSpec.restoringAnyViews()) {
							boolean viewsResult = restoreViews(dbConn,
									dbChildSpec, rd);
							if (viewsResult == false) {
								childrenOK = false;
							}
						}
						checkInterrupt();
						if (dbChildSpec.restoringAnyStoredProcedures()) {
							boolean spResult = restoreStoredProcedures(dbConn,
									dbChildSpec, rd);
							if (spResult == false) {
								childrenOK = false;
							}
						}

						try {
							// Records the children's outcome on the database row already persisted
							// by restoreDatabase; if the save fails an alert is raised and the
							// loop goes on.
							rd.setAllChildrenSuccessful(childrenOK);
							EntityManagerFacade.mergePOJO(rd);
						} catch (PersistenceException e) {
							assureAlertErrorWithException(e,
									ERRORS_ENCOUNTERED_DURING_DATABASE_RESTORE,
									FAILED_TO_SAVE_DATABASE_RESTORE_STATUS);
						}
					}
				} finally {
					// Failed outranks warned, which outranks restored. Stats are saved after every
					// database so progress is visible while the loop runs.
					if (toplevelDatabaseSuccess == false) {
						dbRestoreStats.incrementDatabasesFailed();
					} else if (childrenOK == false) {
						dbRestoreStats.incrementDatabasesWarned();
					} else {
						dbRestoreStats.incrementDatabasesRestored();
					}
					setContextData("databaseRestoreStats", dbRestoreStats);
					saveTaskExecutionContext();
					// Closes the underlying JDBC connection after each database; a close failure
					// becomes an alert rather than stopping the remaining databases.
					Connection conn = dbConn.getConnection();
					try {
						if (conn != null && !conn.isClosed()) {
							conn.close();
						}
					} catch (SQLException e) {
						assureAlertErrorWithException(
								new LocalizedException(
										e,
										FAILED_TO_CLOSE_CONNECTION_TO_DATABASE,
										dbChildSpec.getDatabase().getName()),
								ERRORS_ENCOUNTERED_DURING_DATABASE_RESTORE,
								FAILED_TO_CLOSE_CONNECTION_TO_DATABASE,
								dbChildSpec.getDatabase().getName());
					}
				}
			}

		} catch (MetaDataException e) {
			// Covers MetaDataException from setUpAfterDiskSafe and from the metadata lookups
			// inside the try.
			alertErrorWithException(e,
					COULD_NOT_PEFORM_DATABASE_RESTORE_ALERT,
					COULD_NOT_OPEN_RECOVERY_POINT);
		} finally {
			// Runs after the early returns too. A teardown failure becomes an alert, so the task
			// can still end in ERROR even when every database succeeded.
			try {
				if (temporaryMySQLInstanceID != null) {
					killTemporaryMySQLInstance(temporaryMySQLInstanceID);
				}
			} catch (WorkerException e) {
				assureAlertErrorWithException(e,
						COULD_NOT_CONTROL_TEMP_INSTANCE,
						FAILED_TO_KILL_TEMP_DATABASE_INSTANCE);
			}
			returnDiskSafe();
			// The state is FINISHED only when no alert was recorded on the context during the run.
			ctx
					.setState(!TaskFacade.hasAlerts(ctx) ? TaskState.FINISHED
							: TaskState.ERROR);
		}
	}

	/**
	 * Builds the setup spec from the original instance's configuration so the temporary server can
	 * read the restored files. It needs an open channel, which restoreFiles sets up through
	 * connectAndAuthenticate.
	 */
	private UUID startTemporaryMySQLInstance() throws InterruptedException,
			AgentWorkerException {
		MySQLInstanceSetupSpec spec = new MySQLInstanceSetupSpec();
		// Casts without a check; only MySQL instances reach this point.
		MySQLDatabaseInstance inst = (MySQLDatabaseInstance) dbRestoreSpec
				.getDatabaseInstance();
		spec.setBaseDir(getMySQLBaseDir());
		// Data and temp directories are both the per-run UUID directory the files were restored
		// into.
		spec.setDataDir(getDestinationDataDir());
		spec.setHostname(getHostname());
		spec.setPassword(getPassword());
		spec.setPortNumber(dbRestoreSpec.getTempInstancePort());
		spec.setTempDir(getDestinationDataDir());
		spec.setUsername(getUsername());

		spec.setInnodbFilePerTable(getConfigurationVar(MYSQL_INNODB_FILE_PER_TABLE));
		// Integer.parseInt throws NumberFormatException when the captured value is missing or not
		// numeric.
		spec.setInnodbLogCount(Integer.parseInt(getConfigurationVar(MYSQL_INNODB_LOG_FILES_IN_GROUP)));
		spec.setInnodbDataFilePath(getConfigurationVar(MYSQL_INNODB_DATA_FILE_PATH));
		spec.setInnodbLogFileSize(Integer.parseInt(getConfigurationVar(MYSQL_INNODB_LOG_FILE_SIZE)));

		spec.setMajorVersion(inst.getVersionMajor());
		spec.setMinorVersion(inst.getVersionMinor());
		spec.setVersionRevision(inst.getVersionRevision());
		// Original port is the alternate SQL port when given, else the source instance's port.
		spec.setOriginalPort((dbRestoreSpec.getAlternateSQLPort() != null) ? dbRestoreSpec
				.getAlternateSQLPort() : inst.getPortNumber());

		info(SETTING_UP_TEMPORARY_MYSQL_INSTANCE);
		MySQLInstanceSetupWorker worker = new MySQLInstanceSetupWorker(ctx,
				channel, spec);
		worker.run();

		// The returned ID is what killTemporaryMySQLInstance needs later to tear this instance
		// down.
		return worker.getInstanceID();
	}

	/**
	 * Runs the teardown worker over the same channel that the setup used.
	 */
	private void killTemporaryMySQLInstance(UUID id)
			throws InterruptedException, AgentWorkerException {
		info(CLEANING_UP_TEMPORARY_MYSQL_INSTANCE);
		new MySQLTeardownInstanceWorker(ctx, this.channel, id).run();
	}

	/**
	 * Precedence is non-blank alternate hostname, then the alternate agent's hostname looked up by
	 * ID, then the instance's recorded hostname, then the task's own agent. setUp checks these
	 * alternates in the opposite order when choosing the host mode.
	 */
	protected String getHostname() {
		String hostname = null;
		if (dbRestoreSpec.getAlternateHostname() != null
				&& !dbRestoreSpec.getAlternateHostname().trim().equals("")) {
			hostname = dbRestoreSpec.getAlternateHostname();
		} else if (dbRestoreSpec.getAlternateAgent() != null) {
			hostname = EntityManagerFacade.find(Agent.class,
					dbRestoreSpec.getAlternateAgent().getId()).getHostname();
		} else if (dbRestoreSpec.getDatabaseInstance().getHostname() != null) {
			hostname = dbRestoreSpec.getDatabaseInstance().getHostname();
		} else {
			hostname = this.agent.getHostname();
		}
		return hostname;
	}

	/**
	 * An alternate password, when set, replaces the one stored with the instance; getUsername
	 * follows the same rule.
	 */
	protected String getPassword() {
		return ((dbRestoreSpec.getAlternatePassword() != null) ? dbRestoreSpec
				.getAlternatePassword() : dbRestoreSpec.getDatabaseInstance()
				.getPassword());
	}

	protected String getUsername() {
		return ((dbRestoreSpec.getAlternateUsername() != null) ? dbRestoreSpec
				.getAlternateUsername() : dbRestoreSpec.getDatabaseInstance()
				.getUsername());
	}

	/**
	 * Builds a connection to the destination server without a database name; run sets that per
	 * database before restoring children.
	 */
	protected DatabaseConnection getDestinationConnection() {
		DatabaseInstance dbInst = dbRestoreSpec.getDatabaseInstance();
		Integer port = (dbRestoreSpec.getAlternateSQLPort() != null) ? dbRestoreSpec
				.getAlternateSQLPort() : dbInst.getPortNumber();
		DatabaseConnection connection;
		// Only MySQL instances are supported; any other type throws IllegalArgumentException.
		if (dbInst instanceof MySQLDatabaseInstance) {
			DatabaseConnectionInfo connInfo = new MySQLDatabaseConnectionInfo();
			connInfo.setHostName(getHostname());
			connInfo.setPort(port);
			connInfo.setUserName(getUsername());
			connInfo.setPassword(getPassword());
			connection = DatabaseConnectionFactory
					.getDatabaseConnection(connInfo);
		} else {
			throw new IllegalArgumentException("Unsupported database type");
		}
		return connection;
	}

	/**
	 * Dispatches on the database type; only MySQL databases have a file list, and any other type
	 * throws IllegalArgumentException.
	 */
	protected Map<List<String>, List<String>> getFilesToRestore(
			DatabaseChildSpec dbChildSpec) throws TaskException,
			InterruptedException {
		Map<List<String>, List<String>> filesToRestore = null;
		if (dbChildSpec.getDatabase() instanceof MySQLDatabase) {
			filesToRestore = getNeededMySQLDataFiles(dbChildSpec);
		} else {
			throw new IllegalArgumentException("Unsupported database type");
		}
		return filesToRestore;
	}

	/**
	 * An alternate base directory wins for every database type; otherwise only MySQL databases get
	 * a value.
	 */
	protected String getBaseDir(DatabaseChildSpec dbChildSpec) {
		String baseDir;
		if (dbRestoreSpec.getAlternateBaseDir() != null) {
			baseDir = dbRestoreSpec.getAlternateBaseDir();
		} else if (dbChildSpec.getDatabase() instanceof MySQLDatabase) {
			baseDir = getMySQLBaseDir();
		} else {
			throw new IllegalArgumentException("Unsupported database type");
		}
		return baseDir;
	}

	/**
	 * The alternate data directory is checked here and again inside getMySQLDataDir, so both paths
	 * give the same result.
	 */
	protected String getDataDir() {
		String dataDir;
		if (dbRestoreSpec.getAlternateDataDir() != null) {
			dataDir = dbRestoreSpec.getAlternateDataDir();
		} else if (dbRestoreSpec.getDatabaseInstance() instanceof MySQLDatabaseInstance) {
			dataDir = getMySQLDataDir();
		} else {
			throw new IllegalArgumentException("Unsupported database type");
		}
		return dataDir;
	}

	/**
	 * Restores the mapped files from the recovery point into the temp directory on the agent. It
	 * opens its own disk safe handle and recovery point, separate from the dsmd field, and returns
	 * both in the finally block. Returns true only when the number of files restored equals the
	 * number of map entries; for example 5 entries with 4 restored gives false.
	 */
	protected boolean restoreFiles(String alternateLocation,
			Map<List<String>, List<String>> filesToRestore)
			throws WorkerException, MetaDataException, InterruptedException {
		// The base path is empty because every map entry already carries a full source path.
		FileRestoreSpec fSpec = new FileRestoreSpec();
		fSpec.setBasePath("");
		fSpec.setRecoveryPointID(dbRestoreSpec.getRecoveryPointID());
		fSpec.setUseAlternateLocation(true);
		// Overwriting is off and NTFS ACLs are not restored, since these files only feed the
		// temporary instance.
		fSpec.setOverWriteExisting(false);
		fSpec.setRestoringNTFSSACLs(false);
		fSpec.setRestoringNTFSDACLs(false);
		fSpec.setSourceToDestPaths(filesToRestore);
		RecoveryPoint rp;
		FileRestoreStats fileRestoreStats = new FileRestoreStats(ctx.getId());
		int totalFilesRestored = 0;
		fileRestoreStats.startTiming();
		try {
			checkInterrupt();
			File ds = diskSafeTaskInstance.getDiskSafePointer().getDiskSafeFile();
			// Local dsmd shadows the inherited field for the rest of this method.
			DiskSafeMetaData dsmd = DiskSafeManager.getInstance().openDiskSafe(ds);
			rp = null;
			try {
				checkInterrupt();
				rp = dsmd.openRecoveryPointForReading(fSpec
						.getRecoveryPointID());
				// The size estimate runs only when the spec asks for one, and fills the estimated
				// count and size before the transfer starts.
				if (fSpec.getEstimateRestoreSize()) {
					fileRestoreStats.startedEstimate();
					EstimateFileRestoreSizeWorker estimateSizeWorker = new EstimateFileRestoreSizeWorker(
							ctx, fSpec, rp);
					estimateSizeWorker.run();

					fileRestoreStats.setEstimatedObjectCount(estimateSizeWorker
							.getObjectsProcessed());
					fileRestoreStats.setEstimatedRestoreSize(estimateSizeWorker
							.getEstimatedRestoreSize());

					fileRestoreStats.finishedEstimate();
				}
				checkInterrupt();
				// Connects only when no open channel exists. A failed connection returns false,
				// and both finally blocks still release the recovery point and the disk safe.
				if (channel == null || !channel.isOpen()) {
					if (!connectAndAuthenticate()) {
						return false;
					}
				}
				checkInterrupt();
				// The OS flags after connecting decide both the Windows mode of the restore and
				// the temp path, so they must be read after the connection step.
				this.connectedToWindows = osFlags == CommonProto.SystemVersionInfo.OsFlags.Windows;
				fSpec.setWindows(connectedToWindows);
				fSpec.setAlternateLocation(getTempFilesPath(this.osFlags));
				checkInterrupt();
				fileRestoreStats.startedTransfer();
				AgentRestoreFilesWorker restoreWorker = new AgentRestoreFilesWorker(
						ctx, fSpec, fileRestoreStats, channel,
						connectedToWindows, rp);
				checkInterrupt();
				restoreWorker.run();
				fileRestoreStats.finishedTransfer();
				// Taken from the worker, and compared with the map size in the return below.
				totalFilesRestored = restoreWorker.getTotalFilesRestored();
				checkInterrupt();

			} finally {
				if (rp != null) {
					rp.close();
				}

				// Returns the disk safe to the manager even when the transfer throws or is
				// interrupted.
				DiskSafeManager.getInstance().returnDiskSafe(ds, dsmd);

			}
		} finally {
			// File stats are stored on the context even on failure, so partial progress stays
			// visible.
			fileRestoreStats.endTiming();
			setContextData("fileRestoreStats", fileRestoreStats);
		}
		return (totalFilesRestored == filesToRestore.size());
	}

	protected RestoredDatabase restoreDatabase(DatabaseConnection dbConn,
			DatabaseChildSpec dbChildSpec) throws InterruptedException {
		// The result record exists before the worker runs, so a failure can be stored on it.
		RestoredDatabase rd = new RestoredDatabase(ctx, dbChildSpec
				.getDatabase().getName());
		rd.setDatabaseName(dbChildSpec.getDatabase().getName());
		// The worker's restoreAllChildren flag comes straight from the child spec.
		DatabaseRestoreWorker ddw = restoreDatabaseWorkerFactoryMethod(dbConn,
				dbChildSpec.getDatabase(), dbChildSpec.getRestoreAllChildren());
		try {
			ddw.run();
			rd.setSuccessful(true);
		} catch (WorkerException e) {
			// A schema failure is kept as an alert and its log lines on the record instead of
			// being thrown, so the caller can go on to the next database.
			AppendedAlertData alertData = assureAlertErrorWithException(e,
					ONE_OR_MORE_DATABASE_CHILDREN_FAILED_TO_RESTORE,
					FAILED_TO_RESTORE_SCHEMA_FOR_DATABASE, dbChildSpec
							.getDatabase().getName());
			rd.setAlert(alertData.getAlert());
			rd.setErrorLogMessages(alertData.getNewLogMessages());
			rd.setSuccessful(false);
		}
		// The record is persisted whether the schema restore succeeded or not; a save failure adds
		// an alert but still returns rd.
		try {
			EntityManagerFacade.mergePOJO(rd);
		} catch (PersistenceException e) {
			assureAlertErrorWithException(e,
					ERRORS_ENCOUNTERED_DURING_DATABASE_RESTORE,
					FAILED_TO_SAVE_DATABASE_RESTORE_STATUS);
		}
		return rd;
	}

	/**
	 * Returns true when no tables are selected; otherwise the result comes from the worker's
	 * getAllTablesSuccessful, read even after the worker threw.
	 */
	protected Boolean restoreTables(DatabaseConnection dbConn,
			DatabaseVersion dbVersion, DatabaseChildSpec dbChildSpec,
			RestoredDatabase rd) throws InterruptedException {
		final List<DatabaseTable> tablesToBeRestored;
		checkInterrupt();
		tablesToBeRestored = new ArrayList<DatabaseTable>();
		// Either flag means all tables are taken from the metadata; otherwise only the tables
		// listed in the spec.
		if (dbChildSpec.getRestoreAllChildren()
				|| dbChildSpec.getRestoreAllTables()) {
			tablesToBeRestored.addAll(dsmd.getTables(dbChildSpec.getDatabase()));
		} else {
			tablesToBeRestored.addAll(dbChildSpec.getTables());
		}
		if (!tablesToBeRestored.isEmpty()) {
			for (DatabaseTable t : tablesToBeRestored) {
				// Constraints, indexes and triggers are loaded from the metadata onto each table
				// before the worker runs, because the table objects are handed to the worker with
				// them attached.
				t.setConstraints(dsmd.getConstraints(t));
				t.setIndexes(dsmd.getIndexes(t));
				t.setTriggers(dsmd.getTriggers(t));
			}

			info(RESTORING_TABLES_IN_DATABASE, dbChildSpec.getDatabase()
					.getName());
			// The tables worker gets the discovered server version, which is null if discovery
			// failed.
			DatabaseRestoreTablesWorker worker = restoreTablesWorkerFactoryMethod(
					dbConn, dbVersion, tablesToBeRestored, rd);
			try {
				worker.run();
			} catch (WorkerException e) {
				assureAlertErrorWithException(e,
						ONE_OR_MORE_DATABASE_CHILDREN_FAILED_TO_RESTORE,
						ERRORS_ENCOUNTERED_RESTORING_TABLES_IN_DATABASE,
						dbChildSpec.getDatabase().getName());
			}
			return worker.getAllTablesSuccessful();
		} else {
			return true;
		}
	}

	/**
	 * Each stored procedure is restored on its own; a failure clears the result but the remaining
	 * procedures are still attempted. Returns true when none are selected.
	 */
	protected Boolean restoreStoredProcedures(DatabaseConnection dbConn,
			DatabaseChildSpec dbChildSpec, RestoredDatabase rd)
			throws InterruptedException {
		final List<DatabaseStoredProcedure> sprocs;
		checkInterrupt();
		sprocs = new ArrayList<DatabaseStoredProcedure>();
		if (dbChildSpec.getRestoreAllChildren()
				|| dbChildSpec.getRestoreAllStoredProcedures()) {
			sprocs.addAll(dsmd.getStoredProcedures(dbChildSpec.getDatabase()));
		} else {
			sprocs.addAll(dbChildSpec.getStoredProcedures());
		}
		if (!sprocs.isEmpty()) {
			info(RESTORING_STORED_PROCEDURES_IN_DATABASE, dbChildSpec
					.getDatabase().getName());
			boolean storedProcedureResult = true;
			for (DatabaseStoredProcedure storedProc : sprocs) {
				RestoredStoredProcedure restoredProc = restoreStoredProcedure(
						dbConn, storedProc, rd);
				if (!restoredProc.getSuccessful()) {
					storedProcedureResult = false;
				}
			}
			return storedProcedureResult;
		} else {
			return true;
		}
	}

	/**
	 * Both outcomes take the record from the worker, link it to the database record and persist
	 * it, so a failed procedure is still saved with its alert and log lines.
	 */
	protected RestoredStoredProcedure restoreStoredProcedure(
			DatabaseConnection dbConn,
			DatabaseStoredProcedure databaseStoredProcedure,
			RestoredDatabase restoredDB) throws InterruptedException {
		checkInterrupt();
		info(RESTORING_STORED_PROCEDURE, databaseStoredProcedure.getName());
		DatabaseRestoreStoredProcedureWorker worker = restoreStoredProcedureWorkerFactoryMethod(
				dbConn, databaseStoredProcedure);
		RestoredStoredProcedure rsp;
		try {
			worker.run();
			rsp = worker.getRestoredStoredProcedure();
			rsp.setSuccessful(true);
		} catch (WorkerException e) {
			rsp = worker.getRestoredStoredProcedure();
			AppendedAlertData alertData = assureAlertErrorWithException(e,
					ONE_OR_MORE_DATABASE_CHILDREN_FAILED_TO_RESTORE,
					FAILED_TO_RESTORE_STORED_PROCEDURE_IN_DATABASE,
					databaseStoredProcedure.getName(), databaseStoredProcedure
							.getDatabase().getName());
			rsp.setSuccessful(false);
			rsp.setAlert(alertData.getAlert());
			rsp.setErrorLogMessages(alertData.getNewLogMessages());
		}
		rsp.setRestoredDatabase(restoredDB);
		try {
			EntityManagerFacade.mergePOJO(rsp);
		} catch (PersistenceException e) {
			assureAlertErrorWithException(e,
					ERRORS_ENCOUNTERED_DURING_DATABASE_RESTORE,
					FAILED_TO_SAVE_DATABASE_RESTORE_STATUS);
		}

		return rsp;
	}

	/**
	 * Same flow as restoreStoredProcedures, applied to views: each view on its own, true when none
	 * are selected.
	 */
	protected Boolean restoreViews(DatabaseConnection dbConn,
			DatabaseChildSpec dbChildSpec, RestoredDatabase rd)
			throws InterruptedException {
		checkInterrupt();

		final List<DatabaseView> views = new ArrayList<DatabaseView>();
		if (dbChildSpec.getRestoreAllChildren()
				|| dbChildSpec.getRestoreAllViews()) {
			views.addAll(dsmd.getViews(dbChildSpec.getDatabase()));
		} else {
			views.addAll(dbChildSpec.getViews());
		}
		if (!views.isEmpty()) {
			info(RESTORING_VIEWS_IN_DATABASE, dbChildSpec.getDatabase()
					.getName());
			boolean viewRestoreResult = true;

			for (DatabaseView view : views) {
				RestoredView rv = restoreView(dbConn, view, rd);
				if (!rv.getSuccessful())
					viewRestoreResult = false;

			}
			return (viewRestoreResult == true);
		}
		return true;
	}

	/**
	 * On success or failure the worker's view record is linked to the database record and
	 * persisted; a save failure only adds an alert.
	 */
	protected RestoredView restoreView(DatabaseConnection dbConn,
			DatabaseView view, RestoredDatabase restoredDB)
			throws InterruptedException {
		checkInterrupt();

		info(RESTORING_VIEW, view.getName());
		DatabaseRestoreViewWorker worker = restoreViewWorkerFactoryMethod(
				dbConn, view);
		RestoredView rv;
		try {
			worker.run();
			rv = worker.getRestoredView();
			rv.setSuccessful(true);
		} catch (WorkerException e) {
			rv = worker.getRestoredView();
			AppendedAlertData alertData = assureAlertErrorWithException(e,
					ONE_OR_MORE_DATABASE_CHILDREN_FAILED_TO_RESTORE,
					FAILED_TO_RESTORE_VIEW_IN_DATABASE, view.getName(), view
							.getDatabase().getName());
			rv.setSuccessful(false);
			rv.setAlert(alertData.getAlert());
			rv.setErrorLogMessages(alertData.getNewLogMessages());
		}
		rv.setRestoredDatabase(restoredDB);
		try {
			EntityManagerFacade.mergePOJO(rv);
		} catch (PersistenceException e) {
			assureAlertErrorWithException(e,
					ERRORS_ENCOUNTERED_DURING_DATABASE_RESTORE,
					FAILED_TO_SAVE_DATABASE_RESTORE_STATUS);
		}
		return rv;
	}

	/**
	 * Trims all trailing delimiters first, then appends exactly one. Example with "/":
	 * "/var/lib/mysql//" becomes "/var/lib/mysql/". Null is passed through.
	 */
	protected String addEndingSlash(String path) {
		if (path == null) {
			return null;
		}
		String newPath = trimTrailingSlashes(path);
		if (!newPath.endsWith(sourcePathDelim)) {
			newPath += sourcePathDelim;
		}
		return newPath;
	}

	/**
	 * The delimiter is escaped with a backslash in the pattern: "\/+$" for "/", which still
	 * matches a slash, and "\\+$" for "\", which matches backslashes. Example: "C:\data\\" becomes
	 * "C:\data".
	 */
	protected String trimTrailingSlashes(String path) {
		return path.replaceAll("\\" + sourcePathDelim + "+$", "");
	}

	/**
	 * Only trailing delimiters are trimmed on each side. Example with "/":
	 * appendToPath("/var/lib/mysql/", "ibdata1") gives "/var/lib/mysql/ibdata1".
	 */
	protected String appendToPath(String lhs, String rhs) {
		return trimTrailingSlashes(lhs) + sourcePathDelim + trimTrailingSlashes(rhs);
	}

	/**
	 * Splits on the recovery point's separator and drops empty tokens. Example: "/var/lib/mysql"
	 * splits to ["", "var", "lib", "mysql"], and the empty first token is removed.
	 */
	protected List<String> tokenizePath(String path) {
		String pathTokens[] = path.split(sourcePathDelimRegex);
		List<String> pathParts = new LinkedList<String>(Arrays
				.asList(pathTokens));
		for (int i = 0; i < pathParts.size(); i++) {
			if (pathParts.get(i).equals("")) {
				pathParts.remove(i);
			}
		}
		return pathParts;
	}

	/**
	 * This factory and the three below pick the MySQL worker by the runtime type of the connection
	 * or object, and throw IllegalArgumentException for any other type.
	 */
	protected DatabaseRestoreWorker restoreDatabaseWorkerFactoryMethod(
			DatabaseConnection connection, Database database,
			boolean restoreAllChildren) {
		final DatabaseRestoreWorker ddw;

		if (connection instanceof MySQLDatabaseConnection) {
			ddw = new MySQLRestoreDatabaseWorker(ctx, connection, database,
					restoreAllChildren);
		} else {
			throw new IllegalArgumentException("Unsupported database type");
		}
		return ddw;
	}

	protected DatabaseRestoreTablesWorker restoreTablesWorkerFactoryMethod(
			DatabaseConnection connection, DatabaseVersion dbVersion,
			List<DatabaseTable> tablesToBeRestored, RestoredDatabase restoredDB) {
		final DatabaseRestoreTablesWorker drtw;

		if (connection instanceof MySQLDatabaseConnection) {
			// The tables worker also gets the temporary instance's directories, host, credentials
			// and port, so it can reach the restored files through that instance.
			drtw = new MySQLRestoreTablesWorker(ctx, this.channel, connection,
					dbVersion, tablesToBeRestored, restoredDB);
			((MySQLRestoreTablesWorker)drtw).setTempInstanceBaseDir(getMySQLBaseDir());
			((MySQLRestoreTablesWorker)drtw).setTempInstanceDataDir(getDestinationDataDir());
			((MySQLRestoreTablesWorker)drtw).setTempInstanceHostname(getHostname());
			((MySQLRestoreTablesWorker)drtw).setTempInstanceUsername(getUsername());
			((MySQLRestoreTablesWorker)drtw).setTempInstancePassword(getPassword());
			((MySQLRestoreTablesWorker)drtw).setTempInstancePortNumber(dbRestoreSpec.getTempInstancePort());
		} else {
			throw new IllegalArgumentException("Unsupported database type");
		}
		return drtw;
	}

	protected DatabaseRestoreStoredProcedureWorker restoreStoredProcedureWorkerFactoryMethod(
			DatabaseConnection connection,
			DatabaseStoredProcedure storedProcedure) {
		final DatabaseRestoreStoredProcedureWorker drspw;

		if (storedProcedure instanceof MySQLDatabaseStoredProcedure) {
			drspw = new MySQLRestoreStoredProcedureWorker(ctx, connection,
					storedProcedure);
		} else {
			throw new IllegalArgumentException("Unsupported database type");
		}
		return drspw;
	}

	protected DatabaseRestoreViewWorker restoreViewWorkerFactoryMethod(
			DatabaseConnection connection, DatabaseView view) {
		final DatabaseRestoreViewWorker drvw;

		if (view instanceof MySQLDatabaseView) {
			drvw = new MySQLRestoreViewWorker(ctx, connection, view);
		} else {
			throw new IllegalArgumentException("Unsupported database type");
		}
		return drvw;
	}

	/**
	 * Accepts a leading "/" or a drive letter followed by a colon. Example: "C:\ib" and "/ib" are
	 * absolute, "ib" is relative.
	 */
	private boolean isAbsolutePath(String path) {
		return path.startsWith("/") || path.matches("[A-Za-z]:.*");
	}

	/**
	 * Example: datadir "/var/lib/mysql" with innodb_data_home_dir "innodb" gives
	 * "/var/lib/mysql/innodb/".
	 */
	private String getInnoDBDataDir() {
		// Get the value for innodb_data_home_dir. If it's not a full path, it
		// prepends the data directory.
		String innodbDataHomeDir = getConfigurationVar(MYSQL_INNODB_DATA_HOME_DIR);
		if (!isAbsolutePath(innodbDataHomeDir)) {
			innodbDataHomeDir = appendToPath(getMySQLDataDir(), innodbDataHomeDir);
		}

		// add a trailing slash
		innodbDataHomeDir = addEndingSlash(innodbDataHomeDir);
		return innodbDataHomeDir;
	}

	/**
	 * Same rules as getInnoDBDataDir, applied to innodb_log_group_home_dir.
	 */
	private String getInnoDBLogDir() {
		// Get the value for innodb log dir. If it's not a full path, it
		// prepends the data directory.
		String innodbLogDir = getConfigurationVar(MYSQL_INNODB_LOG_GROUP_HOME_DIR);
		if (!isAbsolutePath(innodbLogDir)) {
			innodbLogDir = appendToPath(getMySQLDataDir(), innodbLogDir);
		}

		// add a trailing slash
		innodbLogDir = addEndingSlash(innodbLogDir);
		return innodbLogDir;
	}

	/**
	 * Fetch the files that are used by InnoDB
	 * 
	 * @return source path tokens mapped to destination path tokens
	 */
	private Map<List<String>, List<String>> getInnoDBFiles() {
		// The shared InnoDB data files and redo logs are added on top of the per-table files,
		// since InnoDB tables also need these.
		String innodbDataFilePathTemp = null;
		long innodbLogCount = 0;
		String pathSrc;
		String pathDst;

		/*
		 * First, we obtain the configuration variables needed to determine what
		 * files we need to add to restore InnoDB
		 */
		innodbDataFilePathTemp = getConfigurationVar(MYSQL_INNODB_DATA_FILE_PATH);
		// Long.parseLong throws when the log count is missing or not numeric.
		innodbLogCount = Long
				.parseLong(getConfigurationVar(MYSQL_INNODB_LOG_FILES_IN_GROUP));

		Map<List<String>, List<String>> neededInnodbFiles = new HashMap<List<String>, List<String>>();

		/*
		 * Now that we have the correct path information, we identify the files
		 * we need and add them to the list of files to be restored
		 */
		String[] innodbDataFilePath = innodbDataFilePathTemp.split(";");
		// Each entry of innodb_data_file_path keeps only its name before the first colon and is
		// renamed by position. Example: "ibdata1:10M;ibdata2:10M:autoextend" maps the two files to
		// "ibdata1" and "ibdata2" at the top of the temp directory.
		int idx = 1;
		for (String dataFilePath : innodbDataFilePath) {
			String innoDBFilename = dataFilePath.split(":")[0];
			pathSrc = appendToPath(getInnoDBDataDir(), innoDBFilename);
			pathDst = "ibdata" + idx;
			neededInnodbFiles.put(tokenizePath(pathSrc), tokenizePath(pathDst));
			idx++;
		}
		// Log files are named from zero and keep their names; a count of 2 gives ib_logfile0 and
		// ib_logfile1 from the log directory.
		for (int i = 0; i < innodbLogCount; i++) {
			String logName = "ib_logfile" + i;
			pathSrc = appendToPath(getInnoDBLogDir(), logName);
			pathDst = logName;
			neededInnodbFiles.put(tokenizePath(pathSrc), tokenizePath(pathDst));
		}

		return neededInnodbFiles;
	}

	/**
	 * An alternate data directory overrides the captured datadir setting; getMySQLBaseDir below
	 * does the same for basedir.
	 */
	private String getMySQLDataDir() {
		return ((dbRestoreSpec.getAlternateDataDir() != null) ? dbRestoreSpec
				.getAlternateDataDir() : getConfigurationVar(MYSQL_DATA_DIR));
	}

	private String getMySQLBaseDir() {
		return ((dbRestoreSpec.getAlternateBaseDir() != null) ? dbRestoreSpec
				.getAlternateBaseDir() : getConfigurationVar(MYSQL_BASE_DIR));
	}

	/**
	 * Determines whether or not InnoDB files are needed
	 * 
	 * @param dbChildSpec
	 * @return true if needed; false otherwise
	 */
	protected boolean needToRestoreInnoDB(DatabaseChildSpec dbChildSpec) {
		/*
		 * Check whether we should restore any InnoDB tables
		 */
		final Collection<DatabaseTable> tablesToBeRestored;
		// Returns true as soon as any selected table's engine equals "InnoDB", ignoring case.
		// Either all-tables flag pulls the full table list from the metadata, as in
		// getNeededMySQLDataFiles.
		if (dbChildSpec.getRestoreAllTables() || dbChildSpec.getRestoreAllChildren()) {
			Database dbToRestore = dbChildSpec.getDatabase();
			tablesToBeRestored = dsmd.getTables(dbToRestore);
		} else {
			tablesToBeRestored = dbChildSpec.getTables();
		}
		if (!tablesToBeRestored.isEmpty()) {
			for (DatabaseTable dbt : tablesToBeRestored) {
				// Casts every table to the MySQL type.
				MySQLDatabaseTable mdbt = (MySQLDatabaseTable) dbt;
				if (mdbt.getEngine().equalsIgnoreCase(MYSQL_ENGINE_INNODB)) {
					return true;
				}
			}
		}
		return false;
	}

	protected Map<List<String>, List<String>> getNeededMySQLDataFiles(
			DatabaseChildSpec dbChildSpec) throws TaskException,
			InterruptedException {
		final Collection<DatabaseTable> tablesToBeRestored;
		if (dbChildSpec.getRestoreAllTables() || dbChildSpec.getRestoreAllChildren()) {
			Database dbToRestore = dbChildSpec.getDatabase();
			tablesToBeRestored = dsmd.getTables(dbToRestore);
		} else {
			tablesToBeRestored = dbChildSpec.getTables();
		}
		if (!tablesToBeRestored.isEmpty()) {
			// Source paths must match the paths stored in the recovery point, so the data
			// directory is resolved there rather than on the agent.
			List<String> mySQLDataDirPathTokens = tokenizePath(getMySQLDataDir());
			RecoveryPoint rp = null;
			try {
				// The recovery point is opened only to inspect the data directory and is closed in
				// the finally block.
				rp = dsmd.openRecoveryPointForReading(dbRestoreSpec
						.getRecoveryPointID());
				int mode = rp
						.openFSInode(mySQLDataDirPathTokens)
						.getMode();
				// file type bits: 0xA000 is a symlink, 0x4000 a directory
				if ((mode & 0xf000) == 0xA000) {
					// Follows a single level of symlink and checks that the target is a directory;
					// any other target fails the task with the configured path in the message.
					mySQLDataDirPathTokens = tokenizePath(((SymLink) rp.openFSObject(mySQLDataDirPathTokens)).getLink());
					mode = rp
							.openFSInode(mySQLDataDirPathTokens)
							.getMode();
					if ((mode & 0xf000) != 0x4000) {
						throw new TaskException(DATA_DIRECTORY_PATH_IS_A_SYMLINK_THAT_DOES_NOT_POINT_TO_A_DIRECTORY, getMySQLDataDir());
					}
				}
			} catch (MetaDataException e) {
				// Metadata errors while checking the data directory become a TaskException, which
				// run turns into an alert and an abort.
				throw new TaskException(e, COULD_NOT_LOAD_DATA_DIRECTORY_FROM_DISK_SAFE);
			} finally {
				if (rp != null) {
					rp.close();
				}
			}
			Map<List<String>, List<String>> neededMySQLFiles = new HashMap<List<String>, List<String>>();
			String databaseName = dbChildSpec.getDatabase().getName();
			List<String> extensionsToFetch;
			for (DatabaseTable table : tablesToBeRestored) {
				MySQLDatabaseTable myTab = (MySQLDatabaseTable) table;
				extensionsToFetch = new ArrayList<String>();
				extensionsToFetch.add(EXT_FRM);
				if (myTab.getEngine().equalsIgnoreCase(MYSQL_ENGINE_MYISAM)) {
					extensionsToFetch.add(EXT_MYD);
					extensionsToFetch.add(EXT_MYI);
				} else if (myTab.getEngine().equalsIgnoreCase(MYSQL_ENGINE_INNODB) && getConfigurationVar(MYSQL_INNODB_FILE_PER_TABLE).equals("ON")) {
					// "ON" is compared case-sensitively; with any other value an InnoDB table gets
					// only its .frm file, and engines other than MyISAM and InnoDB also get only
					// .frm.
					extensionsToFetch.add(EXT_IDB);
				}
				for (String ext : extensionsToFetch) {
					List<String> pathSrc = new ArrayList<String>();
					pathSrc.addAll(mySQLDataDirPathTokens);
					pathSrc.add(databaseName);
					pathSrc.add(table.getName() + ext);
					List<String> pathDst = new ArrayList<String>();
					pathDst.add(databaseName);
					pathDst.add(table.getName() + ext);
					// Destinations drop the data directory prefix, so files land under the temp
					// directory by database name.
					neededMySQLFiles.put(pathSrc, pathDst);
				}
			}
			// The shared InnoDB files are added for this database only when one of its selected
			// tables uses InnoDB.
			if (needToRestoreInnoDB(dbChildSpec)
					&& restoredInnoDB == false) {
				neededMySQLFiles.putAll(getInnoDBFiles());
			}
			return neededMySQLFiles;
		} else {
			return new HashMap<List<String>, List<String>>();
		}
	}
}
