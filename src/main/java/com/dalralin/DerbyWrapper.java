/*
 * Starts and stops the embedded Derby engine, creating and securing the database on its first run
 * and upgrading it on later runs. start points derby.system.home at dataPath, shuts down any
 * engine already running so the new home applies, loads the embedded driver, then runs initDB.
 * initDB picks its path by whether the database directory under dataPath exists: if not, it
 * creates the database, turns on built-in authentication and builds the schema; if so, it logs in
 * with a password and upgrades the schema. Both paths then set statement logging, commit and
 * close. Synchronized start and shutdown with the started flag turn repeated calls into no-ops.
 */
package com.dalralin;

import com.dalralin.backup.server.exception.ShutdownException;
import com.dalralin.backup.server.exception.StartupException;
import com.dalralin.backup.server.om.install.InitDerby;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

import org.apache.log4j.Logger;

public class DerbyWrapper implements Wrapper {
    /**
     * Applied in initDB as the system property derby.storage.pageCacheSize before the first
     * connection, and read through getPageCacheSize.
     */
    public final static int ENTERPRISE_EDITION_PAGE_CACHE_SIZE = 500;
    /*
     * Enable this option to cause derby to log query plan information for
     * short-term problem diagnosis.
     */
    public final static boolean ENABLE_LOG_QUERY_PLAN = false;
    /*
     * Disable this option to cause derby to not log statement text. Derby will
     * still log errored statements, but not successful ones.
     */
    public final static boolean ENABLE_LOG_STATEMENT_TEXT = Boolean.parseBoolean(System
            .getProperty("derby.language.logStatementText", "false"));

    private static final String NAME = "Database Service";

    private static final mazz.i18n.Logger logger = LoggerFactory
            .getLogger(DerbyWrapper.class);

    private static org.apache.log4j.Logger debugLogger = org.apache.log4j.Logger
            .getLogger(DerbyWrapper.class.getName());

    /**
     * Written only from the synchronized start and shutdown; isStarted reads it without locking.
     */
    private Boolean started = false;

    /**
     * Loaded by reflection in start, which boots the embedded engine and registers it with
     * DriverManager.
     */
    static final String driver = "org.apache.derby.jdbc.EmbeddedDriver";

    /**
     * Could not start Database Service
     */
    @I18NMessage("Could not start Database Service")
    public static final String COULD_NOT_START_DERBY = "Errors.Main.could-not-start-database";

    /**
     * Could not shutdown Database Service
     */
    @I18NMessage("Could not shutdown Database Service")
    public static final String COULD_NOT_SHUTDOWN_DERBY = "Errors.Main.could-not-shutdown-database";

    /**
     * Creating embedded database {0}
     */
    @I18NMessage("Creating embedded database {0}")
    public static final String CREATING_DATABASE = "Messages.Main.creating-database";

    /**
     * Starting embedded database {0}
     */
    @I18NMessage("Starting embedded database {0}")
    public static final String STARTING_DATABASE = "Messages.Main.database-started-version";

    /**
     * Database stopped: {0}
     */
    @I18NMessage("Database stopped: {0}")
    public static final String SHUTDOWN_DATABASE_RESULT = "Messages.Main.shutdown-database-result";

    private static final String ENABLE_LOG_QUERY_PLAN_CALL = "CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('derby.language.logQueryPlan', 'true')";
    private static final String ENABLE_LOG_STATEMENT_TEXT_CALL = "CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('derby.language.logStatementText', 'true')";

    private static final String DISABLE_LOG_QUERY_PLAN_CALL = "CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('derby.language.logQueryPlan', 'false')";
    private static final String DISABLE_LOG_STATEMENT_TEXT_CALL = "CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('derby.language.logStatementText', 'false')";

    private static final String REQUIRED_AUTH_CALL = "CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('derby.connection.requireAuthentication', 'true')";

