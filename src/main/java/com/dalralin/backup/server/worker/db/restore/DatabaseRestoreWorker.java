/*
 * Prepares the target database before a restore. run checks whether the named database exists,
 * drops and recreates it when it exists and dropExisting is set, creates it when it is missing,
 * and leaves an existing database alone when dropExisting is false. Subclasses supply exists,
 * delete and createDatabase for a particular engine.
 */
package com.dalralin.backup.server.worker.db.restore;

import com.dalralin.backup.server.db.DatabaseConnection;
import com.dalralin.backup.server.disksafe.metadata.entity.db.Database;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;
import com.dalralin.backup.server.worker.BaseWorker;
import com.dalralin.backup.server.worker.WorkerException;

public abstract class DatabaseRestoreWorker extends BaseWorker {

	protected DatabaseConnection connection;
	protected Database database;
	protected Boolean dropExisting;
	
	
	public DatabaseRestoreWorker(TaskExecutionContext context) {
		super(context);
	}
	
	/**
	 * The connection, database and drop flag are all read by run, so this constructor is the one
	 * that leaves the worker ready to run.
	 */
	public DatabaseRestoreWorker(TaskExecutionContext context, DatabaseConnection connection, Database database
			, boolean dropExisting) {
		this(context);
		
		this.connection = connection;
		this.database = database;
		this.dropExisting = dropExisting;
	}
	
	@Override
	public void run() throws WorkerException, InterruptedException {
		boolean exists = exists(this.connection, this.database.getName());
				
		// Creating again straight after the drop means that whenever run returns normally, a
		// database of that name is present for later restore steps.
		if(exists && this.dropExisting) {
			delete(this.connection, this.database.getName());
			createDatabase(this.connection, this.database.getName());
		}else if(!exists){
			createDatabase(this.connection, this.database.getName());			
		}		
	}

	protected abstract void delete(DatabaseConnection connection, String name) throws InterruptedException, WorkerException;

	protected abstract void createDatabase(DatabaseConnection connection, String name) throws InterruptedException, WorkerException;

	protected abstract boolean exists(DatabaseConnection connection, String name) throws InterruptedException, WorkerException;

}
