/*
 * Restores one MySQL table through the overridden restore steps: creating the table from a stored
 * schema, switching foreign-key checks and key upkeep off and on, renaming, dropping and probing
 * tables, restoring triggers, and moving row data. Each method that runs SQL itself casts the
 * connection to MySQLDatabaseConnection, connects it if needed, selects a database with use and
 * then runs its statement, wrapping DatabaseInstanceException and SQLException in
 * DatabaseRestoreException. Row data moves through a FEDERATED table whose CONNECTION string
 * points at the remote server, filled 10000 rows at a time. Every database and table name placed
 * into SQL passes through quoteIdentifier.
 */
package com.dalralin.backup.server.db.restore.mysql;

import com.dalralin.backup.server.db.DatabaseConnection;
import com.dalralin.backup.server.db.DatabaseInstanceException;
import com.dalralin.backup.server.db.Progress;
import com.dalralin.backup.server.db.discovery.TableDiscovery;
import com.dalralin.backup.server.db.info.TableConstraint;
import com.dalralin.backup.server.db.info.TableIndex;
import com.dalralin.backup.server.db.info.TableSchema;
import com.dalralin.backup.server.db.info.TableTrigger;
import com.dalralin.backup.server.db.mysql.MySQLDatabaseConnection;
import com.dalralin.backup.server.db.mysql.discovery.MySQLTableDiscovery;
import com.dalralin.backup.server.db.restore.DatabaseRestoreConnector;
import com.dalralin.backup.server.db.restore.DatabaseRestoreException;
import com.dalralin.backup.server.db.restore.RestoreTable;
import com.dalralin.backup.server.worker.db.restore.mysql.MySQLRestoreTableWorker;

import java.sql.SQLException;
import java.util.regex.Matcher;

import mazz.i18n.annotation.I18NMessage;

/**
 * Supplies the MySQL forms of the restore steps defined by RestoreTable.
 */
public class MySQLRestoreTable extends RestoreTable {

	public MySQLRestoreTable(String restoreName, String destinationName,
			String databaseName, TableDiscovery discovery,
			DatabaseRestoreConnector connector) {
		super(restoreName, destinationName, databaseName, discovery, connector);
	}

	/**
	 * Wraps a name in backticks and doubles any backtick inside it, so a`b becomes `a``b`. A null
	 * name becomes `null` through String.valueOf.
	 */
	private static String quoteIdentifier(String name){
		return "`" + String.valueOf(name).replace("`", "``") + "`";
	}

	/**
	 * Each annotation holds the default message text, while the constant's value is the lookup key
	 * passed to Progress in restoreTableData.
	 */
	@I18NMessage("Connecting to remote instance")
	public static final String CONNECTING_REMOTE_INSTANCE="Connecting-to-remote-instance";
	@I18NMessage("Connecting to local instance")
	public static final String CONNECTING_LOCAL_INSTANCE="Connecting-to-local-instance";
	@I18NMessage("Creating restore table")
	public static final String CONNECTING_RESTORE_TABLE="Creating-restore-table";
	@I18NMessage("Starting table restore")
	public static final String STARTING_TABLE_RESTORE="Starting-table-restore";
	@I18NMessage("Restoration complete")
	public static final String RESTORATION_COMPLETE="Restoration-complete";
	@I18NMessage("Restoring table data")
	public static final String RESTORING_TABLE_DATA="Restoring-table-data";



	@Override
	public boolean verify(TableDiscovery discovery, String restoreName,
			Progress progress) throws DatabaseRestoreException {
		return false;
	}

	@Override
	public void restoreTableTrigger(DatabaseConnection connection,
			String restoreName, TableTrigger trigger, String triggerName,
			Progress progress) throws DatabaseRestoreException {
		// The connector gets a null first argument and wraps only the given connection.
		MySQLDatabaseRestoreConnector restoreConnector = new MySQLDatabaseRestoreConnector(null, connection);
		// A null trigger is rejected here, before its name is read on the next lines.
		if(trigger == null){
			throw new DatabaseRestoreException("Messages.DB.general-restore-failure","Could not determine name for restoring trigger");
		}
		System.out.println("Destination db: " + restoreName);
		// The restore object takes its name from the trigger itself, while the triggerName
		// argument is passed on to restore.
		MySQLRestoreTrigger restoreTrigger = new MySQLRestoreTrigger(trigger.getTriggerName(), restoreName, trigger,restoreConnector);
		restoreTrigger.setDestinationDatabase(restoreName);
		restoreTrigger.restore(triggerName, progress);
	}

