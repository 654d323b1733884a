/*
 * Converts task schedules between entity and plain object form, keyed by UUID, and adds a step
 * before persisting. Conversion copies each schedule field and converts the linked task instance
 * through TaskInstanceFacade, so converting a schedule also builds its task instance with the
 * subtype handling there. Persisting reads the next execution time of every schedule not marked
 * NOW before handing it to the base persist.
 */
package com.dalralin.backup.server.om.facade;

import com.dalralin.backup.server.om.PersistenceException;
import com.dalralin.backup.server.om.entity.TaskSchedule;
import com.dalralin.backup.server.om.task.FrequencyType;
import com.dalralin.backup.server.om.uuid.UUID;

public class TaskScheduleFacade extends BaseOMFacade<TaskSchedule, UUID, com.dalralin.backup.server.om.pojo.TaskSchedule, UUID>
{
	private static TaskScheduleFacade singleton = null;

	private TaskScheduleFacade()
	{
		;
	}
	
	public static synchronized TaskScheduleFacade getInstance()
	{
		if(singleton == null)
		{
			singleton = new TaskScheduleFacade();
		}
		
		return singleton;
	}
	
	/**
	 * A null schedule fails at getFrequencyType with NullPointerException before anything is
	 * stored. The getter's return value below is discarded, and NOW schedules skip it and go
	 * straight to the base persist.
	 */
	@Override
	public void persist(final TaskSchedule object) throws PersistenceException
	{
		final FrequencyType frequencyType = object.getFrequencyType();

		if(frequencyType != FrequencyType.NOW)
		{
			// evaluate the next execution time of scheduled tasks before persisting
			object.getNextExecutionTime();
		}

		super.persist(object);
	}
	
	/**
	 * Parses with the project's UUID type; malformed input is handled by UUID.fromString.
	 */
	@Override
	public UUID primaryKeyFromString(final String primaryKey)
	{
		return UUID.fromString(primaryKey);
	}	
	
	@Override
	public com.dalralin.backup.server.om.pojo.TaskSchedule entityToPOJO(final TaskSchedule entity)
	{
		if(entity == null)
		{
			return null;
		}

		final com.dalralin.backup.server.om.pojo.TaskSchedule pojo = new com.dalralin.backup.server.om.pojo.TaskSchedule(entity.getId());
		pojo.setCrontabEntry(entity.getCrontabEntry());
		pojo.setDescription(entity.getDescription());
		pojo.setEnabled(entity.getEnabled());
		pojo.setFrequencyType(entity.getFrequencyType());
		pojo.setLastExecutionTime(entity.getLastExecutionTime());
		pojo.setNextExecutionTime(entity.getNextExecutionTime());
		pojo.setPriority(entity.getPriority());
		// The task instance goes through TaskInstanceFacade, which returns null for a schedule
		// without one and otherwise picks the matching pojo subtype.
		pojo.setTaskInstance(TaskInstanceFacade.getInstance().entityToPOJO(entity.getTaskInstance()));
		pojo.setName(entity.getName());
		return pojo;
	}

	@Override
	public TaskSchedule pojoToEntity(final com.dalralin.backup.server.om.pojo.TaskSchedule pojo)
	{
		if(pojo == null)
		{
			return null;
		}
		
		final TaskSchedule entity = new TaskSchedule(pojo.getId());
		entity.setCrontabEntry(pojo.getCrontabEntry());
		entity.setDescription(pojo.getDescription());
		entity.setEnabled(pojo.getEnabled());
		entity.setFrequencyType(pojo.getFrequencyType());
		entity.setLastExecutionTime(pojo.getLastExecutionTime());
		entity.setNextExecutionTime(pojo.getNextExecutionTime());
		entity.setPriority(pojo.getPriority());
		// Converted back with TaskInstanceFacade, so a disk safe or agent task instance pojo
		// becomes the matching entity subtype.
		entity.setTaskInstance(TaskInstanceFacade.getInstance().pojoToEntity(pojo.getTaskInstance()));
		entity.setName(pojo.getName());
		return entity;
	}

	/**
	 * Null gives null; a non-schedule object raises IllegalArgumentException naming both classes.
	 */
	@Override
	public TaskSchedule pojoObjectToEntity(final Object pojoObject)
	{
		if(pojoObject == null)
		{
			return null;
		}
		
		if(!(pojoObject instanceof com.dalralin.backup.server.om.pojo.TaskSchedule))
		{
			throw new IllegalArgumentException("object:" + pojoObject + " of type:" + pojoObject.getClass().getName() + "; expected type: " + com.dalralin.backup.server.om.pojo.TaskSchedule.class.getName());
		}
		
		return pojoToEntity((com.dalralin.backup.server.om.pojo.TaskSchedule)pojoObject);
	}

	@Override
	public com.dalralin.backup.server.om.pojo.TaskSchedule entityObjectToPOJO(final Object entityObject)
	{
		if(entityObject == null)
		{
			return null;
		}
		
		if(!(entityObject instanceof TaskSchedule))
		{
			throw new IllegalArgumentException("object:" + entityObject + " of type:" + entityObject.getClass().getName() + "; expected type: " + TaskSchedule.class.getName());
		}
		return entityToPOJO((TaskSchedule)entityObject);
	}
}
