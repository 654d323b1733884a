/*
 * Slices a stored CREATE VIEW text at the first opening and last closing parenthesis, recomputing
 * on every call, and reports no view name.
 */
package com.dalralin.backup.server.db.mysql.info;

import com.dalralin.backup.server.db.info.ViewSchema;

public class MySQLViewSchema extends ViewSchema {

	public MySQLViewSchema() {
		super();
	}

	@Override
	public String getSchemaColumns() {
		String temp = getSchema();
		return temp.substring(temp.indexOf('(') - 1, temp.lastIndexOf(')'));
	}

	@Override
	public String getSchemaMetadata() {
		String temp = getSchema();
		return temp.substring(temp.lastIndexOf(')') + 1, temp.length());
	}

	@Override
	public String getViewName() {
		return null;
	}

}
