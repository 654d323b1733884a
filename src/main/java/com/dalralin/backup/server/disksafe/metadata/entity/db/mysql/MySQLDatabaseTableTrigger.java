package com.dalralin.backup.server.disksafe.metadata.entity.db.mysql;

import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseTableTrigger;

import javax.persistence.Entity;

/**
 * 
 * Entity bean for an individual database trigger.
 */
@Entity
public class MySQLDatabaseTableTrigger extends DatabaseTableTrigger {
    //
    // STATIC FIELDS
    /**
     * Version.
     */
    static final long serialVersionUID = 1L;
    /**
     * Format of the create statement for a trigger.<br/>
     * <b>ARGUMENTS:</b>
     * <ul>
     * <li>Trigger name</li>
     * <li>Trigger timing (before/after)</li>
     * <li>Trigger event (insert/update/delete)</li>
     * <li>Table name</li>
     * <li>Trigger definition</li>
     * </ul>
     */
    protected static final String CREATE_TRIGGER_QUERY = "CREATE TRIGGER %s %s %s ON %s FOR EACH ROW %s";

    //
    // PUBLIC METHODS
    /**
     * @see com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseTableTrigger#getTriggerSchemaStatement()
     */
    @Override
    public String getTriggerSchemaStatement() {
        // This uses the owning table's name. The overload below lets a caller supply a different
        // table name.
        return getTriggerSchemaStatement(getTable().getName());
    }

    /**
     * Returns the mysql statement for creating this trigger using the table supplied.
     * 
     * @param tableName Table name to create trigger for
     * @return SQL statement in mysql style
     */
    public String getTriggerSchemaStatement(String tableName) {
        // The arguments follow the placeholder order of CREATE_TRIGGER_QUERY and are inserted as
        // given. For example: "CREATE TRIGGER trg BEFORE INSERT ON t FOR EACH ROW SET NEW.a = 1".
        return String.format(CREATE_TRIGGER_QUERY, this.getName(), this.getTiming(), this.getEvent(), tableName, this.getSchema());
    }
}
