/*
 * Declares the base for finding out one database view's schema, tied to a database connection and
 * the view name handed to the parent discovery. Subclasses supply discoverSchema and viewExists,
 * and discover() runs the schema step and turns any failure into a localized
 * DatabaseInstanceException.
 */
package com.dalralin.backup.server.db.discovery;

import com.dalralin.backup.server.db.DatabaseConnection;
import com.dalralin.backup.server.db.DatabaseInstanceException;
import com.dalralin.backup.server.db.info.ViewSchema;

import mazz.i18n.annotation.I18NMessage;

public abstract class ViewDiscovery extends Discovery {
	@I18NMessage("View discovery error")
	public final static String VIEW_DISCOVERY_ERROR = "Errors.DB.view-discovery-error";
	/**
	 * Null until a subclass's discoverSchema, or another caller, stores the result.
	 */
	private ViewSchema viewSchema = null;
	
	public ViewDiscovery(String viewName, DatabaseConnection connection) {
		super(connection);
		setName(viewName);
	}
	public void setViewSchema(ViewSchema info) {
		this.viewSchema = info;
	}
		
	public ViewSchema getViewSchema() {
		return viewSchema;
	}
	
	public abstract void discoverSchema() throws DatabaseInstanceException;
	
	public abstract boolean viewExists() throws DatabaseInstanceException;
	
	/**
	 * Final, so each subclass goes through the same wrapping, and the discovered flag is set only
	 * after discoverSchema returns without throwing.
	 */
	public final void discover() throws DatabaseInstanceException {
		try {
			discoverSchema();
			setDiscovered(true);
		}catch(Exception e) {
			// Every exception is rewrapped with the view-discovery message key, including a
			// DatabaseInstanceException thrown by discoverSchema.
			throw new DatabaseInstanceException(e, VIEW_DISCOVERY_ERROR);
		}
	}
}
