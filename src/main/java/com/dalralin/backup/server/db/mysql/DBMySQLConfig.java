/*
 * Builds the settings for launching a local MySQL server: executable paths, the port, and an
 * ordered set of mysqld options drawn from defaults and caller overrides. The options are rebuilt
 * from scratch each time they are read, so later changes to the port, the base path or the
 * overrides show up in the command line. The external runner, pinger and stopper share one
 * instance, so they use the same binaries and socket file.
 */
package com.dalralin.backup.server.db.mysql;

import com.dalralin.backup.server.db.DBConfig;
import com.dalralin.backup.server.db.DatabaseConnectionInfo;

import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Represents all of the configuration options for launching the MySQL
 * database.
 * 
 */
public class DBMySQLConfig extends DBConfig {

	/**
	 * Default relative location, joined with the executable name and the platform separator.
	 */
	private String mysqlBinDir = "bin/bin";
	private String mysqlBinary = "mysqld";

	private String mysqlAdminBinary = "mysqladmin";

	private String mysqlBasePath = "./";

	private int mysqlPortValue = 0;

	/**
	 * Kept in insertion order. Each key is printed directly before its value, so a key ends with
	 * "=" or a space when it takes a value, and takes "" when it is a bare flag.
	 */
	private LinkedHashMap<String, Object> mysqlArgs = new LinkedHashMap<String, Object>();

	/**
	 * Caller options applied on top of the defaults every time the options are rebuilt.
	 */
	private Hashtable<String, Object> mysqlArgsOverride = new Hashtable<String, Object>();

	public DBMySQLConfig(String dbName) {
		super(dbName);
		setMySQLArgsValues();
		// The options are first built while the port field still holds 0. getMySQLArgs rebuilds
		// them later, which picks up this port.
		mysqlPortValue = getDBPortsInfo();
	}
	
	public DBMySQLConfig(String dbName, String dbType) {
		super(dbName, dbType);
		setMySQLArgsValues();
		mysqlPortValue = getDBPortsInfo();
	}
	
	/**
	 * With the defaults on a "/" separator this gives "bin/bin/mysqladmin".
	 */
	public String getMySQLAdminBinary() { return getMySQLBinPath() + File.separator + getMySQLAdminExecutable(); }
	public String getMySQLBinary() { return getMySQLBinPath() + File.separator + getMySQLExecutable(); }

	@Override
	public DatabaseConnectionInfo getConnectionInfo() {
		MySQLDatabaseConnectionInfo info = new MySQLDatabaseConnectionInfo();
		// Loopback matches the --bind-address option, so clients reach the locally launched server
		// on its configured port.
		info.setHostName("127.0.0.1");
		info.setPort(mysqlPortValue);
		return info;
	}

	public String getMySQLArgs() {
		// Rebuilding first makes the string reflect the current port, base path and overrides.
		setMySQLArgsValues();
		
		StringBuilder b = new StringBuilder("");
		Iterator<String> keys = mysqlArgs.keySet().iterator();
		while (keys.hasNext()) {
			
			String k = keys.next();
			// For example, "--port " with 3306 gives "--port 3306 ", and "--federated" with ""
			// gives "--federated ".
			b.append(k + mysqlArgs.get(k) + " ");
		}
		return b.toString();
	}
	
	public void setConfigurationOption(String k, String v) {
		mysqlArgsOverride.put(k, v);
	}
	
	public String getMySQLSocketFile() {
		if (mysqlArgs.get("--socket=") != null) {
			// The leading space lets this be appended straight into a mysqladmin command, as the
			// pinger and the stopper do.
			return " --socket " + (String) mysqlArgs.get("--socket=");
		} else {
			throw new IllegalStateException("--socket= not set");
		}
	}

	private void setMySQLArgsValues() {
		mysqlArgs.put("--no-defaults", "");
		mysqlArgs.put("--big-tables", "");
		mysqlArgs.put("--bind-address=127.0.0.1", "");
		
		// The key's trailing space separates the flag from its numeric value.
		mysqlArgs.put("--port ", mysqlPortValue);
		mysqlArgs.put("--datadir=", getTemporaryDirectory());
		mysqlArgs.put("--character-sets-dir=", getMySQLBasePath()
				+ File.separator + "bin");
		mysqlArgs.put("--language=", getMySQLBasePath() + File.separator
				+ "share" + File.separator + "english");
		mysqlArgs.put("--pid-file=", getMySQLBasePath() + File.separator
				+ "mysql-pid-" + getUID() + ".pid");
		mysqlArgs.put("--plugin-dir=", getMySQLBasePath() + File.separator
				+ "lib" + File.separator + "plugin");
		mysqlArgs.put("--socket=", getMySQLBasePath() + File.separator
				+ "dalralin-" + getUID() + ".sock");
		mysqlArgs.put("--tmpdir=", getMySQLBasePath() + File.separator + "tmp");

		mysqlArgs.put("--federated", "");
		mysqlArgs.put("--skip-grant-tables", "");

		// Set any overridden keys/values
		Iterator<String> keys = mysqlArgsOverride.keySet().iterator();
		// Overrides go last, so an override for an existing key replaces the default and keeps
		// that key's original place. New keys go at the end, in the Hashtable's unspecified order.
		while (keys.hasNext()) {
			
			String k = keys.next();
			mysqlArgs.put(k, mysqlArgsOverride.get(k));
		}
	}

	public void setMySQLBasePath(String p) {
		mysqlBasePath = p;
	}

	public String getMySQLBasePath() {
		return mysqlBasePath;
	}

	/**
	 * Sets the binary bin directory for the mysql executable (mysqld)
	 */
	public void setMySQLBinPath(String binPath) {
		mysqlBinDir = binPath;
	}
	
	/**
	 * Returns the binary bin directory for the mysql executable (mysqld)
	 */
	public String getMySQLBinPath() {
		return mysqlBinDir;
	}
	
	public void setMySQLExecutable(String binaryName) {
		mysqlBinary = binaryName;
	}
	public String getMySQLExecutable() { return mysqlBinary; }
	
	public void setMySQLAdminExecutable(String binaryName) {
		mysqlAdminBinary = binaryName;
	}
	public String getMySQLAdminExecutable() { return mysqlAdminBinary; }

}
