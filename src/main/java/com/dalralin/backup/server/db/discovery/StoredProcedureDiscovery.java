/*
 * Describes a single stored procedure by name and holds the StoredProcedure details that a
 * subclass stores through setSchema during discoverSproc. discover only delegates to discoverSproc
 * and then marks the object discovered; the exists check is left to subclasses.
 */
package com.dalralin.backup.server.db.discovery;

import com.dalralin.backup.server.db.DatabaseConnection;
import com.dalralin.backup.server.db.DatabaseInstanceException;
import com.dalralin.backup.server.db.info.StoredProcedure;

import mazz.i18n.annotation.I18NMessage;

public abstract class StoredProcedureDiscovery extends Discovery {

	/**
	 * Message key for stored procedure discovery errors, with its default English text.
	 */
	@I18NMessage("Stored procedure discovery error")
    public static final String SPROC_DISCOVERY_ERROR = "Errors.DB.stored-procedure-discovery-error";
    
	
	private StoredProcedure sproc = null;
	
	
	public StoredProcedureDiscovery(String name, DatabaseConnection conn) {
		super(conn);
		
		setName(name);
	}

	public void setSchema(StoredProcedure schema){
		sproc = schema;
	}
	
	public StoredProcedure getStoredProcedure(){
		return sproc;
	}
	
	public abstract boolean exists() throws DatabaseInstanceException;
	public abstract void discoverSproc() throws DatabaseInstanceException ;
	

	@Override
	public final void discover() throws DatabaseInstanceException {
		discoverSproc();
		setDiscovered(true);
	}

}
