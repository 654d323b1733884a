/*
 * Converts task execution contexts, keyed by UUID, between entity and POJO form while keeping
 * their concrete subtype, so a vacuum or restore context stays that kind after conversion. Two
 * ordered class maps pair each entity class with its POJO class. constructPOJO and constructEntity
 * pick the first key the object's class is assignable to and build that class reflectively through
 * a public constructor taking the UUID; entityToPOJO and pojoToEntity then copy the shared fields.
 * Task instance and schedule are converted by their own facades, so one call converts that related
 * data too.
 */
package com.dalralin.backup.server.om.facade;

import com.dalralin.backup.server.om.entity.BareMetalRestoreTaskExecutionContext;
import com.dalralin.backup.server.om.entity.DatabaseRestoreTaskExecutionContext;
import com.dalralin.backup.server.om.entity.EmailTaskExecutionContext;
import com.dalralin.backup.server.om.entity.MergeRecoveryPointsTaskExecutionContext;
import com.dalralin.backup.server.om.entity.PolicyTaskExecutionContext;
import com.dalralin.backup.server.om.entity.RestoreFilesTaskExecutionContext;
import com.dalralin.backup.server.om.entity.TaskExecutionContext;
import com.dalralin.backup.server.om.entity.VacuumTaskExecutionContext;
import com.dalralin.backup.server.om.uuid.UUID;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashMap;
import java.util.Map;

public class TaskExecutionContextFacade extends BaseOMFacade<TaskExecutionContext, UUID, com.dalralin.backup.server.om.pojo.TaskExecutionContext, UUID>
{
    /**
     * Lazily created by the synchronized getInstance; the class maps are static and shared by
     * every caller.
     */
    private static TaskExecutionContextFacade singleton = null;
    
    private TaskExecutionContextFacade()
    {
    } 

    /**
     * LinkedHashMap keeps insertion order, which the first-match lookup in constructPOJO depends
     * on; with an unordered map the base type could match before a subclass.
     */
    private static final Map<Class<? extends TaskExecutionContext>, Class<? extends com.dalralin.backup.server.om.pojo.TaskExecutionContext>> ENTITY_TO_POJO_CLASS_MAP = new LinkedHashMap<Class<? extends TaskExecutionContext>, Class<? extends com.dalralin.backup.server.om.pojo.TaskExecutionContext>>();
    /**
     * Mirror of the map above, from POJO class to entity class, with the same ordering rule.
     */
    private static final Map<Class<? extends com.dalralin.backup.server.om.pojo.TaskExecutionContext>, Class<? extends TaskExecutionContext>> POJO_TO_ENTITY_CLASS_MAP = new LinkedHashMap<Class<? extends com.dalralin.backup.server.om.pojo.TaskExecutionContext>, Class<? extends TaskExecutionContext>>();
    
