/*
 * Persists one serialized value per row, tied to a user through the agentID columns and found by
 * the string in mapKey. Its Long id comes from Hibernate's table hi/lo generator.
 */
package com.dalralin.backup.server.om.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

/**
 * A value a user keeps under a key.
 */
@Entity
public class UserData implements BaseEntity<Long> {

	private static final long serialVersionUID = 1L;

	/**
	 * Ids are reserved in blocks from a hi/lo table, and max_lo limits how many ids one block
	 * holds, so most inserts need no trip to that table.
	 */
	@Id
	@GeneratedValue(generator = "multihilo", strategy = GenerationType.TABLE)
	@GenericGenerator(name = "multihilo", strategy = "org.hibernate.id.MultipleHiLoPerTableGenerator", parameters = { @Parameter(name = "max_lo", value = "100") })
	private Long id;

	@Column(name = "mapKey")
	private String mapKey;

	@ManyToOne
	@JoinColumns(value = {
		@JoinColumn(name = "userIDLeast", referencedColumnName = "agentIDLeast"),
		@JoinColumn(name = "userIDMost", referencedColumnName = "agentIDMost")
	})
	private User user;

	/**
	 * The value is stored serialized in a BLOB column declared NOT NULL, so data must be set
	 * before the row is saved.
	 */
	@Lob
	@Column(columnDefinition = "BLOB(2147483647) NOT NULL")
	private Serializable data;

	/**
	 * Used only by the persistence provider, which fills the fields after building the object.
	 */
	@SuppressWarnings("unused")
	private UserData() {
	}

	/**
	 * A null id leaves the generator to assign one when the row is persisted.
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
