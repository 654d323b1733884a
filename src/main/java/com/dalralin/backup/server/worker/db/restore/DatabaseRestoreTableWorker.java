package com.dalralin.backup.server.worker.db.restore;

import com.dalralin.backup.server.db.DatabaseConnection;
import com.dalralin.backup.server.db.info.DatabaseVersion;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseTable;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseTableConstraint;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseTableIndex;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseTableTrigger;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.PersistenceException;
import com.dalralin.backup.server.om.pojo.RestoredDatabase;
import com.dalralin.backup.server.om.pojo.RestoredTable;
import com.dalralin.backup.server.om.pojo.RestoredTableConstraint;
import com.dalralin.backup.server.om.pojo.RestoredTableIndex;
import com.dalralin.backup.server.om.pojo.RestoredTableTrigger;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;
import com.dalralin.backup.server.worker.BaseWorker;
import com.dalralin.backup.server.worker.WorkerException;

import java.util.UUID;

import mazz.i18n.annotation.I18NMessage;

/**
 * Handles all the logic for restoring a table from a backup. This includes the schema, its data, and all associated metadata such as indexes/triggers/constraints
 */
public abstract class DatabaseRestoreTableWorker extends BaseWorker {
    /** Could not check to see if table ''{0}'' exists */
    @I18NMessage("Could not check to see if table ''{0}'' exists")
    public static final String COULD_NOT_CHECK_TO_SEE_IF_TABLE_EXISTS = "Errors.Main.could-not-check-to-see-if-table-exists";
    /** Could not disable constraints on database ''{0}'' */
    @I18NMessage("Could not disable constraints on database ''{0}''")
    public static final String COULD_NOT_DISABLE_CONSTRAINTS_ON_DATABASE = "Errors.Main.could-not-disable-constraints-on-database";
    /** Could not enable constraints on database ''{0}'' */
    @I18NMessage("Could not enable constraints on database ''{0}''")
    public static final String COULD_NOT_ENABLE_CONSTRAINTS_ON_DATABASE = "Errors.Main.could-not-enable-constraints-on-database";
    /** Could not restore table schema for table ''{0}'' */
    @I18NMessage("Could not restore table schema for table ''{0}''")
    public static final String COULD_NOT_RESTORE_TABLE_SCHEMA_FOR_TABLE = "Errors.Main.could-not-restore-table-schema-for-table";
    /** Could not disable keys on table ''{0}'' */
    @I18NMessage("Could not disable keys on table ''{0}''")
    public static final String COULD_NOT_DISABLE_KEYS_ON_TABLE = "Errors.Main.could-not-disable-keys-on-table";
    /** Could not enable keys on table ''{0}'' */
    @I18NMessage("Could not enable keys on table ''{0}''")
    public static final String COULD_NOT_ENABLE_KEYS_ON_TABLE = "Errors.Main.could-not-enable-keys-on-table";
    /** Could not rename table ''{0}'' to ''{1}'' */
    @I18NMessage("Could not rename table ''{0}'' to ''{1}''")
    public static final String COULD_NOT_RENAME_TABLE_TO = "Errors.Main.could-not-rename-table-to";
    /** Could not drop table ''{0}'' */
    @I18NMessage("Could not drop table ''{0}''")
    public static final String COULD_NOT_DROP_TABLE = "Errors.Main.could-not-drop-table";
    /** Restoring constraints on table ''{0}'' */
    @I18NMessage("Restoring constraints on table ''{0}''")
    public static final String RESTORING_CONSTRAINTS_ON_TABLE = "Messages.Main.restoring-constraints-on-table";
    /** No constraints to restore on table ''{0}'' */
    @I18NMessage("No constraints to restore on table ''{0}''")
    public static final String NO_CONSTRAINTS_TO_RESTORE_ON_TABLE = "Messages.Main.no-constraints-to-restore-on-table";
    /** Restoring indexes on table ''{0}'' */
    @I18NMessage("Restoring indexes on table ''{0}''")
    public static final String RESTORING_INDEXES_ON_TABLE = "Messages.Main.restoring-indexes-on-table";
    /** No indexes to restore on table ''{0}'' */
    @I18NMessage("No indexes to restore on table ''{0}''")
    public static final String NO_INDEXES_TO_RESTORE_ON_TABLE = "Messages.Main.no-indexes-to-restore-on-table";
    /** Restoring triggers on table ''{0}'' */
    @I18NMessage("Restoring triggers on table ''{0}''")
    public static final String RESTORING_TRIGGERS_ON_TABLE = "Messages.Main.restoring-triggers-on-table";
    /** No triggers to restore on table ''{0}'' */
    @I18NMessage("No triggers to restore on table ''{0}''")
    public static final String NO_TRIGGERS_TO_RESTORE_ON_TABLE = "Messages.Main.no-triggers-to-restore-on-table";
    /** Restoring data for table ''{0}'' */
    @I18NMessage("Restoring data for table ''{0}''")
    public static final String RESTORING_DATA_FOR_TABLE = "Messages.Main.restoring-data-for-table";
    /** Dropping existing table ''{0}'' */
    @I18NMessage("Dropping existing table ''{0}''")
    public static final String DROPPING_EXISTING_TABLE = "Messages.Main.dropping-existing-table";
    /** Renaming existing table ''{0}'' to ''{1}'' */
    @I18NMessage("Renaming existing table ''{0}'' to ''{1}''")
    public static final String RENAMING_EXISTING_TABLE_TO = "Messages.Main.renaming-existing-table-to";
    /** Renaming temporary table ''{0}'' to ''{1}'' */
    @I18NMessage("Renaming temporary table ''{0}'' to ''{1}''")
    public static final String RENAMING_TEMPORARY_TABLE_TO = "Messages.Main.renaming-temporary-table-to";
    /** Creating temporary table ''{0}'' */
    @I18NMessage("Creating temporary table ''{0}''")
    public static final String CREATING_TEMPORARY_TABLE = "Messages.Main.creating-temporary-table";
    /** Disabling keys on table ''{0}'' */
    @I18NMessage("Disabling keys on table ''{0}''")
    public static final String DISABLING_KEYS_ON_TABLE = "Messages.Main.disabling-keys-on-table";
    /** Enabling keys on table ''{0}'' */
    @I18NMessage("Enabling keys on table ''{0}''")
    public static final String ENABLING_KEYS_ON_TABLE = "Messages.Main.enabling-keys-on-table";
    /** Disabling constraints on database ''{0}'' */
    @I18NMessage("Disabling constraints on database ''{0}''")
    public static final String DISABLING_CONSTRAINTS_ON_DATABASE = "Messages.Main.disabling-constraints-on-database";
    /** Enabling constraints on database ''{0}'' */
    @I18NMessage("Enabling constraints on database ''{0}''")
    public static final String ENABLING_CONSTRAINTS_ON_DATABASE = "Messages.Main.enabling-constraints-on-database";

