/*
 * Discovers one MySQL table within a named database over a shared connection: whether it exists,
 * its CREATE TABLE text, its indexes, its triggers and its table status. exists checks the
 * database first and then the table. discoverSchema, discoverIndexes and discoverStats call it and
 * throw IllegalStateException when it returns false. Table-level queries run only after a USE
 * statement selects the database, so the connection's default database is left changed. Results go
 * to the inherited setters and add methods, and SQL failures become DatabaseInstanceException.
 */
package com.dalralin.backup.server.db.mysql.discovery;

import com.dalralin.backup.server.db.DatabaseConnection;
import com.dalralin.backup.server.db.DatabaseInstanceException;
import com.dalralin.backup.server.db.discovery.TableDiscovery;
import com.dalralin.backup.server.db.mysql.MySQLDatabaseConnection;
import com.dalralin.backup.server.db.mysql.info.MySQLTableIndex;
import com.dalralin.backup.server.db.mysql.info.MySQLTableSchema;
import com.dalralin.backup.server.db.mysql.info.MySQLTableStats;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class MySQLTableDiscovery extends TableDiscovery {

	protected static final String SHOW_DATABASES_LIKE_QUERY = "SHOW DATABASES LIKE ?";
	protected static final String SHOW_TABLES_LIKE_QUERY = "SHOW TABLES LIKE ?";
	protected static final String SHOW_TABLE_STATUS_LIKE_QUERY = "SHOW TABLE STATUS LIKE ?";
	protected static final String SHOW_CREATE_TABLE_QUERY = "SHOW CREATE TABLE `%s`";
	protected static final String SHOW_INDEX_FROM_QUERY = "SHOW INDEX FROM `%s`";
	protected static final String SELECT_TRIGGER_NAME_QUERY = "SELECT TRIGGER_NAME from information_schema.TRIGGERS WHERE  EVENT_OBJECT_TABLE = ? AND TRIGGER_SCHEMA = ?";

	public MySQLTableDiscovery(String tableName, DatabaseConnection conn) {
		super(tableName, conn);
	}
	@Override
	public boolean exists() throws DatabaseInstanceException {
		ResultSet rs = null;
		try{
			MySQLDatabaseConnection conn = (MySQLDatabaseConnection) getConnection();
			if(conn.connected() == false){
				conn.connect();
			}
			// The database name is LIKE-escaped so only that exact database matches; with no row
			// the table cannot exist, so the method returns false before any USE.
			rs = conn.query(SHOW_DATABASES_LIKE_QUERY, MySQLDatabaseDiscovery.escapeLikePattern(getDatabaseName()));
			if( rs.next() == false ){
				return false;
			}
			
			// Closed before rs is reassigned, since finally closes only the last result set.
			rs.close();
			conn.exec( String.format(USE_DATABASE_QUERY , MySQLDatabaseDiscovery.quoteIdentifier(getDatabaseName()) ));
			rs = conn.query( SHOW_TABLES_LIKE_QUERY,getName());
			if( rs.next() ){
				return true;
			}
			return false;
		}catch(SQLException sqle){
			throw new DatabaseInstanceException("Errors.DB.table-discovery-error",sqle.getMessage());
		}finally{
			if(rs != null){
				try {
					rs.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}
	@Override
	public void discoverConstraints() throws DatabaseInstanceException {
	}
	@Override
	public void discoverTriggers() throws DatabaseInstanceException {
		ResultSet rs = null;
		try{
			MySQLDatabaseConnection conn = (MySQLDatabaseConnection) getConnection();
			if(conn.connected() == false){
				conn.connect();
			}
			conn.exec(String.format(USE_DATABASE_QUERY,MySQLDatabaseDiscovery.quoteIdentifier(getDatabaseName())));
			// The list order must match the placeholders: the table name for EVENT_OBJECT_TABLE,
			// then the database for TRIGGER_SCHEMA.
			List<String> parms = new ArrayList<String>();
			parms.add(this.getName());
			parms.add(this.getDatabaseName());
			rs = conn.query(SELECT_TRIGGER_NAME_QUERY, parms);
			while( rs.next() ){
				String triggerName = rs.getString(1);
				// Each trigger is discovered in full right away on this same connection, with this
				// table as its parent, and only its resulting schema is kept.
				MySQLTriggerDiscovery dis = new MySQLTriggerDiscovery(triggerName, conn);
				dis.setDatabaseName(getDatabaseName());
				dis.setParent(getName());
				dis.discover();
				addTrigger(dis.getTriggerSchema());
			}
		}catch(SQLException sqle){
			throw new DatabaseInstanceException(sqle, "Errors.DB.table-discovery-error");
		}finally{
			if(rs != null){
				try {
					rs.close();
				} catch (SQLException e) {
					throw new DatabaseInstanceException(e, "Errors.DB.table-discovery-error");
				}
			}
		}
	}
	@Override
	public void discoverSchema() throws DatabaseInstanceException {
		// Existence is checked outside the try, so its IllegalStateException or
		// DatabaseInstanceException passes straight to the caller.
		if(exists() == false){
			throw new IllegalStateException("Table does not exist");
		}
		ResultSet rs = null;
		try{
			MySQLDatabaseConnection conn = (MySQLDatabaseConnection) getConnection();
			if(conn.connected() == false){
				conn.connect();
			}
			conn.exec(String.format(USE_DATABASE_QUERY,MySQLDatabaseDiscovery.quoteIdentifier(getDatabaseName())));
			rs = conn.query( String.format( SHOW_CREATE_TABLE_QUERY,MySQLDatabaseDiscovery.quoteIdentifier(getName())));
			while(rs.next()){
				// Column 2 of SHOW CREATE TABLE holds the full CREATE statement; column 1 is only
				// the name.
				String schema = rs.getString(2);
				MySQLTableSchema tableSchema = new MySQLTableSchema();
				tableSchema.setSchema(schema);
				this.setTableSchema(tableSchema);
			}
			rs.close();
		}catch(SQLException sqle){
			throw new DatabaseInstanceException(sqle, "Errors.DB.table-discovery-error");
		}
	}
	@Override
	public void discoverIndexes() throws DatabaseInstanceException {
		if(exists() == false){
			throw new IllegalStateException("Table does not exist");
		}
		ResultSet rs = null;
		try{
			MySQLDatabaseConnection conn = (MySQLDatabaseConnection) getConnection();
			if(conn.connected() == false){
				conn.connect();
			}
			
			conn.exec(String.format(USE_DATABASE_QUERY,MySQLDatabaseDiscovery.quoteIdentifier(getDatabaseName())));
			rs = conn.query(String.format(SHOW_INDEX_FROM_QUERY, MySQLDatabaseDiscovery.quoteIdentifier(getName())));
			// One entry is added per row, and SHOW INDEX returns one row per indexed column, so a
			// two-column key yields two entries with the same key name.
			while(rs.next()){
				MySQLTableIndex idx = new MySQLTableIndex();
				// Column 2 is Non_unique, so it is inverted: a value of 0 marks the index unique.
				// Columns 3, 5 and 11 are the key name, the column name and the index type.
				idx.setUnique(!rs.getBoolean(2));
				idx.setKeyName(rs.getString(3));
				idx.setIndexType(rs.getString(11));
				idx.setColumnName(rs.getString(5));
				this.addTableIndex(idx);
			}
			
			
		}catch(SQLException sqle){
			throw new DatabaseInstanceException(sqle, "Errors.DB.table-discovery-error");
		}finally{
			if(rs != null){
				try {
					rs.close();
				} catch (SQLException e) {
					throw new DatabaseInstanceException(e, "Errors.DB.table-discovery-error");
				}
			}
		}
		
	}
	@Override
	public void discoverStats() throws DatabaseInstanceException {
		if(exists() == false){
			throw new IllegalStateException("Table does not exist");
		}
		ResultSet rs = null;
		try{
			MySQLDatabaseConnection conn = (MySQLDatabaseConnection) getConnection();
			if(conn.connected() == false){
				conn.connect();
			}
			conn.exec(String.format(USE_DATABASE_QUERY,MySQLDatabaseDiscovery.quoteIdentifier(getDatabaseName())));
			rs = conn.query(SHOW_TABLE_STATUS_LIKE_QUERY, getName());
			// A LIKE match can return several rows; each one replaces the stats and table type set
			// by the row before.
			while( rs.next() ){
				int colCount = 0;
				int colNumber = rs.getMetaData().getColumnCount();
				MySQLTableStats tableStats = new MySQLTableStats();
				for( colCount = 1; colCount <= colNumber; colCount ++){
					String colName = rs.getMetaData().getColumnName(colCount);
					String value = rs.getString(colCount);
					// Null values are stored as empty strings so every column of the row gets a
					// non-null entry; for example, a null Auto_increment becomes an empty string.
					if( value == null) value = new String("");
					tableStats.put(colName, value);
				}
				String commentVal = tableStats.get("COMMENT");
				// Only a COMMENT entry exactly equal to VIEW marks a view; a missing or different
				// entry marks a base table.
				if( commentVal != null && commentVal.equals("VIEW") ){
					setTableType(TABLE_TYPE_VIEW);
				}else{
					setTableType(TABLE_TYPE_TABLE);
				}
				this.setTableStats(tableStats);
			}
			
		}catch(SQLException sqle){
			throw new DatabaseInstanceException(sqle, "Errors.DB.table-discovery-error");
		}finally{
			if(rs != null){
				try {
					rs.close();
				} catch (SQLException e) {
					throw new DatabaseInstanceException(e, "Errors.DB.table-discovery-error");
				}
			}
		}
		
	}

}
