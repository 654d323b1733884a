/*
 * Converts execution context data entries between entity and POJO form, including their ids; each
 * entry is keyed by a composite of an execution context and a map key. Each direction rebuilds the
 * key by converting its context through TaskExecutionContextFacade and carrying the map key over,
 * so entry conversion and id conversion share the same key logic.
 */
package com.dalralin.backup.server.om.facade;

import com.dalralin.backup.server.om.entity.TaskExecutionContextData;
import com.dalralin.backup.server.om.entity.TaskExecutionContextDataID;

public class TaskExecutionContextDataFacade extends BaseOMFacade<TaskExecutionContextData, TaskExecutionContextDataID, com.dalralin.backup.server.om.pojo.TaskExecutionContextData, com.dalralin.backup.server.om.pojo.TaskExecutionContextDataID>
{
    /**
     * Lazily created single instance, guarded by the synchronized getInstance.
     */
    private static TaskExecutionContextDataFacade singleton =  null;
    private TaskExecutionContextDataFacade() {}
    public static synchronized TaskExecutionContextDataFacade getInstance()
    {
        if(singleton == null)
        {
            singleton = new TaskExecutionContextDataFacade();
        }
        return singleton;
    }

    @Override
    public TaskExecutionContextDataID primaryKeyFromString(String str)
    {
        // Parsing the composite key from text is left to the entity id class itself.
        return TaskExecutionContextDataID.fromString(str);
    }

    @Override
    public com.dalralin.backup.server.om.pojo.TaskExecutionContextData entityToPOJO(TaskExecutionContextData entity)
    {
        if(entity == null)
        {
            return null;
        }

        final TaskExecutionContextFacade tecFacade = TaskExecutionContextFacade.getInstance();
        // The key's context is converted to its POJO, so the POJO id holds a POJO context plus the
        // same map key; entity.getId() must be non-null here.
        com.dalralin.backup.server.om.pojo.TaskExecutionContextDataID id = new com.dalralin.backup.server.om.pojo.TaskExecutionContextDataID(tecFacade.entityToPOJO(entity.getId().getTaskExecutionContext()), entity.getId().getMapKey());
                
        com.dalralin.backup.server.om.pojo.TaskExecutionContextData pojo = new com.dalralin.backup.server.om.pojo.TaskExecutionContextData(id);
        pojo.setData(entity.getData());
        return pojo;
    }

    @Override
    public TaskExecutionContextData pojoToEntity(com.dalralin.backup.server.om.pojo.TaskExecutionContextData pojo)
    {
        if(pojo == null)
        {
            return null;
        }
       // Reuses pojoIDToEntityID so entries and bare ids build the entity key in one place; the
       // data value is passed through.
       return new TaskExecutionContextData(pojoIDToEntityID(pojo.getId()), pojo.getData());
    }
    
    @Override
    public TaskExecutionContextDataID pojoIDToEntityID(com.dalralin.backup.server.om.pojo.TaskExecutionContextDataID pojoID)
    {
        // A null id converts to null, not to a key with empty parts.
        if(pojoID == null)
        {
            return null;
        }
        
        final TaskExecutionContextFacade tecFacade = TaskExecutionContextFacade.getInstance();
        // Example: a POJO id of (context C, key "k") becomes an entity id of (entity form of C,
        // "k").
        return new TaskExecutionContextDataID(tecFacade.pojoToEntity(pojoID.getTaskExecutionContext()), pojoID.getMapKey());
    }
    
    @Override
    public com.dalralin.backup.server.om.pojo.TaskExecutionContextDataID entityIDToPOJOID(TaskExecutionContextDataID entityID)
    {
        if(entityID == null)
        {
            return null;
        }

        final TaskExecutionContextFacade tecFacade = TaskExecutionContextFacade.getInstance();
        // Reverse of pojoIDToEntityID: the context is converted back to POJO form and the map key
        // is unchanged.
        return new com.dalralin.backup.server.om.pojo.TaskExecutionContextDataID(tecFacade.entityToPOJO(entityID.getTaskExecutionContext()), entityID.getMapKey());
    }

    @Override
    public Object pojoIDObjectToEntityID(Object object)
    {
        if (object == null)
        {
            return null;
        }
        // Untyped id entry point: null gives null, and any type other than the POJO id class is
        // rejected with an IllegalArgumentException.
        if (!(object instanceof com.dalralin.backup.server.om.pojo.TaskExecutionContextDataID))
        {
            throw new IllegalArgumentException("object:" + object + " of type:"
                + object.getClass().getName() + "; expected type: "
                + com.dalralin.backup.server.om.pojo.TaskExecutionContextDataID.class.getName());
        }
        return pojoIDToEntityID((com.dalralin.backup.server.om.pojo.TaskExecutionContextDataID) object);
    }

    @Override
    public TaskExecutionContextData pojoObjectToEntity(Object object)
    {
        if (object == null)
        {
            return null;
        }
        // Same null and type rules as for ids, applied to whole POJO entries.
        if (!(object instanceof com.dalralin.backup.server.om.pojo.TaskExecutionContextData))
        {
            throw new IllegalArgumentException("object:" + object + " of type:"
                + object.getClass().getName() + "; expected type: "
                + com.dalralin.backup.server.om.pojo.TaskExecutionContextData.class.getName());
        }
        return pojoToEntity((com.dalralin.backup.server.om.pojo.TaskExecutionContextData) object);
    }

    @Override
    public com.dalralin.backup.server.om.pojo.TaskExecutionContextData entityObjectToPOJO(Object object)
    {
        if (object == null)
        {
            return null;
        }
        // Entity-side counterpart of the check above.
        if (!(object instanceof TaskExecutionContextData))
        {
            throw new IllegalArgumentException("object:" + object + " of type:"
                + object.getClass().getName() + "; expected type: "
                + TaskExecutionContextData.class.getName());
        }
        return entityToPOJO((TaskExecutionContextData) object);
    }
}
