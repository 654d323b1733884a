/*
 * Converts task instance entities to and from their plain object form, and deletes a task instance
 * together with the rows that refer to it. In both directions, one of two ordered class maps picks
 * a concrete class, which is built reflectively around the shared UUID. The common fields are then
 * copied, and the disk safe pointer or agent is added for those subtypes. The Object-taking
 * variants check the type and delegate to the typed methods. Removal runs in one transaction that
 * detaches execution contexts and deletes instance data and schedules before the instance, and the
 * single facade comes from a synchronized lazy getter.
 */
package com.dalralin.backup.server.om.facade;

import com.dalralin.backup.server.om.PersistenceException;
import com.dalralin.backup.server.om.entity.AgentTaskInstance;
import com.dalralin.backup.server.om.entity.DiskSafeTaskInstance;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.om.entity.TaskInstance;
import com.dalralin.backup.server.om.entity.TaskInstanceData;
import com.dalralin.backup.server.om.entity.TaskSchedule;
import com.dalralin.backup.server.om.query.QueryComparisonOperator;
import com.dalralin.backup.server.om.query.QueryParameter;
import com.dalralin.backup.server.om.query.SelectQueryBuilder;
import com.dalralin.backup.server.om.uuid.UUID;

import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.Query;
import javax.persistence.TransactionRequiredException;

public class TaskInstanceFacade extends BaseOMFacade<TaskInstance, UUID, com.dalralin.backup.server.om.pojo.TaskInstance, UUID>
{
	/**
	 * Entry order matters: constructPOJO takes the first key that the entity's class is assignable
	 * to, and TaskInstance matches every entity, so subclasses must stay ahead of it. If
	 * TaskInstance came first, a DiskSafeTaskInstance entity would get a base pojo, and the cast
	 * in entityToPOJO would throw ClassCastException.
	 */
	private static final Map<Class<? extends TaskInstance>, Class<? extends com.dalralin.backup.server.om.pojo.TaskInstance>> ENTITY_TO_POJO_CLASS_MAP = new LinkedHashMap<Class<? extends TaskInstance>, Class<? extends com.dalralin.backup.server.om.pojo.TaskInstance>>();
	/**
	 * Reverse lookup used by constructEntity, with the same subclass-before-base ordering for the
	 * same reason.
	 */
	private static final Map<Class<? extends com.dalralin.backup.server.om.pojo.TaskInstance>, Class<? extends TaskInstance>> POJO_TO_ENTITY_CLASS_MAP = new LinkedHashMap<Class<? extends com.dalralin.backup.server.om.pojo.TaskInstance>, Class<? extends TaskInstance>>();
	
	/**
	 * Filled once at class load, before any facade method can run; both maps must list the same
	 * pairs so that a round trip returns the same subtype.
	 */
	static
	{
		ENTITY_TO_POJO_CLASS_MAP.put(DiskSafeTaskInstance.class, com.dalralin.backup.server.om.pojo.DiskSafeTaskInstance.class);
		ENTITY_TO_POJO_CLASS_MAP.put(AgentTaskInstance.class,     com.dalralin.backup.server.om.pojo.AgentTaskInstance.class);
		ENTITY_TO_POJO_CLASS_MAP.put(TaskInstance.class,          com.dalralin.backup.server.om.pojo.TaskInstance.class);

		POJO_TO_ENTITY_CLASS_MAP.put(com.dalralin.backup.server.om.pojo.DiskSafeTaskInstance.class, DiskSafeTaskInstance.class);
		POJO_TO_ENTITY_CLASS_MAP.put(com.dalralin.backup.server.om.pojo.AgentTaskInstance.class,    AgentTaskInstance.class);
		POJO_TO_ENTITY_CLASS_MAP.put(com.dalralin.backup.server.om.pojo.TaskInstance.class,         TaskInstance.class);
	}	
	
	/**
	 * Created on the first getInstance call and only reached through that synchronized method.
	 */
	private static TaskInstanceFacade singleton = null;
	
	private TaskInstanceFacade()
	{
		;
	}

	/**
	 * Synchronized so concurrent first calls cannot create two facades; every later call returns
	 * the same object.
	 */
	public static synchronized TaskInstanceFacade getInstance()
	{
		if(singleton == null)
		{
			singleton = new TaskInstanceFacade();
		}
		
		return singleton;
	}
	
