package com.dalralin.backup.server.worker.db;

import com.dalralin.backup.server.db.DatabaseConnection;
import com.dalralin.backup.server.db.DatabaseInstanceException;
import com.dalralin.backup.server.db.discovery.DatabaseDiscovery;
import com.dalralin.backup.server.db.discovery.StoredProcedureDiscovery;
import com.dalralin.backup.server.db.discovery.TableDiscovery;
import com.dalralin.backup.server.db.discovery.ViewDiscovery;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;
import com.dalralin.backup.server.worker.BaseWorker;
import com.dalralin.backup.server.worker.WorkerException;

import java.sql.Connection;
import java.sql.SQLException;

import mazz.i18n.annotation.I18NMessage;

/**
 * Discovers one database: first its own details, then, when fullDiscovery is set, each table,
 * stored procedure and view in that order. The JDBC connection held by the discovery is closed
 * when run ends, whether it succeeds, fails or returns early.
 */
public class DatabaseDiscoveryWorker extends BaseWorker {
	/**
	 *  Repository Key: Messages.Main.performing-database-discovery-on-database
	 */
	@I18NMessage(value = "Performing database discovery on database ''{0}''")
	public static final String PERFORMING_DATABASE_DISCOVERY_ON_DATABASE = "Messages.Main.performing-database-discovery-on-database";

	/**
	 *  Repository Key: Errors.Main.failed-to-read-database-details-for-database
	 */
	@I18NMessage(value = "Failed to read database details for database ''{0}''")
	public static final String FAILED_TO_READ_DATABASE_DETAILS_FOR_DATABASE = "Errors.Main.failed-to-read-database-details-for-database";

	/**
	 *  Repository Key: Messages.Main.performing-table-discovery-on-database
	 */
	@I18NMessage(value = "Performing table discovery on database ''{0}''")
	public static final String PERFORMING_TABLE_DISCOVERY_ON_DATABASE = "Messages.Main.performing-table-discovery-on-database";

	/**
	 *  Repository Key: Messages.Main.reading-details-for-table-in-database
	 */
	@I18NMessage(value = "Reading details for table ''{0}'' in database ''{1}''")
	public static final String READING_DETAILS_FOR_TABLE_IN_DATABASE = "Messages.Main.reading-details-for-table-in-database";

	/**
	 *  Repository Key: Errors.Main.failed-to-read-table-details-for-table-in-database
	 */
	@I18NMessage(value = "Failed to read table details for table ''{0}'' in database ''{1}''")
	public static final String FAILED_TO_READ_TABLE_DETAILS_FOR_TABLE_IN_DATABASE = "Errors.Main.failed-to-read-table-details-for-table-in-database";
	
	/**
	 *  Repository Key: Messages.Main.performing-stored-procedure-discovery-on-database
	 */
	@I18NMessage(value = "Performing stored procedure discovery on database ''{0}''")
	public static final String PERFORMING_STORED_PROCEDURE_DISCOVERY_ON_DATABASE = "Messages.Main.performing-stored-procedure-discovery-on-database";

	/**
	 *  Repository Key: Messages.Main.reading-details-for-stored-procedure-in-database
	 */
	@I18NMessage(value = "Reading details for stored procedure ''{0}'' in database ''{1}''")
	public static final String READING_DETAILS_FOR_STORED_PROCEDURE_IN_DATABASE = "Messages.Main.reading-details-for-stored-procedure-in-database";

	/**
	 *  Repository Key: Errors.Main.failed-to-read-stored-procedure-details-for-stored-procedure-in-database
	 */
	@I18NMessage(value = "Failed to read stored procedure details for stored procedure ''{0}'' in database ''{1}''")
	public static final String FAILED_TO_READ_STORED_PROCEDURE_DETAILS_FOR_STORED_PROCEDURE_IN_DATABASE = "Errors.Main.failed-to-read-stored-procedure-details-for-stored-procedure-in-database";
	

	/**
	 *  Repository Key: Messages.Main.performing-view-discovery-on-database
	 */
	@I18NMessage(value = "Performing view discovery on database ''{0}''")
	public static final String PERFORMING_VIEW_DISCOVERY_ON_DATABASE = "Messages.Main.performing-view-discovery-on-database";

	/**
	 *  Repository Key: Messages.Main.reading-details-for-view-in-database
	 */
	@I18NMessage(value = "Reading details for view ''{0}'' in database ''{1}''")
	public static final String READING_DETAILS_FOR_VIEW_IN_DATABASE = "Messages.Main.reading-details-for-view-in-database";

	/**
	 *  Repository Key: Errors.Main.failed-to-read-view-details-for-view-in-database
	 */
	@I18NMessage(value = "Failed to read view details for view ''{0}'' in database ''{1}''")
	public static final String FAILED_TO_READ_VIEW_DETAILS_FOR_VIEW_IN_DATABASE = "Errors.Main.failed-to-read-view-details-for-view-in-database";
	
	/**
	 *  Repository Key: Errors.Main.failed-to-disconnect-from-database
	 */
	@I18NMessage(value = "Failed to disconnect from database")
	public static final String FAILED_TO_DISCONNECT_FROM_DATABASE = "Errors.Main.failed-to-disconnect-from-database";


