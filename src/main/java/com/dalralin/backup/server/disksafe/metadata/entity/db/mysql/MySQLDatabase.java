package com.dalralin.backup.server.disksafe.metadata.entity.db.mysql;

import com.dalralin.backup.server.disksafe.metadata.entity.db.Database;

import javax.persistence.Entity;

/**
 * 
 * Encompasses a database for a MySQL instance.
 */
@Entity
public class MySQLDatabase extends Database {
    //
    // STATIC FIELDS
    static final long serialVersionUID = 1L;
}
