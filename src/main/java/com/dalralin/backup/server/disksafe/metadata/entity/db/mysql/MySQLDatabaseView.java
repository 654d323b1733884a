package com.dalralin.backup.server.disksafe.metadata.entity.db.mysql;

import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseView;

import javax.persistence.Entity;

/**
 * 
 * Database view for a MySQL database
 */
@Entity
public class MySQLDatabaseView extends DatabaseView {
    //
    // STATIC FIELDS
    /**
     * Version.
     */
    static final long serialVersionUID = 1L;
}