    // Subclasses come before the base type, since lookups take the first assignable match
    static
    {
        ENTITY_TO_POJO_CLASS_MAP.put(PolicyTaskExecutionContext.class, com.dalralin.backup.server.om.pojo.PolicyTaskExecutionContext.class);
        ENTITY_TO_POJO_CLASS_MAP.put(MergeRecoveryPointsTaskExecutionContext.class, com.dalralin.backup.server.om.pojo.MergeRecoveryPointsTaskExecutionContext.class);
        ENTITY_TO_POJO_CLASS_MAP.put(VacuumTaskExecutionContext.class, com.dalralin.backup.server.om.pojo.VacuumTaskExecutionContext.class);
        ENTITY_TO_POJO_CLASS_MAP.put(EmailTaskExecutionContext.class, com.dalralin.backup.server.om.pojo.EmailTaskExecutionContext.class);
        ENTITY_TO_POJO_CLASS_MAP.put(DatabaseRestoreTaskExecutionContext.class, com.dalralin.backup.server.om.pojo.DatabaseRestoreTaskExecutionContext.class);
        ENTITY_TO_POJO_CLASS_MAP.put(BareMetalRestoreTaskExecutionContext.class, com.dalralin.backup.server.om.pojo.BareMetalRestoreTaskExecutionContext.class);
        ENTITY_TO_POJO_CLASS_MAP.put(RestoreFilesTaskExecutionContext.class, com.dalralin.backup.server.om.pojo.RestoreFilesTaskExecutionContext.class);
        // The base class goes last as the catch-all; the base type itself, and any subtype without
        // its own entry, lands here.
        ENTITY_TO_POJO_CLASS_MAP.put(TaskExecutionContext.class, com.dalralin.backup.server.om.pojo.TaskExecutionContext.class);
        
        
        
        POJO_TO_ENTITY_CLASS_MAP.put(com.dalralin.backup.server.om.pojo.PolicyTaskExecutionContext.class, PolicyTaskExecutionContext.class);
        POJO_TO_ENTITY_CLASS_MAP.put(com.dalralin.backup.server.om.pojo.MergeRecoveryPointsTaskExecutionContext.class, MergeRecoveryPointsTaskExecutionContext.class);
        POJO_TO_ENTITY_CLASS_MAP.put(com.dalralin.backup.server.om.pojo.VacuumTaskExecutionContext.class, VacuumTaskExecutionContext.class);
        POJO_TO_ENTITY_CLASS_MAP.put(com.dalralin.backup.server.om.pojo.EmailTaskExecutionContext.class, EmailTaskExecutionContext.class);
        POJO_TO_ENTITY_CLASS_MAP.put(com.dalralin.backup.server.om.pojo.DatabaseRestoreTaskExecutionContext.class, DatabaseRestoreTaskExecutionContext.class);
        POJO_TO_ENTITY_CLASS_MAP.put(com.dalralin.backup.server.om.pojo.BareMetalRestoreTaskExecutionContext.class, BareMetalRestoreTaskExecutionContext.class);
        POJO_TO_ENTITY_CLASS_MAP.put(com.dalralin.backup.server.om.pojo.RestoreFilesTaskExecutionContext.class, RestoreFilesTaskExecutionContext.class);
        // Any new subtype needs an entry in both maps, placed before this base entry, or its
        // objects convert as the base type.
        POJO_TO_ENTITY_CLASS_MAP.put(com.dalralin.backup.server.om.pojo.TaskExecutionContext.class, TaskExecutionContext.class);
    }
    
    /**
     * Retrieves the singleton instance of this class.
     */
    public synchronized static TaskExecutionContextFacade getInstance()
    {
        if (TaskExecutionContextFacade.singleton == null)
        {
            TaskExecutionContextFacade.singleton = new TaskExecutionContextFacade();
        }
        return TaskExecutionContextFacade.singleton;
    }

    @Override
    public UUID primaryKeyFromString(String str)
    {
        // Parsing is delegated to the project's UUID type, not java.util.UUID.
        return UUID.fromString(str);
    }

    @Override
    public com.dalralin.backup.server.om.pojo.TaskExecutionContext entityToPOJO(TaskExecutionContext entity)
    {
        if (entity == null)
        {
            return null;
        }

        // The POJO comes back already holding the entity's id and the matching subclass; this
        // method copies only the fields common to all contexts, so subtype-specific fields, if
        // any, are not set here.
        com.dalralin.backup.server.om.pojo.TaskExecutionContext pojo = constructPOJO(entity);
        pojo.setAgent(entity.getAgent());
        pojo.setCompletionTime(entity.getCompletionTime());
        pojo.setExecutionTime(entity.getExecutionTime());
        pojo.setResult(entity.getResult());
        // Running status is carried as a key plus a parameter list, through
        // setRunningStatusFromList on both sides.
        pojo.setRunningStatusFromList(entity.getRunningStatusKey(), entity.getRunningStatusParameters());
        pojo.setScheduledTime(entity.getScheduledTime());
        pojo.setState(entity.getState());
        pojo.setTaskClass(entity.getTaskClass());
        // Nested task instance and schedule are converted by their own facades rather than shared
        // between the two forms.
        pojo.setTaskInstance(TaskInstanceFacade.getInstance().entityToPOJO(entity.getTaskInstance()));
        pojo.setTaskSchedule(TaskScheduleFacade.getInstance().entityToPOJO(entity.getTaskSchedule()));
        return pojo;
    }

    @Override
    public TaskExecutionContext pojoToEntity(com.dalralin.backup.server.om.pojo.TaskExecutionContext pojo)
    {
        if (pojo == null)
        {
            return null;
        }

        TaskExecutionContext e = constructEntity(pojo);
        e.setAgent(pojo.getAgent());
        e.setCompletionTime(pojo.getCompletionTime());
        e.setExecutionTime(pojo.getExecutionTime());
        e.setResult(pojo.getResult());
        // Same field set as entityToPOJO, in the reverse direction.
        e.setRunningStatusFromList(pojo.getRunningStatusKey(), pojo.getRunningStatusParameters());
        e.setScheduledTime(pojo.getScheduledTime());
        e.setState(pojo.getState());
        // The task class is copied as stored; it does not pick the subtype, which comes from the
        // POJO's runtime class in constructEntity.
        e.setTaskClass(pojo.getTaskClass());
        e.setTaskInstance(TaskInstanceFacade.getInstance().pojoToEntity(pojo.getTaskInstance()));
        e.setTaskSchedule(TaskScheduleFacade.getInstance().pojoToEntity(pojo.getTaskSchedule()));
        return e;
    }
    
