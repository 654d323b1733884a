/*
 * Persistent named blob owned by a TaskInstance: a map key, a Serializable value stored as a large
 * object, and a generated numeric id. Unlike the execution context data, the key pair is not the
 * primary key; rows are told apart by the surrogate id.
 */
package com.dalralin.backup.server.om.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

@Entity
public class TaskInstanceData implements BaseEntity<Long>{

	private static final long serialVersionUID = 1L;

	/**
	 * Ids come from Hibernate's MultipleHiLoPerTableGenerator, with max_lo set to 100 through the
	 * parameter below.
	 */
	@Id
	@GeneratedValue(generator = "multihilo", strategy = GenerationType.TABLE)
	@GenericGenerator(name = "multihilo", strategy = "org.hibernate.id.MultipleHiLoPerTableGenerator", parameters = { @Parameter(name = "max_lo", value = "100") })
	private Long id;
	
	@Column( name="mapKey" )
	private String mapKey;
	
	/**
	 * The join columns use the two halves of the TaskInstance UUID key.
	 */
	@ManyToOne
	@JoinColumns(value={
		@JoinColumn(name="taskInstanceIDLeast", referencedColumnName="taskInstanceIDLeast"),
		@JoinColumn(name="taskInstanceIDMost", referencedColumnName="taskInstanceIDMost")
	})
	private TaskInstance taskInstance;
	
	/**
	 * NOT NULL large-object column, so data must be set before the row is saved.
	 */
	@Lob
	@Column( columnDefinition="BLOB(2147483647) NOT NULL" )
	private Serializable data;
	
	/**
	 * Private constructor for the persistence layer; it leaves every field null.
	 */
	private TaskInstanceData(){}
	
	public TaskInstanceData(Long id) {
		this.id = id;
	}
	
	/**
	 * Leaves the id null for the generator to fill on save.
	 */
	public TaskInstanceData( TaskInstance taskInstance, String mapKey, Serializable data ){
		this();
		this.taskInstance = taskInstance;
		this.mapKey = mapKey;
		this.data = data;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Serializable getData() {
		return data;
	}

	public void setData(Serializable data) {
		this.data = data;
	}

	public String getMapKey() {
		return mapKey;
	}

	public void setMapKey(String mapKey) {
		this.mapKey = mapKey;
	}

	public TaskInstance getTaskInstance() {
		return taskInstance;
	}

	public void setTaskInstance(TaskInstance taskInstance) {
		this.taskInstance = taskInstance;
	}
	

}
