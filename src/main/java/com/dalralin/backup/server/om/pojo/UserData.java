/*
 * Carries one value a user keeps under mapKey, with a Long id that starts as whatever the caller
 * passes.
 */
package com.dalralin.backup.server.om.pojo;

import com.dalralin.backup.server.om.entity.User;

import java.io.Serializable;

public class UserData implements IPOJO<com.dalralin.backup.server.om.entity.UserData, Long, Long> {
	private static final long serialVersionUID = 1L;
	private Long id;
	private String mapKey;
	private User user;
	private Serializable data;

	/**
	 * The only constructor, so the caller always decides the id; null is accepted and stored as
	 * is.
	 */
	public UserData(Long id) {
		this.id = id;
	}


	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getMapKey() {
		return mapKey;
	}

	public void setMapKey(String mapKey) {
		this.mapKey = mapKey;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public Serializable getData() {
		return data;
	}

	public void setData(Serializable data) {
		this.data = data;
	}
}
