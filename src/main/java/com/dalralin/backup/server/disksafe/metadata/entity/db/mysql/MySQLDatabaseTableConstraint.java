package com.dalralin.backup.server.disksafe.metadata.entity.db.mysql;

import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseTableConstraint;

/**
 * 
 * Entity bean to represent a table constraint in MySQL.
 */
public class MySQLDatabaseTableConstraint extends DatabaseTableConstraint {
    static final long serialVersionUID = 1L;
}
