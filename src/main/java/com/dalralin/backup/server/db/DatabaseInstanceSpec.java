/*
 * Holds the settings for one database instance to back up: its type, connection details (host,
 * port, credentials), optional alternate data and install directories, and which databases to
 * include. It is a plain serializable bean. By default the spec is enabled, backs up all databases
 * and uses no alternate host or directories, and the include set starts empty. Equality looks only
 * at hostname and port, so two specs that differ in name, credentials or database selection still
 * compare equal.
 */
package com.dalralin.backup.server.db;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class DatabaseInstanceSpec implements Serializable {
    /**
     * A fixed serial version keeps serialized specs readable as long as the fields stay
     * compatible.
     */
    static final long serialVersionUID = 1L;	

    protected SupportedDatabaseType type;

    /**
     * The Boolean wrapper can hold null, for example after setEnabled(null) or from deserialized
     * data; getEnabled turns null back into true.
     */
    protected Boolean enabled = true;
    
    protected String name ;
    protected Boolean useAlternateHostname = false;
    protected String hostname ;
    protected Integer portNumber ;
    protected String username;
    protected String password;
    
    protected Boolean useAlternateDataDir = false;
    protected String dataDir;
    protected Boolean useAlternateInstallDir = false;
    protected String installDir;
    
    protected Boolean backupAllDatabases = true;
    /**
     * Starts as an empty mutable set; the setter stores the caller's set reference and the getter
     * returns this live set, so callers who add names change this spec.
     */
    protected Set<String> includeDatabaseNames = new HashSet<String>();

	public SupportedDatabaseType getType() {
		return type;
	}
	public void setType(SupportedDatabaseType type) {
		this.type = type;
	}
	public Boolean getUseAlternateHostname() {
		return useAlternateHostname;
	}
	public void setUseAlternateHostname(Boolean useAlternateHostname) {
		this.useAlternateHostname = useAlternateHostname;
	}
	public String getHostname() {
		return hostname;
	}
	public void setHostname(String hostname) {
		this.hostname = hostname;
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
	public Integer getPortNumber() {
		return portNumber;
	}
	public void setPortNumber(Integer portNumber) {
		this.portNumber = portNumber;
	}
	public Boolean getBackupAllDatabases() {
		return backupAllDatabases;
	}
	public void setBackupAllDatabases(Boolean backupAllDatabases) {
		this.backupAllDatabases = backupAllDatabases;
	}
	public Set<String> getIncludeDatabaseNames() {
		return includeDatabaseNames;
	}
	public void setIncludeDatabaseNames(Set<String> includeDatabaseNames) {
		this.includeDatabaseNames = includeDatabaseNames;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Boolean getEnabled() {
		// Treats a null flag as enabled and writes true back into the field, so later reads and
		// serialization see true rather than null.
		if(enabled == null) {
			enabled = true;	
		}
		return enabled;
	}
	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}
	public Boolean getUseAlternateDataDir() {
		return useAlternateDataDir;
	}
	public void setUseAlternateDataDir(Boolean useAlternateDataDir) {
		this.useAlternateDataDir = useAlternateDataDir;
	}
	public String getDataDir() {
		return dataDir;
	}
	public void setDataDir(String dataDir) {
		this.dataDir = dataDir;
	}
	public Boolean getUseAlternateInstallDir() {
		return useAlternateInstallDir;
	}
	public void setUseAlternateInstallDir(Boolean useAlternateInstallDir) {
		this.useAlternateInstallDir = useAlternateInstallDir;
	}
	public String getInstallDir() {
		return installDir;
	}
	public void setInstallDir(String installDir) {
		this.installDir = installDir;
	}
	
	/**
	 * Compares only hostname and portNumber and ignores type, name, credentials, directories and
	 * database selection; e.g. two specs for host "db1" on port 3306 are equal even with different
	 * names.
	 */
	@Override
	public boolean equals(Object o){
		if(o == null){
			return false;
		}
		
		if(!(o instanceof DatabaseInstanceSpec)){
			return false;
		}
		
		DatabaseInstanceSpec rhs = (DatabaseInstanceSpec)o;
		
		if(hostname == null && rhs.hostname != null){
			return false;
		}
		
		if(hostname != null && rhs.hostname == null){
			return false;
		}
		if(portNumber == null ? rhs.portNumber != null : !portNumber.equals(rhs.portNumber)){
			return false;
		}
		
		// Both hostnames are null and the ports already matched above, so the specs count as
		// equal.
		if(hostname == null && rhs.hostname == null){
			return true;
		}
		// Both hostnames are non-null at this point, so this call cannot throw.
		return hostname.equals(rhs.hostname);
	}

}
