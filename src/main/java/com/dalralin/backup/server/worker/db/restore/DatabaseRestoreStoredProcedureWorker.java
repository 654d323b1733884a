package com.dalralin.backup.server.worker.db.restore;

import com.dalralin.backup.server.db.DatabaseConnection;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseStoredProcedure;
import com.dalralin.backup.server.om.pojo.RestoredStoredProcedure;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;
import com.dalralin.backup.server.worker.BaseWorker;
import com.dalralin.backup.server.worker.WorkerException;

import mazz.i18n.annotation.I18NMessage;

/**
 * Abstract restore worker for a single stored procedure. Subclasses supply the database-specific
 * exists, delete and restore statements, and restore() fixes their order: drop any procedure with
 * the same name, then create it from the saved definition.
 */
public abstract class DatabaseRestoreStoredProcedureWorker extends BaseWorker {
    /** Dropping existing stored procedure ''{0}'' */
    @I18NMessage("Dropping existing stored procedure ''{0}''")
    public static final String DROPPING_EXISTING_STORED_PROCEDURE = "Messages.Main.dropping-existing-stored-procedure";
    /** Restoring schema for stored procedure ''{0}'' */
    @I18NMessage("Restoring schema for stored procedure ''{0}''")
    public static final String RESTORING_SCHEMA_FOR_STORED_PROCEDURE = "Messages.Main.restoring-schema-for-stored-procedure";

    /** databaseConnection */
    protected DatabaseConnection connection;
    
    /** Stored procedure instance to restore */
    protected DatabaseStoredProcedure databaseStoredProcedure;

    /** Flag to denote whether the worker should delete or rename existing objects */
    protected boolean deleteOldObjects;

    /** Object to save the status of this process in the database */
    protected RestoredStoredProcedure restoredStoredProcedure;

    /**
     * Constructs a stored procedure restore worker
     */
    public DatabaseRestoreStoredProcedureWorker(final TaskExecutionContext taskExecutionContext, final DatabaseConnection connection, final DatabaseStoredProcedure seedObject) {
        // The connection and procedure are stored as given, and restore() reads both without a
        // null check, so a null here only fails once the worker runs.
        super(taskExecutionContext);

        /* Assign default fields */
        this.deleteOldObjects = true;
        // Defaults to overwriting existing objects. The field is protected, so a subclass can
        // change it before run() is called.
        this.connection = connection;
        this.databaseStoredProcedure = seedObject;
    }

    /**
     * Contains the job logic for restoring database stored procedures
     */
    @Override
    public void run() throws WorkerException, InterruptedException {
        // Stops a cancelled task before any tracking object is created or any statement is sent to
        // the database.
        this.checkInterrupt();

        this.restore();
    }

    /**
     * Restores the stored procedure
     */
    public void restore() throws WorkerException, InterruptedException {
        // restore() is public and can be called without run(), so it checks for interruption
        // itself.
        this.checkInterrupt();
        
        /* Initialize a status tracking object */
        this.restoredStoredProcedure = new RestoredStoredProcedure(this.databaseStoredProcedure.getName(), this.databaseStoredProcedure.getProcedure());

        /* Delete stored procedure from database, if necessary */
        if (this.exists(this.connection, this.databaseStoredProcedure.getName())) {
            // Only a procedure that already exists is dropped, so the create step below can reuse
            // the original name. No copy of the dropped procedure is kept.
            this.info(DROPPING_EXISTING_STORED_PROCEDURE, this.databaseStoredProcedure.getName());
            this.delete(this.connection, this.databaseStoredProcedure.getName());
        }

        /* Restore the stored procedure schema to the database */
        this.info(RESTORING_SCHEMA_FOR_STORED_PROCEDURE, this.databaseStoredProcedure.getName());
        // The tracking object built above is not persisted here. Callers read it through
        // getRestoredStoredProcedure().
        this.restore(this.connection, this.databaseStoredProcedure);
    }

    /**
     * Returns null until restore() has run, or whatever setRestoredStoredProcedure last stored.
     */
    public RestoredStoredProcedure getRestoredStoredProcedure() {
        return this.restoredStoredProcedure;
    }

    public void setRestoredStoredProcedure(final RestoredStoredProcedure restoredStoredProcedure) {
        this.restoredStoredProcedure = restoredStoredProcedure;
    }

    /**
     * Checks the existence of the stored procedure
     */
    public abstract boolean exists(DatabaseConnection connection, String name) throws InterruptedException, WorkerException;

    /**
     * Deletes the stored procedure from the database
     */
    public abstract void delete(DatabaseConnection connection, String name) throws InterruptedException, WorkerException;

    /**
     * Renames the existing stored procedure in case we are not overwriting database objects
     */
    public abstract void rename(DatabaseConnection connection, String oldName, String newName) throws InterruptedException, WorkerException;
    
    /**
     * Restores the stored procedure schema back into the database
     */
    public abstract void restore(DatabaseConnection connection, DatabaseStoredProcedure databaseStoredProcedure) throws InterruptedException, WorkerException;

    /**
     * Verifies the newly created stored procedure's schema
     */
    public abstract boolean verify(DatabaseStoredProcedure dsp, String newName) throws InterruptedException, WorkerException;
}
