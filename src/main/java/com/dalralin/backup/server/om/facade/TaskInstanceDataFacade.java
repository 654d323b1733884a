/*
 * Converts task instance data entries between entity and POJO form; each entry has a numeric id, a
 * map key, a data value and an owning task instance. Both directions build the object from its id,
 * pass key and data across, and convert the owning task instance through TaskInstanceFacade.
 */
package com.dalralin.backup.server.om.facade;

import com.dalralin.backup.server.om.entity.TaskInstanceData;

public class TaskInstanceDataFacade extends BaseOMFacade<TaskInstanceData, Long, com.dalralin.backup.server.om.pojo.TaskInstanceData, Long>
{
    /**
     * Lazily created single instance behind the synchronized getInstance.
     */
    private static TaskInstanceDataFacade singleton =  null;
    private TaskInstanceDataFacade() {}
    public static synchronized TaskInstanceDataFacade getInstance()
    {
        if(singleton == null)
        {
            singleton = new TaskInstanceDataFacade();
        }
        return singleton;
    }

    @Override
    public Long primaryKeyFromString(String str)
    {
        // A non-numeric key string throws NumberFormatException.
        return Long.parseLong(str);
    }

    @Override
    public com.dalralin.backup.server.om.pojo.TaskInstanceData entityToPOJO(TaskInstanceData entity)
    {
        if(entity == null)
        {
            return null;
        }
        com.dalralin.backup.server.om.pojo.TaskInstanceData pojo = new com.dalralin.backup.server.om.pojo.TaskInstanceData(entity.getId());
        pojo.setData(entity.getData());
        pojo.setMapKey(entity.getMapKey());
        // The owner is converted by TaskInstanceFacade, not shared between the two forms.
        pojo.setTaskInstance(TaskInstanceFacade.getInstance().entityToPOJO(entity.getTaskInstance()));
        return pojo;
    }

    @Override
    public TaskInstanceData pojoToEntity(com.dalralin.backup.server.om.pojo.TaskInstanceData pojo)
    {
        if(pojo == null)
        {
            return null;
        }
        // The id is passed through even when null, unlike the alert facade, which sets an id only
        // when one is present.
        TaskInstanceData e = new TaskInstanceData(pojo.getId());
        e.setData(pojo.getData());
        e.setMapKey(pojo.getMapKey());
        e.setTaskInstance(TaskInstanceFacade.getInstance().pojoToEntity(pojo.getTaskInstance()));
        return e;
    }

    @Override
    public TaskInstanceData pojoObjectToEntity(Object object)
    {
        if (object == null)
        {
            return null;
        }
        // Null converts to null; any type other than the POJO data class gets an
        // IllegalArgumentException naming both classes.
        if (!(object instanceof com.dalralin.backup.server.om.pojo.TaskInstanceData))
        {
            throw new IllegalArgumentException("object:" + object + " of type:"
                + object.getClass().getName() + "; expected type: "
                + com.dalralin.backup.server.om.pojo.TaskInstanceData.class.getName());
        }
        return pojoToEntity((com.dalralin.backup.server.om.pojo.TaskInstanceData) object);
    }

    @Override
    public com.dalralin.backup.server.om.pojo.TaskInstanceData entityObjectToPOJO(Object object)
    {
        if (object == null)
        {
            return null;
        }
        // Entity-side counterpart of the check above.
        if (!(object instanceof TaskInstanceData))
        {
            throw new IllegalArgumentException("object:" + object + " of type:"
                + object.getClass().getName() + "; expected type: "
                + TaskInstanceData.class.getName());
        }
        return entityToPOJO((TaskInstanceData) object);
    }
}
