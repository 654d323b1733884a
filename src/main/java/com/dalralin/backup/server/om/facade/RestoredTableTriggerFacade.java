/*
 * Converts restored-table-trigger records between entity and pojo form, along with their composite
 * key of owning table and trigger name. The table part goes through RestoredTableFacade in the
 * matching direction, which in turn converts the table's database, alert and error messages, so
 * converting one trigger builds its whole parent chain. Beyond the key, event, schema and timing
 * are copied field by field. The Object-typed methods check the runtime class, throw
 * IllegalArgumentException for any other type and pass null through.
 */
package com.dalralin.backup.server.om.facade;

import com.dalralin.backup.server.om.pojo.RestoredTableTrigger;
import com.dalralin.backup.server.om.pojo.RestoredTableTriggerPK;

/**
 * Entity types are fully qualified because the imported simple names refer to the pojo classes.
 */
public class RestoredTableTriggerFacade
		extends
		BaseOMFacade<com.dalralin.backup.server.om.entity.RestoredTableTrigger, com.dalralin.backup.server.om.entity.RestoredTableTriggerPK, com.dalralin.backup.server.om.pojo.RestoredTableTrigger, com.dalralin.backup.server.om.pojo.RestoredTableTriggerPK> {

	/**
	 * Filled in on the first getInstance call and never replaced afterwards.
	 */
	private static RestoredTableTriggerFacade singleton = null;

	private RestoredTableTriggerFacade() {

	}

	/**
	 * Synchronized so that simultaneous first calls cannot create two instances.
	 */
	public static synchronized RestoredTableTriggerFacade getInstance() {
		if (singleton == null) {
			singleton = new RestoredTableTriggerFacade();
		}
		return singleton;
	}

	@Override
	public com.dalralin.backup.server.om.entity.RestoredTableTriggerPK primaryKeyFromString(String primaryKey) {
		return com.dalralin.backup.server.om.entity.RestoredTableTriggerPK.fromString(primaryKey);
	}

	@Override
	public RestoredTableTrigger entityToPOJO(com.dalralin.backup.server.om.entity.RestoredTableTrigger entity) {
		// Null gives null. A non-null entity needs a non-null id, since both the table and the
		// name are read from it.
		if (entity == null) {
			return null;
		}

		// The table comes first because the pojo constructor takes it together with the trigger
		// name as its identity.
		RestoredTableTrigger pojo = new RestoredTableTrigger(RestoredTableFacade.getInstance().entityToPOJO(
				entity.getId().getTable()), entity.getId().getName());

		// These three fields are copied unchanged and are not validated here.
		pojo.setEvent(entity.getEvent());
		pojo.setSchema(entity.getSchema());
		pojo.setTiming(entity.getTiming());
		return pojo;
	}

	@Override
	public com.dalralin.backup.server.om.entity.RestoredTableTriggerPK pojoIDToEntityID(RestoredTableTriggerPK pojoId) {
		if (pojoId == null) {
			return null;
		}
		// The table inside the key is converted as a whole record by pojoToEntity, not as a key.
		return new com.dalralin.backup.server.om.entity.RestoredTableTriggerPK(RestoredTableFacade.getInstance()
				.pojoToEntity(pojoId.getTable()), pojoId.getName());
	}

	@Override
	public RestoredTableTriggerPK entityIDToPOJOID(com.dalralin.backup.server.om.entity.RestoredTableTriggerPK entityId) {
		if (entityId == null) {
			return null;
		}
		RestoredTableFacade restoredTableFacade = RestoredTableFacade.getInstance();
		return new RestoredTableTriggerPK(restoredTableFacade.entityToPOJO(entityId.getTable()), entityId.getName());
	}

	@Override
	public com.dalralin.backup.server.om.entity.RestoredTableTrigger pojoToEntity(RestoredTableTrigger pojo) {
		if (pojo == null) {
			return null;
		}

		// The pojo's id must be non-null. The table is converted through the table converter
		// before the entity is constructed.
		com.dalralin.backup.server.om.entity.RestoredTableTrigger entity = new com.dalralin.backup.server.om.entity.RestoredTableTrigger(
				RestoredTableFacade.getInstance().pojoToEntity(pojo.getId().getTable()), pojo.getId().getName());

		entity.setEvent(pojo.getEvent());
		entity.setSchema(pojo.getSchema());
		entity.setTiming(pojo.getTiming());
		return entity;
	}

	@Override
	public com.dalralin.backup.server.om.entity.RestoredTableTrigger pojoObjectToEntity(Object o) {
		if (o == null) {
			return null;
		}

		// Any other runtime class fails with a message naming the actual class and the expected
		// class.
		if (!(o instanceof RestoredTableTrigger)) {
			throw new IllegalArgumentException("object:" + o + " of type:" + o.getClass().getName()
					+ "; expected type: " + RestoredTableTrigger.class.getName());
		}

		return pojoToEntity((RestoredTableTrigger) o);
	}

	@Override
	public Object pojoIDObjectToEntityID(Object o) {
		if (o == null) {
			return null;
		}

		if (!(o instanceof RestoredTableTriggerPK)) {
			throw new IllegalArgumentException("object:" + o + " of type:" + o.getClass().getName()
					+ "; expected type: " + RestoredTableTriggerPK.class.getName());
		}
		return pojoIDToEntityID((RestoredTableTriggerPK) o);
	}

	@Override
	public RestoredTableTrigger entityObjectToPOJO(Object o) {
		if (o == null) {
			return null;
		}
		// The check is against the entity class here, the reverse of pojoObjectToEntity.
		if (!(o instanceof com.dalralin.backup.server.om.entity.RestoredTableTrigger)) {
			throw new IllegalArgumentException("object:" + o + " of type:" + o.getClass().getName()
					+ "; expected type: " + com.dalralin.backup.server.om.entity.RestoredTableTrigger.class.getName());
		}
		return entityToPOJO((com.dalralin.backup.server.om.entity.RestoredTableTrigger) o);
	}
}
