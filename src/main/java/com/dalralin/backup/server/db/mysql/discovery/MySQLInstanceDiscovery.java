/*
 * Reads instance-wide facts from a MySQL server over one connection: the server variables with a
 * parsed version, and the list of databases. discoverConfiguration stores each variable name and
 * value as configuration data and builds the version from the version entry. The directory getters
 * look up the basedir and datadir keys in instanceConfig. discoverDatabases reads the version on
 * its own, then creates one database discovery per database; each shares this connection and
 * carries that version. The connection is opened when needed, and SQL errors surface as
 * DatabaseInstanceException.
 */
package com.dalralin.backup.server.db.mysql.discovery;

import com.dalralin.backup.server.db.DatabaseConnection;
import com.dalralin.backup.server.db.DatabaseInstanceException;
import com.dalralin.backup.server.db.discovery.InstanceDiscovery;
import com.dalralin.backup.server.db.mysql.MySQLDatabaseConnection;
import com.dalralin.backup.server.db.mysql.info.MySQLDatabaseVersion;

import java.sql.ResultSet;
import java.sql.SQLException;

import mazz.i18n.annotation.I18NMessage;

public class MySQLInstanceDiscovery extends InstanceDiscovery {
	@I18NMessage("Unable to discover MySQL version")
	public static final String UNABLE_TO_DISCOVER_MYSQL_VERSION = "Errors.DB.unable-to-discover-mysql-version";

	protected static final String SHOW_VARIABLES_QUERY = "SHOW VARIABLES";
	protected static final String SHOW_VERSION_QUERY = "SHOW VARIABLES LIKE 'version'";
	protected static final String SHOW_DATABASES_QUERY = "SHOW DATABASES";
	
	/**
	 * Names of the MySQL server variables for the installation and data directories, used as
	 * lookup keys.
	 */
	protected final static String MYSQL_BASE_DIR_VAR = "basedir";
	protected final static String MYSQL_DATA_DIR_VAR = "datadir";
	
	public MySQLInstanceDiscovery(DatabaseConnection conn) {
		super(conn);
	}
	
	/**
	 * Returns the MySQL base directory. This value is from the `basedir` MySQL variable
	 */
	public String getBaseDir(){
		return instanceConfig.get(MYSQL_BASE_DIR_VAR);
	}
	
	/**
	 * Returns the MySQL data directory. This value is from the `datadir` MySQL variable
	 */
	@Override
	public String getDataDir(){
		return instanceConfig.get(MYSQL_DATA_DIR_VAR);
	}
	
	@Override
	public void discoverConfiguration() throws DatabaseInstanceException {
		ResultSet rs = null;
		try{
			MySQLDatabaseConnection conn = (MySQLDatabaseConnection)getConnection();
			if(conn.connected() == false){
				conn.connect();
			}
			rs = conn.query(SHOW_VARIABLES_QUERY);
			while(rs.next()){
				// Each row of SHOW VARIABLES holds a variable name in column 1 and its value in
				// column 2.
				addInstanceConfigurationData(rs.getString(1), rs.getString(2));
			}
			rs.close();
			MySQLDatabaseVersion version = new MySQLDatabaseVersion();
			// The version comes from the version variable just loaded, so no second query is
			// needed.
			version.setVersionString(getInstanceConfiguration().get("version"));
			this.setDBVersion(version);
		}catch(SQLException sqle){
			throw new DatabaseInstanceException(sqle,"Errors.DB.instance-discovery-error");
		}finally{
			if(rs != null){
				try {
					rs.close();
				} catch (SQLException e) {
					throw new DatabaseInstanceException(e,"Errors.DB.instance-discovery-error");
				}
			}
		}
	}
	
	
	/**
	 * Reads the server version, then adds a discovery for every database on the instance
	 */
	@Override
	public void discoverDatabases() throws DatabaseInstanceException {
		ResultSet rs = null;
		try{
			MySQLDatabaseConnection conn = (MySQLDatabaseConnection)getConnection();
			if(conn.connected() == false){
				conn.connect();
			}
			
			MySQLDatabaseVersion version = null;
			rs = conn.query(SHOW_VERSION_QUERY);
			// If several rows come back, only the version from the last one is kept.
			while(rs.next()){
				String versionStr = rs.getString(2);
				version = new MySQLDatabaseVersion();
				version.setVersionString(versionStr);
			}
			// An empty result stops discovery before any database is added.
			if(version == null){
				throw new DatabaseInstanceException(MySQLInstanceDiscovery.UNABLE_TO_DISCOVER_MYSQL_VERSION);
			}
			// The first result set is closed here because rs is reassigned next, and finally
			// closes only the last one.
			rs.close();
			rs = conn.query(SHOW_DATABASES_QUERY);
			while(rs.next()){
				String databaseName = rs.getString(1);
				// Each child shares this connection and gets the version read above.
				MySQLDatabaseDiscovery disc = new MySQLDatabaseDiscovery(databaseName, super.getConnection());
				disc.setVersion(version);
				this.addDatabase(disc);
			}
		}catch(SQLException sqle){
			throw new DatabaseInstanceException(sqle,"Errors.DB.instance-discovery-error");
		}finally{
			if(rs != null){
				try {
					rs.close();
				} catch (SQLException e) {
					throw new DatabaseInstanceException(e,"Errors.DB.instance-discovery-error");
				}
			}				
		}
	}
	
}
