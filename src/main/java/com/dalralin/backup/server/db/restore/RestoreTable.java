/*
 * Restores one table over the remote connection by building a copy under a temporary name and
 * swapping it in. restore() disables constraints in the destination database, creates the
 * temporary table from the discovered schema, loads data with keys disabled, attaches constraints,
 * triggers and indexes, and re-enables keys. It then deletes or renames any existing table of that
 * name and renames the temporary table onto it. The constructor stores names, discovery and
 * connector in the shared state that restore() reads, and subclasses implement each step for a
 * specific database.
 */
package com.dalralin.backup.server.db.restore;

import com.dalralin.backup.server.db.DatabaseConnection;
import com.dalralin.backup.server.db.Progress;
import com.dalralin.backup.server.db.discovery.TableDiscovery;
import com.dalralin.backup.server.db.info.TableConstraint;
import com.dalralin.backup.server.db.info.TableIndex;
import com.dalralin.backup.server.db.info.TableSchema;
import com.dalralin.backup.server.db.info.TableTrigger;

import java.util.UUID;

/**
 * Used to restore a remote table.
 * 
 *
 */
public abstract class RestoreTable extends RestoreCommonOperations {

	/**
	 * @param tableName
	 *            The name of the table to restore.
	 * @param discovery
	 *            The table information from the source database.
	 */
	public RestoreTable(final String databaseName,
			final String tableName,
			final String destinationDatabase,
			final TableDiscovery discovery,
			final DatabaseRestoreConnector connector) {
		super(connector);
		this.setDatabaseName(databaseName);
		this.setName(tableName);
		this.setDestinationDatabase(destinationDatabase);
		// The discovery must be a TableDiscovery, because restore() casts it; any other type fails
		// there as a general restore failure.
		this.setDiscovery(discovery);

	}

	public abstract void flushTable(final DatabaseConnection connection, final String tableName,
			final String destinationDatabase, final Progress progress) throws DatabaseRestoreException;

	public abstract void lockTable(final DatabaseConnection connection, final String tableName,
			final String destinationDatabase, final Progress progress) throws DatabaseRestoreException;

	public abstract void renameTable(final DatabaseConnection connection, final String oldTableName,
			final String newTableName, final String destinationDatabase, final Progress progress) throws DatabaseRestoreException;

	public abstract void deleteTable(final DatabaseConnection connection, final String tableName,
			final String destinationDatabase, final Progress progress) throws DatabaseRestoreException;

	public abstract boolean tableExists(final DatabaseConnection connection, final String tableName,
			final String destinationDatabase, final Progress progress) throws DatabaseRestoreException;

	public abstract void enableConstraints(final DatabaseConnection connection, final String destinationDatabase, final Progress progress) throws DatabaseRestoreException;

	public abstract void disableConstraints(final DatabaseConnection connection, final String destinationDatabase,final Progress progress) throws DatabaseRestoreException;
	
	public abstract void disableKeys(final DatabaseConnection connection, final String tableName, final String destinationDatabase, final Progress progress) throws DatabaseRestoreException;
	
	public abstract void enableKeys(final DatabaseConnection connection, final String tableName, final String destinationDatabase, final Progress progress) throws DatabaseRestoreException;
	
	public abstract void unlockTable(final DatabaseConnection connection, final String tableName, final String destinationDatabase,final Progress progress) throws DatabaseRestoreException;
	
	public abstract boolean verify(final TableDiscovery discovery, final String destinationDatabase,final Progress progress) throws DatabaseRestoreException;
	
	public abstract void restoreTableSchema(final DatabaseConnection connection, final String destinationDatabase, final String tableName, final TableSchema schema, final Progress progress) throws DatabaseRestoreException;
	
	public abstract void restoreTableData(final DatabaseConnection localConnection, final DatabaseConnection remoteConnection, final String destinationDatabase, final TableSchema schema, final String tableName,final Progress progress) throws DatabaseRestoreException;
	
	public abstract void restoreTableConstraint(final DatabaseConnection connection, final String destinationDatabase, final TableConstraint constraint,final String tableName,final Progress progress) throws DatabaseRestoreException;
	
	public abstract void restoreTableIndex(final DatabaseConnection connection, final String destinationDatabase, final TableIndex index,final String tableName, final Progress progress) throws DatabaseRestoreException;
	
	public abstract void restoreTableTrigger(final DatabaseConnection connection, final String destinationDatabase, final TableTrigger trigger,final String tableName, final Progress progress) throws DatabaseRestoreException;