    /**
     * Once set, Derby reads these settings only from the database's own properties and ignores
     * system-wide ones, so it is set last during creation.
     */
    private static final String PROPERTIES_ONLY_CALL = "CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('derby.database.propertiesOnly', 'true')";

    private static final String BUILT_IN_PROV_CALL = "CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('derby.authentication.provider', 'BUILTIN')";

    /**
     * The first placeholder takes the user name and the second takes that user's password.
     */
    private static final String USER_PASS_FORMAT = "CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('derby.user.%s', '%s')";

    /**
     * The VALUES query returns one row with one column, which getPageSize reads.
     */
    private static final String GET_PAGE_SIZE = "VALUES SYSCS_UTIL.SYSCS_GET_DATABASE_PROPERTY('derby.storage.pageSize')";

    /**
     * Used both as derby.system.home and as the parent of the database directory that initDB
     * checks, so it must be set before start.
     */
    private String dataPath = ".\\data";

    private static DerbyWrapper instance = null;

    private DerbyWrapper() {
    }

    /**
     * Creates the shared instance lazily; synchronized so two threads calling at once can't create
     * two instances.
     */
    public static synchronized DerbyWrapper getInstance() {
        if (instance == null) {
            instance = new DerbyWrapper();
        }
        return instance;
    }

