package com.dalralin.backup.server.disksafe.metadata.entity.db.mysql;

import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseTableIndex;

import javax.persistence.Entity;

/**
 * 
 * Entity bean to represent an index for a table in a MySQL database.
 */
@Entity
public class MySQLDatabaseTableIndex extends DatabaseTableIndex {
    //
    // STATIC FIELDS
    /**
     * Version.
     */
    static final long serialVersionUID = 1L;
}
