/*
 * Provides the transactional wrapper that each entity facade extends: every write method gets the
 * EntityManager from EntityManagerFacade, begins its transaction, runs one JPA operation (or one
 * per list element) and commits. If it catches IllegalStateException, IllegalArgumentException or
 * TransactionRequiredException, it rolls back and rethrows a PersistenceException carrying one of
 * the message keys declared here. The persist methods and mergeAll also catch
 * EntityExistsException in the same way. Subclasses supply key parsing and the conversions between
 * entities and POJOs, and the ID conversions default to passing the value through.
 */
package com.dalralin.backup.server.om.facade;

import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.PersistenceException;
import com.dalralin.backup.server.om.entity.BaseEntity;
import com.dalralin.backup.server.om.pojo.IPOJO;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityExistsException;
import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.LockModeType;
import javax.persistence.TransactionRequiredException;

import mazz.i18n.annotation.I18NMessage;

/**
 * T is the entity, U its id type, V the POJO type and W the POJO's id type.
 */
public abstract class BaseOMFacade<T extends BaseEntity<U>, U, V extends IPOJO<T, U, W>, W> {

	/**
	 * Each key is paired with its default English text through the annotation; the key, not the
	 * text, is what gets passed to PersistenceException.
	 */
	@I18NMessage("Could not remove entity")
	public static final String COULD_NOT_REMOVE_ENTITY = "Errors.OM.could-not-remove-entity";
	
	@I18NMessage("Could not persist entity")
	public static final String COULD_NOT_PERSIST_ENTITY = "Errors.OM.could-not-persist-entity";

	@I18NMessage("Could not persist entities")
	public static final String COULD_NOT_PERSIST_ENTITIES = "Errors.OM.could-not-persist-entities";
	
	@I18NMessage("Could not merge entity")
	public static final String COULD_NOT_MERGE_ENTITY = "Errors.OM.could-not-merge-entity";

	@I18NMessage("Could not refresh entity")
	public static final String COULD_NOT_REFRESH_ENTITY = "Errors.OM.could-not-refresh-entity";

	@I18NMessage("Could not lock entity")
	public static final String COULD_NOT_LOCK_ENTITY = "Errors.OM.could-not-lock-entity";

	protected BaseOMFacade() {
	}

	/**
	 * Every operation here gets its manager through this method, so it uses whatever
	 * EntityManagerFacade returns at call time.
	 */
	protected EntityManager getEntityManager() {
		return EntityManagerFacade.getEntityManager();
	}

	public abstract U primaryKeyFromString(String str);

	public abstract V entityToPOJO(T entity);

	public abstract T pojoToEntity(V pojo);

	public abstract BaseEntity<?> pojoObjectToEntity(Object pojo);
	
	public abstract IPOJO<?,?,?> entityObjectToPOJO(Object entityObject);
	
	/**
	 * The cast is unchecked because of erasure, so it assumes W and U are the same runtime type; a
	 * mismatch shows up only where the caller uses the result, as a ClassCastException.
	 */
	public U pojoIDToEntityID(W pojoID) {
		return (U)pojoID;
	}

	public W entityIDToPOJOID(U entityID) {
		return (W)entityID;
	}
	
	/**
	 * Returns the argument itself, with no conversion.
	 */
	public Object pojoIDObjectToEntityID(Object pojoID) {
		return pojoID;
	}

	/**
	 * The lock is taken inside a transaction that commits right away, so it lasts only until that
	 * commit; a detached or non-entity argument makes em.lock throw IllegalArgumentException,
	 * which comes back wrapped.
	 */
	public synchronized void lock(T entity, LockModeType lockMode)
			throws PersistenceException {
		EntityManager em = getEntityManager();
		EntityTransaction tx = em.getTransaction();
		try {
			tx.begin();
			em.lock(entity, lockMode);
			tx.commit();
		} catch (IllegalStateException e) {
			tx.rollback();
			throw new PersistenceException(e,
					BaseOMFacade.COULD_NOT_LOCK_ENTITY);
		} catch (IllegalArgumentException e) {
			tx.rollback();
			throw new PersistenceException(e,
					BaseOMFacade.COULD_NOT_LOCK_ENTITY);
		} catch (TransactionRequiredException e) {
			tx.rollback();
			throw new PersistenceException(e,
					BaseOMFacade.COULD_NOT_LOCK_ENTITY);
		}
	}
	
