/*
 * Converts restored-view records and their keys between entity and pojo form. The key is the
 * parent restored database plus the view name. The database is converted by
 * RestoredDatabaseFacade, the alert by TaskAlertFacade and each error log message by
 * TaskLogMessageFacade. Compared with the table converter it carries no row counts, and it copies
 * a saved view name along with the success flag and schema. The Object variants check the runtime
 * class before delegating.
 */
package com.dalralin.backup.server.om.facade;

import com.dalralin.backup.server.om.entity.RestoredView;
import com.dalralin.backup.server.om.entity.RestoredViewPK;
import com.dalralin.backup.server.om.entity.TaskLogMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Here the imports bring in the entity classes, so the simple names RestoredView, RestoredViewPK
 * and TaskLogMessage mean entity types and the pojo types are the fully qualified ones. This is
 * the reverse of RestoredTableFacade, so check which side a name refers to before editing.
 */
public class RestoredViewFacade extends
		BaseOMFacade<RestoredView, RestoredViewPK, com.dalralin.backup.server.om.pojo.RestoredView, com.dalralin.backup.server.om.pojo.RestoredViewPK> {

	/**
	 * Assigned on the first getInstance call. The private constructor keeps it the only instance.
	 */
	private static RestoredViewFacade singleton = null;

	private RestoredViewFacade() {

	}

	/**
	 * Synchronized so that concurrent first calls share one instance.
	 */
	public static synchronized RestoredViewFacade getInstance() {
		if (singleton == null) {
			singleton = new RestoredViewFacade();
		}
		return singleton;
	}

	@Override
	public RestoredViewPK primaryKeyFromString(String primaryKey) {
		// Parsing is left to the entity key class.
		return RestoredViewPK.fromString(primaryKey);
	}

	@Override
	public com.dalralin.backup.server.om.pojo.RestoredView entityToPOJO(RestoredView entity) {
		// Null gives null. Otherwise the id and the error log list must be non-null, or a
		// NullPointerException follows.
		if (entity == null) {
			return null;
		}

		// The parent database is converted first because the pojo constructor takes it with the
		// view name as the identity.
		com.dalralin.backup.server.om.pojo.RestoredView pojo = new com.dalralin.backup.server.om.pojo.RestoredView(
				RestoredDatabaseFacade.getInstance().entityToPOJO(entity.getId().getRestoredDatabase()), entity.getId()
						.getViewName());
		pojo.setAlert(TaskAlertFacade.getInstance().entityToPOJO(entity.getAlert()));
		List<com.dalralin.backup.server.om.pojo.TaskLogMessage> errorLogMessages = new ArrayList<com.dalralin.backup.server.om.pojo.TaskLogMessage>();
		// The loop variable is an entity TaskLogMessage because of the imports. Each one becomes a
		// pojo in a new list that keeps the same order.
		for (TaskLogMessage log : entity.getErrorLogMessages()) {
			errorLogMessages.add(TaskLogMessageFacade.getInstance().entityToPOJO(log));
		}
		pojo.setErrorLogMessages(errorLogMessages);

		// The saved view name is copied separately from the view name held in the key.
		pojo.setSuccessful(entity.getSuccessful());
		pojo.setSchema(entity.getSchema());
		pojo.setSavedViewName(entity.getSavedViewName());
		return pojo;
	}

	@Override
	public RestoredViewPK pojoIDToEntityID(com.dalralin.backup.server.om.pojo.RestoredViewPK pojoId) {
		if (pojoId == null) {
			return null;
		}
		// The database inside the key is converted as a full record through pojoToEntity.
		return new RestoredViewPK(RestoredDatabaseFacade.getInstance().pojoToEntity(pojoId.getRestoredDatabase()),
				pojoId.getViewName());
	}

	@Override
	public com.dalralin.backup.server.om.pojo.RestoredViewPK entityIDToPOJOID(RestoredViewPK entityId) {
		if (entityId == null) {
			return null;
		}
		RestoredDatabaseFacade restoredDatabaseFacade = RestoredDatabaseFacade.getInstance();
		return new com.dalralin.backup.server.om.pojo.RestoredViewPK(
				restoredDatabaseFacade.entityToPOJO(entityId.getRestoredDatabase()), entityId.getViewName());
	}

	@Override
	public RestoredView pojoToEntity(com.dalralin.backup.server.om.pojo.RestoredView pojo) {
		if (pojo == null) {
			return null;
		}

		// The pojo's id must be non-null. Its database is converted before the entity is built.
		RestoredView entity = new RestoredView(RestoredDatabaseFacade.getInstance().pojoToEntity(
				pojo.getId().getRestoredDatabase()), pojo.getId().getViewName());

		entity.setAlert(TaskAlertFacade.getInstance().pojoToEntity(pojo.getAlert()));

		// Same pattern as entityToPOJO in reverse. An empty pojo list gives an empty entity list,
		// and a null list throws.
		List<com.dalralin.backup.server.om.entity.TaskLogMessage> errorLogMessages = new ArrayList<com.dalralin.backup.server.om.entity.TaskLogMessage>();
		for (com.dalralin.backup.server.om.pojo.TaskLogMessage log : pojo.getErrorLogMessages()) {
			errorLogMessages.add(TaskLogMessageFacade.getInstance().pojoToEntity(log));
		}
		entity.setErrorLogMessages(errorLogMessages);
		entity.setSuccessful(pojo.getSuccessful());
		entity.setSchema(pojo.getSchema());
		entity.setSavedViewName(pojo.getSavedViewName());
		return entity;
	}

	@Override
	public RestoredView pojoObjectToEntity(Object o) {
		if (o == null) {
			return null;
		}

		// The class check uses the fully qualified pojo type, because the simple name here means
		// the entity.
		if (!(o instanceof com.dalralin.backup.server.om.pojo.RestoredView)) {
			throw new IllegalArgumentException("object:" + o + " of type:" + o.getClass().getName()
					+ "; expected type: " + com.dalralin.backup.server.om.pojo.RestoredView.class.getName());
		}

		return pojoToEntity((com.dalralin.backup.server.om.pojo.RestoredView) o);
	}

	@Override
	public Object pojoIDObjectToEntityID(Object o) {
		if (o == null) {
			return null;
		}

		if (!(o instanceof com.dalralin.backup.server.om.pojo.RestoredViewPK)) {
			throw new IllegalArgumentException("object:" + o + " of type:" + o.getClass().getName()
					+ "; expected type: " + com.dalralin.backup.server.om.pojo.RestoredViewPK.class.getName());
		}
		return pojoIDToEntityID((com.dalralin.backup.server.om.pojo.RestoredViewPK) o);
	}

	@Override
	public com.dalralin.backup.server.om.pojo.RestoredView entityObjectToPOJO(Object o) {
		if (o == null) {
			return null;
		}
		// The simple name is the entity class here, which is what this method expects.
		if (!(o instanceof RestoredView)) {
			throw new IllegalArgumentException("object:" + o + " of type:" + o.getClass().getName()
					+ "; expected type: " + RestoredView.class.getName());
		}
		return entityToPOJO((RestoredView) o);
	}
}
