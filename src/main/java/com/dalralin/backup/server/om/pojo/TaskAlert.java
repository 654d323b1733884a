/*
 * Records an alert raised during a task: the execution context it belongs to, when it happened, a
 * key for the alert and serializable parameters that go with it. The varargs constructor without a
 * time stamps the current time and copies the parameters into the alert's own list. Equality uses
 * the numeric id once one is set and object identity before that.
 */
package com.dalralin.backup.server.om.pojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TaskAlert implements IPOJO<com.dalralin.backup.server.om.entity.TaskAlert, Long, Long>{
	private static final long serialVersionUID = 1L;
	protected Long id;
	protected TaskExecutionContext taskExecutionContext;
	protected Date alertTime;
	
	protected String alertKey;
	/**
	 * Declared as ArrayList, which is Serializable; setMessageParameters copies any List into a
	 * new ArrayList so the field keeps that type.
	 */
	protected ArrayList<Serializable> messageParameters = new ArrayList<Serializable>();
	public TaskAlert() {
		this((Long)null);
	}
	
	public TaskAlert(final Long id) {
		this.id = id;
	}
	
	public TaskAlert(final TaskExecutionContext context,final String alertKey,final Serializable... messageParameters) {
		// Takes the current time from Calendar, so an alert built this way is stamped at
		// construction.
		this(context,alertKey,Calendar.getInstance().getTime(),messageParameters);
	}
	public TaskAlert(final TaskExecutionContext taskExecutionContext,final String alertKey,final Date alertTime,final Serializable... messageParameters) {
		this.taskExecutionContext = taskExecutionContext;
		this.alertKey = alertKey;
		this.alertTime = alertTime;
		// Copies the parameters one by one; passing none leaves the list empty, and an explicitly
		// null array throws NullPointerException here.
		for(final Serializable m:messageParameters)
			this.messageParameters.add(m);
	}
	
	public Long getId() {
		return id;
	}

	public void setId(final Long id) {
		this.id = id;
	}

	public TaskExecutionContext getTaskExecutionContext() {
		return taskExecutionContext;
	}

	public void setTaskExecutionContext(TaskExecutionContext taskExecutionContext) {
		this.taskExecutionContext = taskExecutionContext;
	}

	public String getAlertKey() {
		return alertKey;
	}

	public void setAlertKey(final String alertKey) {
		this.alertKey = alertKey;
	}

	public Date getAlertTime() {
		return alertTime;
	}

	public void setAlertTime(final Date alertTime) {
		this.alertTime = alertTime;
	}

	public List<Serializable> getMessageParameters() {
		// Returns the live list, so changes made by callers show in this alert.
		return messageParameters;
	}

	public void setMessageParameters(final List<Serializable> messageParameters) {
		this.messageParameters = new ArrayList<Serializable>(messageParameters);
	}
	
	@Override
	public boolean equals(Object o)
	{
		if(o== null)
			return false;
		if (o instanceof TaskAlert)
		{
			// Without an id only the same instance is equal, so unsaved alerts stay distinct even
			// when their fields match.
			if (this.getId() == null)
				return this == o;
			return this.getId().equals(((TaskAlert)o).getId());
		}
		return false;
	}


}
