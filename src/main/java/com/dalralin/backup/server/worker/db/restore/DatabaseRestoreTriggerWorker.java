package com.dalralin.backup.server.worker.db.restore;

import com.dalralin.backup.server.db.DatabaseConnection;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseTableTrigger;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;
import com.dalralin.backup.server.worker.BaseWorker;
import com.dalralin.backup.server.worker.WorkerException;

import mazz.i18n.annotation.I18NMessage;

/**
 * Abstract restore worker for a single trigger. Subclasses supply the database-specific
 * statements, and restore() drops any same-named trigger before recreating it on the chosen table.
 */
public abstract class DatabaseRestoreTriggerWorker extends BaseWorker {
    /** Deleting existing trigger ''{0}'' */
    @I18NMessage("Deleting existing trigger ''{0}''")
    public static final String DELETING_EXISTING_TRIGGER = "Messages.Main.deleting-existing-trigger";
    /** Restoring schema for trigger ''{0}'' */
    @I18NMessage("Restoring schema for trigger ''{0}''")
    public static final String RESTORING_SCHEMA_FOR_TRIGGER = "Messages.Main.restoring-schema-for-trigger";

    /** databaseConnection */
    protected DatabaseConnection connection;
    
    /** Trigger instance to restore */
    protected DatabaseTableTrigger trigger;

    /** Table name to restore the trigger onto instead of the trigger's own table, if set */
    protected String tempTableName;

    /** Flag to denote whether the worker should delete or rename existing objects */
    protected boolean deleteOldObjects;

    /**
     * Constructs a trigger restore worker
     */
    public DatabaseRestoreTriggerWorker(final TaskExecutionContext taskExecutionContext, final DatabaseConnection connection, final DatabaseTableTrigger seedObject) {
        super(taskExecutionContext);

        /* Assign default fields */
        this.deleteOldObjects = true;
        
        // Stored as given. restore() later calls getName() and getTable() on the trigger without
        // any null check.
        this.connection = connection;
        this.trigger = seedObject;
    }

    public String getTempTableName() {
        return this.tempTableName;
    }

    /**
     * Set this before run() to attach the trigger to another table. When it is null, the trigger's
     * own table is used.
     */
    public void setTempTableName(final String tempTableName) {
        this.tempTableName = tempTableName;
    }

    /**
     * Contains the job logic for restoring database triggers
     */
    @Override
    public void run() throws WorkerException, InterruptedException {
        // Unlike the other workers, run() does no interrupt check of its own, because restore()
        // checks first.
        this.restore();
    }

    /**
     * Restores the trigger
     */
    public void restore() throws InterruptedException, WorkerException {
        this.checkInterrupt();
        
        /* Delete trigger from database, if necessary */
        if (this.exists(this.connection, this.trigger.getName())) {
            // An existing trigger is dropped without keeping a copy, so its name is free for the
            // create step below.
            this.info(DELETING_EXISTING_TRIGGER, this.trigger.getName());
            this.delete(this.connection, this.trigger.getName());
        }

        /* Restore the trigger schema to the database */
        this.checkInterrupt();
        
        this.info(RESTORING_SCHEMA_FOR_TRIGGER, this.trigger.getName());
        // The target table is tempTableName when set, otherwise the name of the trigger's own
        // table. The parameter declared as newName receives that table name.
        this.restore(this.connection, this.tempTableName != null ? this.tempTableName : this.trigger.getTable().getName(), this.trigger);
    }

    /**
     * Checks the existence of the trigger
     */
    public abstract boolean exists(DatabaseConnection connection, String name) throws InterruptedException, WorkerException;

    /**
     * Deletes the trigger from the database
     */
    public abstract void delete(DatabaseConnection connection, String name) throws InterruptedException, WorkerException;

    /**
     * Renames the existing trigger in case we are not overwriting database objects
     */
    public abstract void rename(DatabaseConnection connection, String oldName, String newName) throws InterruptedException, WorkerException;
    
    /**
     * Restores the trigger schema back into the database
     */
    public abstract void restore(DatabaseConnection connection, String newName, DatabaseTableTrigger trigger) throws InterruptedException, WorkerException;
}
