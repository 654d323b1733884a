/*
 * Upgrades an embedded Derby database schema to version 1 over one JDBC connection, running a
 * fixed series of steps in order. It relaxes NOT NULL on two pairs of id columns and swaps a
 * DiskSafePointer unique constraint. It then folds ADMINUSERS into a deduplicated USERADMINS and
 * seeds a Hibernate sequence table from current maximum ids. It also registers two bitwise SQL
 * functions, removes stored merge statistics and drops the task history tables. The version is
 * recorded last, and any SQLException along the way propagates to the caller.
 */
package com.dalralin.backup.server.om.install;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

/**
 * Supplies version 1 to the Upgrade framework and performs the schema changes for it in upgrade;
 * the catalog lookups use Derby's SYS tables.
 */
public class UpgradeV1 extends Upgrade {

	/**
	 * Logs through the i18n library, so the string constants below are passed as message keys
	 * rather than literal text.
	 */
	private static final mazz.i18n.Logger logger = LoggerFactory.getLogger(UpgradeV1.class);
	private static org.apache.log4j.Logger debugLogger = org.apache.log4j.Logger.getLogger(UpgradeV1.class.getName());

	@I18NMessage("Creating sequence table")
	public static final String CREATING_SEQUENCE_TABLE = "Messages.Main.altering-database-creating-sequence-table";
	@I18NMessage("Fixing mergeRecoveryPointsStats Task Data")
	public static final String FIXING_MERGE_RECOVERY_POINT_TASK_DATA = "Messages.Main.fix-merge-recoverypoints-task-data";
	/**
	 * The single placeholder is filled with the DROP statement text passed at the logging call in
	 * deleteTaskHistoryTables.
	 */
	@I18NMessage("{0}")
	public static final String DROPPING_TASK_HISTORY_TABLE = "Messages.Main.dropping-task-history-table";
	@I18NMessage("In order to upgrade your CDP installation your task history records must be deleted")
	public static final String DROPPING_TASK_HISTORY_NOTICE = "Messages.Main.dropping-task-history-notice";