	@Override
	public void disableConstraints(DatabaseConnection connection,
			String restoreName, Progress progress)
			throws DatabaseRestoreException {
		try{
			MySQLDatabaseConnection conn = (MySQLDatabaseConnection)connection;
			if(!conn.connected()){conn.connect();}
			conn.exec("use "+quoteIdentifier(restoreName));
			// foreign_key_checks is a session variable in MySQL, so it only affects statements
			// later run on this same connection. enableConstraints sets it back to 1.
			conn.exec("SET foreign_key_checks = 0");
		}catch(DatabaseInstanceException e){
			throw new DatabaseRestoreException(e);
		}catch(SQLException e){
			throw new DatabaseRestoreException(e);
		}
	}

	@Override
	public void flushTable(DatabaseConnection connection, String destName,
			String restoreName, Progress progress)
			throws DatabaseRestoreException {

	}

	@Override
	public void lockTable(DatabaseConnection connection, String restoreName,
			String table, Progress progress) throws DatabaseRestoreException {
	}

	@Override
	public void enableConstraints(DatabaseConnection connection,
			String restoreName, Progress progress)
			throws DatabaseRestoreException {
		try{
			MySQLDatabaseConnection conn = (MySQLDatabaseConnection)connection;
			if(!conn.connected()){conn.connect();}
			conn.exec("use "+quoteIdentifier(restoreName));
			conn.exec("SET foreign_key_checks = 1");
		}catch(DatabaseInstanceException e){
			throw new DatabaseRestoreException(e,"Messages.DB.general-restore-failure");
		}catch(SQLException e){
			throw new DatabaseRestoreException(e,"Messages.DB.general-restore-failure");
		}
	}

	@Override
	public void unlockTable(DatabaseConnection connection, String restoreName,
			String table, Progress progress) throws DatabaseRestoreException {

	}

	@Override
	public void restoreTableSchema(DatabaseConnection connection,
			String restoreName, String tableName, TableSchema tableSchema,
			Progress progress) throws DatabaseRestoreException {
		try{
			MySQLDatabaseConnection conn = (MySQLDatabaseConnection)connection;

			if(!conn.connected()){
				conn.connect();
			}
			conn.exec("use "+quoteIdentifier(restoreName));
			String sql = "create table "+quoteIdentifier(tableName);
			// Only the closing parenthesis is added here, so the column text is expected to begin
			// with the opening one.
			String schemaSql = sql + tableSchema.getSchemaColumns()+")";
			// Table options such as engine and character set follow the closing parenthesis.
			schemaSql+= tableSchema.getSchemaMetadata();
			conn.exec(schemaSql);
		}catch(DatabaseInstanceException e){
			throw new DatabaseRestoreException(e,"Messages.DB.general-restore-failure");
		}catch(SQLException e){
			throw new DatabaseRestoreException(e,"Messages.DB.general-restore-failure");
		}
	}


	/**
	 * Builds a CREATE TABLE statement with the source columns, the FEDERATED engine and a
	 * CONNECTION string. destTable names the new table, and tableName is only passed to
	 * getDatabaseURL.
	 */
	private String  createFederatedString(String destTable,String tableName, TableSchema tableSchema, FederatedConnectionInfo connectionInfo){
		String  sql = "CREATE TABLE "+ quoteIdentifier(destTable);
		sql+= tableSchema.getSchemaColumns()+")";
		// The table's own default character set, so the copy carries every character the table holds
		Matcher charset = MySQLRestoreTableWorker.CHARSET_PATTERN.matcher(tableSchema.getSchemaMetadata());
		// The pattern must match the whole metadata string. Group 1 supplies the character set,
		// and latin1 is used when there is no match.
		sql+= " ENGINE=FEDERATED DEFAULT CHARSET=" + (charset.matches() ? charset.group(1) : "latin1") + " ";
		// Single quotes in the URL are doubled so the URL stays inside the quoted CONNECTION
		// literal.
		sql+= "CONNECTION='"+String.valueOf(connectionInfo.getDatabaseURL(tableName)).replace("'", "''")+"'";

		return sql;
	}
	/**
	 * Drops any table of the same name in restoreName, then runs the given CREATE statement.
	 */
	private void createFederatedTable(DatabaseConnection connection,
			String restoreName, String tableName, String sql) throws DatabaseRestoreException {
		try{
		MySQLDatabaseConnection conn = (MySQLDatabaseConnection)connection;
		if(!conn.connected()){conn.connect();}
		System.out.println("Federate URL: " + connection.getConnectionInfo().getDatabaseURL());
		conn.exec("use "+quoteIdentifier(restoreName));
		// Any failure of the drop, such as the table not existing yet, is ignored so the create
		// still runs.
		try{
			conn.exec("drop table "+quoteIdentifier(tableName));
		}catch(Exception e){}
		conn.exec(sql);
		}catch(DatabaseInstanceException e){
			throw new DatabaseRestoreException(e,"Messages.DB.general-restore-failure");
		}catch(SQLException e){
			throw new DatabaseRestoreException(e,"Messages.DB.general-restore-failure");
		}
	}

