/*
 * Holds the state shared by every restore operation: the connector, object and database names,
 * source and destination database names, a discovery result and the delete-old-objects flag.
 * Subclass constructors fill it through the setters, and their restore methods read it back
 * through the getters.
 */
package com.dalralin.backup.server.db.restore;

import com.dalralin.backup.server.db.discovery.Discovery;

import mazz.i18n.annotation.I18NMessage;

public class RestoreCommonOperations {

	@I18NMessage("General restore failure")
	public static final String GENERAL_RESTORE_FAILURE = "Messages.DB.general-restore-failure";

	private DatabaseRestoreConnector connector = null;
	private String objectName = null;
	private String databaseName = null;
	private Discovery discovery = null;
	private String sourceDatabase = null;
	private String destDatabase = null;
	/**
	 * Starts false; subclasses read it through getDeleteObject to choose between deleting and
	 * renaming the object being replaced.
	 */
	private boolean deleteOldObjects = false;


	public void setSourceDatabase(final String sourceDatabase){
		this.sourceDatabase = sourceDatabase;
	}

	public void setDestinationDatabase(final String destDatabase){
		System.out.println("RSO: " + destDatabase);
		this.destDatabase = destDatabase;
	}

	public String getSourceDatabase(){
		return sourceDatabase;
	}
	public String getDestinationDatabase(){
		return destDatabase;
	}

	public RestoreCommonOperations(final DatabaseRestoreConnector connector){
		this.connector = connector;
	}

	/**
	 * Typed as the general Discovery; table and view restores cast it to their own discovery type.
	 */
	public Discovery getDiscovery(){
		return this.discovery;
	}

	public void setDiscovery(final Discovery discovery){
		this.discovery = discovery;
	}

	public DatabaseRestoreConnector getConnector(){
		return this.connector;
	}

	public boolean getDeleteObject(){
		return this.deleteOldObjects;
	}

	public String getName(){
		return this.objectName;
	}

	public void setName(final String name){
		this.objectName = name;
	}

	public String getDatabaseName(){
		return this.databaseName;
	}

	public void setDatabaseName(final String name){
		System.out.println("Setting db: " + name);
		this.databaseName = name;
	}
}
