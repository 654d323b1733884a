/*
 * A HashMap from string keys to TaskData wrappers whose typed getters look a key up, call getData
 * on the wrapper and cast the result. Values go in through the inherited put, so a caller must
 * know which type was stored under each key.
 */
package com.dalralin.backup.server.om.entity;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

public class TaskDataMap extends HashMap<String, TaskData> {

	private static final long serialVersionUID = 1L;

	public TaskDataMap() {
		super();
	}

	/**
	 * Copies the mappings of another TaskDataMap; the TaskData wrappers themselves are shared with
	 * the source map, not duplicated.
	 */
	public TaskDataMap(final TaskDataMap taskDataMapDefault) {
		super(taskDataMapDefault);
	}

	public TaskDataMap(final Map<String, ? extends TaskData> input) {
		super(input);
	}

	/**
	 * Each getter needs the key to be present: a missing key makes get return null, and getData
	 * then throws NullPointerException, while a value of another type throws ClassCastException.
	 */
	public Serializable getSerializable(String key) { return get(key).getData(); }

	public Boolean getBoolean(String key) {
		return (Boolean) get(key).getData();
	}

	public Byte getByte(String key) {
		return (Byte) get(key).getData();
	}

	public Character getCharacter(String key) {
		return (Character) get(key).getData();
	}

	public Double getDouble(String key) {
		return (Double) get(key).getData();
	}

	public Float getFloat(String key) {
		return (Float) get(key).getData();
	}

	public Integer getInteger(String key) {
		return (Integer) get(key).getData();
	}

	public Long getLong(String key) {
		return (Long) get(key).getData();
	}

	public Short getShort(String key) {
		return (Short) get(key).getData();
	}

	public String getString(String key) {
		return (String) get(key).getData();
	}

	/**
	 * The generic casts are unchecked, so element types are not verified here and a mismatch
	 * surfaces only when an element is used.
	 */
	public <T> Set<T> getSet(String key) {
		return (Set<T>) get(key).getData();
	}

	public <T> List<T> getList(String key) {
		return (List<T>) get(key).getData();
	}

	public <T, U> Map<T, U> getMap(String key) {
		return (Map<T, U>) get(key).getData();
	}

	public <T> Collection<T> getCollection(String key) {
		return (Collection<T>) get(key).getData();
	}

	public <T> Queue<T> getQueue(String key) {
		return (Queue<T>) get(key).getData();
	}
}
