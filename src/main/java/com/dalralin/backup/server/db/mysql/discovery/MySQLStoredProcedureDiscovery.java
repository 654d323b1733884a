/*
 * Discovers a MySQL stored procedure. exists() looks for a row in SHOW PROCEDURE STATUS that
 * matches the database and procedure name. discoverSproc() calls exists() first, then switches to
 * the database and reads SHOW CREATE PROCEDURE to build the MySQLStoredProcedure that it stores
 * through setSchema. Both methods connect lazily on the shared connection and wrap SQL errors in
 * DatabaseInstanceException.
 */
package com.dalralin.backup.server.db.mysql.discovery;

import com.dalralin.backup.server.db.DatabaseConnection;
import com.dalralin.backup.server.db.DatabaseInstanceException;
import com.dalralin.backup.server.db.discovery.StoredProcedureDiscovery;
import com.dalralin.backup.server.db.mysql.MySQLDatabaseConnection;
import com.dalralin.backup.server.db.mysql.info.MySQLStoredProcedure;

import java.sql.ResultSet;
import java.sql.SQLException;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

public class MySQLStoredProcedureDiscovery extends StoredProcedureDiscovery {
	protected static final Logger logger = LoggerFactory.getLogger(MySQLStoredProcedureDiscovery.class);
	/**
	 * The parameters are bound in order: database name first, then procedure name.
	 */
	protected static final String SHOW_PROCEDURE_STATUS_QUERY = "SHOW PROCEDURE STATUS WHERE Db = ? AND Name = ?";
	/**
	 * Filled with String.format because JDBC cannot bind an identifier as a parameter; the name is
	 * passed through quoteIdentifier first.
	 */
	protected static final String SHOW_CREATE_PROCEDURE_QUERY = "SHOW CREATE PROCEDURE `%s`";
	
	@I18NMessage("Schema: {0}")
	public static final String SCHEMA = "Messages.DB.schema";
	
	public MySQLStoredProcedureDiscovery(String procName,
			DatabaseConnection conn) {
		super(procName, conn);
	}


	@Override
	public boolean exists() throws DatabaseInstanceException {
		ResultSet rs = null;
		try{
			MySQLDatabaseConnection conn = (MySQLDatabaseConnection)getConnection();
			// Connects only when needed, so an open session is reused.
			if(conn.connected() == false){
				conn.connect();
			}
			rs = conn.query(SHOW_PROCEDURE_STATUS_QUERY, getDatabaseName(), getName());
			// Any matching row means the procedure exists; an empty result returns false.
			if(rs.next() ){
				return true;
			}
			return false;
		} catch(SQLException sqle){
			throw new DatabaseInstanceException(sqle,
					"Errors.DB.stored-procedure-discovery-error");
		}finally{
			// An exception thrown while closing here replaces the method's return value or any
			// earlier exception.
			if(rs != null){
				try {
					rs.close();
				} catch (SQLException e) {
					throw new DatabaseInstanceException(e,
							"Errors.DB.stored-procedure-discovery-error");
				}
			}
		}
	}
	@Override
	public void discoverSproc() throws DatabaseInstanceException {
		ResultSet rs = null;
		try{
			// A missing procedure surfaces as an unchecked IllegalStateException, not as
			// DatabaseInstanceException.
			if(exists() == false){
				throw new IllegalStateException("Stored procedure does not exist");
			}
			
			MySQLDatabaseConnection conn = (MySQLDatabaseConnection)getConnection();
			if(conn.connected() == false){
				conn.connect();
			}
			// Selecting the database makes the unqualified name in SHOW CREATE PROCEDURE resolve
			// within it.
			conn.exec(String.format(USE_DATABASE_QUERY, MySQLDatabaseDiscovery.quoteIdentifier(getDatabaseName())));
			
			rs = conn.query(String.format(SHOW_CREATE_PROCEDURE_QUERY, MySQLDatabaseDiscovery.quoteIdentifier(getName())));
			while(rs.next()){
				// In MySQL's SHOW CREATE PROCEDURE output, column 1 is the procedure name and
				// column 3 is its CREATE statement.
				MySQLStoredProcedure storedProc = new MySQLStoredProcedure(rs.getString(1));
				if(conn.isDebugSQLStatements() ){
					logger.debug(SCHEMA, rs.getString(3));
				}
				storedProc.setSchema(rs.getString(3));
				// Each row overwrites the stored schema, so the last row wins.
				this.setSchema(storedProc);
				
			}
		} catch(SQLException sqle){
			throw new DatabaseInstanceException(sqle,
					"Errors.DB.stored-procedure-discovery-error");
		}finally{
			if(rs != null){
				try {
					rs.close();
				} catch (SQLException e) {
					throw new DatabaseInstanceException(e,
							"Errors.DB.stored-procedure-discovery-error");
				}
			}
		}
		
	}

}
