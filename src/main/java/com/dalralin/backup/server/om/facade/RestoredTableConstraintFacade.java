/*
 * Converts restored table constraint records and their keys between entity and POJO form. A key is
 * the owning restored table plus a constraint name. The table is converted through
 * RestoredTableFacade each time, and besides the key only the schema is copied. Every record or
 * key conversion therefore also converts the parent table. The Object overloads check the runtime
 * class and then delegate to the typed methods.
 */
package com.dalralin.backup.server.om.facade;

import com.dalralin.backup.server.om.entity.RestoredTable;
import com.dalralin.backup.server.om.entity.RestoredTableConstraint;
import com.dalralin.backup.server.om.entity.RestoredTableConstraintPK;

public class RestoredTableConstraintFacade
		extends
		BaseOMFacade<RestoredTableConstraint, RestoredTableConstraintPK, com.dalralin.backup.server.om.pojo.RestoredTableConstraint, com.dalralin.backup.server.om.pojo.RestoredTableConstraintPK>
{

	/**
	 * Lazily created shared instance, touched only inside the synchronized getInstance.
	 */
	private static RestoredTableConstraintFacade singleton = null;

	private RestoredTableConstraintFacade()
	{
		super();
	}

	public static synchronized RestoredTableConstraintFacade getInstance()
	{
		if (singleton == null) {
			singleton = new RestoredTableConstraintFacade();
		}
		return singleton;
	}

	@Override
	public RestoredTableConstraintPK primaryKeyFromString(String s)
	{
		return RestoredTableConstraintPK.fromString(s);
	}

	/**
	 * The table is converted first because the POJO constructor takes it. A null entity gives
	 * null, but a non-null entity needs a non-null id.
	 */
	@Override
	public com.dalralin.backup.server.om.pojo.RestoredTableConstraint entityToPOJO(RestoredTableConstraint obj)
	{
		if (obj == null) {
			return null;
		}
		RestoredTableFacade restoredTableFacade = RestoredTableFacade.getInstance();
		com.dalralin.backup.server.om.pojo.RestoredTable restoredTablePOJO = restoredTableFacade.entityToPOJO(obj.getId()
				.getTable());
		com.dalralin.backup.server.om.pojo.RestoredTableConstraint pojo = new com.dalralin.backup.server.om.pojo.RestoredTableConstraint(
				restoredTablePOJO, obj.getId().getName());
		pojo.setSchema(obj.getSchema());

		return pojo;
	}

	/**
	 * Converts only the table half and keeps the name, so a constraint name round-trips unchanged.
	 */
	@Override
	public RestoredTableConstraintPK pojoIDToEntityID(com.dalralin.backup.server.om.pojo.RestoredTableConstraintPK obj)
	{
		if (obj == null) {
			return null;
		}
		RestoredTableFacade restoredTableFacade = RestoredTableFacade.getInstance();
		RestoredTable table = restoredTableFacade.pojoToEntity(obj.getTable());
		return new RestoredTableConstraintPK(table, obj.getName());
	}

	/**
	 * Entity-to-POJO counterpart; the table goes through RestoredTableFacade.entityToPOJO and the
	 * name is copied.
	 */
	@Override
	public com.dalralin.backup.server.om.pojo.RestoredTableConstraintPK entityIDToPOJOID(RestoredTableConstraintPK obj)
	{
		if (obj == null) {
			return null;
		}
		RestoredTableFacade restoredTableFacade = RestoredTableFacade.getInstance();
		com.dalralin.backup.server.om.pojo.RestoredTable table = restoredTableFacade.entityToPOJO(obj.getTable());
		return new com.dalralin.backup.server.om.pojo.RestoredTableConstraintPK(table, obj.getName());
	}

	/**
	 * Builds the table directly from the POJO key rather than through pojoIDToEntityID. Both
	 * routes use RestoredTableFacade.pojoToEntity, so the key contents match.
	 */
	@Override
	public RestoredTableConstraint pojoToEntity(com.dalralin.backup.server.om.pojo.RestoredTableConstraint obj)
	{
		if (obj == null) {
			return null;
		}
		RestoredTableFacade restoredTableFacade = RestoredTableFacade.getInstance();
		RestoredTable entityTable = restoredTableFacade.pojoToEntity(obj.getId().getTable());
		RestoredTableConstraint entity = new RestoredTableConstraint(entityTable, obj.getId().getName());
		entity.setSchema(obj.getSchema());

		return entity;
	}

	/**
	 * A non-null argument of another class raises IllegalArgumentException naming both classes.
	 */
	@Override
	public RestoredTableConstraint pojoObjectToEntity(Object obj)
	{
		if (obj == null) {
			return null;
		}
		if (!(obj instanceof com.dalralin.backup.server.om.pojo.RestoredTableConstraint)) {
			throw new IllegalArgumentException("object:" + obj + " of type:" + obj.getClass().getName()
					+ "; expected type: "
					+ com.dalralin.backup.server.om.pojo.RestoredTableConstraint.class.getName());
		}
		return pojoToEntity((com.dalralin.backup.server.om.pojo.RestoredTableConstraint) obj);
	}

	/**
	 * Declared to return Object, but any non-null result is a RestoredTableConstraintPK.
	 */
	@Override
	public Object pojoIDObjectToEntityID(Object pojoIDObject)
	{
		if (pojoIDObject == null) {
			return null;
		}
		if (!(pojoIDObject instanceof com.dalralin.backup.server.om.pojo.RestoredTableConstraintPK)) {
			throw new IllegalArgumentException("object:" + pojoIDObject + " of type:"
					+ pojoIDObject.getClass().getName() + "; expected type: "
					+ com.dalralin.backup.server.om.pojo.RestoredTableConstraintPK.class.getName());
		}
		return pojoIDToEntityID((com.dalralin.backup.server.om.pojo.RestoredTableConstraintPK) pojoIDObject);
	}

	/**
	 * Same null and type checks on the entity side before delegating to entityToPOJO.
	 */
	@Override
	public com.dalralin.backup.server.om.pojo.RestoredTableConstraint entityObjectToPOJO(Object entityObject)
	{
		if (entityObject == null) {
			return null;
		}
		if (!(entityObject instanceof RestoredTableConstraint)) {
			throw new IllegalArgumentException("object:" + entityObject + " of type:"
					+ entityObject.getClass().getName() + "; expected type: " + RestoredTableConstraint.class.getName());
		}
		return entityToPOJO((RestoredTableConstraint) entityObject);
	}

}
