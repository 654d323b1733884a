/*
 * Describes a whole database server instance: its databases, a key-value configuration table,
 * version, port, credentials and alternate directories. discover clears the database list and the
 * configuration table, then calls discoverDatabases before discoverConfiguration. It marks the
 * object discovered only after both return. Subclasses fill the collections through addDatabase
 * and addInstanceConfigurationData and supply the data directory through getDataDir.
 */
package com.dalralin.backup.server.db.discovery;

import com.dalralin.backup.server.db.DatabaseConnection;
import com.dalralin.backup.server.db.DatabaseInstanceException;
import com.dalralin.backup.server.db.info.DatabaseVersion;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import mazz.i18n.annotation.I18NMessage;

public abstract class InstanceDiscovery extends Discovery {
    
    /**
     * Message key for instance discovery errors, with its default English text.
     */
    @I18NMessage("Instance discovery error")
    public static final String INSTANCE_DISCOVERY_ERROR = "Errors.DB.instance-discovery-error";

    
    
    protected ArrayList<DatabaseDiscovery> databaseDiscovery = new ArrayList<DatabaseDiscovery>();
    /**
     * Hashtable rejects null keys and values, so addInstanceConfigurationData throws
     * NullPointerException if either is null.
     */
    protected Hashtable<String, String> instanceConfig = new Hashtable<String, String>();
    /**
     * This field is separate from the version that Discovery stores through setVersion, so
     * getDBVersion and getVersion can return different values.
     */
    protected DatabaseVersion dbVersion = null;
    protected Integer portNumber;
    protected String username;
    protected String password;
    protected String alternateDataDir;
    protected String alternateInstallDir;
    
    public InstanceDiscovery(DatabaseConnection conn){
    	super(conn);
    }
    
    public DatabaseVersion getDBVersion(){
        return dbVersion;
    }
    
    
    public void setDBVersion(DatabaseVersion version){
        dbVersion = version;
    }
    
    
    public void addInstanceConfigurationData(String key, String value){
        instanceConfig.put(key, value);
    }
    
    
    public String getConfigurationValue(String key){
        return instanceConfig.get(key);
    }
    
    /**
     * Returns the live table, so changes the caller makes affect this instance.
     */
    public Hashtable<String, String> getInstanceConfiguration(){
        return instanceConfig;
    }

    
    public void addDatabase(DatabaseDiscovery database){
        databaseDiscovery.add(database);
    }
    
    /**
     * Returns the live list rather than a copy.
     */
    public List<DatabaseDiscovery> getDatabases(){
        return databaseDiscovery;
    }
    
    
    public Integer getPortNumber(){
        return portNumber;
    }
    
    public void setPortNumber(Integer portNumber){
        this.portNumber = portNumber;
    }
    
    public String getUsername() {
        return username;
    }    

    public void setUsername(String username) {
        this.username = username;
    }
    
    public String getPassword() {
        return password;
    }    
    
    public void setPassword(String password) {
        this.password = password;
    }
    
    public String getAlternateDataDir() {
		return alternateDataDir;
	}

	public void setAlternateDataDir(String alternateDataDir) {
		this.alternateDataDir = alternateDataDir;
	}

	public String getAlternateInstallDir() {
		return alternateInstallDir;
	}

	public void setAlternateInstallDir(String alternateInstallDir) {
		this.alternateInstallDir = alternateInstallDir;
	}
	
    /**
     * Scans the databases in insertion order and returns the first one whose name matches exactly,
     * or null when none matches.
     */
    public DatabaseDiscovery getDatabaseByName(String databaseName){
        
        for(DatabaseDiscovery dd : databaseDiscovery){
            
            if(dd.getName().equals(databaseName)){
                return dd; // we found the database
            }
            
        }
        
        return null;
    }
    
    
    
    
    public abstract void discoverDatabases() throws DatabaseInstanceException;
    public abstract void discoverConfiguration() throws DatabaseInstanceException ;
    public abstract String getDataDir();
    
    
    @Override
    public final void discover() throws DatabaseInstanceException{
        // Clearing both collections first stops a repeated discover from stacking results on an
        // earlier run. If a step throws, the collections keep whatever was added so far and the
        // flag is not set.
        databaseDiscovery.clear();
        instanceConfig.clear();
        
        discoverDatabases();
        discoverConfiguration();
        
        setDiscovered(true);
    }
    
    
}