	/**
	 * Parses the text key with the project's UUID type; how malformed input is reported is up to
	 * UUID.fromString.
	 */
	@Override
	public UUID primaryKeyFromString(String primaryKey)
	{
		return UUID.fromString(primaryKey);
	}	

	/**
	 * Synchronized on the facade, so removals through it run one at a time. All work happens in
	 * the one transaction begun here: dependent rows are handled first and the task instance last,
	 * and the three caught failure types roll the whole set back.
	 */
	@Override
	public synchronized void remove(final TaskInstance object) throws PersistenceException
	{
		final EntityManager entityManager = this.getEntityManager();
		final EntityTransaction entityTransaction = entityManager.getTransaction();
		entityTransaction.begin();

		// retrieve a reference to the object using the primary key of the object
		final TaskInstance reference = entityManager.getReference(TaskInstance.class, object.getId());
		
		// One parameter object is shared by all three builders; its name must match the
		// "taskInstance" name bound with setParameter below.
		final QueryParameter qp = new QueryParameter("taskInstance", "taskInstance", reference, QueryComparisonOperator.EQUAL);
		
		final SelectQueryBuilder taskExecutionContextQueryBuilder = new SelectQueryBuilder(TaskExecutionContext.class);
		taskExecutionContextQueryBuilder.addQueryParameter(qp);
		
		final SelectQueryBuilder taskScheduleQueryBuilder = new SelectQueryBuilder(TaskSchedule.class);
		taskScheduleQueryBuilder.addQueryParameter(qp);
		
		final SelectQueryBuilder taskInstanceDataQueryBuilder = new SelectQueryBuilder(TaskInstanceData.class);
		taskInstanceDataQueryBuilder.addQueryParameter(qp);
		
		// Each query selects the rows of one type whose taskInstance equals the reference; none
		// runs until getResultList is called inside the try.
		final Query getAllTaskExecutionContexts = entityManager.createQuery(taskExecutionContextQueryBuilder.getQueryText());
		getAllTaskExecutionContexts.setParameter("taskInstance",reference);

		final Query getAllTaskSchedules = entityManager.createQuery(taskScheduleQueryBuilder.getQueryText());
		getAllTaskSchedules.setParameter("taskInstance",reference);
		
		final Query getAllTaskInstanceDatas = entityManager.createQuery(taskInstanceDataQueryBuilder.getQueryText());
		getAllTaskInstanceDatas.setParameter("taskInstance",reference);
		try
		{
			// unlink all of the task execution records from the task instance and schedule
			// and then track the changes by merging them
			for(final TaskExecutionContext taskExecutionContext : (List<TaskExecutionContext>)getAllTaskExecutionContexts.getResultList())
			{
				// Contexts are kept rather than deleted; the schedule link is cleared too because
				// the schedules are deleted below, so no kept context is left pointing at a
				// removed schedule.
				taskExecutionContext.setTaskInstance(null);
				taskExecutionContext.setTaskSchedule(null);
				entityManager.merge(taskExecutionContext);
			}
						
			// Instance data rows are deleted outright, before the instance they belong to.
			for(final TaskInstanceData instanceData : (List<TaskInstanceData>)getAllTaskInstanceDatas.getResultList())
			{
				entityManager.remove(instanceData);
			}
			
			// Schedules are deleted only after the contexts above no longer refer to them.
			for(final TaskSchedule taskSchedule : (List<TaskSchedule>)getAllTaskSchedules.getResultList())
			{
				entityManager.remove(taskSchedule);
			}

			// now, remove the reference to the object and commit the transaction
			entityManager.remove(reference);
			// None of the changes above is made permanent before this commit.
			entityTransaction.commit();
		}
		catch(final IllegalStateException issue)
		{
			// Each handler rolls back first and then wraps the cause in PersistenceException with
			// the same message key, so callers see one exception type for all three failures.
			entityTransaction.rollback();
			throw new PersistenceException(issue, "Errors.OM.could-not-remove-entity");
		}
		catch(final IllegalArgumentException issue)
		{
			entityTransaction.rollback();
			throw new PersistenceException(issue, "Errors.OM.could-not-remove-entity");
		}
		catch(final TransactionRequiredException issue)
		{
			entityTransaction.rollback();
			throw new PersistenceException(issue, "Errors.OM.could-not-remove-entity");
		}
	}	
	
