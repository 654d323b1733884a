/*
 * Describes one index to restore, keyed by a RestoredTableIndexPK built from table, index name and
 * column name, with uniqueness and index type kept outside the key. The table, name and column
 * accessors read and write the key object in id, and equality compares keys only.
 */
package com.dalralin.backup.server.om.pojo;

public class RestoredTableIndex implements
		IPOJO<com.dalralin.backup.server.om.entity.RestoredTableIndex, com.dalralin.backup.server.om.entity.RestoredTableIndexPK, RestoredTableIndexPK>{
	static final long serialVersionUID = 1L;
	
	protected RestoredTableIndexPK id;
	/**
	 * Boxed so it can stay null when no value is given, which is distinct from false.
	 */
	protected Boolean unique;
	protected String indexType;
	/**
	 * Constructors chain down to the five-argument form, so id always holds a key; unique and
	 * indexType remain null unless passed there.
	 */
	public RestoredTableIndex() {this((String)null,(String)null);}
	public RestoredTableIndex(final String name, final String columnName) {this((RestoredTable)null,name,columnName);}	
	public RestoredTableIndex(RestoredTable table, final String name, final String columnName) {
		this(table,name,columnName,(Boolean)null,(String)null);
	}
	public RestoredTableIndex(RestoredTable table, final String name, final String columnName,Boolean unique,final String indexType) {
		this.id = new RestoredTableIndexPK(table,name,columnName);
		this.unique = unique;
		this.indexType = indexType;
	}
	public RestoredTableIndexPK getId() {
		return id;
	}
	public void setId(RestoredTableIndexPK id) {
		this.id = id;
	}
	public RestoredTable getTable() {return this.id.getTable();}
	public void setTable(RestoredTable table) {
		this.id.setTable(table);
	}
	public String getName() {return this.id.getName();}	
	public void setName(String name) {this.id.setName(name);}
	
	public String getColumnName(){return this.id.getColumnName();}
	public void setColumnName(String columnName) {this.id.setColumnName(columnName);}
	
	public String getIndexType() {
		return indexType;
	}
	public void setIndexType(String indexType) {
		this.indexType = indexType;
	}
	public Boolean getUnique() {
		return unique;
	}
	public void setUnique(Boolean unique) {
		this.unique = unique;
	}
	@Override
	public boolean equals(Object o)
	{
		if(o==null)
			return false;
		// Uniqueness and index type do not take part in equality.
		if(o instanceof RestoredTableIndex)
			return this.id.equals(((RestoredTableIndex)o).getId());
		return false;
	}
}
