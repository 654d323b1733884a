/*
 * Runs database instance discovery against the host of a supplied connection as a worker task. run
 * reports a running status naming the host, asks a factory for a discovery object suited to the
 * connection, and runs its discovery. Discovery failures are rethrown as WorkerException carrying
 * a message key. The discovery object stays in a field, so callers can read its results through
 * getInstanceDiscovery after run. Whether discovery succeeds or throws, the JDBC connection held
 * by the discovery object is closed if it is still open.
 */
package com.dalralin.backup.server.worker.db;

import com.dalralin.backup.server.db.DatabaseConnection;
import com.dalralin.backup.server.db.DatabaseInstanceException;
import com.dalralin.backup.server.db.discovery.InstanceDiscovery;
import com.dalralin.backup.server.db.discovery.InstanceDiscoveryFactory;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;
import com.dalralin.backup.server.worker.BaseWorker;
import com.dalralin.backup.server.worker.WorkerException;

import java.sql.Connection;
import java.sql.SQLException;

import mazz.i18n.annotation.I18NMessage;

public class DatabaseInstanceDiscoveryWorker extends BaseWorker {
	/**
	 *  Repository Key: Errors.Main.failed-to-connect-to-remote-database-server
	 */
	@I18NMessage(value = "Failed to connect to remote database server")
	public static final String FAILED_TO_CONNECT_TO_REMOTE_DATABASE_SERVER = "Errors.Main.failed-to-connect-to-remote-database-server";
	
	/**
	 *  Repository Key: Errors.Main.failed-to-read-database-instance-details-from-server
	 */
	@I18NMessage(value = "Failed to read database instance details from server")
	public static final String FAILED_TO_READ_DATABASE_INSTANCE_DETAILS_FROM_SERVER = "Errors.Main.failed-to-read-database-instance-details-from-server";

	/**
	 *  Repository Key: Alerts.Main.errors-encountered-discovering-databases
	 */
	@I18NMessage(value = "Errors encountered discovering databases")
	public static final String ERRORS_ENCOUNTERED_DISCOVERING_DATABASES = "Alerts.Main.errors-encountered-discovering-databases";
	
	/**
	 *  Repository Key: Messages.Main.performing-database-discovery-on-host
	 */
	@I18NMessage(value = "Performing database discovery on host ''{0}''")
	public static final String PERFORMING_DATABASE_DISCOVERY_ON_HOST = "Messages.Main.performing-database-discovery-on-host";

	/**
	 *  Repository Key: Errors.Main.failed-to-disconnect-from-database-instance
	 */
	@I18NMessage(value = "Failed to disconnect from database instance")
	public static final String FAILED_TO_DISCONNECT_FROM_DATABASE_INSTANCE = "Errors.Main.failed-to-disconnect-from-database-instance";

	/**
	 * Supplied at construction; run uses it to name the host and to choose a discovery
	 * implementation.
	 */
	protected transient DatabaseConnection connection;
	/**
	 * Null until run reaches the factory call, so getInstanceDiscovery returns null before then.
	 */
	protected transient InstanceDiscovery instanceDiscovery;
	
	/**
	 * @param context
	 * @param connection
	 */
	public DatabaseInstanceDiscoveryWorker(TaskExecutionContext context, DatabaseConnection connection) {
		super(context);
		this.connection = connection;
	}
	
	/**
	 * @return the instanceDiscovery
	 */
	public InstanceDiscovery getInstanceDiscovery() {
		return instanceDiscovery;
	}

	/* (non-Javadoc)
	 * @see com.dalralin.backup.server.worker.BaseWorker#run()
	 */
	@Override
	public void run() throws WorkerException, InterruptedException {
		// Interrupt checks come before and after the status update, so a cancelled task can stop
		// before discovery starts.
		checkInterrupt();
		
		setRunningStatus(PERFORMING_DATABASE_DISCOVERY_ON_HOST, connection.getConnectionInfo().getHostName());
		
		checkInterrupt();
		
		// Assigned before the try so the finally block can reach the connection held by this
		// object.
		instanceDiscovery = InstanceDiscoveryFactory.getInstanceDiscovery(connection);
		
		try {
			instanceDiscovery.discover();
		} catch (DatabaseInstanceException e) {
			// The finally block still runs after this throw, so the connection is closed on
			// failure too.
			throw new WorkerException(e, FAILED_TO_READ_DATABASE_INSTANCE_DETAILS_FROM_SERVER);
		} finally {
			
			// Both the wrapper and its JDBC connection are null-checked, so cleanup does not fail
			// when no JDBC connection exists.
			if(instanceDiscovery.getConnection() != null && instanceDiscovery.getConnection().getConnection() != null) {
				// This local shadows the field: from here on, connection means the JDBC
				// Connection, not the DatabaseConnection.
				Connection connection = instanceDiscovery.getConnection().getConnection();
						
				try {
					// Skips the close call when the connection is already closed.
					if(!connection.isClosed()) {
						connection.close();
					}
				} catch (SQLException e) {
					// A close failure gets its own message key, separate from discovery errors.
					throw new WorkerException(e, FAILED_TO_DISCONNECT_FROM_DATABASE_INSTANCE);
				} 
			}
		}
	}

}
