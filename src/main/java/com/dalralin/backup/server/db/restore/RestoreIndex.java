/*
 * Index restore that only passes its connector to the shared state.
 */
package com.dalralin.backup.server.db.restore;

public class RestoreIndex extends RestoreCommonOperations {

	public RestoreIndex(final DatabaseRestoreConnector connector){
		super(connector);
	}
}