	/**
	 * Returns null for null. Otherwise constructPOJO picks the pojo class, the common fields are
	 * copied, and the subtype fields are added; the casts below rely on the map pairing each
	 * entity subtype with the matching pojo subtype.
	 */
	@Override
	public com.dalralin.backup.server.om.pojo.TaskInstance entityToPOJO(TaskInstance instance)
	{
		if(instance==null)
		{
			return null;
		}
		
		final com.dalralin.backup.server.om.pojo.TaskInstance pojo = constructPOJO(instance);

		pojo.setDescription(instance.getDescription());
		pojo.setEnabled(instance.getEnabled());
		pojo.setName(instance.getName());
		pojo.setTaskClass(instance.getTaskClass());
		
		// The disk safe pointer is converted through its own facade, so the pojo receives the
		// pointer's pojo form instead of the entity.
		if(instance instanceof DiskSafeTaskInstance)
		{
			final com.dalralin.backup.server.om.pojo.DiskSafeTaskInstance diskSafeTaskInstancePojo = (com.dalralin.backup.server.om.pojo.DiskSafeTaskInstance)pojo;
			final DiskSafeTaskInstance diskSafeTaskInstance = (DiskSafeTaskInstance)instance;
			diskSafeTaskInstancePojo.setDiskSafePointer(DiskSafePointerFacade.getInstance().entityToPOJO(diskSafeTaskInstance.getDiskSafePointer()));
		}
		
		// The agent is set directly, without going through another facade.
		if(instance instanceof AgentTaskInstance)
		{
			final com.dalralin.backup.server.om.pojo.AgentTaskInstance agentTaskInstancePojo = (com.dalralin.backup.server.om.pojo.AgentTaskInstance)pojo;
			final AgentTaskInstance agentTaskInstance = (AgentTaskInstance)instance;
			agentTaskInstancePojo.setAgent(agentTaskInstance.getAgent());
		}
		
		return pojo;
	}

	/**
	 * Mirrors entityToPOJO: constructEntity chooses the entity class from the pojo's class, and
	 * the same fields are copied back, with the disk safe pointer converted by
	 * DiskSafePointerFacade.
	 */
	@Override
	public TaskInstance pojoToEntity(com.dalralin.backup.server.om.pojo.TaskInstance pojo)
	{
		if(pojo == null)
		{
			return null;
		}
		
		final TaskInstance instance = constructEntity(pojo);

		instance.setDescription(pojo.getDescription());
		instance.setEnabled(pojo.getEnabled());
		instance.setName(pojo.getName());
		instance.setTaskClass(pojo.getTaskClass());

		if(instance instanceof DiskSafeTaskInstance)
		{
			final com.dalralin.backup.server.om.pojo.DiskSafeTaskInstance diskSafeTaskInstancePojo = (com.dalralin.backup.server.om.pojo.DiskSafeTaskInstance)pojo;
			final DiskSafeTaskInstance diskSafeTaskInstance = (DiskSafeTaskInstance)instance;
			
			diskSafeTaskInstance.setDiskSafePointer(DiskSafePointerFacade.getInstance().pojoToEntity(diskSafeTaskInstancePojo.getDiskSafePointer()));
		}
		
		if(instance instanceof AgentTaskInstance)
		{
			final com.dalralin.backup.server.om.pojo.AgentTaskInstance agentTaskInstancePojo = (com.dalralin.backup.server.om.pojo.AgentTaskInstance)pojo;
			final AgentTaskInstance agentTaskInstance = (AgentTaskInstance)instance;
			agentTaskInstance.setAgent(agentTaskInstancePojo.getAgent());
		}
		
		return instance;
	}

	/**
	 * Null gives null. Any instance of the pojo TaskInstance type or its subclasses is converted,
	 * and anything else raises IllegalArgumentException naming the actual and expected types.
	 */
	@Override
	public TaskInstance pojoObjectToEntity(Object pojoObject)
	{
		if(pojoObject == null)
		{
			return null;
		}
		
		if(!(pojoObject instanceof com.dalralin.backup.server.om.pojo.TaskInstance))
		{
			throw new IllegalArgumentException("object:" + pojoObject + " of type:" + pojoObject.getClass().getName() + "; expected type: " + com.dalralin.backup.server.om.pojo.TaskInstance.class.getName());
		}
		
		return pojoToEntity((com.dalralin.backup.server.om.pojo.TaskInstance)pojoObject);
	}