	/**
	 * Progress must be non-null, since it is used in the body and again in the finally block;
	 * EmptyProgress serves when no reporting is wanted.
	 */
	public void restore(final Progress progress) throws DatabaseRestoreException {
		try {
			progress.onStart("Restoring table: " + this.getName());
			progress.onUpdate("Checking existence");
			// The result decides below whether an original table is deleted or renamed; when no
			// table exists, both steps are skipped.
			final boolean tableExists = tableExists(this.getConnector().getRemoteConnection(),
					this.getName(), this.getDestinationDatabase(), progress);
			if(tableExists)
				System.out.println("Destination table exists");
			else
				System.out.println("Destination table doesn't exist");
			progress.onUpdate("disable constraints");
			// Constraints are turned off for the whole destination database, not just this table;
			// the finally block turns them back on whether the restore succeeds or fails.
			disableConstraints(this.getConnector().getRemoteConnection(), this.getDestinationDatabase(),progress);
			// For a table named orders, the temporary table is orders_ followed by 32 hex digits,
			// and a kept original becomes orders-old- followed by the same digits, so both names
			// from one run share a suffix.
			final String uuid = UUID.randomUUID().toString().replaceAll("-", "");
			System.out.println("tempName: " + uuid);
			final String tempTableName = this.getName() + "_" + uuid;
			progress.onUpdate("Restoring the table schema");
			// A non-table discovery throws ClassCastException here, after constraints are already
			// disabled but before anything is created.
			final TableDiscovery discovery = (TableDiscovery)this.getDiscovery();
			restoreTableSchema(this.getConnector().getRemoteConnection(), this.getDestinationDatabase(), tempTableName, discovery.getTableSchema(), progress);
			progress.onUpdate("Disable keys");
			// Keys on the temporary table stay disabled while data is loaded, and are enabled
			// again only after constraints, triggers and indexes are in place.
			disableKeys(this.getConnector().getRemoteConnection(), tempTableName, this.getDestinationDatabase(), progress);	
			progress.onUpdate("Restoring data to temporary table");
			// This is the only step that receives both connections, along with the discovered
			// schema and the temporary table name.
			restoreTableData(this.getConnector().getLocalConnection(), this.getConnector().getRemoteConnection(), this.getDestinationDatabase(), discovery.getTableSchema(), tempTableName,progress);
			progress.onUpdate("Restoring constraints");
			// Constraints, triggers and indexes all target the temporary table, in that order, one
			// call per entry in each discovery list.
			for(final TableConstraint constraint : discovery.getTableConstraints()){
				restoreTableConstraint(this.getConnector().getRemoteConnection(), this.getDestinationDatabase(), constraint, tempTableName, progress);
			}
			System.out.println("Destination database: " + this.getDestinationDatabase());
			progress.onUpdate("Restoring Triggers");
			for(final TableTrigger trigger : discovery.getTriggers()){
				restoreTableTrigger(this.getConnector().getRemoteConnection(), this.getDestinationDatabase(),trigger, tempTableName, progress);
			}
			progress.onUpdate("Restoring indexes");
			for(final TableIndex index : discovery.getTableIndexes()){
				restoreTableIndex(this.getConnector().getRemoteConnection(), this.getDestinationDatabase(), index,tempTableName,progress);
			}
			progress.onUpdate("enable keys");
			enableKeys(this.getConnector().getRemoteConnection(), tempTableName, this.getDestinationDatabase(),progress);
			
			// With the default false flag the existing table is kept under its -old- name rather
			// than deleted; either way the original name is freed before the final rename.
			if (tableExists && this.getDeleteObject() == true) {
				progress.onUpdate("Deleting original table");
				deleteTable(this.getConnector().getRemoteConnection(), this.getName(), this.getDestinationDatabase(), progress);
			} else if (tableExists && this.getDeleteObject() == false) {
				final String oldTableName = this.getName() + "-old-" + uuid;
				progress.onUpdate("Renaming original table");
				renameTable(this.getConnector().getRemoteConnection(), this.getName(), oldTableName, this.getDestinationDatabase(), progress);
			}
			progress.onUpdate("Renaming restored table");
			renameTable(this.getConnector().getRemoteConnection(), tempTableName, this.getName(), this.getDestinationDatabase(), progress);
			progress.onFinish("Restore of table complete");
		} catch (final Exception e) {
			// Any Exception from the steps, including DatabaseRestoreException, is wrapped under
			// the general failure key with the original as its cause.
			throw new DatabaseRestoreException(e, GENERAL_RESTORE_FAILURE);
		} finally {
			progress.onUpdate("enable constraints");
			// Runs after success and failure alike; if enableConstraints throws, its exception
			// replaces the one being thrown from the catch.
			enableConstraints(this.getConnector().getRemoteConnection(), this.getDestinationDatabase(), progress);
		}

	}
}
