package com.dalralin.backup.server.om.entity;

import java.io.Serializable;

/**
 * T is the key type: UUID for Agent, Long for Authority.
 */
public interface BaseEntity<T> extends Serializable {

	/**
	 * The id of the entity
	 */
	public T getId();
}
