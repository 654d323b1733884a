/*
 * Holds the properties of one table index entry: key name, column, index type and uniqueness.
 */
package com.dalralin.backup.server.db.info;

public abstract class TableIndex {
	/**
	 * Non-unique by default, and the string fields stay null until they are set.
	 */
	private boolean unique = false;
	private String keyName = null;
	private String columnName = null;
	private String indexType = null;
	
	public void setUnique(boolean b) { unique = b; }
	public void setKeyName(String k) { keyName = k; }
	public void setColumnName(String c) { columnName = c; }
	public void setIndexType(String t) { indexType = t; }
	
	public boolean getUnique() { return unique; }
	public String getKeyName() { return keyName; }
	public String getColumnName() { return columnName; }
	public String getIndexType() { return indexType; }
}
