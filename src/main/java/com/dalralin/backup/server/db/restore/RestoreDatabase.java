/*
 * Restores a discovered source database onto a remote server, leaving the per-object server
 * commands to subclasses. restore() can first run the MySQL restore rules over the local and
 * remote discoveries, and it requires the local discovery to be complete. It then builds a
 * uniquely named temporary database and fills it with tables, then views, then stored procedures.
 * Finally it swaps the temporary database in: the existing remote database is deleted or renamed
 * aside, and the temporary one takes its name. The discoveries and flags must be set before
 * restore() is called.
 */
package com.dalralin.backup.server.db.restore;

import com.dalralin.backup.server.db.DatabaseConnection;
import com.dalralin.backup.server.db.Progress;
import com.dalralin.backup.server.db.discovery.DatabaseDiscovery;
import com.dalralin.backup.server.db.discovery.StoredProcedureDiscovery;
import com.dalralin.backup.server.db.discovery.TableDiscovery;
import com.dalralin.backup.server.db.discovery.ViewDiscovery;
import com.dalralin.backup.server.db.progress.EmptyProgress;
import com.dalralin.backup.server.db.rules.mysql.MySQLDatabaseRestoreRules;

import java.util.UUID;

import mazz.i18n.annotation.I18NMessage;

/**
 * Restores a database from a remote/local database serializers.
 * 
 *
 */
public abstract class RestoreDatabase extends RestoreCommonOperations {

	/**
	 * The annotation text is the default message and the field value is the lookup key.
	 */
	@I18NMessage("No schema found for table {0}")
	public static final String INVALID_SCHEMA_DATA = "Messages.DB.no-schema-found-for-table";
	@I18NMessage("Source database must be discovered")
	public static final String SOURCE_DATABASE_MUST_BE_DISCOVERED = "Messages.DB.source-database-must-be-discovered";

	/**
	 * Discovery of the source being restored; restore requires it to be non-null and discovered.
	 */
	private DatabaseDiscovery localDBDiscovery = null;
	/**
	 * Discovery of the database now on the remote server; its name becomes the final name of the
	 * restored database.
	 */
	private DatabaseDiscovery remoteDBDiscovery = null;
	/**
	 * Both flags default to on; restore reads only doVerify, which decides whether the MySQL rules
	 * run.
	 */
	private boolean doVerify = true;
	private boolean doRuleCheck = true;

	/**
	 * The connector goes to the superclass, and both names are stored through the inherited
	 * setters.
	 */
	public RestoreDatabase(final String sourceDatabase,
			final String destinationDatabase,
			final DatabaseRestoreConnector connector) {
		super(connector);
		this.setSourceDatabase(sourceDatabase);
		this.setDestinationDatabase(destinationDatabase);
	}

	/**
	 * Sets whether the restore is verified.
	 * @param doVerify Verify the restore.
	 */
	public void verifyBackup(final boolean doVerify) {
		this.doVerify = doVerify;
	}

	/**
	 * Sets whether database specific rules are checked.
	 * 
	 * @param doRuleCheck Check database specific rules.
	 */
	public void executeRuleCheck(final boolean doRuleCheck) {
		this.doRuleCheck = doRuleCheck;
	}

	public void setLocalDiscovery(final DatabaseDiscovery discovery) {
		this.localDBDiscovery = discovery;
	}

	public void setRemoteDiscovery(final DatabaseDiscovery discovery) {
		this.remoteDBDiscovery = discovery;
	}

	public DatabaseDiscovery getLocalDiscovery() {
		return this.localDBDiscovery;
	}

	public DatabaseDiscovery getRemoteDiscovery() {
		return this.remoteDBDiscovery;
	}
	
	public boolean getVerifyCheck(){
		return this.doVerify;
	}
	
	public boolean getRuleCheck(){
		return this.doRuleCheck;
	}

	/**
	 * Overload that targets the configured destination database instead of an explicit one.
	 */
	public void restoreTable(final String databaseName,
			final String name,
			final TableDiscovery discovery,
			final DatabaseRestoreConnector connector,
			final Progress progress) throws DatabaseRestoreException {
		this.restoreTable(databaseName, name, getDestinationDatabase(), discovery, connector, progress);
	}

	public abstract void restoreTable(final String databaseName,
			final String name,
			final String destinationDatabase,
			final TableDiscovery discovery,
			final DatabaseRestoreConnector connector,
			final Progress progress) throws DatabaseRestoreException;

	public void restoreView(final String databaseName,
			final String name,
			final ViewDiscovery discovery,
			final DatabaseRestoreConnector connector,
			final Progress progress) throws DatabaseRestoreException {
		this.restoreView(databaseName, name, getDestinationDatabase(), discovery, connector, progress);
	}