    /** databaseConnection to restore from */
    protected DatabaseConnection sourceConnection;

    /** databaseConnection to restore to */
    protected DatabaseConnection destConnection;

    /** The database version */
    protected DatabaseVersion destVersion;

    /** Table instance to work against */
    protected DatabaseTable databaseTable;

    /** Restored database metadata container instance */
    protected RestoredDatabase restoredDatabase;

    /** Flag to denote whether the worker should delete or rename existing objects */
    protected Boolean deleteOldObjects;

    /** Object to save the status of this process in the database */
    protected RestoredTable restoredTable;

    /**
     * Constructs a database restore table worker instance
     */
    protected DatabaseRestoreTableWorker(final TaskExecutionContext taskExecutionContext) {
        /* Establish fields */
        super(taskExecutionContext);
        
        // With the default of true, an existing table is dropped. With false, it is kept under a
        // random name. The field is a boxed Boolean, so setting it to null makes the check in
        // restore() throw a NullPointerException.
        this.deleteOldObjects = true;
    }

    /**
     * Constructs a database restore table worker instance
     */
    protected DatabaseRestoreTableWorker(final TaskExecutionContext taskExecutionContext, final DatabaseConnection sourceConnection, final DatabaseConnection destConnection, final DatabaseVersion destDatabaseVersion, final DatabaseTable seedObject, final RestoredDatabase restoredItem) {
        /* Establish fields */
        this(taskExecutionContext);
        
        // These fields are assigned after this(...) has already set deleteOldObjects, so every
        // worker built through this constructor starts out overwriting.
        this.sourceConnection = sourceConnection;
        this.destConnection = destConnection;
        this.destVersion = destDatabaseVersion;
        this.databaseTable = seedObject;
        this.restoredDatabase = restoredItem;
    }

