/*
 * Composite key that pairs a map key with its TaskExecutionContext, used for the context's data
 * entries. It converts to "mapKey:contextId" text and back. equals and hashCode use both parts, so
 * neither part should be null when a key is compared or hashed.
 */
package com.dalralin.backup.server.om.entity;

import com.dalralin.backup.server.om.EntityManagerFacade;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;

@Embeddable
public class TaskExecutionContextDataID implements Serializable {
	
	static final long serialVersionUID = 1L;
	
	@Column
	protected String mapKey;
	
	/**
	 * Required link whose join columns reuse the names of the context's two UUID id columns.
	 */
	@ManyToOne(optional=false)
	@JoinColumns(value={
		@JoinColumn(name="taskExecutionContextIDLeast", referencedColumnName="taskExecutionContextIDLeast"),
		@JoinColumn(name="taskExecutionContextIDMost", referencedColumnName="taskExecutionContextIDMost")
	})
	protected TaskExecutionContext taskExecutionContext;	
	
	/**
	 * No-argument constructor for the persistence layer.
	 */
	public TaskExecutionContextDataID(){}
	
	public TaskExecutionContextDataID( TaskExecutionContext taskExecutionContext, String mapKey ){
		this.taskExecutionContext = taskExecutionContext;		
		this.mapKey = mapKey;
	}
	
	public String getMapKey(){
		return mapKey;
	}
	public void setMapKey( String mapKey){
		this.mapKey = mapKey;	
	}
	
	public TaskExecutionContext getTaskExecutionContext(){
		return taskExecutionContext;
	}
	public void setTaskExecutionContext( TaskExecutionContext taskExecutionContext ){
		this.taskExecutionContext = taskExecutionContext;
	}
	
	public String toString(){
		// taskExecutionContext must be set, because its id is read here.
		return mapKey + ":" + taskExecutionContext.getId();
	}
	
	// Parses the "mapKey:contextId" form produced by toString().
	public static TaskExecutionContextDataID fromString( String data ) {
		
		// Splits on every colon, so "files:abc" gives mapKey "files" and id "abc". Only the first
		// two pieces are used, and input with no colon leaves parts[1] out of range.
		String[] parts = data.split(":");		
		// Obtains the context through EntityManagerFacade.getReference, using the id text as
		// given.
		TaskExecutionContext taskExecutionContext = EntityManagerFacade.getReference(TaskExecutionContext.class, parts[1] );
		
		return new TaskExecutionContextDataID( taskExecutionContext, parts[0]);
	}
	
	public boolean equals( Object other ){
        if( other == null )
			return false;
		if (!(other instanceof TaskExecutionContextDataID))
			return false;
		TaskExecutionContextDataID castOther = (TaskExecutionContextDataID) other;
		return  this.mapKey.equals(castOther.mapKey) && this.taskExecutionContext.equals(castOther.taskExecutionContext);
	}
	
	public int hashCode(){
		final int _PRIME = 31;
		// Starts at 7, then applies result = 31 * result + hash for mapKey and then for the
		// context, matching the fields that equals compares.
		int result = 7;
		result = _PRIME * result + mapKey.hashCode();
		result = _PRIME * result + taskExecutionContext.hashCode();
		return result;
	}

}
