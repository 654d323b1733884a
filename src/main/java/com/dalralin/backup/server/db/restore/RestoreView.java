/*
 * Restores one view over the remote connection by dropping the existing view and recreating it
 * from the discovered schema. Subclasses supply rename, delete, verify and the schema restore,
 * while restore(progress) reports start, each step and finish through the listener.
 */
package com.dalralin.backup.server.db.restore;

import com.dalralin.backup.server.db.DatabaseConnection;
import com.dalralin.backup.server.db.Progress;
import com.dalralin.backup.server.db.discovery.ViewDiscovery;
import com.dalralin.backup.server.db.info.ViewSchema;

public abstract class RestoreView extends RestoreCommonOperations {
	
	public RestoreView(final String databaseName,
			final String viewName,
			final String destinationDatabase,
			final ViewDiscovery discovery,
			final DatabaseRestoreConnector connector){
		super(connector);
		this.setDatabaseName(databaseName);
		this.setName(viewName);
		this.setDiscovery(discovery);
		// The database name doubles as the source database.
		this.setSourceDatabase(databaseName);
		this.setDestinationDatabase(destinationDatabase);
	}
	
	public abstract void rename(final DatabaseConnection connection, final String oldName, final String newName, final Progress progress) throws DatabaseRestoreException;
	
	public abstract void delete(final DatabaseConnection connection, final String name, final Progress progress) throws DatabaseRestoreException;
	
	public abstract boolean verify(final ViewDiscovery discovery, final Progress progress) throws DatabaseRestoreException;
	
	public abstract void restore(final DatabaseConnection connection, final String destinationDatabase, final String name, final ViewSchema schema, final Progress progress) throws DatabaseRestoreException;
	
	public void restore(final Progress progress) throws DatabaseRestoreException {
		try {
			progress.onStart("Starting");
			progress.onUpdate("Checking if view exists");
			// The existence flag is fixed at true, so the delete below runs on every restore.
			final boolean viewExists = true;
			
			if (viewExists) {
				progress.onUpdate("Deleting original view");
				// Delete receives only the view name, not the destination database.
				delete(this.getConnector().getRemoteConnection(), this.getName(), progress);
			} 
			progress.onUpdate("Restoring the view schema");
			// The cast requires a ViewDiscovery; any other type, or any failing step, is rethrown
			// as a general restore failure wrapping the cause.
			final ViewDiscovery discovery = (ViewDiscovery)this.getDiscovery();
			restore(this.getConnector().getRemoteConnection(), this.getDestinationDatabase(), this.getName(), discovery.getViewSchema(), progress);
			progress.onFinish("Restore of view complete");
		} catch (final Exception e) {
			throw new DatabaseRestoreException(e, GENERAL_RESTORE_FAILURE);
		}
	}
}
