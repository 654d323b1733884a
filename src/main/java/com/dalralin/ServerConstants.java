/*
 * Shared constants for the server: locations of the Derby database and Hibernate configuration,
 * names of configuration, logging and license files, log rotation defaults, and switches such as
 * WEB_HOT_DEPLOY_ENABLED, which selects the deployer in JettyWrapper.start.
 */
package com.dalralin;

public interface ServerConstants {
	/**
	 * Derby home directory
	 */
	public static final String DERBY_HOME = "./data";

	/**
	 * Derby database name
	 */
	public static final String DERBY_DB_NAME = "r1backup";

	/**
	 * Full derby data path
	 */
	public static final String DERBY_DATA_PATH = DERBY_HOME + "/" + DERBY_DB_NAME;

	/**
	 * Built from the database name alone, giving "jdbc:derby:r1backup", so Derby resolves it
	 * against its system home rather than using DERBY_DATA_PATH.
	 */
	public static final String DERBY_CONN_URL = "jdbc:derby:" + DERBY_DB_NAME;

	/**
	 * Hibernate config file path relative to CLASSPATH
	 */
	public static final String HIBERNATE_CONFIG_FILE_PATH = "com/dalralin/backup/server/om/hibernate.cfg.xml";

	/**
	 * Admin Reset file name
	 */
	public static final String ADMIN_RESET_FILE_NAME = "adminreset.properties";

	public static final String WEB_CONFIG_FILE_NAME = "web.properties";

	public static final String API_CONFIG_FILE_NAME = "api.properties";

	public static final String LOG4J_CONFIG_FILE_NAME = "log4j.properties";

	public static final String SERVER_PROPERTIES_FILE_NAME = "server.properties";

	public static final String DATABASE_DRIVERS_FOLDER_NAME = "database-drivers";

	public static final String DEFAULT_LOG_DIRECTORY = "log";

	public static final String DEFAULT_LOG_FILE_NAME = "server.log";

	public static final String DEFAULT_LOG_FILE_MAX_SIZE = "5MB";

	public static final String DEFAULT_LOG_FILE_MAX_INDEX = "50";

	public static final Boolean LICENSING_ENABLED = true;

	public static final String LICENSE_KEY_FILE = "trial.key";

	public static final String LICENSE_KEY_CRYPT_FILE = "license.key";

	public static final Integer PROTOCOL_VERSION = 65568;

	/**
	 * Being false, JettyWrapper deploys from the webapps directory with a WebAppDeployer instead
	 * of scanning contexts.
	 */
	public static final Boolean WEB_HOT_DEPLOY_ENABLED = false;

	public static final Boolean ENABLE_CONSOLE_LOGGING = false;
}
