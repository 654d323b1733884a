/*
 * Describes one trigger by name and holds the TableTrigger details that a subclass stores through
 * setTriggerSchema.
 */
package com.dalralin.backup.server.db.discovery;

import com.dalralin.backup.server.db.DatabaseConnection;
import com.dalralin.backup.server.db.DatabaseInstanceException;
import com.dalralin.backup.server.db.info.TableTrigger;

import mazz.i18n.annotation.I18NMessage;

public abstract class TriggerDiscovery extends Discovery {

	/**
	 * Message key for trigger discovery errors, with its default English text.
	 */
	@I18NMessage("Trigger discovery error")
    public static final String TRIGGER_DISCOVERY_ERROR = "Errors.DB.trigger-discovery-error";

	private TableTrigger triggerSchema = null;
	
	public TriggerDiscovery(String name, DatabaseConnection conn) {
		super(conn);
		setName(name);
	}
	
	public void setTriggerSchema(TableTrigger schema){
		triggerSchema = schema;
	}
	
	public TableTrigger getTriggerSchema(){
		return triggerSchema;
	}
	
	public abstract boolean exists() throws DatabaseInstanceException;
	public abstract void discoverTrigger() throws DatabaseInstanceException ;

	
	@Override
	public final void discover() throws DatabaseInstanceException {
		// Any exception from discoverTrigger, checked or unchecked and even a
		// DatabaseInstanceException, is wrapped in a new DatabaseInstanceException carrying the
		// trigger error key. The discovered flag is set only after a successful run.
		try{
			discoverTrigger();
			setDiscovered(true);
		}catch(Exception e){
			throw new DatabaseInstanceException(e, TRIGGER_DISCOVERY_ERROR);
		}
		
	}

}
