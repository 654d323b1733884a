/*
 * Records a table's constraints as constraint name mapped to constraint type, with subclasses
 * doing the actual lookup.
 */
package com.dalralin.backup.server.db.info;

import java.util.Hashtable;

public abstract class TableConstraint extends InfoHashTableImpl {
	public abstract boolean discover();

	public void addConstraint(String constraintName, String constraintType) {
		// Adding a name that is already present replaces its type.
		super.put(constraintName, constraintType);
	}
	
	public Hashtable<String, String> getConstraints() {
		return super.get();
	}
}
