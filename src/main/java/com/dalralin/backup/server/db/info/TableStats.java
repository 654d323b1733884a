/*
 * Keeps a table's named statistics as string pairs, while subclasses supply the row count and
 * engine type.
 */
package com.dalralin.backup.server.db.info;

import java.util.Hashtable;

public abstract class TableStats extends InfoHashTableImpl {	
	public abstract long getRowCount();
	
	public abstract String getEngineType();
	
	public void addStat(String statName, String statValue) {
		// A repeated stat name overwrites the earlier value.
		super.put(statName, statValue);
	}
	
	public Hashtable<String,String> getStats() {
		return super.get();
	}
	
}
