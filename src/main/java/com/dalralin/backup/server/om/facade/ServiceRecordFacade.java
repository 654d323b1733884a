/*
 * Converts service records between entity and pojo form. Both sides use the same UUID key type, so
 * the id is handed over as it is in each direction. Apart from the id, only the stored object and
 * its object type are copied. The Object variants check the runtime class before delegating.
 */
package com.dalralin.backup.server.om.facade;

import com.dalralin.backup.server.om.entity.ServiceRecord;
import com.dalralin.backup.server.om.uuid.UUID;

/**
 * The entity key and the pojo key type parameters are both UUID, so no key conversion between
 * classes is written in this class.
 */
public class ServiceRecordFacade extends
		BaseOMFacade<ServiceRecord, UUID, com.dalralin.backup.server.om.pojo.ServiceRecord, UUID> {

	/**
	 * Set by the first getInstance call.
	 */
	private static ServiceRecordFacade singleton = null;

	private ServiceRecordFacade() {
	}

	/**
	 * Synchronized so that racing first calls still yield a single instance.
	 */
	public static synchronized ServiceRecordFacade getInstance() {
		if (singleton == null) {
			singleton = new ServiceRecordFacade();
		}
		return singleton;
	}

	@Override
	public UUID primaryKeyFromString(String primaryKey) {
		// The string is parsed by the project's own UUID class.
		return UUID.fromString(primaryKey);
	}

	@Override
	public com.dalralin.backup.server.om.pojo.ServiceRecord entityToPOJO(ServiceRecord entity) {
		// Null gives null. Otherwise the pojo is built around the entity's id, and the two other
		// fields are set afterwards.
		if (entity == null) {
			return null;
		}
		com.dalralin.backup.server.om.pojo.ServiceRecord pojo = new com.dalralin.backup.server.om.pojo.ServiceRecord(entity.getId());
		pojo.setObject(entity.getObject());
		pojo.setObjectType(entity.getObjectType());
		return pojo;
	}

	@Override
	public ServiceRecord pojoToEntity(com.dalralin.backup.server.om.pojo.ServiceRecord pojo) {
		if (pojo == null) {
			return null;
		}

		// The same UUID value becomes the entity id, which keeps both forms keyed alike.
		ServiceRecord entity = new ServiceRecord(pojo.getId());

		entity.setObject(pojo.getObject());
		entity.setObjectType(pojo.getObjectType());
		return entity;
	}

	@Override
	public com.dalralin.backup.server.om.entity.ServiceRecord pojoObjectToEntity(Object object) {
		if (object == null) {
			return null;
		}

		// Any class other than the pojo ServiceRecord throws IllegalArgumentException naming both
		// types, while null returns null.
		if (!(object instanceof com.dalralin.backup.server.om.pojo.ServiceRecord)) {
			throw new IllegalArgumentException("object:" + object + " of type:" + object.getClass().getName()
					+ "; expected type: " + com.dalralin.backup.server.om.pojo.ServiceRecord.class.getName());
		}

		return pojoToEntity((com.dalralin.backup.server.om.pojo.ServiceRecord) object);
	}

	@Override
	public com.dalralin.backup.server.om.pojo.ServiceRecord entityObjectToPOJO(Object object) {
		if (object == null) {
			return null;
		}
		// The check is against the entity class, so passing a pojo to this method fails here.
		if (!(object instanceof com.dalralin.backup.server.om.entity.ServiceRecord)) {
			throw new IllegalArgumentException("object:" + object + " of type:" + object.getClass().getName()
					+ "; expected type: " + com.dalralin.backup.server.om.entity.ServiceRecord.class.getName());
		}
		return entityToPOJO((com.dalralin.backup.server.om.entity.ServiceRecord) object);
	}
}
