/*
 * Reads a table's engine and row count from the ENGINE and TABLE_ROWS entries of the inherited
 * stats map; a missing row count reads as 0.
 */
package com.dalralin.backup.server.db.mysql.info;

import com.dalralin.backup.server.db.info.TableStats;

public class MySQLTableStats extends TableStats {

	public MySQLTableStats() {
	}

	@Override
	public String getEngineType() {
		return get().get("ENGINE");
	}

	@Override
	public long getRowCount() {
		String temp = get().get("TABLE_ROWS");
		if (temp == null) 
			return 0;
		return Long.parseLong(temp);
	}

}
