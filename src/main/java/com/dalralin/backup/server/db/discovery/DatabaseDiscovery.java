/*
 * Describes one database found in an instance and collects discovery objects for its tables, views
 * and stored procedures. discover clears the three lists, then asks the subclass to fill them
 * through discoverTables, discoverViews and discoverStoredProcedures in that order. Only when all
 * three return does it mark the object as discovered.
 */
package com.dalralin.backup.server.db.discovery;

import com.dalralin.backup.server.db.DatabaseConnection;
import com.dalralin.backup.server.db.DatabaseInstanceException;

import java.util.ArrayList;
import java.util.List;

import mazz.i18n.annotation.I18NMessage;

public abstract class DatabaseDiscovery extends Discovery {

	/**
	 * Message key for database discovery errors, with its default English text.
	 */
	@I18NMessage("Database discovery error")
    public static final String DATABASE_DISCOVERY_ERROR = "Errors.DB.database-discovery-error";
	
	private ArrayList<TableDiscovery> tables = new ArrayList<TableDiscovery>();	
	private ArrayList<ViewDiscovery> views = new ArrayList<ViewDiscovery>();
	private ArrayList<StoredProcedureDiscovery> storedProcedures = new ArrayList<StoredProcedureDiscovery>();
	
	public DatabaseDiscovery(String name, DatabaseConnection conn) {
		super(conn);
		setName(name);
	}

	public void addTable(TableDiscovery table){
		tables.add(table);
	}
	
	public void addView(ViewDiscovery view){
		views.add(view);
	}
	
	public void addStoredProcedure(StoredProcedureDiscovery sproc){
		storedProcedures.add(sproc);
	}
	
	/**
	 * Returns the live list rather than a copy, so changes made through it alter this object's
	 * contents.
	 */
	public List<TableDiscovery> getTables(){
		return tables;
	}

	public List<ViewDiscovery> getViews(){
		return views;
	}

	public List<StoredProcedureDiscovery> getStoredProcedures(){
		return storedProcedures;
	}

	/**
	 * Searches linearly by exact, case-sensitive name and returns the first match, or null when no
	 * table matches.
	 */
	public TableDiscovery getTableByName(String tableName){
		for(TableDiscovery td : tables){
			if(td.getName().equals(tableName)){
				return td;
			}
		}
		return null;
	}

	public abstract boolean databaseExists() throws DatabaseInstanceException;
	public abstract void discoverTables() throws DatabaseInstanceException ;
	public abstract void discoverViews() throws DatabaseInstanceException ;
	public abstract void discoverStoredProcedures() throws DatabaseInstanceException ;

	@Override
	public final void discover() throws DatabaseInstanceException {
		// Clearing first lets discover run again without duplicating entries left by an earlier
		// pass.
		tables.clear();
		views.clear();
		storedProcedures.clear();
		
		discoverTables();
		discoverViews();
		discoverStoredProcedures();
		
		setDiscovered(true);
	}

}
