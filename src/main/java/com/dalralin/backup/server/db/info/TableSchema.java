/*
 * Describes one table for subclasses to fill in: its columns, metadata, name and engine as
 * strings, plus a settable schema.
 */
package com.dalralin.backup.server.db.info;

public abstract class TableSchema {
	private String schema = null;

	public String getSchema() { return schema; }
	public void setSchema(String schema) { this.schema = schema; }

	public abstract String getSchemaColumns();
	public abstract String getSchemaMetadata();
	public abstract String getTableName();
	public abstract String getTableEngine();
}
