/*
 * Converts task alerts between their persisted entity form and the POJO form used around the
 * server, and runs the alert queries: the log messages of one alert, and the alert count and alert
 * list for an execution context. Conversions hand the nested execution context to
 * TaskExecutionContextFacade and log messages to TaskLogMessageFacade, so converting an alert also
 * converts that related data. Adding a log message needs the alert to already exist in the store,
 * since the method loads the stored alert, appends the message and merges.
 */
package com.dalralin.backup.server.om.facade;

import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.PersistenceException;
import com.dalralin.backup.server.om.entity.TaskAlert;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;
import com.dalralin.backup.server.om.pojo.TaskLogMessage;
import com.dalralin.backup.server.om.query.QueryComparisonOperator;
import com.dalralin.backup.server.om.query.QueryParameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskAlertFacade extends BaseOMFacade<TaskAlert, Long, com.dalralin.backup.server.om.pojo.TaskAlert, Long>
{
    /**
     * Lazily created single instance; getInstance is synchronized so concurrent first calls still
     * create only one.
     */
    private static TaskAlertFacade singleton =  null;
    private TaskAlertFacade() {}
    public static synchronized TaskAlertFacade getInstance()
    {
        if(singleton == null)
        {
            singleton = new TaskAlertFacade();
        }
        return singleton;
    }

    @Override
    public Long primaryKeyFromString(String str)
    {
        // Keys are numeric; a non-numeric string throws NumberFormatException.
        return Long.parseLong(str);
    }

    @Override
    public com.dalralin.backup.server.om.pojo.TaskAlert entityToPOJO(TaskAlert entity)
    {
        if(entity == null)
        {
            return null;
        }
        final TaskExecutionContextFacade tecFacade = TaskExecutionContextFacade.getInstance();

        // The POJO takes its id at construction; alert key, time and message parameters are passed
        // across unchanged, while the execution context is converted rather than shared.
        com.dalralin.backup.server.om.pojo.TaskAlert pojo = new com.dalralin.backup.server.om.pojo.TaskAlert(
            entity.getId());
        pojo.setAlertKey(entity.getAlertKey());
        pojo.setAlertTime(entity.getAlertTime());
        pojo.setMessageParameters(entity.getMessageParameters());
        pojo.setTaskExecutionContext(tecFacade.entityToPOJO(entity.getTaskExecutionContext()));
        return pojo;
    }

    @Override
    public TaskAlert pojoToEntity(com.dalralin.backup.server.om.pojo.TaskAlert pojo)
    {
        if(pojo == null)
        {
            return null;
        }
        final TaskExecutionContextFacade tecFacade = TaskExecutionContextFacade.getInstance();
        TaskAlert e = new TaskAlert(
            tecFacade.pojoToEntity(pojo.getTaskExecutionContext()),
            pojo.getAlertKey()
        );
        e.setMessageParameters(pojo.getMessageParameters());

        // Only alerts that already have an id get one on the entity, and only they carry log
        // messages: those are read back from the store by id and converted one by one, so a new
        // alert starts with none.
        if(pojo.getId() != null)
        {
            e.setId(pojo.getId());
            for(final TaskLogMessage logMessage : getAlertLogMessages(pojo))
            {
                e.addTaskLogMessage(TaskLogMessageFacade.getInstance().pojoToEntity(logMessage));
            }
        }
        // A null alert time is not written, leaving whatever the entity constructor set.
        if(pojo.getAlertTime() != null)
        {
            e.setAlertTime(pojo.getAlertTime());
        }
        return e;
    }
    
    /**
     * Precondition: the alert has an id and a stored row with that id exists; otherwise a
     * RuntimeException is thrown and nothing is written. The stored entity, not one built from the
     * POJO, receives the message, and the merged result is converted back so the caller sees the
     * updated alert.
     */
    public com.dalralin.backup.server.om.pojo.TaskAlert addTaskLogMessage(final com.dalralin.backup.server.om.pojo.TaskAlert taskAlert, final TaskLogMessage taskLogMessage) throws PersistenceException
    {
        final TaskLogMessageFacade taskLogMessageFacade = TaskLogMessageFacade.getInstance();

        TaskAlert attachedTaskAlert = null;
        if(taskAlert.getId() != null)
        {
            attachedTaskAlert = EntityManagerFacade.find(TaskAlert.class, taskAlert.getId());
        }

        if(attachedTaskAlert == null)
        {
            throw new RuntimeException("TaskAlerts must be merged or persisted before they have TaskLogMessages added");
        }

        attachedTaskAlert.addTaskLogMessage(taskLogMessageFacade.pojoToEntity(taskLogMessage));

        TaskAlert updatedTaskAlert = EntityManagerFacade.merge(attachedTaskAlert);

        return entityToPOJO(updatedTaskAlert);
    }
    

    public List<TaskLogMessage> getAlertLogMessages(final com.dalralin.backup.server.om.pojo.TaskAlert alert)
    {
        final Map<String, Object> queryArguments = new HashMap<String, Object>();
        final StringBuilder queryString = new StringBuilder();
        // Selects the collection-valued path so the result rows are the alert's log messages
        // rather than the alert itself.
        queryString.append("SELECT alert.taskLogMessageCollection");
        queryString.append(" FROM TaskAlert AS alert");
        queryString.append(" WHERE alert.id = :alertIDArg");
        queryArguments.put("alertIDArg", alert.getId());
        return EntityManagerFacade.findByQuery(queryString.toString(), queryArguments);
    }

    public Integer getTaskAlertCount(final TaskExecutionContext context)
    {
        final Map<String, Object> queryArguments = new HashMap<String, Object>();
        final StringBuilder queryString = new StringBuilder();
        queryString.append("SELECT COUNT(x.id) ");
        queryString.append("FROM TaskAlert AS x ");
        queryString.append("WHERE x.taskExecutionContext = :tecArg");

        queryArguments.put("tecArg", context);
        // A JPA COUNT query yields a Long, which is cast and narrowed to Integer for callers.
        final Long countResult = (Long) EntityManagerFacade.getSingleResultForQuery(queryString.toString(),
            queryArguments);
        return countResult.intValue();
    }
    
    public List<com.dalralin.backup.server.om.pojo.TaskAlert> getAlerts(final TaskExecutionContext taskExecutionContext)
    {
        // Matches alerts whose taskExecutionContext field equals the given context; results come
        // back already in POJO form.
        final QueryParameter<TaskExecutionContext> contextQueryParameter = new QueryParameter<TaskExecutionContext>(
            "taskExecutionContext", "taskExecutionContext", taskExecutionContext, QueryComparisonOperator.EQUAL);
        return EntityManagerFacade
            .findPOJOByQueryParameter(com.dalralin.backup.server.om.pojo.TaskAlert.class, contextQueryParameter);
    }

    @Override
    public TaskAlert pojoObjectToEntity(Object object)
    {
        if (object == null)
        {
            return null;
        }
        // Untyped entry point: null yields null, and anything that is not an alert POJO gets an
        // IllegalArgumentException naming both the actual and the expected class.
        if (!(object instanceof com.dalralin.backup.server.om.pojo.TaskAlert))
        {
            throw new IllegalArgumentException("object:" + object + " of type:"
                + object.getClass().getName() + "; expected type: "
                + com.dalralin.backup.server.om.pojo.TaskAlert.class.getName());
        }
        return pojoToEntity((com.dalralin.backup.server.om.pojo.TaskAlert) object);
    }

    @Override
    public com.dalralin.backup.server.om.pojo.TaskAlert entityObjectToPOJO(Object object)
    {
        if (object == null)
        {
            return null;
        }
        // Mirror of the check above for the entity side.
        if (!(object instanceof TaskAlert))
        {
            throw new IllegalArgumentException("object:" + object + " of type:"
                + object.getClass().getName() + "; expected type: "
                + TaskAlert.class.getName());
        }
        return entityToPOJO((TaskAlert) object);
    }
}
