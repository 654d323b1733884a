/*
 * Manages one trigger on a MySQL connection: it can drop the trigger from a database, recreate it
 * from the TableTrigger's own statement, and check whether it exists through trigger discovery.
 * Each step that runs SQL first connects if needed and switches to the target database with use,
 * so the unqualified trigger statements land there. Instance failures are wrapped as they are,
 * while JDBC failures also carry a general restore-failure message key.
 */
package com.dalralin.backup.server.db.restore.mysql;

import com.dalralin.backup.server.db.DatabaseConnection;
import com.dalralin.backup.server.db.DatabaseInstanceException;
import com.dalralin.backup.server.db.Progress;
import com.dalralin.backup.server.db.discovery.TableDiscovery;
import com.dalralin.backup.server.db.info.TableTrigger;
import com.dalralin.backup.server.db.mysql.MySQLDatabaseConnection;
import com.dalralin.backup.server.db.mysql.discovery.MySQLTriggerDiscovery;
import com.dalralin.backup.server.db.restore.DatabaseRestoreConnector;
import com.dalralin.backup.server.db.restore.DatabaseRestoreException;
import com.dalralin.backup.server.db.restore.RestoreStoredProcedure;

import java.sql.SQLException;

public class MySQLRestoreStoredProcedure extends RestoreStoredProcedure {

	public MySQLRestoreStoredProcedure(String databaseName,
			String triggerName, TableTrigger tableTrigger,
			DatabaseRestoreConnector connector) {
		super(databaseName, triggerName, tableTrigger, connector);
	}

	/**
	 * Same backtick quoting as in the database restorer: inner backticks are doubled, e.g. t`1
	 * becomes `t``1`.
	 */
	private static String quoteIdentifier(String name){
		return "`" + String.valueOf(name).replace("`", "``") + "`";
	}
	@Override
	public boolean verify(TableDiscovery discovery, String restoreName,
			Progress progress) throws DatabaseRestoreException {
		return false;
	}
	@Override
	public void delete(DatabaseConnection connection, String restoreName,
			String triggerName, Progress progress)
			throws DatabaseRestoreException {
			try{
			MySQLDatabaseConnection conn = (MySQLDatabaseConnection)connection;
			if(!conn.connected()){
				conn.connect();
			}
			conn.exec("use "+quoteIdentifier(restoreName));
			// if exists turns dropping an absent trigger into a no-op instead of an error.
			conn.exec("drop trigger if exists "+quoteIdentifier(triggerName));
			}catch(DatabaseInstanceException e){
				throw new DatabaseRestoreException(e);
			}catch(SQLException e){
				throw new DatabaseRestoreException(e,"Messages.DB.general-restore-failure");
			}
	}
	@Override
	public void rename(DatabaseConnection connection, String restoreName,
			String objectName, String triggerName, Progress progress)
			throws DatabaseRestoreException {
		
	}
	@Override
	public void restore(DatabaseConnection connection, String restoreName,
			String objectName, String triggerName, TableTrigger tableTrigger,
			Progress progress) throws DatabaseRestoreException {
		try{
			MySQLDatabaseConnection conn = (MySQLDatabaseConnection)connection;
			if(!conn.connected()){
				conn.connect();
			}
			conn.exec("use "+quoteIdentifier(restoreName));
			// The trigger's statement for objectName comes from tableTrigger and is run as is, so
			// the use above decides which database receives it.
			String statement = tableTrigger.getTriggerSchemaStatement(objectName);
			conn.exec(statement);
			}catch(DatabaseInstanceException e){
				throw new DatabaseRestoreException(e);
			}catch(SQLException e){
				throw new DatabaseRestoreException(e,"Messages.DB.general-restore-failure");
			}
		
	}
	@Override
	public boolean exists(DatabaseConnection connection, String objectName,
			String triggerName, Progress progress)
			throws DatabaseRestoreException {
		try {
			// Existence is checked in database objectName, which is set on the discovery before
			// exists() is asked.
			MySQLTriggerDiscovery triggerDiscovery = new MySQLTriggerDiscovery(triggerName, connection);
			triggerDiscovery.setDatabaseName(objectName);
			return triggerDiscovery.exists();
		} catch (DatabaseInstanceException e) {
			throw new DatabaseRestoreException(e,"Messages.DB.general-restore-failure");
		}
	}
}