    protected com.dalralin.backup.server.om.pojo.TaskExecutionContext constructPOJO(TaskExecutionContext entity) 
    {
        // Example: for a VacuumTaskExecutionContext entity the loop checks Policy, then
        // MergeRecoveryPoints (neither is assignable), then Vacuum, which matches, so the vacuum
        // POJO class is chosen and the loop stops.
        Class<? extends com.dalralin.backup.server.om.pojo.TaskExecutionContext> pojoClass = null;
        for(Class<? extends TaskExecutionContext> entityClass: ENTITY_TO_POJO_CLASS_MAP.keySet())
        {
            if(entityClass.isAssignableFrom(entity.getClass()))
            {
                pojoClass = ENTITY_TO_POJO_CLASS_MAP.get(entityClass);
                break;
            }
        }
        // With the base type as the last key, every TaskExecutionContext matches, so this fires
        // only if that entry is removed.
        if(pojoClass == null)
        {
            throw new IllegalArgumentException("No TaskExecutionContext mapping exists for type: "+entity.getClass().getName());
        }

        
        Constructor<?> c = null;
        try
        {
            // The target class must declare a public constructor taking a UUID, since
            // getConstructor finds public constructors only.
            c = pojoClass.getConstructor(UUID.class);
            return (com.dalralin.backup.server.om.pojo.TaskExecutionContext) c.newInstance(entity.getId());
        }
        catch (IllegalArgumentException e)
        {
            // Every reflective failure, including a missing constructor or an exception thrown by
            // the constructor itself, is rethrown unchecked with the cause kept, so callers see no
            // checked exceptions.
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
    }
    
    protected TaskExecutionContext constructEntity(com.dalralin.backup.server.om.pojo.TaskExecutionContext pojo) 
    {
        // Same first-match lookup as constructPOJO, over POJO_TO_ENTITY_CLASS_MAP, so a POJO
        // subtype becomes the matching entity subtype.
        Class<? extends TaskExecutionContext> entityClass = null;
        for(Class<? extends com.dalralin.backup.server.om.pojo.TaskExecutionContext> pojoClass: POJO_TO_ENTITY_CLASS_MAP.keySet())
        {
            if(pojoClass.isAssignableFrom(pojo.getClass()))
            {
                entityClass = POJO_TO_ENTITY_CLASS_MAP.get(pojoClass);
                break;
            }
        }
        if(entityClass == null)
        {
            throw new IllegalArgumentException("No TaskExecutionContext mapping exists for type: "+pojo.getClass().getName());
        }

        
        Constructor<?> c = null;
        try
        {
            c = entityClass.getConstructor(UUID.class);
            // The entity is created with the POJO's id, so the id survives the conversion.
            return (TaskExecutionContext) c.newInstance(pojo.getId());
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
    }

    @Override
    public TaskExecutionContext pojoObjectToEntity(Object object)
    {
        if (object == null)
        {
            return null;
        }
        // Untyped entry point: null converts to null, and anything that is not a context POJO is
        // rejected with an IllegalArgumentException naming both types.
        if (!(object instanceof com.dalralin.backup.server.om.pojo.TaskExecutionContext))
        {
            throw new IllegalArgumentException("object:" + object + " of type:"
                + object.getClass().getName() + "; expected type: "
                + com.dalralin.backup.server.om.pojo.TaskExecutionContext.class.getName());
        }
        return pojoToEntity((com.dalralin.backup.server.om.pojo.TaskExecutionContext) object);
    }

    @Override
    public com.dalralin.backup.server.om.pojo.TaskExecutionContext entityObjectToPOJO(Object object)
    {
        if (object == null)
        {
            return null;
        }
        // Entity-side counterpart of the check above.
        if (!(object instanceof TaskExecutionContext))
        {
            throw new IllegalArgumentException("object:" + object + " of type:"
                + object.getClass().getName() + "; expected type: "
                + TaskExecutionContext.class.getName());
        }
        return entityToPOJO((TaskExecutionContext) object);
    }
}
