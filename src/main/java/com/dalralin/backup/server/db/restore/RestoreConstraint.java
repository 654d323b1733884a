/*
 * Constraint restore that only passes its connector to the shared state.
 */
package com.dalralin.backup.server.db.restore;

public class RestoreConstraint extends RestoreCommonOperations {

	public RestoreConstraint(final DatabaseRestoreConnector connector){
		super(connector);
	}
}
