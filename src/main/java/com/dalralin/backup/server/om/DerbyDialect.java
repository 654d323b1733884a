/*
 * Extends Hibernate's Derby dialect so queries can call BITWISEAND and BITWISEOR, each rendered by
 * its own function class and typed as integer.
 */
package com.dalralin.backup.server.om;

import org.hibernate.Hibernate;

public class DerbyDialect extends org.hibernate.dialect.DerbyDialect {

	public DerbyDialect() {
		super();

		registerFunction("BITWISEAND", new DerbyBitwiseAndSQLFunction("BITWISEAND", Hibernate.INTEGER));
		registerFunction("BITWISEOR", new DerbyBitwiseOrSQLFunction("BITWISEOR", Hibernate.INTEGER));
	}
}
