/*
 * Describes one constraint to restore on a table, keyed by a RestoredTableConstraintPK of owning
 * table and constraint name, with the schema kept outside the key. The table and name accessors go
 * through the key object held in id, and equality compares only keys.
 */
package com.dalralin.backup.server.om.pojo;

public class RestoredTableConstraint implements
		IPOJO<com.dalralin.backup.server.om.entity.RestoredTableConstraint, com.dalralin.backup.server.om.entity.RestoredTableConstraintPK, RestoredTableConstraintPK>{
	static final long serialVersionUID = 1L;
	
	protected RestoredTableConstraintPK id;	
	protected String schema;
	
	/**
	 * Every constructor creates a key, so getTable and getName can dereference id; the forms
	 * without a table leave the key's table null for setTable to fill later.
	 */
	public RestoredTableConstraint() {this((String)null);}
	public RestoredTableConstraint(String constraintName) {this((RestoredTable)null,constraintName,null);}
	public RestoredTableConstraint(String constraintName,String schema){this((RestoredTable)null,constraintName,schema);}
	public RestoredTableConstraint(RestoredTable table,String constraintName){this.id = new RestoredTableConstraintPK(table,constraintName);}
	public RestoredTableConstraint(RestoredTable table,String constraintName,String schema){
		this.id = new RestoredTableConstraintPK(table,constraintName);
		this.schema = schema;
	}
	public RestoredTableConstraintPK getId() {
		return id;
	}
	public void setId(RestoredTableConstraintPK id) {
		this.id = id;
	}	
	public RestoredTable getTable() {return this.id.getTable();}
	public void setTable(RestoredTable table) {this.id.setTable(table);}
	
	public String getName() {return this.id.getName();}	
	public void setName(String name){this.id.setName(name);}
	
	public String getSchema() {
		return schema;
	}
	public void setSchema(String schema) {
		this.schema = schema;
	}
	
	@Override
	public boolean equals(Object o)
	{
		if(o==null)
			return false;
		// Schema is not compared, so two constraints with the same name and table but different
		// schemas are equal.
		if(o instanceof RestoredTableConstraint)
			return this.id.equals(((RestoredTableConstraint)o).getId());
		return false;
	}
}