	// Needs to be in reverse dependency order (i.e. any table should be at index > indexes of tables which refer to the
	// current one)
	static List<String> TASK_HISTORY_TABLE_NAMES = new ArrayList<String>();
	static {
		TASK_HISTORY_TABLE_NAMES.add("BAREMETALRESTORETASKEXECUTIONCONTEXT");
		TASK_HISTORY_TABLE_NAMES.add("EMAILTASKEXECUTIONCONTEXT");

		TASK_HISTORY_TABLE_NAMES.add("POLICYTASKEXECUTIONCONTEXT_MERGEDRECOVERYPOINT");
		TASK_HISTORY_TABLE_NAMES.add("MERGERECOVERYPOINTSTASKEXECUTIONCONTEXT_MERGEDRECOVERYPOINT");
		TASK_HISTORY_TABLE_NAMES.add("MERGEDRECOVERYPOINT");
		TASK_HISTORY_TABLE_NAMES.add("MERGERECOVERYPOINTSTASKEXECUTIONCONTEXT");
		TASK_HISTORY_TABLE_NAMES.add("POLICYTASKEXECUTIONCONTEXT");

		TASK_HISTORY_TABLE_NAMES.add("VACUUMTASKEXECUTIONCONTEXT");

		// Databases to Files
		TASK_HISTORY_TABLE_NAMES.add("DATABASERESTORETASKEXECUTIONCONTEXT_RESTOREDFILE");
		// Follows the join table that references it, as the ordering rule above requires; dropping
		// it first would fail on the foreign key.
		TASK_HISTORY_TABLE_NAMES.add("RESTOREDFILE");

		// Databases to Server
		TASK_HISTORY_TABLE_NAMES.add("RESTOREDDATABASE_TASKLOGMESSAGE");
		TASK_HISTORY_TABLE_NAMES.add("RESTOREDSTOREDPROCEDURE_TASKALERT");
		TASK_HISTORY_TABLE_NAMES.add("RESTOREDSTOREDPROCEDURE_TASKLOGMESSAGE");
		TASK_HISTORY_TABLE_NAMES.add("RESTOREDTABLE_TASKALERT");
		TASK_HISTORY_TABLE_NAMES.add("RESTOREDTABLE_TASKLOGMESSAGE");
		TASK_HISTORY_TABLE_NAMES.add("RESTOREDVIEW_TASKALERT");
		TASK_HISTORY_TABLE_NAMES.add("RESTOREDVIEW_TASKLOGMESSAGE");
		TASK_HISTORY_TABLE_NAMES.add("RESTOREDDATABASE_RESTOREDSTOREDPROCEDURE");
		TASK_HISTORY_TABLE_NAMES.add("RESTOREDDATABASE_RESTOREDTABLE");
		TASK_HISTORY_TABLE_NAMES.add("DATABASERESTORETASKEXECUTIONCONTEXT_RESTOREDDATABASE");
		TASK_HISTORY_TABLE_NAMES.add("RESTOREDDATABASE_RESTOREDVIEW");
		TASK_HISTORY_TABLE_NAMES.add("RESTOREDTABLE_RESTOREDTABLECONSTRAINT");
		TASK_HISTORY_TABLE_NAMES.add("RESTOREDTABLE_RESTOREDTABLEINDEX");
		TASK_HISTORY_TABLE_NAMES.add("RESTOREDTABLE_RESTOREDTABLETRIGGER");
		TASK_HISTORY_TABLE_NAMES.add("RESTOREDSTOREDPROCEDURE");
		TASK_HISTORY_TABLE_NAMES.add("RESTOREDTABLECONSTRAINT");
		TASK_HISTORY_TABLE_NAMES.add("RESTOREDTABLETRIGGER");
		TASK_HISTORY_TABLE_NAMES.add("RESTOREDTABLEINDEX");
		TASK_HISTORY_TABLE_NAMES.add("RESTOREDVIEW");
		TASK_HISTORY_TABLE_NAMES.add("RESTOREDTABLE");
		TASK_HISTORY_TABLE_NAMES.add("RESTOREDDATABASE");
		TASK_HISTORY_TABLE_NAMES.add("DATABASERESTORETASKEXECUTIONCONTEXT");
		// FilesystemTask Tables
		TASK_HISTORY_TABLE_NAMES.add("RESTOREFILESTASKEXECUTIONCONTEXT");
		// Abstract Task Tables
		TASK_HISTORY_TABLE_NAMES.add("TASKALERT_TASKLOGMESSAGE");
		TASK_HISTORY_TABLE_NAMES.add("TASKEXECUTIONCONTEXT_TASKALERT");
		TASK_HISTORY_TABLE_NAMES.add("TASKLOGMESSAGE");
		TASK_HISTORY_TABLE_NAMES.add("TASKALERT");
		TASK_HISTORY_TABLE_NAMES.add("TASKEXECUTIONCONTEXTDATA");
		// Comes last because the task tables above reference it, directly or through the tables
		// they depend on.
		TASK_HISTORY_TABLE_NAMES.add("TASKEXECUTIONCONTEXT");

	}

	/**
	 * An empty result means the alias is not yet registered, which is the condition for creating
	 * the function.
	 */
	private static final String SELECT_BITWISE_OR_FUNCTION = "SELECT * FROM SYS.SYSALIASES WHERE ALIAS = 'BITWISEOR'";
	private static final String SELECT_BITWISE_AND_FUNCTION = "SELECT * FROM SYS.SYSALIASES WHERE ALIAS = 'BITWISEAND'";

	private static final String ALTER_DSP_AGENTIDLEAST = "ALTER TABLE DISKSAFEPOINTER ALTER COLUMN AGENTIDLEAST NULL";
	private static final String ALTER_DSP_AGENTIDMOST = "ALTER TABLE DISKSAFEPOINTER ALTER COLUMN AGENTIDMOST NULL";

	private static final String ALTER_UAP_USERIDLEAST = "ALTER TABLE USERAGENTPERMISSION ALTER COLUMN USERIDLEAST NULL";
	private static final String ALTER_UAP_USERIDMOST = "ALTER TABLE USERAGENTPERMISSION ALTER COLUMN USERIDMOST NULL";