	/**
	 * Defaults to true, so the three-argument constructor performs the full discovery.
	 */
	protected transient boolean fullDiscovery = true;
	protected transient DatabaseConnection connection;
	protected transient DatabaseDiscovery discovery;
	
	/**
	 * @param context
	 * @param connection
	 * @param discovery
	 */
	public DatabaseDiscoveryWorker(TaskExecutionContext context, DatabaseConnection connection, DatabaseDiscovery discovery) {
		super(context);
		this.connection = connection;
		this.discovery = discovery;
	}

	/**
	 * @param context
	 * @param connection
	 * @param discovery
	 * @param fullDiscovery
	 */
	public DatabaseDiscoveryWorker(TaskExecutionContext context, DatabaseConnection connection, DatabaseDiscovery discovery, boolean fullDiscovery) {
		// Delegates first so the flag is set after the connection and discovery fields.
		this(context, connection, discovery);
		this.fullDiscovery = fullDiscovery;
	}
	
	/**
	 * @return the discovery
	 */
	public DatabaseDiscovery getDatabaseDiscovery() {
		return discovery;
	}
	
	/* (non-Javadoc)
	 * @see com.dalralin.backup.server.worker.BaseWorker#run()
	 */
	@Override
	public void run() throws WorkerException, InterruptedException {
		checkInterrupt();
		
		setRunningStatus(PERFORMING_DATABASE_DISCOVERY_ON_DATABASE, discovery.getName());
		
		try {
			try {
				// Read the database details
				discovery.discover();
			} catch (DatabaseInstanceException e) {
				throw new WorkerException(e, FAILED_TO_READ_DATABASE_DETAILS_FOR_DATABASE, discovery.getName());
			}
			
			// If we are not doing a full discovery, stop at this point
			if(!fullDiscovery) {
				// Returning here still runs the finally block below, so a details-only discovery
				// also closes the connection.
				return;
			}
			
			checkInterrupt();
			
			// Perform table discovery
			setRunningStatus(PERFORMING_TABLE_DISCOVERY_ON_DATABASE, discovery.getName());
			
			// An empty table list skips straight to stored procedures; the phase status message is
			// still set.
			for(TableDiscovery tableDiscovery: discovery.getTables()) {
				// Interrupts are checked before each object, so a cancel takes effect between
				// tables rather than only between phases.
				checkInterrupt();
				
				// Per-object progress goes to the verbose status, while phase progress uses the
				// normal one.
				setVerboseRunningStatus(READING_DETAILS_FOR_TABLE_IN_DATABASE, tableDiscovery.getName(), discovery.getName());
				
				try {
					// Get table details
					tableDiscovery.discover();
				} catch (DatabaseInstanceException e) {
					// The first failing table aborts the whole run; the remaining tables,
					// procedures and views are not read.
					throw new WorkerException(e, FAILED_TO_READ_TABLE_DETAILS_FOR_TABLE_IN_DATABASE, tableDiscovery.getName(), discovery.getName());
				}
			}

			// Perform stored procedure discovery
			checkInterrupt();
			
			setRunningStatus(PERFORMING_STORED_PROCEDURE_DISCOVERY_ON_DATABASE, discovery.getName());
			
			for(StoredProcedureDiscovery storedProcedureDiscovery: discovery.getStoredProcedures()) {
				checkInterrupt();
				
				setVerboseRunningStatus(READING_DETAILS_FOR_STORED_PROCEDURE_IN_DATABASE, storedProcedureDiscovery.getName(), discovery.getName());
				
				try {
					// Get stored procedure details
					storedProcedureDiscovery.discover();
				} catch (DatabaseInstanceException e) {
					throw new WorkerException(e, FAILED_TO_READ_STORED_PROCEDURE_DETAILS_FOR_STORED_PROCEDURE_IN_DATABASE, storedProcedureDiscovery.getName(), discovery.getName());
				}
			}

			// Perform view discovery
			checkInterrupt();
			
			setRunningStatus(PERFORMING_VIEW_DISCOVERY_ON_DATABASE, discovery.getName());
			
			for(ViewDiscovery viewDiscovery: discovery.getViews()) {
				checkInterrupt();
				
				setVerboseRunningStatus(READING_DETAILS_FOR_VIEW_IN_DATABASE, viewDiscovery.getName(), discovery.getName());
				
				try {
					// Get view details
					viewDiscovery.discover();
				} catch (DatabaseInstanceException e) {
					throw new WorkerException(e, FAILED_TO_READ_VIEW_DETAILS_FOR_VIEW_IN_DATABASE, viewDiscovery.getName(), discovery.getName());
				}
			}
		} finally {
			// Either the DatabaseConnection or its JDBC Connection may be null, in which case
			// nothing is closed.
			if(discovery.getConnection() != null && discovery.getConnection().getConnection() != null) {
				Connection connection = discovery.getConnection().getConnection();
						
				try {
					// An already closed connection is left alone.
					if(!connection.isClosed()) {
						connection.close();
					}
				} catch (SQLException e) {
					// Thrown from finally, this replaces any WorkerException already leaving the
					// try, including the original discovery error.
					throw new WorkerException(e, FAILED_TO_DISCONNECT_FROM_DATABASE, discovery.getName());
				} 
			}
		}
	}

}
