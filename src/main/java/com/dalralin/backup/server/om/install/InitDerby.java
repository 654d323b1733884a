/*
 * Sets up and upgrades the Derby schema's bookkeeping: two Java-backed SQL functions, and a
 * CDPServer table that holds the schema version and the product version that last changed it.
 * initDatabase prepares a new database at CURRENT_OM_VERSION. upgradeDatabase reads the stored
 * version and stops if it matches. It refuses a schema newer than this code knows, and otherwise
 * runs each registered Upgrade above the stored version in map order. Messages go through the mazz
 * i18n logger using the keys declared here, whose annotations carry the English text.
 */
package com.dalralin.backup.server.om.install;

import com.dalralin.ServerVersion;
import com.dalralin.backup.server.om.uuid.UUID;

import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

public class InitDerby {

	private static final Logger logger = LoggerFactory
			.getLogger(InitDerby.class);

	private static org.apache.log4j.Logger debugLogger = org.apache.log4j.Logger
			.getLogger(InitDerby.class.getName());

	/**
	 * Message keys for the i18n logger; {0} and {1} are filled from the arguments passed with each
	 * log call.
	 */
	@I18NMessage("You have attemted to downgrade your CDP Server installation to an incompatible version!")
	public final static String DATABASE_DOWNGRADE_DETECTED_WARNING = "Errors.Main.database-downgrade-detected-warning";
	@I18NMessage("Please upgrade to CDP product version {0} or later")
	public final static String DATABASE_DOWNGRADE_HELP = "Errors.Main.database-downgrade-help";

	@I18NMessage("Database schema version {0} Last changed by CDP product version {1}")
	public final static String FOUND_DATABASE_VERSION = "Messages.Main.found-database-version";
	@I18NMessage("Upgrading database to schema version {0}")
	public final static String UPGRADING_DATABASE_TO = "Messages.Main.upgrading-database-to-version";
	
	@I18NMessage("******************************************************************************************")
	public final static String WARNING_ATTENTION = "Messages.Main.warning-attention";

	/**
	 * The schema version this code produces: initDatabase writes it into the version row, and
	 * upgradeDatabase compares the stored omVersion against it.
	 */
	public static final int CURRENT_OM_VERSION = 1;
	/**
	 * Maps a target schema version to the class that upgrades to it; a LinkedHashMap iterates in
	 * insertion order, so entries must be added in ascending version order for the upgrades to run
	 * in sequence.
	 */
	protected static Map<Integer, Class<? extends Upgrade>> UPGRADE_MAP = new LinkedHashMap<Integer, Class<? extends Upgrade>>();
	static {
		UPGRADE_MAP.put(1, UpgradeV1.class);
	}

	/**
	 * Registers Derby functions backed by static Java methods, so SQL can do a bitwise AND or OR
	 * on ints.
	 */
	protected static final String CREATE_BITWISE_AND_FUNCTION = "CREATE FUNCTION bitwiseAnd(val Integer, mask int) returns int "
			+ "PARAMETER STYLE JAVA NO SQL LANGUAGE JAVA EXTERNAL NAME 'com.dalralin.backup.server.om.DerbyFunctions.bitwiseAnd'";

	protected static final String CREATE_BITWISE_OR_FUNCTION = "CREATE FUNCTION bitwiseOr(val Integer, mask int) returns int "
			+ "PARAMETER STYLE JAVA NO SQL LANGUAGE JAVA EXTERNAL NAME 'com.dalralin.backup.server.om.DerbyFunctions.bitwiseOr'";

	/**
	 * The server id is a UUID split into two BIGINT halves, which together form the composite
	 * primary key.
	 */
	protected static final String CREATE_VERSION_TABLE = "CREATE TABLE CDPServer ("
			+ "CDPServerIDLeast BIGINT NOT NULL, "
			+ "CDPServerIDMost BIGINT NOT NULL, "
			+ "omVersion INT NOT NULL, "
			+ "lastUpgradedCDPVersion VARCHAR(255) NOT NULL, "
			+ "PRIMARY KEY (CDPServerIDLeast, CDPServerIDMost)" + ")";

	protected static final String SELECT_VERSION_TABLE = "SELECT * FROM CDPServer";
	protected static final String INSERT_VERSION_TABLE = "INSERT INTO CDPServer VALUES(?,?,?,?)";
	/**
	 * Has no WHERE clause, so it rewrites every row in CDPServer.
	 */
	protected static final String UPDATE_VERSION_TABLE = "UPDATE CDPServer SET omVersion=?, lastUpgradedCDPVersion=?";

