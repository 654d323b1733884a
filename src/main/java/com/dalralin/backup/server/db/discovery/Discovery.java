/*
 * Common base for objects that inspect a database instance or one of its objects. It holds the
 * connection, the object's name, its database and parent names, an optional version and a
 * discovered flag. The subclasses in this package end discover by calling setDiscovered(true).
 * Equality compares the object, database and parent names, treats two nulls as a match, and
 * ignores the connection, version and flag.
 */
package com.dalralin.backup.server.db.discovery;

import com.dalralin.backup.server.db.DatabaseConnection;
import com.dalralin.backup.server.db.DatabaseInstanceException;
import com.dalralin.backup.server.db.info.DatabaseVersion;

public abstract class Discovery {
	
	/**
	 * Format string that switches the connection's current database; pass a database name through
	 * String.format and it is wrapped in backticks.
	 */
	protected static final String USE_DATABASE_QUERY = "use `%s`";
	
    protected DatabaseConnection dbConnection;
    
    private DatabaseVersion dbVersion = null;
    private String objectName = null;
    private String databaseName = null;
    private String parentName = null;    
    /**
     * Stays false until a discover run completes; a discover that throws leaves it unchanged.
     */
    private boolean discovered = false;
    
    public Discovery(DatabaseConnection conn){
    	dbConnection = conn;
    }
        
    public DatabaseConnection getConnection(){
        return dbConnection;
    }
    
    public void setConnection(DatabaseConnection dbConn){
    	dbConnection = dbConn;
    }
    
    	    
    public void setDatabaseName(String dbName){
    	databaseName = dbName;
    }
    
    public String getDatabaseName(){
    	return databaseName;
    }
    
    
    public void setDiscovered(boolean bol){
        discovered = bol;
    }
    
    public boolean getDiscovered(){
        return discovered;
    }    
    
    public void setParent(String name){
        parentName = name;
    }
    
    public String getParent(){
        return parentName;
    }    
    
    public void setVersion(DatabaseVersion version){
        this.dbVersion = version;
    }
    
    public DatabaseVersion getVersion(){
        return dbVersion;
    }
    
    public String getName(){
        return objectName;
    }
    
    public void setName(String name){
        objectName = name;
    }
    
    
    public abstract void discover() throws DatabaseInstanceException;
    
    /**
     * Each of the three names must be null on both sides or non-null and equal on both; e.g. two
     * objects named "orders" in database "shop" with null parents are equal even when their
     * connections differ.
     */
    public boolean equals(Object o){
    	
    	if(o == null){
    		return false;
    	}
    	
    	if(!(o instanceof Discovery)){
    		return false;
    	}
    	
    	Discovery d = (Discovery) o;
    	if(this.objectName != null && d.objectName == null){ // mismatch
    		return false;
    	}
    	if(this.objectName == null && d.objectName != null){ // mismatch
    		return false;
    	}
    	
    	if(this.objectName != null && d.objectName != null && !this.objectName.equals(d.objectName)){ //mismatch
    		return false;
    	}

    	
    	if(this.databaseName != null && d.databaseName == null){ // mismatch
    		return false;
    	}
    	if(this.databaseName == null && d.databaseName != null){ // mismatch
    		return false;
    	}
    	
    	if(this.databaseName != null && d.databaseName != null && !this.databaseName.equals(d.databaseName)){ //mismatch
    		return false;
    	}

    	
    	if(this.parentName != null && d.parentName == null){ // mismatch
    		return false;
    	}
    	if(this.parentName == null && d.parentName != null){ // mismatch
    		return false;
    	}
    	
    	if(this.parentName != null && d.parentName != null && !this.parentName.equals(d.parentName)){ //mismatch
    		return false;
    	}
    	
    	return true;
    }
    
    
}
