/*
 * MySQL stored procedure type that only passes its name to StoredProcedure.
 */
package com.dalralin.backup.server.db.mysql.info;

import com.dalralin.backup.server.db.info.StoredProcedure;

public class MySQLStoredProcedure extends StoredProcedure {

	public MySQLStoredProcedure(String name) {
		super(name);
	}

}
