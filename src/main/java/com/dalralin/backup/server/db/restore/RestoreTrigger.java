/*
 * Restores one named trigger into a destination database over the remote connection. Subclasses
 * implement verify, exists, delete, rename and the low-level restore. restore(tempName, progress)
 * removes the existing trigger of that name and then recreates it from the TableTrigger given at
 * construction, while the name and destination database come from the shared state.
 */
package com.dalralin.backup.server.db.restore;

import com.dalralin.backup.server.db.DatabaseConnection;
import com.dalralin.backup.server.db.Progress;
import com.dalralin.backup.server.db.discovery.TableDiscovery;
import com.dalralin.backup.server.db.info.TableTrigger;

public abstract class RestoreTrigger extends RestoreCommonOperations {
	
	/**
	 * Package-private and set by the constructor; passed as the schema argument of the abstract
	 * restore.
	 */
	TableTrigger trigger = null;
	
	public RestoreTrigger(final String name, 
			final String destinationDatabase,
			final TableTrigger trigger,
			final DatabaseRestoreConnector connector){
		super(connector);
		this.setName(name);
		this.setDestinationDatabase(destinationDatabase);
		this.trigger = trigger;
	}
	
	public abstract boolean verify(final TableDiscovery discovery, final String name, final Progress progress) throws DatabaseRestoreException;
	
	public abstract void delete(final DatabaseConnection connection, final String destinationDatabase, final  String name, final Progress progress) throws DatabaseRestoreException;
	
	public abstract boolean exists(final DatabaseConnection connection, final String destinationDatabase, final  String name, final Progress progress) throws DatabaseRestoreException;
	
	public abstract void rename(final DatabaseConnection connection,final String destinationDatabase, final String oldName, final String newName, final Progress progress) throws DatabaseRestoreException;
	
	public abstract void restore(final DatabaseConnection connection, final String destinationDatabase, final String tempName,final String name, final TableTrigger schema, final Progress progress) throws DatabaseRestoreException;;
	
	public void restore(final String tempName, final Progress progress) throws DatabaseRestoreException {
		// The old trigger is deleted before the new one is created, so the two never coexist under
		// one name; if deletion throws, nothing is recreated.
		delete(this.getConnector().getRemoteConnection(), this.getDestinationDatabase(), this.getName(), progress);
		restore(this.getConnector().getRemoteConnection(), this.getDestinationDatabase(), tempName, this.getName(), this.trigger, progress);
	}
	
}