	public static void initDatabase(Connection c) throws SQLException {
		// Unlike createVersionTable, these statements do not allow for objects that already exist;
		// any SQLException propagates.
		c.prepareStatement(CREATE_BITWISE_AND_FUNCTION).execute();
		c.prepareStatement(CREATE_BITWISE_OR_FUNCTION).execute();
		createVersionTable(c, CURRENT_OM_VERSION);
	}

	public static void upgradeDatabase(Connection c) throws SQLException {
		// find the current version
		int currentVersion = 0;
		String lastChangedCDPProductVersion = null;
		try {
			PreparedStatement ps = c.prepareStatement(SELECT_VERSION_TABLE);
			ResultSet rs = ps.executeQuery();
			if (rs != null && rs.next()) {
				currentVersion = rs.getInt("omVersion");
				lastChangedCDPProductVersion = rs.getString("lastUpgradedCDPVersion");
			}
		} catch (SQLException e) {
			// Only a missing table is tolerated here; any other SQL error propagates.
			if (e.getSQLState().equals("42X05")) {
				// table not found
			} else {
				throw e;
			}
		}
		if ( lastChangedCDPProductVersion == null ){
			lastChangedCDPProductVersion = "(never)";
		}
		logger.info(FOUND_DATABASE_VERSION,
				new Object[] { currentVersion, lastChangedCDPProductVersion });
		// Example with CURRENT_OM_VERSION 1: a stored 1 returns here, a stored 2 throws below, and
		// a stored 0 goes on to run UpgradeV1.
		if (currentVersion == CURRENT_OM_VERSION) {
			return; // we're done, so return
		} else if (currentVersion > CURRENT_OM_VERSION) {
			// uh oh, we downgraded at some point
			logger.error(WARNING_ATTENTION);
			logger.error(DATABASE_DOWNGRADE_DETECTED_WARNING);
			logger.error(DATABASE_DOWNGRADE_HELP, lastChangedCDPProductVersion);
			logger.error(WARNING_ATTENTION);
			// After the warning is logged, the call is aborted with the downgrade message text.
			throw new IllegalStateException(logger
					.getMsgString(DATABASE_DOWNGRADE_DETECTED_WARNING));
		}
		Iterator<Integer> versionKeys = UPGRADE_MAP.keySet().iterator();
		while (versionKeys.hasNext()) {
			Class<? extends Upgrade> upgradeClass = null;
			Integer upgradeVer = versionKeys.next();
			// Example: a stored version 0 runs the step for key 1, since 1 > 0.
			if (upgradeVer > currentVersion) {
				logger.info(UPGRADING_DATABASE_TO, (upgradeVer));
				upgradeClass = UPGRADE_MAP.get(upgradeVer);
				Upgrade upgrade = null;
				try {
					// Each upgrade needs a public no-argument constructor; every reflective
					// failure is wrapped in an unchecked RuntimeException.
					upgrade = upgradeClass.getConstructor().newInstance();
				} catch (IllegalArgumentException e) {
					throw new RuntimeException(e);
				} catch (SecurityException e) {
					throw new RuntimeException(e);
				} catch (InstantiationException e) {
					throw new RuntimeException(e);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				} catch (InvocationTargetException e) {
					throw new RuntimeException(e);
				} catch (NoSuchMethodException e) {
					throw new RuntimeException(e);
				}
				// Upgrades run on the caller's connection; upgradeDatabase writes no version row
				// of its own.
				upgrade.upgrade(c);
			}
		}
	}

	protected static void createVersionTable(Connection c, int version)
			throws SQLException {
		// A fresh random server id is made on every call.
		UUID cdpServerID = UUID.randomUUID();
		try {
			PreparedStatement statement = c.prepareStatement(CREATE_VERSION_TABLE);
			statement.executeUpdate();
		} catch (SQLException e) {
			// An existing table is reused, and the row below is still inserted.
			if (e.getSQLState().equals("X0Y32")) {
				// table does already exist
			} else {
				throw e;
			}
		}
		PreparedStatement statement = c.prepareStatement(INSERT_VERSION_TABLE);
		try {
			statement.setLong(1, cdpServerID.getLeastSignificantBits());
			statement.setLong(2, cdpServerID.getMostSignificantBits());
			statement.setInt(3, version);
			// Records which product build wrote this schema version.
			statement.setString(4, ServerVersion.SERVER_VERSION_STR);
			statement.executeUpdate();
		} finally {
			if (statement != null) {
				statement.close();
			}
		}
	}

	protected static void updateVersionTable(Connection c, int version)
			throws SQLException {
		// Stores the new schema version and stamps it with the current product version.
		PreparedStatement statement = c.prepareStatement(UPDATE_VERSION_TABLE);
		try {
			statement.setInt(1, version);
			statement.setString(2, ServerVersion.SERVER_VERSION_STR);
			statement.executeUpdate();
		} finally {
			if (statement != null) {
				statement.close();
			}
		}
	}
}
