/*
 * Converts disk safe pointers between their persistent entity and POJO forms, and deletes them
 * after detaching the disk safe task instances that point at them. Both conversion directions copy
 * the same scalar fields, pass the agent object through unchanged and hand the nested volume to
 * VolumeFacade's matching conversion. The Object-typed conversion methods check the runtime type
 * and then delegate to the typed ones.
 */
package com.dalralin.backup.server.om.facade;

import com.dalralin.backup.server.om.PersistenceException;
import com.dalralin.backup.server.om.entity.DiskSafePointer;
import com.dalralin.backup.server.om.entity.DiskSafeTaskInstance;
import com.dalralin.backup.server.om.query.QueryComparisonOperator;
import com.dalralin.backup.server.om.query.QueryParameter;
import com.dalralin.backup.server.om.query.SelectQueryBuilder;
import com.dalralin.backup.server.om.uuid.UUID;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.Query;
import javax.persistence.TransactionRequiredException;

public class DiskSafePointerFacade
	extends
	BaseOMFacade<DiskSafePointer, UUID, com.dalralin.backup.server.om.pojo.DiskSafePointer, UUID> {

	private static DiskSafePointerFacade singleton = null;

	private DiskSafePointerFacade() {
	}

	public synchronized static DiskSafePointerFacade getInstance() {
		if (singleton == null) {
			singleton = new DiskSafePointerFacade();
		}
		return singleton;
	}

	@Override
	public UUID primaryKeyFromString(String str) {
		return UUID.fromString(str);
	}


	@Override
	public com.dalralin.backup.server.om.pojo.DiskSafePointer entityToPOJO(DiskSafePointer entity) {

		// A null entity maps to null; the new POJO keeps the entity's id, so converting it back
		// yields an entity with the same key.
		if (entity == null) {
			return null;
		}

		com.dalralin.backup.server.om.pojo.DiskSafePointer result = new com.dalralin.backup.server.om.pojo.DiskSafePointer(entity.getId());
		// The agent is copied as the same object rather than converted, while the volume goes
		// through VolumeFacade.
		result.setAgent(entity.getAgent());
		result.setDeleted(entity.getDeleted());
		result.setDescription(entity.getDescription());
		result.setDiskSafePath(entity.getDiskSafePath());
		result.setEnabled(entity.getEnabled());
		result.setOpen(entity.getOpen());
		result.setVolume(VolumeFacade.getInstance().entityToPOJO(
				entity.getVolume()));

		return result;
	}

	@Override
	public DiskSafePointer pojoToEntity(com.dalralin.backup.server.om.pojo.DiskSafePointer pojo) {

		if (pojo == null) {
			return null;
		}

		// Mirror of entityToPOJO, keeping the POJO's id and converting the volume back through
		// VolumeFacade.
		DiskSafePointer result = new DiskSafePointer(pojo.getId());
		result.setAgent(pojo.getAgent());
		result.setDeleted(pojo.getDeleted());
		result.setDescription(pojo.getDescription());
		result.setDiskSafePath(pojo.getDiskSafePath());
		result.setEnabled(pojo.getEnabled());
		result.setOpen(pojo.getOpen());
		result.setVolume(VolumeFacade.getInstance().pojoToEntity(
				pojo.getVolume()));

		return result;
	}

	@Override
	public synchronized void remove(DiskSafePointer entity)
			throws PersistenceException {
		EntityManager em = getEntityManager();
		EntityTransaction tx = em.getTransaction();
		tx.begin();

		// A reference built from the id lets a detached pointer be removed; it is also the value
		// that every matching task instance is compared against.
		DiskSafePointer ref = em.getReference(DiskSafePointer.class,
				entity.getId());

		QueryParameter<DiskSafePointer> diskSafePointerParam = new QueryParameter<DiskSafePointer>(
				"diskSafePointer", "diskSafePointer", ref,
				QueryComparisonOperator.EQUAL);

		SelectQueryBuilder diskSafeTaskInstanceQueryBuilder = new SelectQueryBuilder(
				DiskSafeTaskInstance.class);
		diskSafeTaskInstanceQueryBuilder.addQueryParameter(diskSafePointerParam);

		Query diskSafeTaskInstanceQuery = em
				.createQuery(diskSafeTaskInstanceQueryBuilder.getQueryText());
		// Binds the same name, diskSafePointer, that the QueryParameter was built with.
		diskSafeTaskInstanceQuery.setParameter("diskSafePointer", ref);

		try {

			List<DiskSafeTaskInstance> diskSafeTaskInstances = diskSafeTaskInstanceQuery
					.getResultList();
			// Clearing each task instance's pointer before removing the pointer means none refers
			// to it at commit; all of this shares one transaction, so a caught failure rolls back
			// the unlinking too.
			for (DiskSafeTaskInstance o : diskSafeTaskInstances) {
				o.setDiskSafePointer(null);
				em.merge(o);
			}

			em.remove(ref);
			tx.commit();
		} catch (IllegalStateException e) {
			tx.rollback();
			throw new PersistenceException(e,
					BaseOMFacade.COULD_NOT_REMOVE_ENTITY);
		} catch (IllegalArgumentException e) {
			tx.rollback();
			throw new PersistenceException(e,
					BaseOMFacade.COULD_NOT_REMOVE_ENTITY);
		} catch (TransactionRequiredException e) {
			tx.rollback();
			throw new PersistenceException(e,
					BaseOMFacade.COULD_NOT_REMOVE_ENTITY);
		}
	}

	@Override
	public DiskSafePointer pojoObjectToEntity(Object pojo) {
		if (pojo == null) {
			return null;
		}
		
		// Anything that is not a POJO DiskSafePointer, including the entity class with the same
		// simple name, is rejected with a message naming the value, its actual class and the
		// expected class.
		if(pojo instanceof com.dalralin.backup.server.om.pojo.DiskSafePointer == false) {
			throw new IllegalArgumentException("object:" + pojo + " of type:" + pojo.getClass().getName() + "; expected type: " + com.dalralin.backup.server.om.pojo.DiskSafePointer.class.getName());
		}
		
		
		return pojoToEntity((com.dalralin.backup.server.om.pojo.DiskSafePointer) pojo);
	}

	@Override
	public com.dalralin.backup.server.om.pojo.DiskSafePointer entityObjectToPOJO(Object entity) {
		if (entity == null) {
			return null;
		}
		
		// The check is the reverse of pojoObjectToEntity's, so passing a POJO here throws
		// IllegalArgumentException.
		if(entity instanceof DiskSafePointer == false) {
			throw new IllegalArgumentException("object:" + entity + " of type:" + entity.getClass().getName() + "; expected type: " + DiskSafePointer.class.getName());
		}
		
		
		return entityToPOJO((DiskSafePointer) entity);
	}
}
