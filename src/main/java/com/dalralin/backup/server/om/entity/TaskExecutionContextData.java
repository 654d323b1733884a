/*
 * Persistent named blob attached to a task execution. Its key is the pair of context and map key,
 * and its value is any Serializable stored as a large object. The map key and context accessors
 * read and write through the embedded id, so id must be set, which both public constructors do.
 */
package com.dalralin.backup.server.om.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Lob;

@Entity
public class TaskExecutionContextData implements BaseEntity<TaskExecutionContextDataID>{
	
	private static final long serialVersionUID = 1L;
	
	@EmbeddedId
	protected TaskExecutionContextDataID id;
	
	/**
	 * The column is sized to 2147483647 bytes and marked NOT NULL, so data must be set before
	 * saving.
	 */
	@Lob
	@Column( columnDefinition="BLOB(2147483647) NOT NULL" )
	private Serializable data;
	
	/**
	 * Private no-argument constructor for the persistence layer; it leaves id null.
	 */
	private TaskExecutionContextData(){}

	public TaskExecutionContextData( TaskExecutionContextDataID id, Serializable data ){
		this();
		this.id = id;
		this.data = data;
	}
	
	public TaskExecutionContextData( TaskExecutionContext taskExecutionContext, String mapKey, Serializable data ){
		this();
		this.id = new TaskExecutionContextDataID( taskExecutionContext, mapKey);
		this.data = data;
	}		
	
	public Serializable getData() {
		return data;
	}

	public void setData(Serializable data) {
		this.data = data;
	}

	public String getMapKey() {
		return id.mapKey;
	}

	/**
	 * Changing the map key changes this row's primary key.
	 */
	public void setMapKey(String mapKey) {
		this.id.mapKey = mapKey;
	}

	public TaskExecutionContext getTaskExecutionContext() {
		return id.taskExecutionContext;
	}

	public void setTaskExecutionContext(TaskExecutionContext taskExecutionContext) {
		this.id.taskExecutionContext = taskExecutionContext;
	}

	public TaskExecutionContextDataID getId() {
		return this.id;
	}
	
	public void setId(TaskExecutionContextDataID id){
		this.id = id;
	}
	
	public boolean equals(Object other){
        if( other == null )
			return false;
		if (!(other instanceof TaskExecutionContextData))
			return false;
		TaskExecutionContextData castOther = (TaskExecutionContextData) other;
		// Equal only when both the key and the data match, with data compared by its own equals.
		return  this.id.equals(castOther.id) && this.data.equals(castOther.data);
	}
	
	public int hashCode() {
		final int _PRIME = 31;
		int result = 1;
		// Mirrors equals: starting at 1, each step computes result = 31 * result + hash, first for
		// the id and then for the data.
		result = _PRIME * result + id.hashCode();
		result = _PRIME * result + ((data == null) ? 0 : data.hashCode());
		return result;
	}

}
