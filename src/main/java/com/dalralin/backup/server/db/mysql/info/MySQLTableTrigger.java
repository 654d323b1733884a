/*
 * Renders a trigger as a CREATE TRIGGER statement, for example "CREATE TRIGGER trg BEFORE INSERT
 * on orders for each row" followed by the stored action text, with the table name inserted as
 * given.
 */
package com.dalralin.backup.server.db.mysql.info;

import com.dalralin.backup.server.db.info.TableTrigger;

public class MySQLTableTrigger extends TableTrigger {

	public MySQLTableTrigger(String triggerName) {
		super(triggerName);
	}

	@Override
	public String getTriggerSchemaStatement(String tableName) {

		String schemaStatement = "";
		schemaStatement += "CREATE TRIGGER " + this.getTriggerName();
		schemaStatement += " " + this.getTriggerTiming();
		schemaStatement += " " + this.getTriggerEvent() + " ";
		schemaStatement += " on " + tableName;
		schemaStatement += " for each row ";
		schemaStatement += this.getSchema();
		return schemaStatement;
	}

}
