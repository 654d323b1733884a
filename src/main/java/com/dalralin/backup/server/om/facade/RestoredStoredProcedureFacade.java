/*
 * Converts restored stored procedure records and their keys between entity and POJO form. A key is
 * the owning restored database plus a procedure name. The database half is converted by
 * RestoredDatabaseFacade, which in turn converts its task execution context, alert and log
 * messages, so converting one procedure or key rebuilds its whole parent database. The procedure's
 * own alert and error log messages go through TaskAlertFacade and TaskLogMessageFacade. The Object
 * overloads type-check and delegate.
 */
package com.dalralin.backup.server.om.facade;

import com.dalralin.backup.server.om.entity.RestoredStoredProcedure;
import com.dalralin.backup.server.om.entity.RestoredStoredProcedurePK;
import com.dalralin.backup.server.om.entity.TaskLogMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RestoredStoredProcedureFacade
		extends
		BaseOMFacade<RestoredStoredProcedure, RestoredStoredProcedurePK, com.dalralin.backup.server.om.pojo.RestoredStoredProcedure, com.dalralin.backup.server.om.pojo.RestoredStoredProcedurePK>
{

	/**
	 * Lazily created shared instance, touched only inside the synchronized getInstance.
	 */
	private static RestoredStoredProcedureFacade singleton = null;

	private RestoredStoredProcedureFacade()
	{
		super();
	}

	public static synchronized RestoredStoredProcedureFacade getInstance()
	{
		if (singleton == null) {
			singleton = new RestoredStoredProcedureFacade();
		}
		return singleton;
	}

	@Override
	public RestoredStoredProcedurePK primaryKeyFromString(String s)
	{
		return RestoredStoredProcedurePK.fromString(s);
	}

	/**
	 * Converts the parent database first because the POJO constructor needs it, then copies the
	 * alert, error log messages, procedure and success flag. Null gives null, but a non-null
	 * entity must have a non-null id.
	 */
	@Override
	public com.dalralin.backup.server.om.pojo.RestoredStoredProcedure entityToPOJO(RestoredStoredProcedure obj)
	{
		if (obj == null) {
			return null;
		}
		RestoredDatabaseFacade restoredDatabaseFacade = RestoredDatabaseFacade.getInstance();
		com.dalralin.backup.server.om.pojo.RestoredDatabase restoredDatabase = restoredDatabaseFacade.entityToPOJO(obj
				.getId().getRestoredDatabase());

		com.dalralin.backup.server.om.pojo.RestoredStoredProcedure pojo = new com.dalralin.backup.server.om.pojo.RestoredStoredProcedure(
				restoredDatabase, obj.getId().getStoredProcedureName());
		pojo.setAlert(TaskAlertFacade.getInstance().entityToPOJO(obj.getAlert()));
		// Iterated without a null check, so the entity must supply a collection; an empty one
		// gives an empty list, and order follows the collection's iteration.
		Collection<TaskLogMessage> entityErrorLogMessages = obj.getErrorLogMessages();
		List<com.dalralin.backup.server.om.pojo.TaskLogMessage> pojoErrorLogMessages = new ArrayList<com.dalralin.backup.server.om.pojo.TaskLogMessage>();
		for (TaskLogMessage e : entityErrorLogMessages) {
			pojoErrorLogMessages.add(TaskLogMessageFacade.getInstance().entityToPOJO(e));
		}
		pojo.setErrorLogMessages(pojoErrorLogMessages);
		pojo.setProcedure(obj.getProcedure());
		pojo.setSuccessful(obj.getSuccessful());
		return pojo;
	}

	/**
	 * Both key converters hand the database to RestoredDatabaseFacade, whose converters return
	 * null for null, so a key with a null database yields a key with a null database.
	 */
	@Override
	public RestoredStoredProcedurePK pojoIDToEntityID(com.dalralin.backup.server.om.pojo.RestoredStoredProcedurePK obj)
	{
		if (obj == null) {
			return null;
		}
		RestoredDatabaseFacade restoredDatabaseFacade = RestoredDatabaseFacade.getInstance();
		return new RestoredStoredProcedurePK(
				restoredDatabaseFacade.pojoToEntity(obj.getRestoredDatabase()), obj.getStoredProcedureName());
	}

	@Override
	public com.dalralin.backup.server.om.pojo.RestoredStoredProcedurePK entityIDToPOJOID(RestoredStoredProcedurePK obj)
	{
		if (obj == null) {
			return null;
		}
		RestoredDatabaseFacade restoredDatabaseFacade = RestoredDatabaseFacade.getInstance();
		return new com.dalralin.backup.server.om.pojo.RestoredStoredProcedurePK(
				restoredDatabaseFacade.entityToPOJO(obj.getRestoredDatabase()), obj.getStoredProcedureName());
	}

	/**
	 * Builds the entity from the key's database and name directly, so a non-null POJO must have a
	 * non-null id; the remaining fields are copied as in entityToPOJO.
	 */
	@Override
	public RestoredStoredProcedure pojoToEntity(com.dalralin.backup.server.om.pojo.RestoredStoredProcedure obj)
	{
		if (obj == null) {
			return null;
		}
		RestoredDatabaseFacade facade = RestoredDatabaseFacade.getInstance();
		RestoredStoredProcedure rsp = new RestoredStoredProcedure(
				facade.pojoToEntity(obj.getId().getRestoredDatabase()), obj.getId().getStoredProcedureName());
		rsp.setAlert(TaskAlertFacade.getInstance().pojoToEntity(obj.getAlert()));
		// Same loop as in entityToPOJO: a non-null collection is required, and each message is
		// converted into a new list in iteration order.
		Collection<com.dalralin.backup.server.om.pojo.TaskLogMessage> pojoErrorLogMessages = obj.getErrorLogMessages();
		List<TaskLogMessage> entityErrorlogMessages = new ArrayList<TaskLogMessage>();
		for (com.dalralin.backup.server.om.pojo.TaskLogMessage t : pojoErrorLogMessages) {
			entityErrorlogMessages.add(TaskLogMessageFacade.getInstance().pojoToEntity(t));
		}
		rsp.setErrorLogMessages(entityErrorlogMessages);
		rsp.setProcedure(obj.getProcedure());
		rsp.setSuccessful(obj.getSuccessful());
		return rsp;
	}

	/**
	 * Null passes through; a non-null object of another class raises IllegalArgumentException.
	 */
	@Override
	public RestoredStoredProcedure pojoObjectToEntity(Object obj)
	{
		if (obj == null) {
			return null;
		}
		if (!(obj instanceof com.dalralin.backup.server.om.pojo.RestoredStoredProcedure)) {
			throw new IllegalArgumentException("object:" + obj + " of type:" + obj.getClass().getName()
					+ "; expected type: "
					+ com.dalralin.backup.server.om.pojo.RestoredStoredProcedure.class.getName());
		}
		return pojoToEntity((com.dalralin.backup.server.om.pojo.RestoredStoredProcedure) obj);
	}

	/**
	 * Returns Object because of the override, but any non-null result is a
	 * RestoredStoredProcedurePK.
	 */
	@Override
	public Object pojoIDObjectToEntityID(Object pojoIDObject)
	{
		if (pojoIDObject == null) {
			return null;
		}
		if (!(pojoIDObject instanceof com.dalralin.backup.server.om.pojo.RestoredStoredProcedurePK)) {
			throw new IllegalArgumentException("object:" + pojoIDObject + " of type:"
					+ pojoIDObject.getClass().getName() + "; expected type: "
					+ com.dalralin.backup.server.om.pojo.RestoredStoredProcedurePK.class.getName());
		}
		return pojoIDToEntityID((com.dalralin.backup.server.om.pojo.RestoredStoredProcedurePK) pojoIDObject);
	}

	/**
	 * Same null and type checks as pojoObjectToEntity, applied to the entity class.
	 */
	@Override
	public com.dalralin.backup.server.om.pojo.RestoredStoredProcedure entityObjectToPOJO(Object entityObject)
	{
		if (entityObject == null) {
			return null;
		}
		if (!(entityObject instanceof RestoredStoredProcedure)) {
			throw new IllegalArgumentException("object:" + entityObject + " of type:"
					+ entityObject.getClass().getName() + "; expected type: " + RestoredStoredProcedure.class.getName());
		}
		return entityToPOJO((RestoredStoredProcedure) entityObject);
	}

}
