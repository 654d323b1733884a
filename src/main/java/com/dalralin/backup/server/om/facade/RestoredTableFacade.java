/*
 * Converts restored-table records between the persistence entity classes and the plain transfer
 * (pojo) classes, in both directions, for whole records and for their composite keys. The key is a
 * parent restored database plus a table name. The database part goes through
 * RestoredDatabaseFacade, the alert through TaskAlertFacade and each error log message through
 * TaskLogMessageFacade, so one call walks every related object through those singletons. The
 * methods taking Object check the runtime class and then delegate to the typed converters.
 */
package com.dalralin.backup.server.om.facade;

import com.dalralin.backup.server.om.pojo.RestoredTable;
import com.dalralin.backup.server.om.pojo.RestoredTablePK;
import com.dalralin.backup.server.om.pojo.TaskLogMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Entity types are written fully qualified because the imported simple names RestoredTable,
 * RestoredTablePK and TaskLogMessage refer to the pojo classes.
 */
public class RestoredTableFacade extends
		BaseOMFacade<com.dalralin.backup.server.om.entity.RestoredTable, com.dalralin.backup.server.om.entity.RestoredTablePK, com.dalralin.backup.server.om.pojo.RestoredTable, com.dalralin.backup.server.om.pojo.RestoredTablePK> {

	/**
	 * Created lazily by getInstance. The private constructor below makes that method the only way
	 * to get an instance.
	 */
	private static RestoredTableFacade singleton = null;

	private RestoredTableFacade() {

	}

	/**
	 * Synchronized, so two threads making the first call at the same moment cannot each create an
	 * instance. Every later call returns the stored one.
	 */
	public static synchronized RestoredTableFacade getInstance() {
		if (singleton == null) {
			singleton = new RestoredTableFacade();
		}
		return singleton;
	}

	@Override
	public com.dalralin.backup.server.om.entity.RestoredTablePK primaryKeyFromString(String primaryKey) {
		// Parsing the string form is left entirely to the entity key class.
		return com.dalralin.backup.server.om.entity.RestoredTablePK.fromString(primaryKey);
	}

	@Override
	public RestoredTable entityToPOJO(com.dalralin.backup.server.om.entity.RestoredTable entity) {
		// Null gives null. A non-null entity must also have a non-null id and a non-null error log
		// list, or the dereferences below throw NullPointerException.
		if (entity == null) {
			return null;
		}

		// The parent database is converted first because the pojo constructor takes it as part of
		// the record's identity.
		RestoredTable pojo = new RestoredTable(
				RestoredDatabaseFacade.getInstance().entityToPOJO(entity.getId().getRestoredDatabase()), entity
						.getId().getTableName());
		pojo.setAlert(TaskAlertFacade.getInstance().entityToPOJO(entity.getAlert()));
		// Messages are converted one by one into a new ArrayList in the entity list's iteration
		// order. An empty entity list yields an empty pojo list.
		List<TaskLogMessage> errorLogMessages = new ArrayList<TaskLogMessage>();
		for (com.dalralin.backup.server.om.entity.TaskLogMessage log : entity.getErrorLogMessages()) {
			errorLogMessages.add(TaskLogMessageFacade.getInstance().entityToPOJO(log));
		}
		pojo.setErrorLogMessages(errorLogMessages);

		// The success flag and row counts are copied as they are, with no check that
		// restoredRowCount stays within totalRowCount.
		pojo.setSuccessful(entity.getSuccessful());
		pojo.setRestoredRowCount(entity.getRestoredRowCount());
		pojo.setSchema(entity.getSchema());
		pojo.setTotalRowCount(entity.getTotalRowCount());
		return pojo;
	}

	@Override
	public com.dalralin.backup.server.om.entity.RestoredTablePK pojoIDToEntityID(RestoredTablePK pojoId) {
		if (pojoId == null) {
			return null;
		}
		// The database inside the key is converted as a full record through pojoToEntity, not as a
		// key.
		return new com.dalralin.backup.server.om.entity.RestoredTablePK(RestoredDatabaseFacade.getInstance()
				.pojoToEntity(pojoId.getRestoredDatabase()), pojoId.getTableName());
	}

	@Override
	public RestoredTablePK entityIDToPOJOID(com.dalralin.backup.server.om.entity.RestoredTablePK entityId) {
		if (entityId == null) {
			return null;
		}
		RestoredDatabaseFacade restoredDatabaseFacade = RestoredDatabaseFacade.getInstance();
		return new RestoredTablePK(restoredDatabaseFacade.entityToPOJO(entityId.getRestoredDatabase()),
				entityId.getTableName());
	}

	@Override
	public com.dalralin.backup.server.om.entity.RestoredTable pojoToEntity(RestoredTable pojo) {
		if (pojo == null) {
			return null;
		}

		com.dalralin.backup.server.om.entity.RestoredTable entity = new com.dalralin.backup.server.om.entity.RestoredTable(
				RestoredDatabaseFacade.getInstance().pojoToEntity(pojo.getId().getRestoredDatabase()), pojo.getId()
						.getTableName());

		// This mirrors entityToPOJO, copying the same fields in the other direction. The pojo's id
		// and error log list must be non-null.
		entity.setAlert(TaskAlertFacade.getInstance().pojoToEntity(pojo.getAlert()));
		List<com.dalralin.backup.server.om.entity.TaskLogMessage> errorLogMessages = new ArrayList<com.dalralin.backup.server.om.entity.TaskLogMessage>();
		for (TaskLogMessage log : pojo.getErrorLogMessages()) {
			errorLogMessages.add(TaskLogMessageFacade.getInstance().pojoToEntity(log));
		}
		entity.setErrorLogMessages(errorLogMessages);

		entity.setSuccessful(pojo.getSuccessful());
		entity.setRestoredRowCount(pojo.getRestoredRowCount());
		entity.setSchema(pojo.getSchema());
		entity.setTotalRowCount(pojo.getTotalRowCount());
		return entity;
	}

	@Override
	public com.dalralin.backup.server.om.entity.RestoredTable pojoObjectToEntity(Object o) {
		if (o == null) {
			return null;
		}

		// Any other runtime class is rejected with an IllegalArgumentException naming both the
		// received class and the expected class. Null has already returned null before this check.
		if (!(o instanceof RestoredTable)) {
			throw new IllegalArgumentException("object:" + o + " of type:" + o.getClass().getName()
					+ "; expected type: " + RestoredTable.class.getName());
		}

		return pojoToEntity((RestoredTable) o);
	}

	@Override
	public Object pojoIDObjectToEntityID(Object o) {
		if (o == null) {
			return null;
		}

		if (!(o instanceof RestoredTablePK)) {
			throw new IllegalArgumentException("object:" + o + " of type:" + o.getClass().getName()
					+ "; expected type: " + RestoredTablePK.class.getName());
		}
		return pojoIDToEntityID((RestoredTablePK) o);
	}

	@Override
	public RestoredTable entityObjectToPOJO(Object o) {
		if (o == null) {
			return null;
		}
		// Here the expected class is the entity, so passing a pojo by mistake fails at this point.
		if (!(o instanceof com.dalralin.backup.server.om.entity.RestoredTable)) {
			throw new IllegalArgumentException("object:" + o + " of type:" + o.getClass().getName()
					+ "; expected type: " + com.dalralin.backup.server.om.entity.RestoredTable.class.getName());
		}
		return entityToPOJO((com.dalralin.backup.server.om.entity.RestoredTable) o);
	}
}