    /**
     * Contains the job logic for restoring database tables
     */
    @Override
    public void run() throws WorkerException, InterruptedException {
        this.checkInterrupt();

        this.restore();
    }

    /**
     * Restores a table schema and its data to the database
     *
     * @throws InterruptedException if any of the subprocesses is interrupted
     */
    protected void restore() throws WorkerException, InterruptedException {
        // This runs before the status row is saved, so a task cancelled at this point leaves no
        // trace in the database.
        this.checkInterrupt();
        
        /* Create a status tracking object */
        this.restoredTable = new RestoredTable(this.restoredDatabase, this.databaseTable.getName());
        this.restoredTable.setSchema(this.databaseTable.getSchema());
        try {
            // The status row is saved before any schema or data work. A later failure therefore
            // still leaves a record of the attempted table. A persistence failure is raised as an
            // alert through assureAlertErrorWithException instead of being thrown as a
            // PersistenceException.
            EntityManagerFacade.mergePOJO(this.restoredTable);
        } catch (PersistenceException e) {
            this.assureAlertErrorWithException(e, "Alerts.Main.errors-encountered-during-database-restore", "Messages.Main.failed-to-save-database-restore-status");
        }
        
        /* If a table with this name exists, handle it accordingly */
        if (this.exists(this.destConnection, this.databaseTable.getName())) {
            // This decides only the fate of the old table. The restored copy always ends up under
            // the original name.
            if (this.deleteOldObjects) {
                /* Drop the existing table, if necessary */
                this.info(DROPPING_EXISTING_TABLE, this.databaseTable.getName());
                this.delete(this.destConnection, this.databaseTable.getName());
            } else {
                /* Rename the existing table accordingly */
                final String temporaryTableBackupName = UUID.randomUUID().toString().replaceAll("-", "");
                // The backup name is a random UUID with its dashes removed, always 32 hex
                // characters. For example, 123e4567-e89b-12d3-a456-426614174000 becomes
                // 123e4567e89b12d3a456426614174000. Here that name appears only in this log
                // message.
                this.info(RENAMING_EXISTING_TABLE_TO, this.databaseTable.getName(), temporaryTableBackupName);
                this.rename(this.destConnection, this.databaseTable.getName(), temporaryTableBackupName);
            }
        }
        
        // Once the old table is dropped or renamed, its name is free for the rename of the
        // temporary table further down.
        this.checkInterrupt();
        
        /* Disable constraints on the entire database */
        this.info(DISABLING_CONSTRAINTS_ON_DATABASE, this.destConnection.getConnectionInfo().getDatabaseName());
        // Constraints are switched off for the whole database before the table is created and
        // loaded, so that rows whose referenced tables are not yet restored are accepted. They are
        // switched back on only at the very end of this method.
        this.disableConstraints(this.destConnection);

        // The data is loaded under a fresh random name in the same 32-character format. The
        // original name receives the table only after both its schema and its data are in place.
        final String temporaryTableName = UUID.randomUUID().toString().replaceAll("-", "");
        
        this.checkInterrupt();
        
        /* Create the temporary table */
        this.info(CREATING_TEMPORARY_TABLE, temporaryTableName);
        // restoreSchema must create the table under temporaryTableName, not under databaseTable's
        // own name, or the rename below would find no table.
        this.restoreSchema(this.destConnection, this.databaseTable, temporaryTableName);

        this.checkInterrupt();
        
        /* Disable keys on the temporary table */
        this.info(DISABLING_KEYS_ON_TABLE, temporaryTableName);
        // Keys are disabled on the temporary table before the bulk insert and re-enabled near the
        // end of this method, after the indexes are built.
        this.disableKeys(this.destConnection, temporaryTableName);

        this.checkInterrupt();
        
        /* Restore the table's data into the temporary table */
        this.info(RESTORING_DATA_FOR_TABLE, temporaryTableName);
        // Rows are read through sourceConnection and written through destConnection. Only
        // destConnection is used for schema changes.
        this.restoreData(this.sourceConnection, this.destConnection, this.databaseTable, temporaryTableName);

        /* Rename the temporary table accordingly */
        this.checkInterrupt();
        
        this.info(RENAMING_TEMPORARY_TABLE_TO, temporaryTableName, this.databaseTable.getName());
        // This succeeds only because the original name was freed above. If no table existed there,
        // the rename is the first use of the name.
        this.rename(this.destConnection, temporaryTableName, this.databaseTable.getName());
        
        /* If it exists, restore each constraint */
        if (!this.databaseTable.getConstraints().isEmpty()) {
            this.info(RESTORING_CONSTRAINTS_ON_TABLE, this.databaseTable.getName());
            for (final DatabaseTableConstraint constraint : this.databaseTable.getConstraints()) {
                // An interrupt check on each item lets a cancelled task stop partway through the
                // list. Constraints restored before the stop remain in place.
                this.checkInterrupt();
                
                this.restoreConstraint(this.destConnection, constraint, this.databaseTable.getName());
                
                // A tracking row is written only after restoreConstraint returns, so each saved
                // row stands for a constraint that was actually applied.
                final RestoredTableConstraint restoredConstraint = new RestoredTableConstraint(this.restoredTable, constraint.getName(), constraint.getSchema());
                try {
                    EntityManagerFacade.mergePOJO(restoredConstraint);
                } catch (PersistenceException e) {
                    this.assureAlertErrorWithException(e, "Alerts.Main.errors-encountered-during-database-restore", "Messages.Main.failed-to-save-database-restore-status");
                }
            }
        } else {
            this.info(NO_CONSTRAINTS_TO_RESTORE_ON_TABLE, this.databaseTable.getName());
        }
        
        /* If it exists, restore each trigger */
        if (!this.databaseTable.getTriggers().isEmpty()) {
            this.info(RESTORING_TRIGGERS_ON_TABLE, this.databaseTable.getName());
            for (final DatabaseTableTrigger trigger : this.databaseTable.getTriggers()) {
                this.checkInterrupt();
                
                this.restoreTrigger(this.destConnection, trigger, this.databaseTable.getName());

                // The event and timing are recorded together with the name and schema, so the
                // saved status fully describes the trigger.
                final RestoredTableTrigger restoredTrigger = new RestoredTableTrigger(this.restoredTable, trigger.getName(), trigger.getSchema(), trigger.getEvent(), trigger.getTiming());
                try {
                    EntityManagerFacade.mergePOJO(restoredTrigger);
                } catch (PersistenceException e) {
                    this.assureAlertErrorWithException(e, "Alerts.Main.errors-encountered-during-database-restore", "Messages.Main.failed-to-save-database-restore-status");
                }
            }
        } else {
            this.info(NO_TRIGGERS_TO_RESTORE_ON_TABLE, this.databaseTable.getName());
        }
        
        /* If it exists, restore each index */
        if (!this.databaseTable.getIndexes().isEmpty()) {
            this.info(RESTORING_INDEXES_ON_TABLE, this.databaseTable.getName());
            for (final DatabaseTableIndex index : this.databaseTable.getIndexes()) {
                this.checkInterrupt();
                
                this.restoreIndex(this.destConnection, index, this.databaseTable.getName());

                // The column, uniqueness and index type are recorded with the name. Each row is
                // saved only after restoreIndex returns.
                final RestoredTableIndex restoredIndex = new RestoredTableIndex(this.restoredTable, index.getName(), index.getColumnName(), index.getUnique(), index.getIndexType());
                try {
                    EntityManagerFacade.mergePOJO(restoredIndex);
                } catch (PersistenceException e) {
                    this.assureAlertErrorWithException(e, "Alerts.Main.errors-encountered-during-database-restore", "Messages.Main.failed-to-save-database-restore-status");
                }
            }
        } else {
            this.info(NO_INDEXES_TO_RESTORE_ON_TABLE, this.databaseTable.getName());
        }

        /* Enable keys on the restored table */
        this.checkInterrupt();
        
        this.info(ENABLING_KEYS_ON_TABLE, this.databaseTable.getName());
        // Keys are enabled on the final table name, because the temporary name no longer exists
        // after the rename.
        this.enableKeys(this.destConnection, this.databaseTable.getName());

        this.checkInterrupt();
        
        /* Enable constraints on the entire database */
        this.info(ENABLING_CONSTRAINTS_ON_DATABASE, this.destConnection.getConnectionInfo().getDatabaseName());
        // Constraints are enabled for the whole database last, after every object on this table is
        // in place.
        this.enableConstraints(this.destConnection);
    }

