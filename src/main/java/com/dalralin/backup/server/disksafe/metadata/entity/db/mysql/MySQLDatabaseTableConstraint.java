package com.dalralin.backup.server.disksafe.metadata.entity.db.mysql;

import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseTableConstraint;

import javax.persistence.Entity;

/**
 * 
 * Entity bean to represent a table constraint in MySQL.
 */
@Entity
public class MySQLDatabaseTableConstraint extends DatabaseTableConstraint {
    /**
     * Serialization version id. Keep it unless the serialized form changes.
     */
    static final long serialVersionUID = 1L;
}
