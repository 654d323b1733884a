/*
 * Derives the column text, trailing table options, table name and engine from a stored CREATE
 * TABLE statement. Each value is parsed on its first call and kept in a field that is not
 * recomputed once set.
 */
package com.dalralin.backup.server.db.mysql.info;

import com.dalralin.backup.server.db.info.TableSchema;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MySQLTableSchema extends TableSchema {
	/**
	 * The engine value needs a following space: "ENGINE=InnoDB DEFAULT" gives InnoDB, while no
	 * match leaves engine null and retried next call.
	 */
	protected static final Pattern ENGINE_PATTERN = Pattern.compile(
			".*ENGINE=(\\S+) .*", Pattern.DOTALL);
	protected static final Pattern NAME_PATTERN = Pattern.compile(
			".*CREATE TABLE [`]?([^` ]+)[`]?.*", Pattern.DOTALL);

	protected String columns = null;
	protected String metadata = null;
	protected String name = null;
	protected String engine = null;

	public MySQLTableSchema() {

	}

	@Override
	public String getSchemaColumns() {
		if (columns == null) {
			String temp = getSchema();
			// For "CREATE TABLE t (a int)", this takes indices 14 to 21 and gives " (a int".
			columns = temp.substring(temp.indexOf('(') - 1,
					temp.lastIndexOf(')'));
		}
		return columns;
	}

	@Override
	public String getSchemaMetadata() {
		if (metadata == null) {
			String temp = getSchema();
			metadata = temp.substring(temp.lastIndexOf(')') + 1, temp.length());
		}
		return metadata;
	}

	@Override
	public String getTableName() {
		if (name == null) {
			Matcher m = NAME_PATTERN.matcher(getSchema());
			if (m.matches()) {
				name = m.group(1);
			}
		}
		return name;
	}

	@Override
	public String getTableEngine() {
		if (engine == null) {
			Matcher m = ENGINE_PATTERN.matcher(getSchema());
			if (m.matches()) {
				engine = m.group(1);
			}
		}
		return engine;
	}

}