    /**
     * Returns null until restore() has run.
     */
    public RestoredTable getRestoredTable() {
        return this.restoredTable;
    }

    /**
     * Checks the given table's existence in the database
     */
    public abstract boolean exists(DatabaseConnection connection, String name) throws InterruptedException, WorkerException;

    /**
     * Renames the given vanilla table name to the provided vanilla table name
     */
    public abstract void rename(DatabaseConnection connection, String oldName, String newName) throws InterruptedException, WorkerException;

    /**
     * Drops the given vanilla table name from the database
     */
    public abstract void delete(DatabaseConnection connection, String tableName) throws InterruptedException, WorkerException;

    /**
     * Restores the table schema to the newly created table name
     */
    public abstract void restoreSchema(DatabaseConnection connection, DatabaseTable databaseTable, String newName) throws InterruptedException, WorkerException;

    /**
     * Disables keys on the restored table in order to speed up data imports
     */
    public abstract void disableKeys(DatabaseConnection connection, String tableName) throws InterruptedException, WorkerException;

    /**
     * Performs the data restore (read data from the backup and insert into the restored table)
     */
    public abstract void restoreData(DatabaseConnection sourceConnection, DatabaseConnection destConnection, DatabaseTable databaseTable, String newName) throws InterruptedException, WorkerException;

