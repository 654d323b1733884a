/*
 * Holds one log line for an execution context: its source, level, message key, time and parameter
 * list. The convenience constructor stamps the current time and the SERVER source. Once an id is
 * set, equality and hashing follow it; before that, a message equals only itself.
 */
package com.dalralin.backup.server.om.pojo;

import com.dalralin.backup.server.om.entity.TaskLogMessage.LogMessageSource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;

public class TaskLogMessage implements IPOJO<com.dalralin.backup.server.om.entity.TaskLogMessage, Long, Long> {

	private static final long serialVersionUID = 1L;
	protected Long id;
	protected TaskExecutionContext taskExecutionContext;
	/**
	 * Every constructor that does not take a source keeps SERVER.
	 */
	private LogMessageSource messageSource = LogMessageSource.SERVER;
	protected Date messageTime;
	protected String messageKey;
	protected Level messageLevel;
	protected ArrayList<Serializable> messageParameters = new ArrayList<Serializable>();
	
	public TaskLogMessage() {
		// The cast selects the Long constructor; the message starts with a null id.
		this( (Long)null );
	}
	public TaskLogMessage(Long id){
		this.id = id;
	}
	/**
	 * The time is stored as given, and each parameter is appended in argument order; with no
	 * parameters the list stays empty.
	 */
	public TaskLogMessage(TaskExecutionContext taskExecutionContext, LogMessageSource messageSource,
			Level level, String messageKey, Date messageTime,  Serializable... messageParameters ) {
		this.taskExecutionContext = taskExecutionContext;
		this.messageSource = messageSource;
		this.messageKey = messageKey;
		this.messageLevel = level;
		this.messageTime = messageTime;
		for (Serializable obj : messageParameters) {
			this.messageParameters.add(obj);
		}
	}
	public TaskLogMessage(TaskExecutionContext taskExecutionContext, Level level,
			String messageKey, Serializable... messageParameters ) {
		// Takes the current time from Calendar.
		this( taskExecutionContext, LogMessageSource.SERVER, level,messageKey, Calendar.getInstance().getTime(),  messageParameters );
	}
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public TaskExecutionContext getTaskExecutionContext() {
		return taskExecutionContext;
	}

	public void setTaskExecutionContext(TaskExecutionContext taskExecutionContext) {
		this.taskExecutionContext = taskExecutionContext;
	}

	public LogMessageSource getMessageSource() {
		return messageSource;
	}

	public void setMessageSource(LogMessageSource messageSource) {
		this.messageSource = messageSource;
	}

	public Date getMessageTime() {
		return messageTime;
	}

	public void setMessageTime(Date messageTime) {
		this.messageTime = messageTime;
	}

	public String getMessageKey() {
		return messageKey;
	}

	public void setMessageKey(String messageKey) {
		this.messageKey = messageKey;
	}

	public Level getMessageLevel() {
		return messageLevel;
	}

	public void setMessageLevel(Level messageLevel) {
		this.messageLevel = messageLevel;
	}

	public ArrayList<Serializable> getMessageParameters() {
		return messageParameters;
	}

	public void setMessageParameters(ArrayList<Serializable> messageParameters) {
		this.messageParameters = messageParameters;
	}
	@Override
	public boolean equals(Object obj) {
		if( obj == null ){
			return false;
		}
		if( !(obj instanceof TaskLogMessage) ){
			return false;
		}
		TaskLogMessage other = (TaskLogMessage)obj;
		// Without an id, only the same object counts as equal; with one, any message with the same
		// id does.
		if( this.id == null ){
			return this == other;
		}
		return this.id.equals(other.id);
	}
	@Override
	public int hashCode() {
		// Falls back to the identity hash while id is null, matching the identity test in equals.
		return id == null ? super.hashCode() : id.hashCode();
	}
}
