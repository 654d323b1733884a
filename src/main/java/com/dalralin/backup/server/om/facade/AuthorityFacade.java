/*
 * Provides the single shared facade for Authority entities keyed by Long, inheriting transactional
 * persistence operations from BaseOMFacade.
 */
package com.dalralin.backup.server.om.facade;

import com.dalralin.backup.server.om.entity.Authority;
import com.dalralin.backup.server.om.pojo.IPOJO;

public class AuthorityFacade extends
	BaseOMFacade<Authority, Long, IPOJO<Authority, Long, Long>, Long> {

	private static AuthorityFacade singleton = null;

	private AuthorityFacade() {
	}

	/**
	 * Lazily creates the instance; synchronization stops two concurrent first calls from creating
	 * two.
	 */
	public synchronized static AuthorityFacade getInstance() {
		if (singleton == null) {
			singleton = new AuthorityFacade();
		}
		return singleton;
	}

	@Override
	public Long primaryKeyFromString(String str) {
		// For example "42" gives 42L, while non-numeric or out-of-range text throws
		// NumberFormatException.
		return Long.parseLong(str);
	}

	@Override
	public IPOJO<Authority, Long, Long> entityToPOJO(Authority entity) {
		return null;
	}

	@Override
	public Authority pojoToEntity(IPOJO<Authority, Long, Long> pojo) {
		return null;
	}

	@Override
	public Authority pojoObjectToEntity(Object pojo) {
		return null;
	}

	@Override
	public IPOJO<?, ?, ?> entityObjectToPOJO(Object entityObject) {
		return null;
	}

}
