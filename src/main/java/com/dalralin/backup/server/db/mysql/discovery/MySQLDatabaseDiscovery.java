/*
 * Discovers the contents of one named MySQL database over a shared connection: whether it exists,
 * its base tables, views and stored procedures, and whether a given name is a table or a view.
 * Each discovery method requires a database name and opens the connection if it is down. Apart
 * from databaseExists, each one switches the connection's default database with a USE statement
 * before listing objects, so that state changes for later users of the same connection. Each
 * object found becomes a child discovery that shares this connection and carries this database
 * name, and it is registered through the inherited add methods. SQL errors, including failures to
 * close a result set, are rethrown as DatabaseInstanceException.
 */
package com.dalralin.backup.server.db.mysql.discovery;

import com.dalralin.backup.server.db.DatabaseConnection;
import com.dalralin.backup.server.db.DatabaseInstanceException;
import com.dalralin.backup.server.db.discovery.DatabaseDiscovery;
import com.dalralin.backup.server.db.mysql.MySQLDatabaseConnection;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

public class MySQLDatabaseDiscovery extends DatabaseDiscovery {
	protected static final Logger logger = LoggerFactory.getLogger(MySQLDatabaseDiscovery.class);
	/**
	 * Message keys for debug logging of procedure rows; the annotation supplies the default text,
	 * and {0} is replaced by the logged column value.
	 */
	@I18NMessage("Schema: {0}")
	public static final String SCHEMA = "Messages.DB.schema";

	@I18NMessage("Routine name: {0}")
	public static final String ROUTINE_NAME = "Messages.DB.routine-name";

	@I18NMessage("Routine type: {0}")
	public static final String ROUTINE_TYPE = "Messages.DB.routine-type";
	
	protected static final String SHOW_TABLE_STATUS_QUERY = "SHOW TABLE STATUS LIKE ?";
	protected static final String SHOW_DATABASES_LIKE_QUERY = "SHOW DATABASES LIKE ?";
	/**
	 * Filters with an exact Db match rather than LIKE, so the database name is bound without
	 * escaping.
	 */
	protected static final String SHOW_PROCEDURE_STATUS_QUERY = "SHOW PROCEDURE STATUS WHERE Db = ?";
	/**
	 * Column 1 of SHOW FULL TABLES is the object name, and filtering on Table_type splits base
	 * tables from views.
	 */
	protected static final String SHOW_TABLES_QUERY = "SHOW FULL TABLES WHERE Table_type='BASE TABLE'";
	protected static final String SHOW_VIEWS_QUERY = "SHOW FULL TABLES WHERE Table_type='VIEW'";
	
	public MySQLDatabaseDiscovery(String databaseName,DatabaseConnection conn){
		super(databaseName,conn);
	}

	/**
	 * Escapes backticks so the name can be placed inside a backtick-quoted identifier.
	 */
	static String quoteIdentifier(String name){
		// Doubling is how MySQL escapes a backtick inside a quoted name, so a`b becomes a``b; null
		// passes through as null.
		return name == null ? null : name.replace("`", "``");
	}

	/**
	 * Escapes LIKE wildcards so the name is matched literally.
	 */
	public static String escapeLikePattern(String pattern) {
		// Backslashes are escaped first so the backslashes added for % and _ are not doubled
		// again; for example my_db becomes my\_db, which no longer matches myXdb. Null gives null.
		return pattern == null ? null : pattern.replace("\\", "\\\\")
				.replace("%", "\\%").replace("_", "\\_");
	}
	
	/**
	 * Returns true unless a SHOW TABLE STATUS row for the name has COMMENT equal to VIEW, so a
	 * name with no matching row also counts as a table. It uses the connection passed in, not this
	 * object's own, and leaves that connection's default database set to this database.
	 */
	public boolean isTable(String tableName,MySQLDatabaseConnection conn)throws DatabaseInstanceException{

		boolean isTable = true;
		if(getName() == null){
			throw new IllegalStateException("Database name has not been set");
		}
		ResultSet rs = null;
		try{
			if(conn.connected() == false){
				conn.connect();
			}
			// USE is needed because SHOW TABLE STATUS looks only in the connection's current
			// database.
			conn.exec(String.format(USE_DATABASE_QUERY, quoteIdentifier(getName())));
			rs = conn.query(SHOW_TABLE_STATUS_QUERY, tableName);
			while( rs.next() ){
				String comment = rs.getString("COMMENT");
				if( comment != null){
					if( comment.equals("VIEW")){
						isTable = false;
						break;
					}
				}
			}
			
		}catch(SQLException sqle){
			throw new DatabaseInstanceException(sqle,"Errors.DB.database-discovery-error");
		}finally{
			if(rs != null){
				try {
					rs.close();
				} catch (SQLException e) {
					throw new DatabaseInstanceException(e,"Errors.DB.database-discovery-error");
				}
			}
		}
		return isTable;
	}
	
