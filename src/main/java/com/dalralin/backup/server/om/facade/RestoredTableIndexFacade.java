/*
 * Converts restored-table-index records between entity and pojo form, together with their
 * composite key of owning table, index name and column name. Because the column name is part of
 * the key, an index spanning several columns can appear as several records that share a name. The
 * owning table goes through RestoredTableFacade, so each index conversion also converts that
 * table's database, alert and error log messages. The Object variants verify the runtime class and
 * delegate to the typed methods.
 */
package com.dalralin.backup.server.om.facade;

import com.dalralin.backup.server.om.pojo.RestoredTableIndex;
import com.dalralin.backup.server.om.pojo.RestoredTableIndexPK;

/**
 * Entity types are fully qualified because the imported simple names refer to the pojo classes.
 */
public class RestoredTableIndexFacade
		extends
		BaseOMFacade<com.dalralin.backup.server.om.entity.RestoredTableIndex, com.dalralin.backup.server.om.entity.RestoredTableIndexPK, com.dalralin.backup.server.om.pojo.RestoredTableIndex, com.dalralin.backup.server.om.pojo.RestoredTableIndexPK> {

	/**
	 * Set once by getInstance. The private constructor keeps any other code from creating an
	 * instance.
	 */
	private static RestoredTableIndexFacade singleton = null;

	private RestoredTableIndexFacade() {

	}

	/**
	 * Synchronized so that concurrent first calls still produce a single shared instance.
	 */
	public static synchronized RestoredTableIndexFacade getInstance() {
		if (singleton == null) {
			singleton = new RestoredTableIndexFacade();
		}
		return singleton;
	}

	@Override
	public com.dalralin.backup.server.om.entity.RestoredTableIndexPK primaryKeyFromString(String primaryKey) {
		return com.dalralin.backup.server.om.entity.RestoredTableIndexPK.fromString(primaryKey);
	}

	@Override
	public RestoredTableIndex entityToPOJO(com.dalralin.backup.server.om.entity.RestoredTableIndex entity) {
		// Null gives null. A non-null entity must have a non-null id, because every key part is
		// read from it.
		if (entity == null) {
			return null;
		}

		// Constructor arguments are in the order table, index name, column name. Every key built
		// in this class uses that same order.
		RestoredTableIndex pojo = new RestoredTableIndex(RestoredTableFacade.getInstance().entityToPOJO(
				entity.getId().getTable()), entity.getId().getName(), entity.getId().getColumnName());

		// The index type and the uniqueness flag are the only fields outside the key.
		pojo.setIndexType(entity.getIndexType());
		pojo.setUnique(entity.getUnique());
		return pojo;
	}

	@Override
	public com.dalralin.backup.server.om.entity.RestoredTableIndexPK pojoIDToEntityID(RestoredTableIndexPK pojoId) {
		if (pojoId == null) {
			return null;
		}
		// The table inside the key is converted as a full record by pojoToEntity, which also
		// converts its alert and log messages.
		return new com.dalralin.backup.server.om.entity.RestoredTableIndexPK(RestoredTableFacade.getInstance()
				.pojoToEntity(pojoId.getTable()), pojoId.getName(), pojoId.getColumnName());
	}

	@Override
	public RestoredTableIndexPK entityIDToPOJOID(com.dalralin.backup.server.om.entity.RestoredTableIndexPK entityId) {
		if (entityId == null) {
			return null;
		}
		RestoredTableFacade restoredTableFacade = RestoredTableFacade.getInstance();
		return new RestoredTableIndexPK(restoredTableFacade.entityToPOJO(entityId.getTable()), entityId.getName(),
				entityId.getColumnName());
	}

	@Override
	public com.dalralin.backup.server.om.entity.RestoredTableIndex pojoToEntity(RestoredTableIndex pojo) {
		if (pojo == null) {
			return null;
		}

		// The pojo's id must be non-null. Its table is converted first because the entity
		// constructor needs it.
		com.dalralin.backup.server.om.entity.RestoredTableIndex entity = new com.dalralin.backup.server.om.entity.RestoredTableIndex(
				RestoredTableFacade.getInstance().pojoToEntity(pojo.getId().getTable()), pojo.getId().getName(), pojo
						.getId().getColumnName());

		entity.setIndexType(pojo.getIndexType());
		entity.setUnique(pojo.getUnique());
		return entity;
	}

	@Override
	public com.dalralin.backup.server.om.entity.RestoredTableIndex pojoObjectToEntity(Object o) {
		if (o == null) {
			return null;
		}

		// Any other type throws IllegalArgumentException naming both classes, while null returns
		// null.
		if (!(o instanceof RestoredTableIndex)) {
			throw new IllegalArgumentException("object:" + o + " of type:" + o.getClass().getName()
					+ "; expected type: " + RestoredTableIndex.class.getName());
		}

		return pojoToEntity((RestoredTableIndex) o);
	}

	@Override
	public Object pojoIDObjectToEntityID(Object o) {
		if (o == null) {
			return null;
		}

		if (!(o instanceof RestoredTableIndexPK)) {
			throw new IllegalArgumentException("object:" + o + " of type:" + o.getClass().getName()
					+ "; expected type: " + RestoredTableIndexPK.class.getName());
		}
		return pojoIDToEntityID((RestoredTableIndexPK) o);
	}

	@Override
	public RestoredTableIndex entityObjectToPOJO(Object o) {
		if (o == null) {
			return null;
		}
		// The class check is against the entity type, the reverse of pojoObjectToEntity.
		if (!(o instanceof com.dalralin.backup.server.om.entity.RestoredTableIndex)) {
			throw new IllegalArgumentException("object:" + o + " of type:" + o.getClass().getName()
					+ "; expected type: " + com.dalralin.backup.server.om.entity.RestoredTableIndex.class.getName());
		}
		return entityToPOJO((com.dalralin.backup.server.om.entity.RestoredTableIndex) o);
	}
}