	/**
	 * Runs one insert ... select that copies at most limit rows, starting offset rows into
	 * srcTablename, into destTablename. It runs in the database from getDatabaseName(), not in a
	 * restore database.
	 */
	private void copyRows(DatabaseConnection connection, String srcTablename, String destTablename, long limit, long offset) throws DatabaseRestoreException {
		try{
		MySQLDatabaseConnection conn = (MySQLDatabaseConnection)connection;
		if(!conn.connected()){conn.connect();}
		conn.exec("use "+quoteIdentifier(getDatabaseName()));
		// not used: rows are copied with a plain insert
		String delayed = " delayed ";
		String sql = "insert " + "";
		sql += " into "+quoteIdentifier(destTablename)+" select * from "+quoteIdentifier(srcTablename)+" limit "+limit+" offset "+offset;
		conn.exec(sql);
		}catch(DatabaseInstanceException e){
			throw new DatabaseRestoreException(e,"Messages.DB.general-restore-failure");
		}catch(SQLException e){
			throw new DatabaseRestoreException(e,"Messages.DB.general-restore-failure");
		}
	}
	@Override
	public void disableKeys(DatabaseConnection connection, String tableName,
			String restoreName, Progress progress) throws DatabaseRestoreException {
		try{
			MySQLDatabaseConnection conn = (MySQLDatabaseConnection)connection;
			if(!conn.connected()){conn.connect();}
			conn.exec("use "+quoteIdentifier(restoreName));
			conn.exec("/*!40000 ALTER TABLE "+quoteIdentifier(tableName)+" DISABLE KEYS */");
		}catch(DatabaseInstanceException e){
			throw new DatabaseRestoreException(e,"Messages.DB.general-restore-failure");
		}catch(SQLException e){
			throw new DatabaseRestoreException(e,"Messages.DB.general-restore-failure");
		}
	}

	@Override
	public void enableKeys(DatabaseConnection connection, String tableName,
			String restoreName, Progress progress) throws DatabaseRestoreException {
		try{
			MySQLDatabaseConnection conn = (MySQLDatabaseConnection)connection;
			if(!conn.connected()){conn.connect();}
			conn.exec("use "+quoteIdentifier(restoreName));
			conn.exec("/*!40000 ALTER TABLE "+quoteIdentifier(tableName)+" ENABLE KEYS */");
		}catch(DatabaseInstanceException e){
			throw new DatabaseRestoreException(e,"Messages.DB.general-restore-failure");
		}catch(SQLException e){
			throw new DatabaseRestoreException(e,"Messages.DB.general-restore-failure");
		}
	}
	/**
	 * Moves table rows in a fixed order. It connects both instances, creates the FEDERATED table
	 * on the local instance, then copies rows in batches. Progress receives onStart, a sequence of
	 * onUpdate phases, row counts as properties, and finally onFinish.
	 */
	@Override
	public void restoreTableData(DatabaseConnection localConnection, DatabaseConnection remoteConnection,
			String remoteTableName, TableSchema tableSchema, String restoreName,
			Progress progress) throws DatabaseRestoreException {
		try{
			progress.onStart(STARTING_TABLE_RESTORE);
			// The federated table is named after this table with a _federated suffix, for example
			// orders becomes orders_federated.
			String destTable = this.getName() + "_federated";
			MySQLDatabaseConnection localConn = (MySQLDatabaseConnection)localConnection;
			MySQLDatabaseConnection remoteConn = (MySQLDatabaseConnection)remoteConnection;
			progress.onUpdate(CONNECTING_LOCAL_INSTANCE);
			if(!localConn.connected()){localConn.connect();}
			progress.onUpdate(CONNECTING_REMOTE_INSTANCE);
			if(!remoteConn.connected()){remoteConn.connect();}


			// Create federated table
			FederatedConnectionInfo connInfo = new FederatedConnectionInfo();


			connInfo.setUserName(remoteConnection.getConnectionInfo().getUserName());
			connInfo.setPort(remoteConnection.getConnectionInfo().getPort());
			// The remote table name is stored as the database name of the federated connection
			// info.
			connInfo.setDatabaseName(remoteTableName);

			// The password is masked before the URL is printed, set back to the real value before
			// the SQL is built, and masked again before the schema is printed. The sql variable
			// therefore keeps the real password.
			if(remoteConnection.getConnectionInfo().getPassword() != null){
				connInfo.setPassword("XXXXXXX");
			}
			System.out.println("Federated URL: " + connInfo.getDatabaseURL(restoreName));
			connInfo.setPassword(remoteConnection.getConnectionInfo().getPassword());
			connInfo.getDatabaseURL(restoreName);
			String sql = createFederatedString(destTable, restoreName, tableSchema,connInfo);

			if(remoteConnection.getConnectionInfo().getPassword() != null){
				connInfo.setPassword("XXXXXXX");
			}
			System.out.println("Federated SCHEMA: "+ createFederatedString(destTable, restoreName, tableSchema,connInfo));
			progress.onUpdate(CONNECTING_RESTORE_TABLE);
			System.out.println("Local URL: " + localConnection.getConnectionInfo().getDatabaseURL());
			// The federated table is created in getDatabaseName(), the same database that copyRows
			// uses.
			createFederatedTable(localConnection,this.getDatabaseName(),destTable, sql);

			// The batch loop is driven by the row count from the table discovery statistics, not
			// by counting rows during the copy.
			long totalRowCount = ((TableDiscovery)this.getDiscovery()).getTableStats().getRowCount();
			progress.setProperty("total-row-count", totalRowCount);
			long progressRowCount = 0;
			long rowLimit = 10000;

			progress.onUpdate(RESTORING_TABLE_DATA);
			// Offsets advance by rowLimit. With 25000 rows the loop copies at offsets 0, 10000 and
			// 20000, and restored-rows-count reads 10000, 20000, then 30000. With 0 rows nothing
			// is copied.
			while(progressRowCount < totalRowCount){
				// Rows are read from the local table named getName() and inserted into the
				// federated table, so they pass through to the remote server.
				copyRows(localConnection,this.getName(),destTable,rowLimit,progressRowCount);
				progressRowCount+=rowLimit;
				progress.setProperty("restored-rows-count", progressRowCount);
			}
			progress.onFinish(RESTORATION_COMPLETE);
		}catch(DatabaseInstanceException e){
			throw new DatabaseRestoreException(e,"Messages.DB.general-restore-failure");
		}catch(SQLException e){
			throw new DatabaseRestoreException(e,"Messages.DB.general-restore-failure");
		}
	}

