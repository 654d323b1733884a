/*
 * Bundles a JPA EntityManager, its factory, and the disk safe and metadata directories for code
 * that shares one persistence context. begin, commit and rollback each check the current
 * EntityTransaction first. As a result, begin joins a transaction that is already active, and
 * commit or rollback do nothing when none is active. checkPointDatabase forwards the metadata path
 * to MetaDataManagerImpl only when one is set.
 */
package com.dalralin.backup.server.disksafe.metadata;

import java.io.File;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;

public class DBContext {
	private EntityManager em;
	private EntityManagerFactory emf;
	private File dsPath;
	private File mdPath;

	public DBContext(File dsPath, File mdPath, EntityManagerFactory emf) {
		// The three-argument form opens a fresh EntityManager from the factory, so each context
		// built this way has its own.
		this(dsPath, mdPath, emf, emf.createEntityManager());
	}

	public DBContext(File dsPath, File mdPath, EntityManagerFactory emf, EntityManager em) {
		this.dsPath = dsPath;
		this.mdPath = mdPath;
		this.emf = emf;
		this.em = em;
	}

	public EntityManager getEm() {
		return em;
	}

	/**
	 * Begins a transaction on the EntityManager unless one is running.
	 */
	public void begin() {
		EntityTransaction tx = em.getTransaction();
		// Because begin joins an open transaction, a commit or rollback by any caller ends the
		// unit of work for every caller that shares this context.
		if (!tx.isActive()) {
			tx.begin();
		}
	}

	/**
	 * Commits the running transaction, if there is one.
	 */
	public void commit() {
		EntityTransaction tx = em.getTransaction();
		if (tx.isActive()) {
			tx.commit();
		}
	}

	/**
	 * Rolls the running transaction back, if there is one.
	 */
	public void rollback() {
		EntityTransaction tx = em.getTransaction();
		if (tx.isActive()) {
			tx.rollback();
		}
	}

	public void setEm(EntityManager em) {
		this.em = em;
	}
	
	public void setEmf(EntityManagerFactory emf) {
		this.emf = emf;
	}

	public File getDiskSafePath() {
		return dsPath;
	}
	
	public void setDiskSafePath(File dsPath) {
		this.dsPath = dsPath;
	}
	
	public File getMetaDataPath() {
		return mdPath;
	}
	
	public void setMetaDataPath(File mdPath) {
		this.mdPath = mdPath;
	}

    public void checkPointDatabase() {
        // With no metadata path set, the checkpoint is skipped without any error.
        if(mdPath != null) {
            MetaDataManagerImpl.checkPointDatabase(mdPath);
        }
    }
}