    /**
     * Verifies the newly restored table's schema
     */
    public abstract boolean verify(DatabaseTable databaseTable, String newName) throws InterruptedException, WorkerException;

    /**
     * Restores the constraint for the given table name
     */
    public abstract void restoreConstraint(DatabaseConnection connection, DatabaseTableConstraint constraint, String name) throws InterruptedException, WorkerException;

    /**
     * Disables constraints on a database
     */
    public abstract void disableConstraints(DatabaseConnection connection) throws InterruptedException, WorkerException;

    /**
     * Restores the given trigger for the given table name
     */
    public abstract void restoreTrigger(DatabaseConnection connection, DatabaseTableTrigger trigger, String tableName) throws InterruptedException, WorkerException;

    /**
     * Restores the given index for the given table
     */
    public abstract void restoreIndex(DatabaseConnection connection, DatabaseTableIndex index, String tableName) throws InterruptedException, WorkerException;

    /**
     * Enables keys on the restored table
     */
    public abstract void enableKeys(DatabaseConnection connection, String tableName) throws InterruptedException, WorkerException;

    /**
     * Enables constraints on a database
     */
    public abstract void enableConstraints(DatabaseConnection connection) throws InterruptedException, WorkerException;

    /**
     * Locks a table for writing
     */
    public abstract void lock(DatabaseConnection connection, String tableName) throws InterruptedException, WorkerException;

    /**
     * Flushes a table out to disk
     */
    public abstract void flush(DatabaseConnection connection, String tableName) throws InterruptedException, WorkerException;

    /**
     * Unlocks a table for writing
     */
    public abstract void unlock(DatabaseConnection connection, String tableName) throws InterruptedException, WorkerException;
}
