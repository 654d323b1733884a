/*
 * Looks up one MySQL trigger in information_schema.TRIGGERS and copies its event, timing and
 * action into a MySQLTableTrigger. Both methods open the connection if it is not yet connected.
 * They wrap any SQLException, including one thrown while closing the result set, in a
 * DatabaseInstanceException with the trigger-discovery key. discoverTrigger calls exists first, so
 * a missing trigger raises IllegalStateException before the detail query runs; the detail query
 * also filters by parent table, so it may match no row and set nothing.
 */
package com.dalralin.backup.server.db.mysql.discovery;

import com.dalralin.backup.server.db.DatabaseConnection;
import com.dalralin.backup.server.db.DatabaseInstanceException;
import com.dalralin.backup.server.db.discovery.TriggerDiscovery;
import com.dalralin.backup.server.db.mysql.MySQLDatabaseConnection;
import com.dalralin.backup.server.db.mysql.info.MySQLTableTrigger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

public class MySQLTriggerDiscovery extends TriggerDiscovery {
	protected static final Logger logger = LoggerFactory
			.getLogger(MySQLTriggerDiscovery.class);

	@I18NMessage("Schema: {0}")
	public static final String SCHEMA = "Messages.DB.schema";

	@I18NMessage("Name: {0}")
	public static final String NAME = "Messages.DB.name";

	@I18NMessage("Event Manip: {0}")
	public static final String EVENT_MANIP = "Messages.DB.event-manip";

	@I18NMessage("Action: {0}")
	public static final String ACTION = "Messages.DB.action";

	@I18NMessage("Timing: {0}")
	public static final String TIMING = "Messages.DB.timing";

	/**
	 * discoverTrigger reads these columns by position: 1 schema, 2 name, 3 event, 4 action
	 * statement, 5 timing. The placeholders take name, table and schema, in that order.
	 */
	protected static final String SELECT_TRIGGER_INFO_QUERY = "select TRIGGER_SCHEMA,TRIGGER_NAME,EVENT_MANIPULATION,ACTION_STATEMENT,ACTION_TIMING,ACTION_ORIENTATION,DEFINER "
			+ " from information_schema.TRIGGERS where TRIGGER_NAME = ? and EVENT_OBJECT_TABLE = ? and TRIGGER_SCHEMA = ?";

	// Trigger names are unique within a schema, so the table (parent) is not needed to find one
	protected static final String SELECT_TRIGGER_EXISTS_QUERY = "select TRIGGER_NAME from information_schema.TRIGGERS where TRIGGER_NAME = ? and TRIGGER_SCHEMA = ?";

	public MySQLTriggerDiscovery(String triggerName,
			DatabaseConnection connection) {
		super(triggerName, connection);
	}

	@Override
	public boolean exists() throws DatabaseInstanceException {
		ResultSet rs = null;
		try {
			// The connection must be a MySQLDatabaseConnection, or this cast throws
			// ClassCastException.
			MySQLDatabaseConnection conn = (MySQLDatabaseConnection) getConnection();
			if (!conn.connected())
				conn.connect();

			// The arguments bind by position to the two placeholders: trigger name first, then
			// database name.
			List args = new ArrayList();
			args.add(getName());
			args.add(getDatabaseName());
			rs = conn.query(SELECT_TRIGGER_EXISTS_QUERY, args);
			// One matching row is enough, and the finally block still closes the result set on
			// this early return.
			if (rs.next()) {
				return true;
			}
		} catch (SQLException se) {
			throw new DatabaseInstanceException(se, "Errors.DB.trigger-discovery-error");
		} finally {
			// Clean up
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException se) {
					throw new DatabaseInstanceException(se, "Errors.DB.trigger-discovery-error");
				}
			}
		}
		return false;
	}

	@Override
	public void discoverTrigger() throws DatabaseInstanceException {
		if (!exists()) {
			throw new IllegalStateException("Trigger does not exist");
		}
		ResultSet rs = null;
		try {
			MySQLDatabaseConnection conn = (MySQLDatabaseConnection) getConnection();

			if (!conn.connected())
				conn.connect();

			List args = new ArrayList();
			args.add(getName());
			args.add(getParent());
			args.add(getDatabaseName());
			rs = conn.query(SELECT_TRIGGER_INFO_QUERY, args);
			// Each row replaces the trigger stored through setTriggerSchema, so the last row wins;
			// the debug lines print only when SQL debugging is on for the connection.
			while (rs.next()) {
				MySQLTableTrigger trig = new MySQLTableTrigger(rs.getString(1));
				if (conn.isDebugSQLStatements()) {
					logger.debug(SCHEMA, new Object[]{rs.getString(1)});
					logger.debug(NAME, new Object[]{rs.getString(2)});
					logger.debug(EVENT_MANIP, new Object[]{rs.getString(3)});
					logger.debug(ACTION, new Object[]{rs.getString(4)});
					logger.debug(TIMING, new Object[]{rs.getString(5)});
				}
				// The action statement becomes the trigger's schema text, which
				// getTriggerSchemaStatement appends after "for each row".
				trig.setSchema(rs.getString(4));
				trig.setTriggerEvent(rs.getString(3));
				trig.setTriggerTiming(rs.getString(5));
				trig.setTriggerName(rs.getString(2));
				this.setTriggerSchema(trig);
			}

		} catch (SQLException se) {
			throw new DatabaseInstanceException(se, "Errors.DB.trigger-discovery-error");
		} finally {
			// Clean up
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException se) {
					throw new DatabaseInstanceException(se, "Errors.DB.trigger-discovery-error");
				}
			}
		}

	}

}