	/**
	 * Excluding DSPVOLUNIQUE means that once the new constraint exists, it is never selected and
	 * dropped again.
	 */
	private static final String SELECT_DISKSAFEPATH_UNIQUE_CONSTRAINT = "SELECT CONSTRAINTNAME FROM SYS.SYSCONSTRAINTS WHERE TABLEID IN (SELECT TABLEID FROM SYS.SYSTABLES WHERE TABLENAME='DISKSAFEPOINTER') AND TYPE='U' AND CONSTRAINTNAME <> 'DSPVOLUNIQUE'";
	/**
	 * The %s is replaced through String.format with the constraint name read from the catalog
	 * query.
	 */
	private static final String ALTER_DSP_DROP_DISKSAFEPATH_UNIQUE = "ALTER TABLE DISKSAFEPOINTER DROP UNIQUE %s";
	private static final String ALTER_DSP_ADD_DISKSAFEPATH_VOLUME_UNIQUE = "ALTER TABLE DISKSAFEPOINTER ADD CONSTRAINT DSPVOLUNIQUE UNIQUE (DISKSAFEPATH, VOLUMEIDLEAST, VOLUMEIDMOST)";

	private static final String HIBERNATE_SEQUENCES_TABLE_NAME = "HIBERNATE_SEQUENCES";
	private static final String CREATE_HIBERNATE_SEQUENCE_TABLE = "CREATE TABLE " + HIBERNATE_SEQUENCES_TABLE_NAME
			+ " (sequence_name VARCHAR(255), sequence_next_hi_value BIGINT)";
	private static final String INSERT_INTO_HIBERNATE_SEQUENCE_TABLE = "INSERT INTO " + HIBERNATE_SEQUENCES_TABLE_NAME + " VALUES (?, ?)";
	/**
	 * The table name is appended directly. MAX over an empty table yields SQL NULL, and getLong
	 * reads that as 0.
	 */
	private static final String GET_MAX_ID_FROM_TABLE = "SELECT MAX(Id) FROM ";
	/**
	 * Each name serves both as the table queried for MAX(Id) and as the sequence_name row
	 * inserted.
	 */
	private static final String[] SEQUENCE_ENTITIES_TO_FIX = new String[] { "Authority", "RestoredFile", "TaskInstanceData", "UserData" };
	private static final String DROP_OLD_SEQUENCE_TABLE = "DROP TABLE HIBERNATE_UNIQUE_KEY";

	private static final String COUNT_BAD_MERGE_TASK_DATA = "SELECT COUNT(*) FROM TASKEXECUTIONCONTEXTDATA WHERE MAPKEY='mergeRecoveryPointsStats'";
	private static final String FIX_BAD_MERGE_TASK_DATA = "DELETE FROM TASKEXECUTIONCONTEXTDATA WHERE MAPKEY='mergeRecoveryPointsStats'";

	/**
	 * Needs ADMINUSERS columns to match USERADMINS in count and order, because SELECT * copies
	 * them positionally.
	 */
	private static final String MOVING_RECORDS_FRM_ADMINUSERS_TO_USERADMINS = "INSERT INTO USERADMINS (SELECT * FROM ADMINUSERS)";
	private static final String CLEAN_ADMINUSERS_TABLE = "DELETE FROM ADMINUSERS";
	/**
	 * GROUP BY over all four id columns collapses duplicate admin/user pairs into one row.
	 */
	private static final String MOVING_RECORDS_TO_ADMINUSERS = "INSERT INTO ADMINUSERS (SELECT ADMINIDLEAST, ADMINIDMOST, USERIDLEAST, USERIDMOST FROM USERADMINS GROUP BY ADMINIDLEAST, ADMINIDMOST, USERIDLEAST, USERIDMOST)";
	private static final String CLEAN_USER_ADMINS_TABLE = "DELETE FROM USERADMINS";
	private static final String DROP_ADMINUSERS_TABLE = "DROP TABLE ADMINUSERS";

