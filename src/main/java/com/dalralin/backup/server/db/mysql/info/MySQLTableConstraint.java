/*
 * MySQL table constraint whose discover returns false without doing any lookup.
 */
package com.dalralin.backup.server.db.mysql.info;

import com.dalralin.backup.server.db.info.TableConstraint;

public class MySQLTableConstraint extends TableConstraint {

	@Override
	public boolean discover() {
		return false;
	}

}