	/**
	 * Returns the managed copy produced by em.merge; the argument itself stays unmanaged, so the
	 * result is the instance to keep using.
	 */
	public synchronized T merge(T entity) throws PersistenceException {
		EntityManager em = getEntityManager();
		EntityTransaction tx = em.getTransaction();
		T result;
		try {
			tx.begin();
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

	/**
	 * All elements are merged in one transaction, so a failure on any of them rolls back the whole
	 * batch; the result holds the managed copies in input order, and an empty list commits an
	 * empty transaction and returns an empty list.
	 */
	public List<T> mergeAll(List<T> entities) throws PersistenceException {
		EntityManager em = getEntityManager();
		EntityTransaction tx = em.getTransaction();
		List<T> result = new ArrayList<T>();
		try {
			tx.begin();
			for (T entity : entities) {
				result.add(em.merge(entity));
			}
			tx.commit();
		} catch (EntityExistsException e) {
			tx.rollback();
			throw new PersistenceException(e,
					BaseOMFacade.COULD_NOT_PERSIST_ENTITIES);
		} catch (IllegalStateException e) {
			tx.rollback();
			throw new PersistenceException(e,
					BaseOMFacade.COULD_NOT_PERSIST_ENTITIES);
		} catch (IllegalArgumentException e) {
			tx.rollback();
			throw new PersistenceException(e,
					BaseOMFacade.COULD_NOT_PERSIST_ENTITIES);
		} catch (TransactionRequiredException e) {
			tx.rollback();
			throw new PersistenceException(e,
					BaseOMFacade.COULD_NOT_PERSIST_ENTITIES);
		}
		return result;
	}

	public synchronized void persist(final T entity)
			throws PersistenceException {
		// The null check runs before any transaction begins, so a null argument never opens one.
		if(entity == null) {
			throw new NullPointerException();
		}
		
		EntityManager em = getEntityManager();
		EntityTransaction tx = em.getTransaction();
		try {
			tx.begin();
			em.persist(entity);
			tx.commit();
		} catch (EntityExistsException e) {
			tx.rollback();
			throw new PersistenceException(e,
					BaseOMFacade.COULD_NOT_PERSIST_ENTITY);
		} catch (IllegalStateException e) {
			tx.rollback();
			throw new PersistenceException(e,
					BaseOMFacade.COULD_NOT_PERSIST_ENTITY);
		} catch (IllegalArgumentException e) {
			tx.rollback();
			throw new PersistenceException(e,
					BaseOMFacade.COULD_NOT_PERSIST_ENTITY);
		} catch (TransactionRequiredException e) {
			tx.rollback();
			throw new PersistenceException(e,
					BaseOMFacade.COULD_NOT_PERSIST_ENTITY);
		}
	}

	/**
	 * All-or-nothing like mergeAll: one failing element rolls back every insert in the batch; a
	 * null list throws NullPointerException from the loop, which is not among the caught types.
	 */
	public void persistAll(List<T> entities) throws PersistenceException {
		EntityManager em = getEntityManager();
		EntityTransaction tx = em.getTransaction();
		try {
			tx.begin();
			for (T entity : entities) {
				em.persist(entity);
			}
			tx.commit();
		} catch (EntityExistsException e) {
			tx.rollback();
			throw new PersistenceException(e,
					BaseOMFacade.COULD_NOT_PERSIST_ENTITIES);
		} catch (IllegalStateException e) {
			tx.rollback();
			throw new PersistenceException(e,
					BaseOMFacade.COULD_NOT_PERSIST_ENTITIES);
		} catch (IllegalArgumentException e) {
			tx.rollback();
			throw new PersistenceException(e,
					BaseOMFacade.COULD_NOT_PERSIST_ENTITIES);
		} catch (TransactionRequiredException e) {
			tx.rollback();
			throw new PersistenceException(e,
					BaseOMFacade.COULD_NOT_PERSIST_ENTITIES);

		}
	}

	public synchronized void refresh(T entity) throws PersistenceException {
		EntityManager em = getEntityManager();
		EntityTransaction tx = em.getTransaction();
		try {
			tx.begin();
			// Overwrites the entity's in-memory state with the stored row; the entity must be
			// managed, otherwise the resulting IllegalArgumentException is wrapped with the
			// refresh key.
			em.refresh(entity);
			tx.commit();
		} catch (IllegalStateException e) {
			tx.rollback();
			throw new PersistenceException(e,
					BaseOMFacade.COULD_NOT_REFRESH_ENTITY);
		} catch (IllegalArgumentException e) {
			tx.rollback();
			throw new PersistenceException(e,
					BaseOMFacade.COULD_NOT_REFRESH_ENTITY);
		} catch (TransactionRequiredException e) {
			tx.rollback();
			throw new PersistenceException(e,
					BaseOMFacade.COULD_NOT_REFRESH_ENTITY);
		}
	}

	public synchronized void remove(T entity) throws PersistenceException {
		EntityManager em = getEntityManager();
		EntityTransaction tx = em.getTransaction();
		try {
			tx.begin();
			@SuppressWarnings("unchecked")
			T ref = (T) em.getReference(entity.getClass(), entity.getId());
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
}
