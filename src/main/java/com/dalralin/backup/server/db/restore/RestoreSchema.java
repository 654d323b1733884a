/*
 * Schema restore that only passes its connector to the shared state.
 */
package com.dalralin.backup.server.db.restore;

public class RestoreSchema extends RestoreCommonOperations {

	public RestoreSchema(final DatabaseRestoreConnector connector){
		super(connector);
	}
}