	/**
	 * Plain negation of isTable, so a name with no status row yields false here.
	 */
	public boolean isView(String tableName,MySQLDatabaseConnection conn)throws DatabaseInstanceException{
		return !isTable(tableName,conn);
	}
	/**
	 * Reads every base-table name into a list before building any child, then registers one
	 * MySQLTableDiscovery per name.
	 */
	@Override
	public void discoverTables() throws DatabaseInstanceException {
		if(getName() == null){
			throw new IllegalStateException("Database name has not been set");
		}
		ResultSet rs = null;
		try{
			MySQLDatabaseConnection conn = (MySQLDatabaseConnection)getConnection();
			if(conn.connected() == false){
				conn.connect();
			}
			// The quoted name goes into the inherited USE statement so that SHOW FULL TABLES lists
			// this database.
			conn.exec(String.format(USE_DATABASE_QUERY, quoteIdentifier(getName())));
			rs = conn.query(SHOW_TABLES_QUERY);
			List<String> tableNames = new ArrayList<String>();
			while( rs.next() ){
				tableNames.add( rs.getString( 1 ) );
			}
			for(String tableName : tableNames){
				MySQLTableDiscovery md = new MySQLTableDiscovery(tableName, getConnection());
				md.setDatabaseName(getName());
				addTable(md);
			}
			tableNames.clear();
		}catch(SQLException sqle){
			throw new DatabaseInstanceException(sqle,"Errors.DB.database-discovery-error");
		}finally{
			if(rs != null){
				try {
					rs.close();
				} catch (SQLException e) {
					throw new DatabaseInstanceException(e,"Errors.DB.database-discovery-error");
				}
			}
		}
	}

	/**
	 * Same flow as discoverTables but for rows whose Table_type is VIEW, each becoming a
	 * MySQLViewDiscovery.
	 */
	@Override
	public void discoverViews() throws DatabaseInstanceException {
		if(getName() == null){
			throw new IllegalStateException("Database name has not been set");
		}
		ResultSet rs = null;
		try{
			MySQLDatabaseConnection conn = (MySQLDatabaseConnection)getConnection();
			if(conn.connected() == false){
				conn.connect();
			}
			conn.exec(String.format(USE_DATABASE_QUERY, quoteIdentifier(getName())));
			rs = conn.query(SHOW_VIEWS_QUERY);
			List<String> views = new ArrayList<String>();
			while( rs.next() ){
				views.add( rs.getString( 1 ) );
			}
			for(String viewName : views){
				MySQLViewDiscovery vd = new MySQLViewDiscovery(viewName, getConnection());
				vd.setDatabaseName(getName());
				addView(vd);
			}
			views.clear();
		}catch(SQLException sqle){
			throw new DatabaseInstanceException(sqle,"Errors.DB.database-discovery-error");
		}finally{
			if(rs != null){
				try {
					rs.close();
				} catch (SQLException e) {
					throw new DatabaseInstanceException(e,"Errors.DB.database-discovery-error");
				}
			}
		}
	}
	
	/**
	 * Checks existence without selecting the database. The name is LIKE-escaped so wildcard
	 * characters in it match only themselves, and any returned row means the database exists.
	 */
	@Override
	public boolean databaseExists() throws DatabaseInstanceException {
		ResultSet rs = null;
		if(getName() == null){
			throw new IllegalStateException("Database name has not been set");
		}
		try{
			MySQLDatabaseConnection conn = (MySQLDatabaseConnection)getConnection();
			if(conn.connected() == false){
				conn.connect();
			}
			
			rs = conn.query(SHOW_DATABASES_LIKE_QUERY, escapeLikePattern(getName()));
			if(rs.next()){
				return true;
			}
			return false;
		}catch(SQLException sqle){
			throw new DatabaseInstanceException(sqle,"Errors.DB.database-discovery-error");
		}finally{
			if(rs != null){
				try {
					rs.close();
				} catch (SQLException e) {
					throw new DatabaseInstanceException(e,"Errors.DB.database-discovery-error");
				}
			}
		}
	}
	/**
	 * Registers one MySQLStoredProcedureDiscovery per routine in this database, named from column
	 * 2. Columns 1 to 3 hold the database, name and type, and they are logged only when result
	 * debugging is on.
	 */
	@Override
	public void discoverStoredProcedures() throws DatabaseInstanceException {
		
		ResultSet rs = null;
		try{
			// This IllegalStateException is not an SQLException, so it leaves the method
			// unwrapped; rs is still null at this point, so finally does nothing.
			if(getName() == null){
				throw new IllegalStateException("Database name has not been set");
			}
			MySQLDatabaseConnection conn = (MySQLDatabaseConnection)getConnection();
			if(conn.connected() == false){
				conn.connect();
			}
			
			conn.exec(String.format(USE_DATABASE_QUERY, quoteIdentifier(getName())));
			rs = conn.query(SHOW_PROCEDURE_STATUS_QUERY, getName());
			while(rs.next()){
				if(conn.isDebugSQLResults()){
					logger.debug(SCHEMA, rs.getString(1));
					logger.debug(ROUTINE_NAME, rs.getString(2));
					logger.debug(ROUTINE_TYPE, rs.getString(3));
				}
				MySQLStoredProcedureDiscovery sdisc = new MySQLStoredProcedureDiscovery(rs.getString(2),super.getConnection());
				sdisc.setDatabaseName(getName());
				
				this.addStoredProcedure(sdisc);
			}
			rs.close();
		} catch(SQLException sqle){
			throw new DatabaseInstanceException(sqle,"Errors.DB.database-discovery-error");
		}finally{
			if(rs != null){
				try {
					rs.close();
				} catch (SQLException e) {
					throw new DatabaseInstanceException(e,"Errors.DB.database-discovery-error");
				}
			}
		}
	}
}
