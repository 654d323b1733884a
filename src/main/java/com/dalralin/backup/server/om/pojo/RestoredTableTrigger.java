/*
 * Describes one trigger to restore, keyed by a RestoredTableTriggerPK of owning table and trigger
 * name, with schema, event and timing kept beside the key. The table and name accessors go through
 * the key in id. Equality compares keys only, so two triggers with the same name on the same table
 * are equal even when their event or timing differ.
 */
package com.dalralin.backup.server.om.pojo;

public class RestoredTableTrigger implements
		IPOJO<com.dalralin.backup.server.om.entity.RestoredTableTrigger, com.dalralin.backup.server.om.entity.RestoredTableTriggerPK, RestoredTableTriggerPK>{
	static final long serialVersionUID = 1L;
	
	protected RestoredTableTriggerPK id;
	protected String schema;	
	protected String event;	
	protected String timing;
	
	/**
	 * The no-argument and name-only forms chain to the five-argument one, so each creates a key
	 * and leaves table, schema, event and timing null.
	 */
	public RestoredTableTrigger() {this((String)null);}
	public RestoredTableTrigger(String triggerName) {this(triggerName,null,null,null);}
	/**
	 * Sets only the key, leaving schema, event and timing null.
	 */
	public RestoredTableTrigger(RestoredTable table, String triggerName) {this.id = new RestoredTableTriggerPK(table,triggerName);}
	public RestoredTableTrigger(String triggerName, String schema, String event, String timing) {this((RestoredTable)null,triggerName,schema,event,timing);}
	public RestoredTableTrigger(RestoredTable table,String triggerName, String schema, String event, String timing) {
		this.id = new RestoredTableTriggerPK(table,triggerName);	
		this.schema = schema;
		this.event = event;
		this.timing = timing;
	}
	public RestoredTableTriggerPK getId() {
		return id;
	}
	public void setId(RestoredTableTriggerPK id) {
		this.id = id;
	}
	public RestoredTable getTable() {return this.id.getTable();}
	public void setTable(RestoredTable table) {
		this.id.setTable(table);
	}
	public String getName() {return this.id.getName();}	
	public void setName(String name){this.id.setName(name);}
	
	public String getEvent(){return this.event;}
	public void setEvent(String event){this.event = event;}
	
	public String getSchema(){return this.schema;}
	public void setSchema(String schema){this.schema = schema;}
	
	public String getTiming(){return this.timing;}
	public void setTiming(String timing){this.timing = timing;}
	
	@Override
	public boolean equals(Object o)
	{
		if(o==null)
			return false;
		if(o instanceof RestoredTableTrigger)
			return this.id.equals(((RestoredTableTrigger)o).getId());
		return false;
	}
}
