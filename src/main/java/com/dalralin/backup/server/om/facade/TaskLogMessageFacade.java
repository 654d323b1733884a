/*
 * Converts task log messages between entity and plain object form, keyed by a long id, through one
 * lazily created facade instance. Each direction copies the message fields and converts the linked
 * execution context with the TaskExecutionContextFacade singleton, so converting one message also
 * converts its context.
 */
package com.dalralin.backup.server.om.facade;

import com.dalralin.backup.server.om.entity.TaskLogMessage;

public class TaskLogMessageFacade extends BaseOMFacade<TaskLogMessage, Long, com.dalralin.backup.server.om.pojo.TaskLogMessage, Long>
{
	private static TaskLogMessageFacade singleton = null;
	
	private TaskLogMessageFacade()
	{
		;
	}

	/**
	 * Synchronized so concurrent first calls share one instance.
	 */
	public static synchronized TaskLogMessageFacade getInstance()
	{
		if(singleton == null)
		{
			singleton = new TaskLogMessageFacade();
		}
		
		return singleton;
	}
	
	/**
	 * Long.parseLong throws NumberFormatException for null, for non-digit text and for values past
	 * the long range such as "9223372036854775808"; "42" gives 42.
	 */
	@Override
	public Long primaryKeyFromString(String primaryKey)
	{
		return Long.parseLong(primaryKey);
	}
	
	@Override
	public com.dalralin.backup.server.om.pojo.TaskLogMessage entityToPOJO(TaskLogMessage entity)
	{
		if(entity==null)
		{
			return null;
		}
		
		final TaskExecutionContextFacade taskExecutionContextFacade = TaskExecutionContextFacade.getInstance();
		
		// The pojo is built around the entity's id, and then each message field is copied across.
		final com.dalralin.backup.server.om.pojo.TaskLogMessage pojo = new com.dalralin.backup.server.om.pojo.TaskLogMessage(entity.getId());
		pojo.setMessageKey(entity.getMessageKey());
		pojo.setMessageLevel(entity.getMessageLevel());
		pojo.setMessageParameters(entity.getMessageParameters());
		pojo.setMessageSource(entity.getMessageSource());
		pojo.setMessageTime(entity.getMessageTime());
		// The context goes through its own facade, giving the pojo the converted form instead of
		// the entity.
		pojo.setTaskExecutionContext(taskExecutionContextFacade.entityToPOJO(entity.getTaskExecutionContext()));
		return pojo;
	}

	@Override
	public TaskLogMessage pojoToEntity(com.dalralin.backup.server.om.pojo.TaskLogMessage pojo)
	{
		if(pojo == null)
		{
			return null;
		}
		
		final TaskExecutionContextFacade taskExecutionContextFacade = TaskExecutionContextFacade.getInstance();
		
		final TaskLogMessage entity = new TaskLogMessage(pojo.getId());
		entity.setMessageKey(pojo.getMessageKey());
		entity.setMessageLevel(pojo.getMessageLevel());
		entity.setMessageParameters(pojo.getMessageParameters());
		entity.setMessageSource(pojo.getMessageSource());
		entity.setMessageTime(pojo.getMessageTime());
		// Converted back through the same facade, so the entity holds an entity context.
		entity.setTaskExecutionContext(taskExecutionContextFacade.pojoToEntity(pojo.getTaskExecutionContext()));
		return entity;
	}	

	/**
	 * Null gives null; an object of any other type raises IllegalArgumentException naming the
	 * actual and expected classes.
	 */
	@Override
	public TaskLogMessage pojoObjectToEntity(Object pojoObject)
	{
		if(pojoObject == null)
		{
			return null;
		}
		
		if(!(pojoObject instanceof com.dalralin.backup.server.om.pojo.TaskLogMessage))
		{
			throw new IllegalArgumentException("object:" + pojoObject + " of type:" + pojoObject.getClass().getName() + "; expected type: " + com.dalralin.backup.server.om.pojo.TaskLogMessage.class.getName());
		}
		
		return pojoToEntity((com.dalralin.backup.server.om.pojo.TaskLogMessage)pojoObject);
	}

	@Override
	public com.dalralin.backup.server.om.pojo.TaskLogMessage entityObjectToPOJO(Object entityObject)
	{
		if(entityObject == null)
		{
			return null;
		}
		
		if(!(entityObject instanceof TaskLogMessage))
		{
			throw new IllegalArgumentException("object:" + entityObject + " of type:" + entityObject.getClass().getName() + "; expected type: " + TaskLogMessage.class.getName());
		}
		return entityToPOJO((TaskLogMessage)entityObject);
	}
}
