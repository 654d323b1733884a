/*
 * Restores a list of MySQL tables one after another, moving each through a temporary MySQL
 * instance into the destination database. run builds one connection to the temporary instance from
 * the tempInstance settings, then for each table runs a MySQLRestoreTableWorker with that
 * connection as source and destConnection as destination. Each returned RestoredTable is added to
 * restoredTables and saved, and a failed table clears allTablesSuccessful without stopping the
 * rest.
 */
package com.dalralin.backup.server.worker.db.restore.mysql;

import com.dalralin.backup.server.db.DatabaseConnection;
import com.dalralin.backup.server.db.DatabaseConnectionFactory;
import com.dalralin.backup.server.db.info.DatabaseVersion;
import com.dalralin.backup.server.db.mysql.MySQLDatabaseConnectionInfo;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseTable;
import com.dalralin.backup.server.net.MasterProto;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.PersistenceException;
import com.dalralin.backup.server.om.pojo.RestoredDatabase;
import com.dalralin.backup.server.om.pojo.RestoredTable;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;
import com.dalralin.backup.server.task.BaseTask;
import com.dalralin.backup.server.worker.AgentChannel;
import com.dalralin.backup.server.worker.AgentWorkerException;
import com.dalralin.backup.server.worker.IAgentWorker;
import com.dalralin.backup.server.worker.WorkerException;
import com.dalralin.backup.server.worker.db.restore.DatabaseRestoreTablesWorker;

import java.util.List;

public class MySQLRestoreTablesWorker extends DatabaseRestoreTablesWorker{
	/**
	 * Destination database connection configuration
	 */
	protected DatabaseConnection destConnection;
	/**
	 * The version of the destination database instance
	 */
	protected DatabaseVersion destVersion;
	/**
	 * Table metadata to restore
	 */
	protected List<DatabaseTable> tables;

	/**
	 * Parent object of the restored tables
	 */
    protected RestoredDatabase restoredDatabase;

	/**
	 * Used to configure the temporary instance which is used for the data transfer of the tables
	 */
	protected String tempInstanceHostname;
	protected String tempInstanceUsername;
	protected String tempInstancePassword;
	protected Integer tempInstancePortNumber;
	protected String tempInstanceBaseDir;
	protected String tempInstanceDataDir;
	protected String tempInstanceTempDir;

	/**
	 * Leaves destConnection, destVersion, tables and restoredDatabase null, yet run iterates
	 * tables and getTempInstanceConnection reads destConnection.
	 */
	public MySQLRestoreTablesWorker(TaskExecutionContext ctx, AgentChannel channel){
		super(ctx, channel);
	}
	public MySQLRestoreTablesWorker(TaskExecutionContext ctx,
											  AgentChannel channel,
                                     DatabaseConnection destConnection,
											  DatabaseVersion destVersion,
											  List<DatabaseTable> tables,
                                     RestoredDatabase restoredDatabase){
		super(ctx, channel);
		this.destConnection = destConnection;
		this.destVersion = destVersion;
		this.tables = tables;
		this.restoredDatabase = restoredDatabase;
	}

	@Override
	public void acceptMessage(MasterProto.MasterMessage msg) throws AgentWorkerException,
			InterruptedException {
	}
	

	@Override
	public void fire() throws AgentWorkerException, InterruptedException {
	}

	@Override
	public IAgentWorker.WorkerState getWorkerState() {
		return null;
	}

	@Override
	public boolean requiresAuthentication() {
		return true;
	}


	public String getTempInstanceHostname() {
		return tempInstanceHostname;
	}
	public void setTempInstanceHostname(String tempInstanceHostname) {
		this.tempInstanceHostname = tempInstanceHostname;
	}
	public String getTempInstanceUsername() {
		return tempInstanceUsername;
	}
	public void setTempInstanceUsername(String tempInstanceUsername) {
		this.tempInstanceUsername = tempInstanceUsername;
	}
	public String getTempInstancePassword() {
		return tempInstancePassword;
	}
	public void setTempInstancePassword(String tempInstancePassword) {
		this.tempInstancePassword = tempInstancePassword;
	}
	public Integer getTempInstancePortNumber() {
		return tempInstancePortNumber;
	}
	public void setTempInstancePortNumber(Integer tempInstancePortNumber) {
		this.tempInstancePortNumber = tempInstancePortNumber;
	}
	public String getTempInstanceBaseDir() {
		return tempInstanceBaseDir;
	}
	public void setTempInstanceBaseDir(String tempInstanceBaseDir) {
		this.tempInstanceBaseDir = tempInstanceBaseDir;
	}
	public String getTempInstanceDataDir() {
		return tempInstanceDataDir;
	}
	public void setTempInstanceDataDir(String tempInstanceDataDir) {
		this.tempInstanceDataDir = tempInstanceDataDir;
	}


