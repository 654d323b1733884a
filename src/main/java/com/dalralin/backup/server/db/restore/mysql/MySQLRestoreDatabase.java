/*
 * Creates and drops MySQL databases and drives the restore of single tables and views. For a table
 * or view it first checks, on the connector's remote connection, that the target database exists
 * and creates it if not, then hands the work to a table or view restorer. Each SQL step connects
 * first if needed. Instance and JDBC failures are rethrown wrapped in DatabaseRestoreException.
 */
package com.dalralin.backup.server.db.restore.mysql;

import com.dalralin.backup.server.db.DatabaseConnection;
import com.dalralin.backup.server.db.DatabaseInstanceException;
import com.dalralin.backup.server.db.Progress;
import com.dalralin.backup.server.db.discovery.StoredProcedureDiscovery;
import com.dalralin.backup.server.db.discovery.TableDiscovery;
import com.dalralin.backup.server.db.discovery.ViewDiscovery;
import com.dalralin.backup.server.db.mysql.MySQLDatabaseConnection;
import com.dalralin.backup.server.db.mysql.discovery.MySQLDatabaseDiscovery;
import com.dalralin.backup.server.db.restore.DatabaseRestoreConnector;
import com.dalralin.backup.server.db.restore.DatabaseRestoreException;
import com.dalralin.backup.server.db.restore.RestoreDatabase;

import java.sql.SQLException;

public class MySQLRestoreDatabase extends RestoreDatabase {

	public MySQLRestoreDatabase(String restoreName, String databaseName,
			DatabaseRestoreConnector connector) {
		super(restoreName, databaseName, connector);
	}

	/**
	 * Wraps a name in backticks and doubles any backtick inside, so the name reads as one
	 * identifier; e.g. a`b becomes `a``b`, and a null name becomes `null` through String.valueOf.
	 */
	private static String quoteIdentifier(String name){
		return "`" + String.valueOf(name).replace("`", "``") + "`";
	}
	@Override
	public void delete(DatabaseConnection connection, String restoreName)
			throws DatabaseRestoreException {
		try{
			// Unlike createDatabase, the connection is first unwrapped with getConnection() and
			// then cast to the MySQL type.
			MySQLDatabaseConnection conn = (MySQLDatabaseConnection)connection.getConnection();
			if(!conn.connected()){conn.connect();}
			// Without IF EXISTS, MySQL rejects dropping a missing database, and that error
			// surfaces here as a DatabaseRestoreException.
			conn.exec("drop database "+quoteIdentifier(restoreName));
		}catch(DatabaseInstanceException e){
			throw new DatabaseRestoreException(e);
		}catch(SQLException e){
			throw new DatabaseRestoreException(e);
		}
	}
	@Override
	public void createDatabase(DatabaseConnection connection, String restoreName) throws DatabaseRestoreException {
		try{
			MySQLDatabaseConnection conn = (MySQLDatabaseConnection)connection;


			if(!conn.connected()){
				conn.connect();
			}
			// Without IF NOT EXISTS, this fails if the database is already there.
			conn.exec("create database "+quoteIdentifier(restoreName));
		}catch(DatabaseInstanceException e){
			throw new DatabaseRestoreException(e);
		}catch(SQLException e){
			throw new DatabaseRestoreException(e);
		}
	}
	@Override
	public void rename(DatabaseConnection connection, String oldName,
			String newName) throws DatabaseRestoreException {

	}
	@Override
	public void restoreTable(String restoreName, String tableName,
			String objectName, TableDiscovery discovery,
			DatabaseRestoreConnector connector, Progress progress) throws DatabaseRestoreException {
		try {
		MySQLDatabaseDiscovery specificDbDiscovery = new MySQLDatabaseDiscovery(objectName, connector.getRemoteConnection());
		// The discovery is bound to the remote connection, so the database named objectName is
		// checked and created there before any table goes into it.
		if(!	specificDbDiscovery.databaseExists()){
			createDatabase(connector.getRemoteConnection(),objectName);
		}
		// Discovery runs at most once; a null schema afterwards leaves nothing to build the table
		// from, so the restore stops before touching any data.
		if(!discovery.getDiscovered()){
			discovery.discover();
		}
		if(discovery.getTableSchema() == null){
			throw new DatabaseRestoreException("Messages.DB.no-schema-found-for-table", tableName);
		}
		// restoreName, tableName and objectName go in that order into the table restorer's
		// restore, destination and database name slots.
		MySQLRestoreTable  restoreTable = new MySQLRestoreTable(restoreName, tableName, objectName, discovery, connector);
		restoreTable.restore(progress);
		} catch (DatabaseInstanceException e) {
			throw new DatabaseRestoreException(e);
		}
	}


	@Override
	public void restoreStoredProcedure(String restoreName, String objectName,
			String procedureName, StoredProcedureDiscovery discovery,
			DatabaseRestoreConnector connector, Progress progress) throws DatabaseRestoreException {

	}
	@Override
	public void restoreView(String restoreName, String objectName,
			String viewName, ViewDiscovery viewDiscovery,
			DatabaseRestoreConnector connector, Progress progress) throws DatabaseRestoreException {
		try {
			 MySQLDatabaseDiscovery databaseDiscovery = new MySQLDatabaseDiscovery(viewName, connector.getRemoteConnection());

			// The database checked and created here is the one named by viewName.
			if(!	databaseDiscovery.databaseExists()){
				createDatabase(connector.getRemoteConnection(),viewName);
			}
			MySQLRestoreView  restoreView = new MySQLRestoreView(restoreName, objectName, viewName, viewDiscovery, connector);
			restoreView.restore(progress);
		} catch (DatabaseInstanceException e) {
			throw new DatabaseRestoreException(e);
		}
	}
}
