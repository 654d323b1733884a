package com.dalralin.backup.server.disksafe.metadata.entity.db.mysql;

import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseTable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Lob;

/**
 * 
 * Represents a table within a MySQL database.
 */
@Entity
public class MySQLDatabaseTable extends DatabaseTable {
    //
    // STATIC FIELDS
    /**
     * Regular expression to extract engine information from the schema of a
     * table.
     */
    protected static final Pattern ENGINE_PATTERN = Pattern.compile(".*ENGINE=(\\S+) .*", Pattern.DOTALL);
    /**
     * Regular expression to extract table name.
     */
    protected static final Pattern NAME_PATTERN = Pattern.compile(".*CREATE TABLE [`]?([^` ]+)[`]?.*", Pattern.DOTALL);
    /**
     * Version.
     */
    static final long serialVersionUID = 1L;
    
    //
    // FIELDS
    /**
     * MySQL engine.
     */
    @Lob
    @Column(nullable=false)
    protected String engine;
    /**
     * Column descriptions.
     */
    protected transient String columns = null;
    /**
     * The table metadata for this schema.
     */
    protected transient String metadata = null;
    /**
     * Table name.
     */
    protected transient String name = null;

    //
    // ACCESSORS/MUTATORS
    /**
     * @return the engine
     */
    public String getEngine() {
        return engine;
    }

    /**
     * @param engine
     *            the engine to set
     */
    public void setEngine(String engine) {
        this.engine = engine;
    }

    /**
     * Returns a string containing only the columns description portion of the
     * schema. Creates it if it is not already set.
     */
    public String getSchemaColumns() {
        // The columns cache is transient and is rebuilt from the schema after loading.
        if (columns == null) {
            String schema = getSchema();
            // The slice starts one character before the first '(' and ends at the last ')'. For
            // "CREATE TABLE `t` (`id` int) ENGINE=InnoDB" it gives " (`id` int)".
            columns = schema.substring(schema.indexOf('(') - 1, schema.lastIndexOf(')') + 1);
        }
        return columns;
    }

    /**
     * Returns a string containing only the metadata portion of the schema.
     * Creates it if it is not already set.
     */
    public String getSchemaMetadata() {
        if (metadata == null) {
            String schema = getSchema();
            // This is everything after the last ')'. For the example above it is " ENGINE=InnoDB".
            metadata = schema.substring(schema.lastIndexOf(')') + 1, schema.length());
        }
        return metadata;
    }

    /**
     * Returns the name of this table.
     */
    public String getTableName() {
        if (name == null) {
            // DOTALL lets the match span a multi-line schema. The name is optionally backquoted
            // and stops at a backquote or space. When there is no match, name stays null and the
            // parse is retried on the next call.
            Matcher m = MySQLDatabaseTable.NAME_PATTERN.matcher(getSchema());
            if (m.matches())
                name = m.group(1);
        }
        return name;
    }

    /**
     * Return the engine for this table.
     */
    public String getTableEngine() {
        // The engine is a persisted non-null column. It is taken from the schema only when it has
        // not been set. The pattern needs a space after the value, so a schema ending in
        // "ENGINE=InnoDB" does not match.
        if (engine == null) {
            Matcher m = MySQLDatabaseTable.ENGINE_PATTERN.matcher(getSchema());
            if (m.matches())
                engine = m.group(1);
        }
        return engine;
    }
}
