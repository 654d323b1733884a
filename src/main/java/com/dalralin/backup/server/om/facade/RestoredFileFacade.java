/*
 * Converts restored file records between entity and POJO form by copying each field across. The
 * owning task execution context is converted through TaskExecutionContextFacade. The key is a
 * plain Long on both sides, so it is copied directly and only needs parsing when given as a
 * string. The Object overloads type-check before delegating, and a single shared instance comes
 * from getInstance.
 */
package com.dalralin.backup.server.om.facade;

import com.dalralin.backup.server.om.entity.RestoredFile;

public class RestoredFileFacade
		extends
		BaseOMFacade<RestoredFile, Long, com.dalralin.backup.server.om.pojo.RestoredFile, Long>
{

	private static RestoredFileFacade singleton = null;

	private RestoredFileFacade()
	{
		super();
	}

	public static synchronized RestoredFileFacade getInstance()
	{
		if (singleton == null) {
			singleton = new RestoredFileFacade();
		}
		return singleton;
	}

	/**
	 * Long.parseLong throws NumberFormatException for null or non-numeric input; for example, "42"
	 * yields 42.
	 */
	@Override
	public Long primaryKeyFromString(String pk)
	{
		return Long.parseLong(pk);
	}

	/**
	 * Copies the same eight fields as pojoToEntity, so a field added in one direction must also be
	 * added in the other to keep round trips whole; null gives null.
	 */
	@Override
	public com.dalralin.backup.server.om.pojo.RestoredFile entityToPOJO(RestoredFile obj)
	{
		if (obj == null) {
			return null;
		}
		com.dalralin.backup.server.om.pojo.RestoredFile pojo = new com.dalralin.backup.server.om.pojo.RestoredFile();
		pojo.setAlternateLocation(obj.getAlternateLocation());
		pojo.setErrorMsgKey(obj.getErrorMsgKey());
		pojo.setErrorMsgParams(obj.getErrorMsgParams());
		pojo.setId(obj.getId());
		pojo.setInodeType(obj.getInodeType());
		pojo.setName(obj.getName());
		pojo.setSuccessful(obj.getSuccessful());
		pojo.setTaskExecutionContext(TaskExecutionContextFacade.getInstance().entityToPOJO(
				obj.getTaskExecutionContext()));
		return pojo;

	}

	@Override
	public RestoredFile pojoToEntity(com.dalralin.backup.server.om.pojo.RestoredFile obj)
	{
		if (obj == null) {
			return null;
		}
		RestoredFile entity = new RestoredFile();
		entity.setAlternateLocation(obj.getAlternateLocation());
		entity.setErrorMsgKey(obj.getErrorMsgKey());
		entity.setErrorMsgParams(obj.getErrorMsgParams());
		entity.setId(obj.getId());
		entity.setInodeType(obj.getInodeType());
		entity.setName(obj.getName());
		entity.setSuccessful(obj.getSuccessful());
		entity.setTaskExecutionContext(TaskExecutionContextFacade.getInstance().pojoToEntity(
				obj.getTaskExecutionContext()));
		return entity;
	}

	/**
	 * A non-null argument of another class raises IllegalArgumentException naming both classes.
	 */
	@Override
	public RestoredFile pojoObjectToEntity(Object obj)
	{
		if (obj == null) {
			return null;
		}
		if (!(obj instanceof com.dalralin.backup.server.om.pojo.RestoredFile)) {
			throw new IllegalArgumentException("object:" + obj + " of type:" + obj.getClass().getName()
					+ "; expected type: " + com.dalralin.backup.server.om.pojo.RestoredFile.class.getName());
		}
		return pojoToEntity((com.dalralin.backup.server.om.pojo.RestoredFile) obj);
	}

	/**
	 * Same checks on the entity side before delegating to entityToPOJO.
	 */
	@Override
	public com.dalralin.backup.server.om.pojo.RestoredFile entityObjectToPOJO(Object entityObject)
	{
		if (entityObject == null) {
			return null;
		}
		if (!(entityObject instanceof RestoredFile)) {
			throw new IllegalArgumentException("object:" + entityObject + " of type:"
					+ entityObject.getClass().getName() + "; expected type: " + RestoredFile.class.getName());
		}
		return entityToPOJO((RestoredFile) entityObject);
	}

}
