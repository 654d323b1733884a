package com.dalralin.backup.server.worker.db.restore;

import com.dalralin.backup.server.db.DatabaseConnection;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseView;
import com.dalralin.backup.server.om.pojo.RestoredView;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;
import com.dalralin.backup.server.worker.BaseWorker;
import com.dalralin.backup.server.worker.WorkerException;

import java.util.UUID;

import mazz.i18n.annotation.I18NMessage;

/**
 * Abstract restore worker for a single view. Subclasses supply the database-specific statements,
 * and restore() either drops or renames an existing view of the same name before recreating it.
 */
public abstract class DatabaseRestoreViewWorker extends BaseWorker {
    /** Dropping existing view ''{0}'' */
    @I18NMessage("Dropping existing view ''{0}''")
    public static final String DROPPING_EXISTING_VIEW = "Messages.Main.dropping-existing-view";
    /** Renaming existing view ''{0}'' to ''{1}'' */
    @I18NMessage("Renaming existing view ''{0}'' to ''{1}''")
    public static final String RENAMING_EXISTING_VIEW_TO = "Messages.Main.renaming-existing-view-to";
    /** Restoring schema for view ''{0}'' */
    @I18NMessage("Restoring schema for view ''{0}''")
    public static final String RESTORING_SCHEMA_FOR_VIEW = "Messages.Main.restoring-schema-for-view";

    /** databaseConnection */
    protected DatabaseConnection connection;
    
    /** View instance to restore */
    protected DatabaseView databaseView;

    /** Flag to denote whether the worker should delete or rename existing objects */
    protected boolean deleteOldObjects;

    /** Object to save the status of this process in the database */
    protected RestoredView restoredView;

    /**
     * Constructs a view restore worker
     */
    public DatabaseRestoreViewWorker(final TaskExecutionContext taskExecutionContext, final DatabaseConnection connection, final DatabaseView seedObject) {
        super(taskExecutionContext);

        /* Assign default fields */
        this.deleteOldObjects = true;
        
        // Stored as given. restore() reads the view's name and schema without any null check.
        this.connection = connection;
        this.databaseView = seedObject;
    }
    
    /**
     * Contains the job logic for restoring database views
     */
    @Override
    public void run() throws WorkerException, InterruptedException {
        // There is no interrupt check here, because restore() checks first.
        this.restore();
    }
    
    /**
     * Restores a view
     * 
     * @throws InterruptedException
     * @throws WorkerException 
     */
    public void restore() throws InterruptedException, WorkerException {
        this.checkInterrupt();

        /* Create a view instance so we can track restore status */
        this.restoredView = new RestoredView(this.databaseView.getName(), this.databaseView.getSchema());
        
        // The drop-or-rename decision applies only when a view with this name already exists.
        // Otherwise the view is created directly.
        if (this.exists(this.connection, this.databaseView.getName())) {
            /* If it does, determine whether to drop or rename the original view */
            if (this.deleteOldObjects) {
                /* Drop the existing view, if necessary */
                this.checkInterrupt();
                
                // With deleteOldObjects set, the old view is dropped and nothing of it is kept.
                this.info(DROPPING_EXISTING_VIEW, this.databaseView.getName());
                this.delete(this.connection, this.databaseView.getName());
            }
            else {
                /* Rename the existing view accordingly */
                this.checkInterrupt();
                
                // A random UUID with its dashes removed always gives a 32-character hex name. For
                // example, 123e4567-e89b-12d3-a456-426614174000 becomes
                // 123e4567e89b12d3a456426614174000.
                final String temporaryViewBackupName = UUID.randomUUID().toString().replaceAll("-", "");
                this.info(RENAMING_EXISTING_VIEW_TO, this.databaseView.getName(), temporaryViewBackupName);
                // The old view stays in the database under the backup name. That name is written
                // to restoredView so the kept view can be located afterwards.
                this.rename(this.connection, this.databaseView.getName(), temporaryViewBackupName);
                
                /* Save the old view's name */
                this.restoredView.setSavedViewName(temporaryViewBackupName);
            }
        }
        
        this.checkInterrupt();
            
        /* Restore the view schema to the database */
        this.info(RESTORING_SCHEMA_FOR_VIEW, this.databaseView.getName());
        // The view is created under its original name, which only works because any existing view
        // was dropped or renamed above.
        this.restore(this.connection, this.databaseView);
    }
    
    /**
     * @return the restoredView
     */
    public RestoredView getRestoredView() {
        // Returns null until restore() has run.
        return this.restoredView;
    }

    /**
     * @param restoredView the restoredView to set
     */
    public void setRestoredView(final RestoredView restoredView) {
        // restore() creates a new RestoredView every time it runs, so a value set here before a
        // restore is replaced.
        this.restoredView = restoredView;
    }

    /**
     * Checks the given view's existence in the database
     */
    public abstract boolean exists(DatabaseConnection connection, String name) throws InterruptedException, WorkerException;
    
    /**
     * Renames the given vanilla view name to the provided vanilla view name
     */
    public abstract void rename(DatabaseConnection connection, String oldName, String newName) throws InterruptedException, WorkerException;

    /**
     * Drops the given vanilla view name from the database
     */
    public abstract void delete(DatabaseConnection connection, String viewName) throws InterruptedException, WorkerException;

    /**
     * Verifies the newly restored view's schema
     */
    public abstract boolean verify(DatabaseView databaseView, String newName) throws InterruptedException, WorkerException;

    /**
     * Restores the view schema to the newly created view name
     */
    public abstract void restore(DatabaseConnection connection, DatabaseView savedView) throws InterruptedException, WorkerException;
}
