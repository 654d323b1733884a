/*
 * Converts merged recovery points and their composite keys between the persistence entity classes
 * and the POJO classes of the same names, in both directions. A key pairs a task execution context
 * with a recovery point id. The context half is converted through the TaskExecutionContextFacade
 * singleton, and the id is carried over as is. The Object overloads check the runtime class and
 * then delegate to the typed conversions.
 */
package com.dalralin.backup.server.om.facade;

import com.dalralin.backup.server.om.entity.MergedRecoveryPoint;
import com.dalralin.backup.server.om.entity.MergedRecoveryPointID;
import com.dalralin.backup.server.om.pojo.TaskExecutionContext;

public class MergedRecoveryPointFacade extends
		BaseOMFacade<MergedRecoveryPoint, MergedRecoveryPointID, com.dalralin.backup.server.om.pojo.MergedRecoveryPoint, com.dalralin.backup.server.om.pojo.MergedRecoveryPointID>
{

	/**
	 * Lazily created shared instance, read and written only inside the synchronized getInstance.
	 */
	private static MergedRecoveryPointFacade singleton = null;

	private MergedRecoveryPointFacade()
	{
		super();
	}

	/**
	 * Synchronized so that concurrent first calls cannot each construct an instance; every later
	 * call returns the same object.
	 */
	public static synchronized MergedRecoveryPointFacade getInstance()
	{
		if (singleton == null) {
			singleton = new MergedRecoveryPointFacade();
		}
		return singleton;
	}

	/**
	 * Parsing of the string form is left entirely to the entity key class.
	 */
	@Override
	public MergedRecoveryPointID primaryKeyFromString(String pk)
	{
		return MergedRecoveryPointID.fromString(pk);
	}

	/**
	 * Builds a new POJO whose key is rebuilt from the entity key, then copies the timestamp, state
	 * and stats. A null entity yields null, but a non-null entity must carry a non-null id because
	 * its parts are read without a check.
	 */
	@Override
	public com.dalralin.backup.server.om.pojo.MergedRecoveryPoint entityToPOJO(MergedRecoveryPoint obj)
	{
		if (obj == null) {
			return null;
		}

		TaskExecutionContextFacade taskExecutionContextFacade = TaskExecutionContextFacade.getInstance();
		com.dalralin.backup.server.om.pojo.MergedRecoveryPointID pojoID = new com.dalralin.backup.server.om.pojo.MergedRecoveryPointID(
				taskExecutionContextFacade.entityToPOJO(obj.getId().getTaskExecutionContext()), obj.getId()
						.getRecoveryPointID());

		com.dalralin.backup.server.om.pojo.MergedRecoveryPoint pojo = new com.dalralin.backup.server.om.pojo.MergedRecoveryPoint(pojoID);
		pojo.setCreatedOnTimestamp(obj.getCreatedOnTimestamp());
		pojo.setState(obj.getState());
		pojo.setStats(obj.getStats());

		return pojo;
	}

	/**
	 * Mirror of entityIDToPOJOID: null gives null; otherwise the POJO context becomes an entity
	 * context and the recovery point id is carried over unchanged.
	 */
	@Override
	public MergedRecoveryPointID pojoIDToEntityID(com.dalralin.backup.server.om.pojo.MergedRecoveryPointID obj)
	{
		if (obj == null) {
			return null;
		}
		TaskExecutionContextFacade taskExecutionContextFacade = TaskExecutionContextFacade.getInstance();
		return new MergedRecoveryPointID(taskExecutionContextFacade.pojoToEntity(obj
				.getTaskExecutionContext()), obj.getRecoveryPointID());
	}

	@Override
	public com.dalralin.backup.server.om.pojo.MergedRecoveryPointID entityIDToPOJOID(MergedRecoveryPointID obj)
	{
		if (obj == null) {
			return null;
		}
		TaskExecutionContextFacade taskExecutionContextFacade = TaskExecutionContextFacade.getInstance();

		return new com.dalralin.backup.server.om.pojo.MergedRecoveryPointID(
				taskExecutionContextFacade.entityToPOJO(obj.getTaskExecutionContext()), obj.getRecoveryPointID());
	}

	/**
	 * Reuses pojoIDToEntityID for the key, so the context conversion sits in one place; the other
	 * three fields are copied as in entityToPOJO.
	 */
	@Override
	public MergedRecoveryPoint pojoToEntity(com.dalralin.backup.server.om.pojo.MergedRecoveryPoint obj)
	{
		if (obj == null) {
			return null;
		}
		MergedRecoveryPoint entity = new MergedRecoveryPoint(pojoIDToEntityID(obj.getId()));
		entity.setCreatedOnTimestamp(obj.getCreatedOnTimestamp());
		entity.setState(obj.getState());
		entity.setStats(obj.getStats());

		return entity;
	}

	/**
	 * A non-null argument of any other class raises IllegalArgumentException naming both the
	 * actual and expected class.
	 */
	@Override
	public MergedRecoveryPoint pojoObjectToEntity(Object obj)
	{
		if (obj == null) {
			return null;
		}
		if (!(obj instanceof com.dalralin.backup.server.om.pojo.MergedRecoveryPoint)) {
			throw new IllegalArgumentException("object:" + obj + " of type:" + obj.getClass().getName()
					+ "; expected type: " + com.dalralin.backup.server.om.pojo.MergedRecoveryPoint.class.getName());
		}
		return pojoToEntity((com.dalralin.backup.server.om.pojo.MergedRecoveryPoint) obj);
	}

	@Override
	public Object pojoIDObjectToEntityID(Object pojoIDObject)
	{
		if (pojoIDObject == null) {
			return null;
		}
		if (!(pojoIDObject instanceof com.dalralin.backup.server.om.pojo.MergedRecoveryPointID)) {
			throw new IllegalArgumentException("object:" + pojoIDObject + " of type:"
					+ pojoIDObject.getClass().getName() + "; expected type: "
					+ com.dalralin.backup.server.om.pojo.MergedRecoveryPointID.class.getName());
		}
		return pojoIDToEntityID((com.dalralin.backup.server.om.pojo.MergedRecoveryPointID) pojoIDObject);
	}

	/**
	 * Builds an entity key straight from a POJO context and an id, for callers that hold the two
	 * parts rather than a POJO key.
	 */
	public MergedRecoveryPointID newMergedRecoveryPointID(TaskExecutionContext context, Long recoveryPointID)
	{
		TaskExecutionContextFacade f = TaskExecutionContextFacade.getInstance();
		return new MergedRecoveryPointID(f.pojoToEntity(context), recoveryPointID);
	}

	/**
	 * Same null and type guard as pojoObjectToEntity, applied to the entity class.
	 */
	@Override
	public com.dalralin.backup.server.om.pojo.MergedRecoveryPoint entityObjectToPOJO(Object entityObject)
	{
		if (entityObject == null) {
			return null;
		}
		if (!(entityObject instanceof MergedRecoveryPoint)) {
			throw new IllegalArgumentException("object:" + entityObject + " of type:"
					+ entityObject.getClass().getName() + "; expected type: " + MergedRecoveryPoint.class.getName());
		}
		return entityToPOJO((MergedRecoveryPoint) entityObject);
	}

}
