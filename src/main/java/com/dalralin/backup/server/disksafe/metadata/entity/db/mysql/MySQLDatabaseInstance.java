/*
 * Represents a MySQL instance by resolving its data and install directories from overrides or
 * configuration entries, and by splitting the stored version string into major, minor and revision
 * numbers. The three version getters share transient caches, and a single parse fills them
 * together, so whichever getter runs first triggers that parse.
 */
package com.dalralin.backup.server.disksafe.metadata.entity.db.mysql;

import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseInstance;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.Entity;

/**
 * 
 * Encompasses an instance of MySQL within a DiskSafe.
 */
@Entity
public class MySQLDatabaseInstance extends DatabaseInstance {
    //
    // STATIC FIELDS
    /**
     * Version.
     */
    static final long serialVersionUID = 1L;
    /**
     * Extracts the numeric revision, ignoring any trailing suffix.
     */
    static final Pattern REV_PATTERN = Pattern.compile("^([0-9]+?)(?:[a-zA-Z\\-].*)?$");
    /**
     * Key to data directory
     */
    static final String DATA_DIR_KEY = "datadir";
    /**
     * Base directory path key
     */
    static final String BASE_DIR_KEY = "basedir";

    //
    // FIELDS
    protected transient Integer versionMajor;
    /**
     * These fields are transient, so they are not persisted and are rebuilt by parsing after an
     * instance is loaded.
     */
    protected transient Integer versionMinor;
    protected transient Integer versionRev;

    //
    // ACCESSORS/MUTATORS
    /**
     * @see com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseInstance#getDataDirectory()
     */
    @Override
    public String getDataDirectory() {
        // A non-null alternate directory takes precedence; otherwise the value under the "datadir"
        // configuration key is returned.
        return (alternateDataDir != null) ? alternateDataDir : configuration.get(DATA_DIR_KEY);
    }

    /**
     * @see com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseInstance#getInstallDirectory()
     */
    @Override
    public String getInstallDirectory() {
        // This uses the same precedence as the data directory, falling back to the "basedir" key.
        return (alternateInstallDir != null) ? alternateInstallDir : configuration.get(BASE_DIR_KEY);
    }

    /**
     * @see com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseInstance#getVersionMajor()
     */
    @Override
    public int getVersionMajor() {
        // Parsing fills all three version fields, so after the first call to any version getter
        // the others return cached values.
        if (versionMajor == null)
            parseVersionString();
        return versionMajor;
    }

    /**
     * @see com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseInstance#getVersionMinor()
     */
    @Override
    public int getVersionMinor() {
        if (versionMinor == null)
            parseVersionString();
        return versionMinor;
    }

    public int getVersionRevision() {
        if (versionRev == null)
            parseVersionString();
        return versionRev;
    }

    /**
     * Parses the database version string into major, minor and revision parts.
     */
    protected void parseVersionString() {
        // The version string must be set before any version getter is called.
        if (databaseVersion == null)
            throw new IllegalStateException("Database version has not been set");
        // This splits on literal dots; for example "5.7.21-log" gives the parts "5", "7" and
        // "21-log".
        String[] parts = databaseVersion.split("\\.");
        if (parts == null || parts.length == 0)
            throw new IllegalArgumentException("Invalid version string");
        // Major and minor parts must be plain integers; a suffix on either makes parseInt throw
        // NumberFormatException.
        versionMajor = Integer.parseInt(parts[0]);
        versionMinor = Integer.parseInt(parts[1]);
        // The third part may carry a suffix, and REV_PATTERN keeps its leading digits: "21-log"
        // yields revision 21, because the reluctant digit group must grow until the remainder
        // starts with a letter or hyphen.
        Matcher m = REV_PATTERN.matcher(parts[2]);
        if (m.matches())
            versionRev = Integer.parseInt(m.group(1));
    }
}