    public static int getPageCacheSize() {
        return ENTERPRISE_EDITION_PAGE_CACHE_SIZE;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDataPath() {
        return dataPath;
    }

    public void setDataPath(String dataPath) {
        this.dataPath = dataPath;
    }

    @Override
    public synchronized void start() throws StartupException {
        if (started) {
            return;
        }

        // This must be set before the engine boots, because Derby reads the system home only at
        // boot.
        System.getProperties().put("derby.system.home", dataPath);

        try {
            try {
                // a running engine keeps the derby.system.home it booted with
                DriverManager.getConnection("jdbc:derby:;shutdown=true");
            } catch (SQLException e) {
            }
            // newInstance boots the engine under the home set above.
            Class.forName(driver).newInstance();
            initDB();
            setStarted(true);
        } catch (Exception e) {
            // Any failure leaves started false, so a later start call runs the whole sequence
            // again.
            throw new StartupException(e, COULD_NOT_START_DERBY);
        }
    }

    @Override
    public synchronized void shutdown() throws ShutdownException {
        if (!started) {
            return;
        }
        try {
            // Builds a URL of the form jdbc:derby:r1backup;shutdown=true;user=...;password=...;
            // which stops only this database.
            StringBuilder dbURL = new StringBuilder("jdbc:derby:r1backup");
            if (!dbURL.toString().endsWith(";")) {
                dbURL.append(";");
            }
            dbURL.append("shutdown=true;");
            dbURL.append("user=").append("r1derbyuser")
                    .append(";");
            dbURL.append("password=").append("DB_PASSWORD_PLACEHOLDER")
                    .append(";");
            // Derby reports a successful database shutdown by throwing SQLException, so that
            // branch logs the result at info level.
            DriverManager.getConnection(dbURL.toString()); // bring down
        } catch (SQLException e) {
            logger.info(SHUTDOWN_DATABASE_RESULT, e.getMessage());
        } catch (Throwable t) {
            // Other errors are logged, not thrown, and started is still cleared below.
            logger.error(COULD_NOT_SHUTDOWN_DERBY, t.getMessage());
        }
        setStarted(false);
    }

    @Override
    public Boolean isStarted() {
        return started;
    }

    private void setStarted(Boolean started) {
        this.started = started;
    }

    private void initDB() throws Exception {
        Connection conn = null;
        // Directory path for the database: with dataPath "/srv/data" it becomes
        // "/srv/data/r1backup", and with "data/" it becomes "data/r1backup". Only whether this
        // path exists decides between creating and upgrading.
        StringBuilder sDatabasePath = new StringBuilder(dataPath);
        if (!dataPath.endsWith("/")) {
            sDatabasePath.append("/");
        }
        sDatabasePath.append("r1backup");

        File databasePath = new File(sDatabasePath.toString());
        // create=true is sent in both branches. A password is added only for an existing database,
        // because a new one does not require authentication until the calls below turn it on.
        StringBuilder dbURL = new StringBuilder("jdbc:derby:r1backup");
        if (!dbURL.toString().endsWith(";")) {
            dbURL.append(";");
        }
       
        dbURL.append("create=true;");
        dbURL.append("user=").append("r1derbyuser")
                .append(";");
        // Must happen before the connection below boots the database, so that the cache size of
        // 500 pages applies.
        System.setProperty("derby.storage.pageCacheSize", new Integer(
                getPageCacheSize()).toString());
        try {
            if (!databasePath.exists()) {
                conn = DriverManager.getConnection(dbURL.toString());
                DatabaseMetaData dbmd = conn.getMetaData();
                logger.info(CREATING_DATABASE,
                        dbmd.getDatabaseProductVersion());

                // The order matters: require authentication, choose the built-in provider, define
                // the user and password, and only then lock to database-only properties. All of
                // these run on the connection opened before authentication was needed.
                conn.prepareStatement(REQUIRED_AUTH_CALL).execute();
                conn.prepareStatement(BUILT_IN_PROV_CALL).execute();
                conn.prepareStatement(
                        String.format(USER_PASS_FORMAT,
                                "r1derbyuser",
                                "DB_PASSWORD_PLACEHOLDER")).execute();
                conn.prepareStatement(PROPERTIES_ONLY_CALL).execute();

                // The schema is built after the security properties are set.
                InitDerby.initDatabase(conn);
            } else {
                // Authentication was turned on when the database was created, so this connection
                // must send the password.
                dbURL.append("password=").append(
                        "DB_PASSWORD_PLACEHOLDER").append(";");
                
                conn = DriverManager.getConnection(dbURL.toString());
                DatabaseMetaData dbmd = conn.getMetaData();
                logger.info(STARTING_DATABASE,
                        dbmd.getDatabaseProductVersion());

                InitDerby.upgradeDatabase(conn);
            }

            // Runs on both the create path and the upgrade path.
            configQueryLogging(conn);

            // The page size is read only to log it at debug level, and the returned value is
            // discarded here.
            if (debugLogger.isDebugEnabled()) {
                getPageSize(conn);
            }

            conn.commit();
        } finally {
            // The connection is closed even on failure, and the exception goes up to start, which
            // wraps it.
            if (conn != null) {
                conn.close();
            }
        }
    }

    private Integer getPageSize(Connection conn) throws SQLException {
        ResultSet rs = null;
        try {
            rs = conn.prepareStatement(GET_PAGE_SIZE).executeQuery();
            // The VALUES query yields a single row, so the first next() positions on it.
            rs.next();
            // By JDBC rules, getInt returns 0 when the property is unset and the value is SQL
            // NULL.
            Integer pageSize = rs.getInt(1);
            if (debugLogger.isDebugEnabled()) {
                debugLogger.debug("Derby page size: " + pageSize);
            }
            return pageSize;
        } finally {
            if (rs != null && !rs.isClosed()) {
                rs.close();
            }
        }
    }

    /**
     * Query-plan logging is always switched off. Statement-text logging follows
     * ENABLE_LOG_STATEMENT_TEXT, which is fixed at class load from the system property: for
     * example, -Dderby.language.logStatementText=true runs the enable call and leaves out the
     * disable call.
     */
    private void configQueryLogging(Connection conn) throws SQLException {
        if (ENABLE_LOG_STATEMENT_TEXT) {
            conn.prepareStatement(ENABLE_LOG_STATEMENT_TEXT_CALL).execute();
        }
        conn.prepareStatement(DISABLE_LOG_QUERY_PLAN_CALL).execute();

        if (!ENABLE_LOG_STATEMENT_TEXT) {
            conn.prepareStatement(DISABLE_LOG_STATEMENT_TEXT_CALL).execute();
        }
    }
}