	public abstract void restoreView(final String databaseName,
			final String name,
			final String destinationDatabase,
			final ViewDiscovery discovery,
			final DatabaseRestoreConnector connector,
			final Progress progress) throws DatabaseRestoreException;

	public abstract void restoreStoredProcedure(final String databaseName,
			final String name,
			final String destinationDatabase,
			final StoredProcedureDiscovery discovery,
			final DatabaseRestoreConnector connector,
			final Progress progress) throws DatabaseRestoreException;

	/**
	 * restore calls these hooks only with the connector's remote connection.
	 */
	public abstract void rename(final DatabaseConnection connection, final String oldName, final String newName) throws DatabaseRestoreException;

	public abstract void delete(final DatabaseConnection connection, final String name) throws DatabaseRestoreException;

	public abstract void createDatabase(final DatabaseConnection connection, final String name) throws DatabaseRestoreException;

	public void restore() throws DatabaseRestoreException{
		// Runs restore with a progress object that has an empty label and a count of zero.
		this.restore(new EmptyProgress("", 0));
	}

	public void restore(final Progress progress) throws DatabaseRestoreException {
		try {
			if(this.getVerifyCheck()){
				// The rule set is MySQL specific whatever the subclass, and a failed verify stops
				// the restore before anything is created.
				final MySQLDatabaseRestoreRules rules = new MySQLDatabaseRestoreRules(this.getLocalDiscovery(),
						this.getRemoteDiscovery());
				if(rules.verify() == false){
					throw new DatabaseRestoreException(GENERAL_RESTORE_FAILURE);
				}
			}

			if(this.getLocalDiscovery() == null || this.getLocalDiscovery().getDiscovered() == false){
				throw new DatabaseRestoreException(SOURCE_DATABASE_MUST_BE_DISCOVERED);
			}

			// When the remote discovery's name differs from the destination name, the destination
			// database is dropped first.
			if(!this.getRemoteDiscovery().getName().equals(this.getDestinationDatabase())){
				delete(this.getConnector().getRemoteConnection(), this.getDestinationDatabase());
			}
			// The random UUID with its dashes stripped is 32 hex characters, so a source named
			// shop gives shop_ followed by those characters.
			final String uuid = UUID.randomUUID().toString().replaceAll("-", "");
			final String tempDatabase = this.getLocalDiscovery().getName() + "_" + uuid.toString();	
			createDatabase(this.getConnector().getRemoteConnection(), tempDatabase);
			// Tables are restored before views and procedures, so anything that refers to a table
			// finds it in the temporary database.
			for (final TableDiscovery discovery : this.getLocalDiscovery().getTables()) {
				restoreTable(discovery.getDatabaseName(),
						discovery.getName(), tempDatabase, discovery, this.getConnector(), progress);
			}
			for (final ViewDiscovery discovery : this.getLocalDiscovery().getViews()) {
				restoreView(discovery.getDatabaseName(), discovery.getName(), tempDatabase, discovery, this.getConnector(), progress);
			}
			for (final StoredProcedureDiscovery discovery : this.getLocalDiscovery().getStoredProcedures()) {
				restoreStoredProcedure(discovery.getDatabaseName(), discovery.getName(), tempDatabase, discovery, this.getConnector(), progress);
			}
			// With deleteObject set, the old remote database is dropped; otherwise it is kept
			// under its name plus a fixed suffix, for example shop becomes shop_dalralin_renamed.
			if(this.getDeleteObject()){
				delete(this.getConnector().getRemoteConnection(), this.getRemoteDiscovery().getName());
			} else {
				final String renamedDatabase = this.getRemoteDiscovery().getName() + "_dalralin_renamed";
				rename(this.getConnector().getRemoteConnection(), this.getRemoteDiscovery().getName(),
						renamedDatabase);
			}
			// This runs last, once the old database has been removed or renamed, so that its name
			// is free.
			rename(this.getConnector().getRemoteConnection(), tempDatabase, this.getRemoteDiscovery().getName());
		} catch (final Exception e) {
			// Every failure, including a DatabaseRestoreException thrown above, is rewrapped with
			// the general key; the specific key survives only in the cause.
			throw new DatabaseRestoreException(e, GENERAL_RESTORE_FAILURE);
		}
	};

	/**
	 * Returns true only when verification is turned off; when it is on the result is false.
	 */
	public boolean verifyRestore() {
		if (this.getVerifyCheck() == false) {
			return true;
		}
		return false;
	}
}
