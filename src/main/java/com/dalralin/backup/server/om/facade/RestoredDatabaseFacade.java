/*
 * Converts restored database records and their keys between entity and POJO form. A key is a task
 * execution context plus a database name. The context goes through TaskExecutionContextFacade, the
 * alert through TaskAlertFacade, and each error log message through TaskLogMessageFacade, so one
 * record conversion calls into up to three other facades. RestoredStoredProcedureFacade calls this
 * class to convert the database half of its own keys. The Object overloads type-check before
 * delegating.
 */
package com.dalralin.backup.server.om.facade;

import com.dalralin.backup.server.om.entity.RestoredDatabase;
import com.dalralin.backup.server.om.entity.RestoredDatabasePK;
import com.dalralin.backup.server.om.entity.TaskLogMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RestoredDatabaseFacade
		extends
		BaseOMFacade<RestoredDatabase, RestoredDatabasePK, com.dalralin.backup.server.om.pojo.RestoredDatabase, com.dalralin.backup.server.om.pojo.RestoredDatabasePK>
{

	/**
	 * Lazily created shared instance, touched only inside the synchronized getInstance.
	 */
	private static RestoredDatabaseFacade singleton = null;

	private RestoredDatabaseFacade()
	{
		super();
	}

	public static synchronized RestoredDatabaseFacade getInstance()
	{
		if (singleton == null) {
			singleton = new RestoredDatabaseFacade();
		}
		return singleton;
	}

	@Override
	public RestoredDatabasePK primaryKeyFromString(String s)
	{
		return RestoredDatabasePK.fromString(s);
	}

	/**
	 * Builds a fresh POJO from the entity key's context and name, then copies the alert, the error
	 * log messages and the two success flags; null gives null.
	 */
	@Override
	public com.dalralin.backup.server.om.pojo.RestoredDatabase entityToPOJO(RestoredDatabase obj)
	{
		if (obj == null) {
			return null;
		}
		TaskExecutionContextFacade tecFacade = TaskExecutionContextFacade.getInstance();
		com.dalralin.backup.server.om.pojo.TaskExecutionContext tec = tecFacade.entityToPOJO(obj.getId()
				.getTaskExecutionContext());
		com.dalralin.backup.server.om.pojo.RestoredDatabase r = new com.dalralin.backup.server.om.pojo.RestoredDatabase(
				tec, obj.getId().getDatabaseName());
		r.setAlert(TaskAlertFacade.getInstance().entityToPOJO(obj.getAlert()));
		// The collection is iterated without a null check, so the entity must supply one. An empty
		// collection gives an empty list, and messages keep their iteration order; for example,
		// two entity messages give a two-element list in the same order.
		Collection<TaskLogMessage> errorLogMessages = obj.getErrorLogMessages();
		List<com.dalralin.backup.server.om.pojo.TaskLogMessage> pojoErrorLogMessages = new ArrayList<com.dalralin.backup.server.om.pojo.TaskLogMessage>();
		for (TaskLogMessage t : errorLogMessages) {
			pojoErrorLogMessages.add(TaskLogMessageFacade.getInstance().entityToPOJO(t));
		}
		r.setErrorLogMessages(pojoErrorLogMessages);
		r.setSuccessful(obj.getSuccessful());
		r.setAllChildrenSuccessful(obj.getAllChildrenSuccessful());

		return r;
	}

	/**
	 * Both key converters rebuild only the context and copy the name, so a database name
	 * round-trips unchanged.
	 */
	@Override
	public RestoredDatabasePK pojoIDToEntityID(com.dalralin.backup.server.om.pojo.RestoredDatabasePK pojoID)
	{
		if (pojoID == null) {
			return null;
		}
		TaskExecutionContextFacade tecFacade = TaskExecutionContextFacade.getInstance();
		return new RestoredDatabasePK(tecFacade.pojoToEntity(pojoID.getTaskExecutionContext()),
				pojoID.getDatabaseName());
	}

	@Override
	public com.dalralin.backup.server.om.pojo.RestoredDatabasePK entityIDToPOJOID(RestoredDatabasePK entityID)
	{
		if (entityID == null) {
			return null;
		}
		TaskExecutionContextFacade tecFacade = TaskExecutionContextFacade.getInstance();
		return new com.dalralin.backup.server.om.pojo.RestoredDatabasePK(tecFacade.entityToPOJO(entityID
				.getTaskExecutionContext()), entityID.getDatabaseName());
	}

	/**
	 * Unlike the other direction's key handling, the entity is constructed from the context and
	 * name directly rather than through pojoIDToEntityID, so a non-null POJO must have a non-null
	 * id.
	 */
	@Override
	public RestoredDatabase pojoToEntity(com.dalralin.backup.server.om.pojo.RestoredDatabase pojo)
	{
		if (pojo == null) {
			return null;
		}

		TaskExecutionContextFacade tecFacade = TaskExecutionContextFacade.getInstance();

		RestoredDatabase rdb = new RestoredDatabase(tecFacade.pojoToEntity(pojo.getId().getTaskExecutionContext()),
				pojo.getId().getDatabaseName());
		rdb.setAlert(TaskAlertFacade.getInstance().pojoToEntity(pojo.getAlert()));
		// As in entityToPOJO, the collection must be non-null, and each message is converted one
		// by one into a new list.
		Collection<com.dalralin.backup.server.om.pojo.TaskLogMessage> pojoErrorLogMessages = pojo.getErrorLogMessages();
		List<TaskLogMessage> entityErrorLogMessages = new ArrayList<TaskLogMessage>();
		for (com.dalralin.backup.server.om.pojo.TaskLogMessage p : pojoErrorLogMessages) {
			entityErrorLogMessages.add(TaskLogMessageFacade.getInstance().pojoToEntity(p));
		}

		rdb.setErrorLogMessages(entityErrorLogMessages);
		rdb.setSuccessful(pojo.getSuccessful());
		rdb.setAllChildrenSuccessful(pojo.getAllChildrenSuccessful());
		return rdb;
	}

	/**
	 * Null passes through as null; any non-null object other than the POJO class raises
	 * IllegalArgumentException.
	 */
	@Override
	public RestoredDatabase pojoObjectToEntity(Object obj)
	{
		if (obj == null) {
			return null;
		}
		if (!(obj instanceof com.dalralin.backup.server.om.pojo.RestoredDatabase)) {
			throw new IllegalArgumentException("object:" + obj + " of type:" + obj.getClass().getName()
					+ "; expected type: " + com.dalralin.backup.server.om.pojo.RestoredDatabase.class.getName());
		}
		return pojoToEntity((com.dalralin.backup.server.om.pojo.RestoredDatabase) obj);
	}

	/**
	 * Declared to return Object, but any non-null result is a RestoredDatabasePK built by
	 * pojoIDToEntityID.
	 */
	@Override
	public Object pojoIDObjectToEntityID(Object pojoIDObject)
	{
		if (pojoIDObject == null) {
			return null;
		}
		if (!(pojoIDObject instanceof com.dalralin.backup.server.om.pojo.RestoredDatabasePK)) {
			throw new IllegalArgumentException("object:" + pojoIDObject + " of type:"
					+ pojoIDObject.getClass().getName() + "; expected type: "
					+ com.dalralin.backup.server.om.pojo.RestoredDatabasePK.class.getName());
		}
		return pojoIDToEntityID((com.dalralin.backup.server.om.pojo.RestoredDatabasePK) pojoIDObject);
	}

	/**
	 * Entity-side counterpart of pojoObjectToEntity, with the same null and type checks.
	 */
	@Override
	public com.dalralin.backup.server.om.pojo.RestoredDatabase entityObjectToPOJO(Object entityObject)
	{
		if (entityObject == null) {
			return null;
		}
		if (!(entityObject instanceof RestoredDatabase)) {
			throw new IllegalArgumentException("object:" + entityObject + " of type:"
					+ entityObject.getClass().getName() + "; expected type: " + RestoredDatabase.class.getName());
		}
		return entityToPOJO((RestoredDatabase) entityObject);
	}
}
