package com.dalralin.backup.server.disksafe.metadata.entity.db.mysql;

import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseStoredProcedure;

import javax.persistence.Entity;

/**
 * 
 * Entity bean for a stored procedure in a MySQL database.
 */
@Entity
public class MySQLDatabaseStoredProcedure extends DatabaseStoredProcedure {
    //
    // STATIC FIELDS
    /**
     * Version.
     */
    static final long serialVersionUID = 1L;
}
