/*
 * Holds a trigger's name, schema, event and timing, and has subclasses produce the statement that
 * defines the trigger for a given table.
 */
package com.dalralin.backup.server.db.info;

public abstract class TableTrigger {
	private String schema = null;
	private String name = null;
	private String event = null;
	private String timing = null;
	
	/**
	 * The name is required when the trigger is created, while schema, event and timing start as
	 * null.
	 */
	public TableTrigger(String triggerName) {
		setTriggerName(triggerName);
	}
	
	public String getSchema() { return schema; }
	public void setSchema(String schema) { this.schema = schema; }
	
	/**
	 * Takes the table name because the defining statement is built for a specific table.
	 */
	public abstract String getTriggerSchemaStatement(String tableName);
	
	public String getTriggerName() { return name; }
	public String getTriggerEvent() { return event; }
	public String getTriggerTiming() { return timing; }
	
	public void setTriggerName(String n) { name = n; }
	public void setTriggerEvent(String e) { event = e; }
	public void setTriggerTiming(String t) { timing = t; }
}
