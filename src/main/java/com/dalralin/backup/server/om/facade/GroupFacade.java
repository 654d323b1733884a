/*
 * Serves Group entities keyed by UUID and overrides merge so that permissions dropped from a group
 * are deleted rather than left behind. Within one transaction it compares the stored group's
 * permissions with the incoming ones, removes the stored ones that are gone, then merges the
 * incoming group.
 */
package com.dalralin.backup.server.om.facade;

import com.dalralin.backup.server.om.PersistenceException;
import com.dalralin.backup.server.om.entity.BaseEntity;
import com.dalralin.backup.server.om.entity.Group;
import com.dalralin.backup.server.om.entity.GroupAgentPermission;
import com.dalralin.backup.server.om.pojo.IPOJO;
import com.dalralin.backup.server.om.uuid.UUID;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.TransactionRequiredException;

public class GroupFacade extends
	BaseOMFacade<Group, UUID, IPOJO<Group, UUID, UUID>, UUID> {

	private static GroupFacade singleton = null;

	private GroupFacade() {
	}

	/**
	 * Lazily created; synchronized so that concurrent first calls get one instance.
	 */
	public synchronized static GroupFacade getInstance() {
		if (singleton == null) {
			singleton = new GroupFacade();
		}
		return singleton;
	}

	@Override
	public UUID primaryKeyFromString(String str) {
		return UUID.fromString(str);
	}

	@Override
	public IPOJO<Group, UUID, UUID> entityToPOJO(Group entity) {
		return null;
	}

	@Override
	public Group pojoToEntity(IPOJO<Group, UUID, UUID> pojo) {
		return null;
	}

	@Override
	public BaseEntity<?> pojoObjectToEntity(Object pojo) {
		return null;
	}

	@Override
	public synchronized Group merge(Group entity) throws PersistenceException {
		EntityManager em = getEntityManager();
		Group result = null;
		EntityTransaction tx = em.getTransaction();
		try {
			tx.begin();

			// NOTE: accessing the id reference should be fine as long as you've
			// loaded an existing group and its permissions
			Group tmp = em.getReference(Group.class, entity.getId());

			// here we remove permissions not needed
			for (GroupAgentPermission perm : tmp.getGroupAgentPermissions()) {
				// Membership uses GroupAgentPermission's equals; for example, stored {A, B, C}
				// against incoming {A, C, D} removes only B, and D is left for the merge below.
				if (!entity.getGroupAgentPermissions().contains(perm)) {
					em.remove(perm);
				}
			}

			// The merge runs after the removals and in the same transaction, so a caught failure
			// rolls back both.
			result = em.merge(entity);
			tx.commit();
		} catch (IllegalStateException e) {
			tx.rollback();
			throw new PersistenceException(e,
					BaseOMFacade.COULD_NOT_MERGE_ENTITY);
		} catch (IllegalArgumentException e) {
			tx.rollback();
			throw new PersistenceException(e,
					BaseOMFacade.COULD_NOT_MERGE_ENTITY);
		} catch (TransactionRequiredException e) {
			tx.rollback();
			throw new PersistenceException(e,
					BaseOMFacade.COULD_NOT_MERGE_ENTITY);
		}
		return result;
	}

	@Override
	public IPOJO<?, ?, ?> entityObjectToPOJO(Object entityObject) {
		return null;
	}
}
