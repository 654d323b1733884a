/*
 * Wraps a string-to-string Hashtable that the table-info classes use to collect named values.
 */
package com.dalralin.backup.server.db.info;

import java.util.Hashtable;

public class InfoHashTableImpl {
	private Hashtable<String, String> hash = new Hashtable<String, String>();
	/**
	 * Returns the live table itself, so changes through it show up here.
	 */
	public Hashtable<String, String> get() { return hash; }
	/**
	 * Hashtable throws NullPointerException on a null key or value.
	 */
	public void put(String key, String value) { hash.put(key, value); }
	public String get(String k) { return hash.get(k); }
	public void add(String key, String value) { put(key, value);	}
}