	/**
	 * The boolean if all tables were restored or not
	 */
	protected Boolean allTablesSuccessful = true;
	/**
	 * Starts true and run only ever sets it false, so one failed table keeps it false for this
	 * worker's lifetime.
	 */
	@Override
	public Boolean getAllTablesSuccessful() {
		return allTablesSuccessful;
	}

	/**
	 * Only WorkerException is caught per table; an InterruptedException or runtime exception
	 * leaves run, though the finally block still records that table first.
	 */
	@Override
	public void run() throws AgentWorkerException, InterruptedException {
		MySQLInstanceSetupWorker.MySQLInstanceSetupSpec setupSpec = new MySQLInstanceSetupWorker.MySQLInstanceSetupSpec();
		setupSpec.setBaseDir(tempInstanceBaseDir);
		setupSpec.setDataDir(tempInstanceDataDir);
		setupSpec.setHostname(tempInstanceHostname);
		setupSpec.setPassword(tempInstancePassword);
		setupSpec.setPortNumber(tempInstancePortNumber);
		setupSpec.setTempDir(tempInstanceDataDir);
		setupSpec.setUsername(tempInstanceUsername);

		// Shared by every table worker; restoreData opens it if it is not connected, and later
		// tables reuse it.
		DatabaseConnection instanceConnection = getTempInstanceConnection();
		for(DatabaseTable table : tables){
			MySQLRestoreTableWorker worker = new MySQLRestoreTableWorker(ctx,
					instanceConnection,
					destConnection,
					destVersion,
					table,
                    restoredDatabase);
			RestoredTable restoredTable = null;
			boolean successful = false;
			try {
				worker.run();
				restoredTable = worker.getRestoredTable();
				successful = true;
			} catch (WorkerException e) {
				// The failed worker's RestoredTable is kept so its partial row count is saved with
				// the error.
				restoredTable = worker.getRestoredTable();
				// Raises the task alert and a message naming the table and its database; the
				// returned alert and new log messages go onto this table's record.
				BaseTask.AppendedAlertData ad = assureAlertErrorWithException(e, "Errors.Main.one-or-more-database-children-failed-to-restore", "Errors.Main.failed-to-restore-table-in-database", table.getName(), table.getDatabase().getName());
                restoredTable.setAlert(ad.getAlert());
				restoredTable.setErrorLogMessages(ad.getNewLogMessages());
			} finally {
				// successful is set only after run and getRestoredTable both complete, so any
				// exception counts as a failure.
				if (!successful) {
					allTablesSuccessful = false;
				}

				// A null result is neither listed nor saved, but still counts as a failure.
				if (restoredTable != null) {
 					restoredTables.add(restoredTable);
					restoredTable.setSuccessful(successful);

					try {
						// A failed save only raises an alert; the entry stays in restoredTables
						// and the loop continues.
						EntityManagerFacade.mergePOJO(restoredTable);
					} catch (PersistenceException e) {
						assureAlertErrorWithException(e, "Alerts.Main.errors-encountered-during-database-restore", "Messages.Main.failed-to-save-database-restore-status");
					}
				}
			}

		}
	}

	/**
	 * Host, port, user and password come from the temporary instance settings, while the database
	 * name is copied from destConnection, so tables are read from a database of the same name on
	 * the temporary instance.
	 */
	protected DatabaseConnection getTempInstanceConnection(){
		MySQLDatabaseConnectionInfo ci = new MySQLDatabaseConnectionInfo();
		ci.setHostName(tempInstanceHostname);
		ci.setPassword(tempInstancePassword);
		ci.setPort(tempInstancePortNumber);
		ci.setUserName(tempInstanceUsername);
		ci.setDatabaseName(destConnection.getConnectionInfo().getDatabaseName());
		return DatabaseConnectionFactory.getDatabaseConnection(ci);
	}

}