	@Override
	public void restoreTableConstraint(DatabaseConnection connection,
			String restoreName, TableConstraint constraint, String tableName,
			Progress progress) throws DatabaseRestoreException {

	}

	@Override
	public void restoreTableIndex(DatabaseConnection connection,
			String restoreName, TableIndex index, String indexName,
			Progress progress) throws DatabaseRestoreException {

	}

	@Override
	public void renameTable(DatabaseConnection connection, String endName,
			String startName, String restoreName, Progress progress) throws DatabaseRestoreException {
		try{
			MySQLDatabaseConnection conn = (MySQLDatabaseConnection)connection;
			if(!conn.connected()){conn.connect();}
			conn.exec("use "+quoteIdentifier(restoreName));
			// Renames endName to startName, in that order, inside restoreName.
			conn.exec("rename table "+quoteIdentifier(endName)+" TO "+quoteIdentifier(startName));
		}catch(DatabaseInstanceException e){
			throw new DatabaseRestoreException(e,"Messages.DB.general-restore-failure");
		}catch(SQLException e){
			throw new DatabaseRestoreException(e,"Messages.DB.general-restore-failure");
		}
	}

	@Override
	public void deleteTable(DatabaseConnection connection, String table_name,
			String restoreName, Progress progress)
			throws DatabaseRestoreException {
		try{
		MySQLDatabaseConnection conn = (MySQLDatabaseConnection)connection;
		if(!conn.connected()){conn.connect();}
		conn.exec("use "+quoteIdentifier(restoreName));
		// Unlike createFederatedTable, a failure here is passed on to the caller as a
		// DatabaseRestoreException.
		conn.exec("drop table "+quoteIdentifier(table_name));
		}catch(DatabaseInstanceException e){
			throw new DatabaseRestoreException(e,"Messages.DB.general-restore-failure");
		}catch(SQLException e){
			throw new DatabaseRestoreException(e,"Messages.DB.general-restore-failure");
		}
	}

	@Override
	public boolean tableExists(DatabaseConnection connection,
			String table_name, String restoreName, Progress progress) throws DatabaseRestoreException {
		try {
			// Existence is checked through a discovery object for the table, pointed at the
			// restoreName database.
			MySQLTableDiscovery discovery = new MySQLTableDiscovery(table_name, connection);
			discovery.setDatabaseName(restoreName);
			return discovery.exists();
		} catch (DatabaseInstanceException e) {
			throw new DatabaseRestoreException(e,"Messages.DB.general-restore-failure");

		}
	}

}
