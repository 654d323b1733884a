/*
 * Renders a two-argument bitwise AND for Hibernate queries on Derby. render throws
 * IllegalArgumentException unless exactly two arguments arrive, then joins their string forms, so
 * the arguments flags and 1 become BITWISEAND(flags, 1).
 */
package com.dalralin.backup.server.om;

import java.util.List;

import org.hibernate.dialect.function.SQLFunction;
import org.hibernate.dialect.function.StandardSQLFunction;
import org.hibernate.type.Type;

public class DerbyBitwiseAndSQLFunction extends StandardSQLFunction implements SQLFunction {

	public DerbyBitwiseAndSQLFunction(String name) {
		super(name);
	}

	public DerbyBitwiseAndSQLFunction(String name, Type returnType) {
		super(name, returnType);
	}

	public String render(List<?> variables) {
		if (variables.size() != 2) {
			throw new IllegalArgumentException("the function must be passed 2 arguments");
		}
		StringBuffer sb = new StringBuffer("BITWISEAND(");
		sb.append(variables.get(0).toString());
		sb.append(", ").append(variables.get(1));
		sb.append(")");
		return sb.toString();
	}

}