	private static final String ADMINUSERS_TABLE = "ADMINUSERS";

	@Override
	public int getVersion() {
		// This value is also what upgrade passes to createVersionTable at the end.
		return 1;
	}

	@Override
	public void upgrade(Connection connection) throws SQLException {
		// One ResultSet variable is reused by every step. Each block closes its own result before
		// reassigning, because the finally block only sees the last one.
		ResultSet rs = null;
		PreparedStatement statement = null;
		try {
			// Make the agent id columns of DiskSafePointer nullable
			connection.prepareStatement(ALTER_DSP_AGENTIDLEAST).execute();
			connection.prepareStatement(ALTER_DSP_AGENTIDMOST).execute();

			// Make the user id columns of UserAgentPermission nullable
			connection.prepareStatement(ALTER_UAP_USERIDLEAST).execute();
			connection.prepareStatement(ALTER_UAP_USERIDMOST).execute();

			// Replace the old unique constraint of DiskSafePointer with one on path and volume
			rs = connection.prepareStatement(SELECT_DISKSAFEPATH_UNIQUE_CONSTRAINT).executeQuery();
			String contraintName = null;
			// Only the first matching constraint is dropped. If none is found, both the drop and
			// the add of DSPVOLUNIQUE are skipped.
			if (rs != null && rs.next()) {
				contraintName = rs.getString(1);
				rs.close();
				statement = connection.prepareStatement(String.format(ALTER_DSP_DROP_DISKSAFEPATH_UNIQUE, contraintName));
				statement.execute();
				statement = connection.prepareStatement(ALTER_DSP_ADD_DISKSAFEPATH_VOLUME_UNIQUE);
				statement.execute();
			}

			// Move the records of the old ADMINUSERS table into USERADMINS without duplicates
			rs = connection.getMetaData().getTables(null, null, ADMINUSERS_TABLE, new String[] { "TABLE" });
			if (rs != null && rs.next()) {
				rs.close();
				// Merges both tables through USERADMINS, empties ADMINUSERS, writes back distinct
				// rows, then empties USERADMINS and refills it from the distinct set before
				// dropping ADMINUSERS. For example, two identical rows in ADMINUSERS plus one in
				// USERADMINS give 3, then 1, then 1 row in USERADMINS.
				statement = connection.prepareStatement(MOVING_RECORDS_FRM_ADMINUSERS_TO_USERADMINS);
				statement.execute();
				statement = connection.prepareStatement(CLEAN_ADMINUSERS_TABLE);
				statement.execute();
				statement = connection.prepareStatement(MOVING_RECORDS_TO_ADMINUSERS);
				statement.execute();
				statement = connection.prepareStatement(CLEAN_USER_ADMINS_TABLE);
				statement.execute();
				statement = connection.prepareStatement(MOVING_RECORDS_FRM_ADMINUSERS_TO_USERADMINS);
				statement.execute();
				statement = connection.prepareStatement(DROP_ADMINUSERS_TABLE);
				statement.execute();
			}

			// Create the hibernate sequences table if it does not exist yet
			rs = connection.getMetaData().getTables(null, null, HIBERNATE_SEQUENCES_TABLE_NAME, new String[] { "TABLE" });
			// The whole block, including seeding and dropping HIBERNATE_UNIQUE_KEY, runs only when
			// the sequence table is absent, so a repeated run skips it.
			if (rs != null && !rs.next()) {

				rs.close();
				rs = null;

				logger.info(CREATING_SEQUENCE_TABLE);
				connection.prepareStatement(CREATE_HIBERNATE_SEQUENCE_TABLE).execute();
				// One insert statement is prepared once and rebound for each entity in the loop.
				statement = connection.prepareStatement(INSERT_INTO_HIBERNATE_SEQUENCE_TABLE);

				// Seed each entity's sequence from the current maximum id of its table
				for (String tableName : SEQUENCE_ENTITIES_TO_FIX) {
					long nextHi = 0;
					rs = connection.prepareStatement(GET_MAX_ID_FROM_TABLE + tableName).executeQuery();
					// An aggregate query always returns exactly one row, so next() is not checked.
					rs.next();
					nextHi = rs.getLong(1);
					logger.debug("Inserting sequency for entity: " + tableName + " NextHi: " + nextHi);
					// For example, a table whose highest Id is 41 gets next hi 42, and an empty
					// table gets 1.
					nextHi = nextHi + 1; // 1 more than max
					rs.close();
					statement.setString(1, tableName);
					statement.setLong(2, nextHi);
					statement.execute();
				}
				statement.close();

				// Drop the old sequence table
				connection.prepareStatement(DROP_OLD_SEQUENCE_TABLE).execute();
			}

			// Maps the SQL function to a static Java method, created only when the alias lookup
			// returns no row.
			rs = connection.prepareStatement(SELECT_BITWISE_AND_FUNCTION).executeQuery();
			if (rs != null && !rs.next()) {
				rs.close();
				rs = null;
				connection.prepareStatement(
						"CREATE FUNCTION bitwiseAnd(val Integer, mask int) returns int PARAMETER STYLE JAVA NO SQL LANGUAGE JAVA EXTERNAL NAME 'com.dalralin.backup.server.om.DerbyFunctions.bitwiseAnd'")
						.execute();
			}

			// Same check-then-create as bitwiseAnd, using the BITWISEOR alias.
			rs = connection.prepareStatement(SELECT_BITWISE_OR_FUNCTION).executeQuery();
			if (rs != null && !rs.next()) {
				rs.close();
				rs = null;
				connection
						.prepareStatement(
								"CREATE FUNCTION bitwiseOr(val Integer, mask int) returns int PARAMETER STYLE JAVA NO SQL LANGUAGE JAVA EXTERNAL NAME 'com.dalralin.backup.server.om.DerbyFunctions.bitwiseOr'")
						.execute();
			}

			// Remove stored 'mergeRecoveryPointsStats' entries from the TaskExecutionContextData table
			rs = connection.getMetaData().getTables(null, null, "TASKEXECUTIONCONTEXTDATA", new String[] { "TABLE" });
			// When the table is missing, the else branch closes the metadata result instead.
			if (rs != null && rs.next()) {
				rs.close();
				PreparedStatement prestmt = connection.prepareStatement(COUNT_BAD_MERGE_TASK_DATA);
				rs = prestmt.executeQuery();
				rs.next();
				// The count is boxed into a Long and unboxed again for the comparison.
				Long count = rs.getLong(1);
				rs.close();
				// The delete and its log message happen only when matching rows exist.
				if (count > 0) {
					logger.info(FIXING_MERGE_RECOVERY_POINT_TASK_DATA);
					connection.prepareStatement(FIX_BAD_MERGE_TASK_DATA).execute();
				}
			} else if (rs != null) {
				rs.close();
			}

			// Drop the task history tables
			deleteTaskHistoryTables(connection);

			// Runs last, so the version is recorded only if every earlier step completed without
			// throwing.
			InitDerby.createVersionTable(connection, getVersion());

		} finally {

			// Closes whichever result set rs refers to at that point, if it is still open.
			if (rs != null && !rs.isClosed()) {
				rs.close();
			}
		}

	}

	/**
	 * Drops each listed table in list order, logging each statement first. SQLState 42Y55 is
	 * ignored, so absent tables are skipped. Any other SQLException stops the remaining drops and
	 * propagates out of upgrade, so the version is not recorded.
	 */
	private void deleteTaskHistoryTables(Connection connection) throws SQLException {
		logger.info(DROPPING_TASK_HISTORY_NOTICE);
		for (String tableName : TASK_HISTORY_TABLE_NAMES) {
			StringBuilder sb = new StringBuilder("DROP TABLE ");
			sb.append(tableName);
			logger.info(DROPPING_TASK_HISTORY_TABLE, new Object[] { sb.toString() });
			try {
				connection.prepareStatement(sb.toString()).execute();
			} catch (SQLException e) {
				// 42Y55: the table does not exist
				if (!e.getSQLState().equals("42Y55")) {
					// Any failure other than a missing table is rethrown unchanged.
					throw e;
				}
			}
		}
	}

}