	/**
	 * Same checks as pojoObjectToEntity, in the entity-to-pojo direction.
	 */
	@Override
	public com.dalralin.backup.server.om.pojo.TaskInstance entityObjectToPOJO(Object entityObject)
	{
		if(entityObject == null)
		{
			return null;
		}
		
		if(!(entityObject instanceof TaskInstance))
		{
			throw new IllegalArgumentException("object:" + entityObject + " of type:" + entityObject.getClass().getName() + "; expected type: " + TaskInstance.class.getName());
		}
		return entityToPOJO((TaskInstance)entityObject);
	}
	
	
	/**
	 * Walks ENTITY_TO_POJO_CLASS_MAP in insertion order and takes the first key the entity's class
	 * is assignable to. For a plain TaskInstance entity, both subclass keys fail, because a
	 * supertype is not assignable to a subtype, and the TaskInstance entry supplies the pojo
	 * class.
	 */
	protected com.dalralin.backup.server.om.pojo.TaskInstance constructPOJO(final TaskInstance entity)
	{
		Class<? extends com.dalralin.backup.server.om.pojo.TaskInstance> pojoClass = null;
		
		for(final Class<? extends TaskInstance> entityClass : ENTITY_TO_POJO_CLASS_MAP.keySet())
		{
			if(entityClass.isAssignableFrom(entity.getClass()))
			{
				pojoClass = ENTITY_TO_POJO_CLASS_MAP.get(entityClass);
				break;
			}
		}

		// While TaskInstance itself is a key, every entity matches, so this fires only if that
		// entry is removed.
		if(pojoClass == null)
		{
			throw new IllegalArgumentException("No TaskInstance mapping exists for type: " + entity.getClass().getName());
		}
		
		com.dalralin.backup.server.om.pojo.TaskInstance pojo = null;
		// getConstructor finds only public constructors, so a pojo class without a public UUID
		// constructor ends in NoSuchMethodException, and an exception thrown by the constructor
		// arrives as InvocationTargetException; each is rethrown unchecked.
		try
		{
			pojo = (com.dalralin.backup.server.om.pojo.TaskInstance)pojoClass.getConstructor(UUID.class).newInstance(entity.getId());
		}
		catch (IllegalArgumentException e)
		{
			throw new RuntimeException(e);
		}
		catch (SecurityException e)
		{
			throw new RuntimeException(e);
		}
		catch (InstantiationException e)
		{
			throw new RuntimeException(e);
		}
		catch (IllegalAccessException e)
		{
			throw new RuntimeException(e);
		}
		catch (InvocationTargetException e)
		{
			throw new RuntimeException(e);
		}
		catch (NoSuchMethodException e)
		{
			throw new RuntimeException(e);
		}

		return pojo;
	}
	
	/**
	 * Same lookup in POJO_TO_ENTITY_CLASS_MAP, keyed on the pojo's runtime class; the entity is
	 * built through its public UUID constructor with the pojo's id.
	 */
	protected TaskInstance constructEntity(final com.dalralin.backup.server.om.pojo.TaskInstance pojo)
	{
		Class<? extends TaskInstance> entityClass = null;
		
		for(final Class<? extends com.dalralin.backup.server.om.pojo.TaskInstance> pojoClass : POJO_TO_ENTITY_CLASS_MAP.keySet())
		{
			if(pojoClass.isAssignableFrom(pojo.getClass()))
			{
				entityClass = POJO_TO_ENTITY_CLASS_MAP.get(pojoClass);
				break;
			}
		}

		if(entityClass == null)
		{
			throw new IllegalArgumentException("No TaskInstance mapping exists for type: " + pojo.getClass().getName());
		}
		
		
		TaskInstance entity = null;
		// Reflection failures are wrapped in RuntimeException, as in constructPOJO.
		try
		{
			entity = entityClass.getConstructor(UUID.class).newInstance(pojo.getId());
		}
		catch (IllegalArgumentException e)
		{
			throw new RuntimeException(e);
		}
		catch (SecurityException e)
		{
			throw new RuntimeException(e);
		}
		catch (InstantiationException e)
		{
			throw new RuntimeException(e);
		}
		catch (IllegalAccessException e)
		{
			throw new RuntimeException(e);
		}
		catch (InvocationTargetException e)
		{
			throw new RuntimeException(e);
		}
		catch (NoSuchMethodException e)
		{
			throw new RuntimeException(e);
		}

		return entity;
	}	
}
