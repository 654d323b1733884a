/*
 * Holds the name of a stored procedure and, optionally, its schema, which stays null until it is
 * set; subclasses add the rest.
 */
package com.dalralin.backup.server.db.info;

public abstract class StoredProcedure {
	private String name = null;
	private String schema = null;

	public StoredProcedure(String name) {
		this.name = name;
	}

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	public String getSchema() { return schema; }
	public void setSchema(String schema) { this.schema = schema; }
}
