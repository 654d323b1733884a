/*
 * Holds the settings for one database restore: the disk safe and recovery point to read, the
 * instance, and which databases to restore. Each database has a nested DatabaseChildSpec that
 * picks its tables, views and stored procedures, either with restore-all flags or with explicit
 * sets. Further fields choose an alternate target host and its credentials, directory overrides, a
 * temporary instance port and insert tuning. Both classes are serializable property holders that
 * do no checking, and their getters return the stored collections themselves.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.disksafe.metadata.entity.db.Database;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseInstance;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseStoredProcedure;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseTable;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseView;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.om.pojo.DiskSafePointer;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class DatabaseRestoreSpec implements Serializable {

    static final long serialVersionUID = 1L;

    /**
     * Selection for a single database. restoreAllChildren covers all three object kinds, each
     * per-kind flag covers its own kind, and each set lists objects picked one by one.
     */
    public static class DatabaseChildSpec implements Serializable {

        static final long serialVersionUID = 1L;
        protected Database database;
        /**
         * The Boolean fields default to false. If one is set to null, the restoringAny methods may
         * throw a NullPointerException when they unbox it, unless an earlier operand is already
         * true.
         */
        protected Boolean restoreAllChildren = false;

        protected Boolean restoreAllTables = false;
        protected Boolean restoreAllViews = false;
        protected Boolean restoreAllStoredProcedures = false;

        /**
         * The sets start empty. Setting one to null makes its restoringAny method fail on isEmpty
         * unless a flag checked before it is true.
         */
        protected Set<DatabaseTable> tables = new HashSet<DatabaseTable>();
        protected Set<DatabaseView> views = new HashSet<DatabaseView>();
        protected Set<DatabaseStoredProcedure> storedProcedures = new HashSet<DatabaseStoredProcedure>();

        public Database getDatabase() {
            return database;
        }

        public void setDatabase(Database database) {
            this.database = database;
        }

        /**
         * False only when every flag is false and all three sets are empty.
         */
        public Boolean restoringAnyChildren() {
            return restoringAnyTables() || restoringAnyViews()
                    || restoringAnyStoredProcedures();
        }

        public Boolean getRestoreAllChildren() {
            return restoreAllChildren;
        }

        public void setRestoreAllChildren(Boolean restoreAllChildren) {
            this.restoreAllChildren = restoreAllChildren;
        }

        public Boolean restoringAnyTables() {
            // Short-circuits in order: all children, then all tables, then a non-empty table set.
            // The view and procedure checks follow the same pattern.
            return restoreAllChildren || restoreAllTables || ! tables.isEmpty();
        }

        public Boolean getRestoreAllTables() {
            return restoreAllTables;
        }

        public void setRestoreAllTables(Boolean restoreAllTables) {
            this.restoreAllTables = restoreAllTables;
        }

        public Boolean restoringAnyViews() {
            return restoreAllChildren || restoreAllViews || !views.isEmpty();
        }

        public Boolean getRestoreAllViews() {
            return restoreAllViews;
        }

        public void setRestoreAllViews(Boolean restoreAllViews) {
            this.restoreAllViews = restoreAllViews;
        }

        public Boolean restoringAnyStoredProcedures() {
            return restoreAllChildren || restoreAllStoredProcedures
                    || !storedProcedures.isEmpty();
        }

        public Boolean getRestoreAllStoredProcedures() {
            return restoreAllStoredProcedures;
        }

        public void setRestoreAllStoredProcedures(
                Boolean restoreAllStoredProcedures) {
            this.restoreAllStoredProcedures = restoreAllStoredProcedures;
        }

        /**
         * Returns the stored set itself, so adding to it changes this spec directly.
         */
        public Set<DatabaseTable> getTables() {
            return tables;
        }

        public void setTables(Set<DatabaseTable> tables) {
            this.tables = tables;
        }

        public Set<DatabaseView> getViews() {
            return views;
        }

        public void setViews(Set<DatabaseView> views) {
            this.views = views;
        }

        public Set<DatabaseStoredProcedure> getStoredProcedures() {
            return storedProcedures;
        }

        public void setStoredProcedures(
                Set<DatabaseStoredProcedure> storedProcedures) {
            this.storedProcedures = storedProcedures;
        }

    }

    /**
     * Off by default. The alternate agent, host, ports and credentials all start null and are
     * stored without validation.
     */
    protected boolean useAlternateHost = false;
    protected Agent alternateAgent = null;
    protected String alternateHostname = null;
    protected Integer alternateSQLPort = null;
    protected Integer alternateAgentPort = null;
    protected String alternateUsername = null;
    protected String alternatePassword = null;

    protected DiskSafePointer diskSafePointer;

    /**
     * A primitive long, so it reads 0 rather than null until it is set.
     */
    protected long recoveryPointID;

    protected DatabaseInstance databaseInstance;
    /**
     * Unlike the child spec flags, both have no default and stay null until set. Unboxing or
     * iterating them before that throws.
     */
    protected Boolean restoreAllDatabases;
    protected Set<DatabaseChildSpec> databases;

    protected String tempFilesPath;
    /**
     * Each override flag defaults to false and its alternate path to null; the setters do not tie
     * a flag to its path.
     */
    protected boolean overrideDataDir = false;
    protected String alternateDataDir;

    protected boolean overrideBaseDir = false;
    protected String alternateBaseDir;

    /**
     * Defaults that apply when the caller sets nothing; deleteOldObjects starts true.
     */
    protected Integer tempInstancePort = 3307;
    protected boolean deleteOldObjects = true;

    protected boolean useDelayedInsert = false;
    /**
     * Default batch size, kept as a Long so a caller can set it to null.
     */
    protected Long bulkSelectSize = 10000L;

    public boolean getUseAlternateHost() {
        return useAlternateHost;
    }

    public void setUseAlternateHost(boolean useAlternateHost) {
        this.useAlternateHost = useAlternateHost;
    }

    public Agent getAlternateAgent() {
        return alternateAgent;
    }

    public void setAlternateAgent(Agent alternateAgent) {
        this.alternateAgent = alternateAgent;
    }

    public String getAlternateHostname() {
        return alternateHostname;
    }

    public void setAlternateHostname(String alternateHostname) {
        this.alternateHostname = alternateHostname;
    }

    public String getAlternateUsername() {
        return alternateUsername;
    }

    public void setAlternateUsername(String alternateUsername) {
        this.alternateUsername = alternateUsername;
    }

    public String getAlternatePassword() {
        return alternatePassword;
    }

    public void setAlternatePassword(String alternatePassword) {
        this.alternatePassword = alternatePassword;
    }

    public Integer getAlternateSQLPort() {
        return alternateSQLPort;
    }

    public void setAlternateSQLPort(Integer alternateSQLPort) {
        this.alternateSQLPort = alternateSQLPort;
    }

    public Integer getAlternateAgentPort() {
        return alternateAgentPort;
    }

    public void setAlternateAgentPort(Integer alternateAgentPort) {
        this.alternateAgentPort = alternateAgentPort;
    }

    public DiskSafePointer getDiskSafePointer() {
        return diskSafePointer;
    }

    public void setDiskSafePointer(DiskSafePointer diskSafePointer) {
        this.diskSafePointer = diskSafePointer;
    }

    public long getRecoveryPointID() {
        return recoveryPointID;
    }

    public void setRecoveryPointID(long recoveryPointID) {
        this.recoveryPointID = recoveryPointID;
    }

    public DatabaseInstance getDatabaseInstance() {
        return databaseInstance;
    }

    public void setDatabaseInstance(DatabaseInstance databaseInstance) {
        this.databaseInstance = databaseInstance;
    }

    /**
     * May return null, because the field has no default.
     */
    public Boolean getRestoreAllDatabases() {
        return restoreAllDatabases;
    }

    public void setRestoreAllDatabases(Boolean restoreAllDatabases) {
        this.restoreAllDatabases = restoreAllDatabases;
    }

    /**
     * Returns the stored set itself, so callers that change it change this spec; null until set.
     */
    public Set<DatabaseChildSpec> getDatabases() {
        return databases;
    }

    public void setDatabases(Set<DatabaseChildSpec> databases) {
        this.databases = databases;
    }

    public String getTempFilesPath() {
        return tempFilesPath;
    }

    public void setTempFilesPath(String tempFilesPath) {
        this.tempFilesPath = tempFilesPath;
    }

    public boolean getOverrideDataDir() {
        return overrideDataDir;
    }

    public void setOverrideDataDir(boolean overrideDataDir) {
        this.overrideDataDir = overrideDataDir;
    }

    public String getAlternateDataDir() {
        return alternateDataDir;
    }

    public void setAlternateDataDir(String alternateDataDir) {
        this.alternateDataDir = alternateDataDir;
    }

    public boolean getOverrideBaseDir() {
        return overrideBaseDir;
    }

    public void setOverrideBaseDir(boolean overrideBaseDir) {
        this.overrideBaseDir = overrideBaseDir;
    }

    public String getAlternateBaseDir() {
        return alternateBaseDir;
    }

    public void setAlternateBaseDir(String alternateBaseDir) {
        this.alternateBaseDir = alternateBaseDir;
    }

    public boolean getDeleteOldObjects() {
        return deleteOldObjects;
    }

    public void setDeleteOldObjects(boolean deleteOldObjects) {
        this.deleteOldObjects = deleteOldObjects;
    }

    public boolean getUseDelayedInsert() {
        return useDelayedInsert;
    }

    public void setUseDelayedInsert(boolean useDelayedInsert) {
        this.useDelayedInsert = useDelayedInsert;
    }

    public Long getBulkSelectSize() {
        return bulkSelectSize;
    }

    public void setBulkSelectSize(Long bulkSelectSize) {
        this.bulkSelectSize = bulkSelectSize;
    }

    public Integer getTempInstancePort() {
        return tempInstancePort;
    }

    public void setTempInstancePort(Integer tempInstancePort) {
        this.tempInstancePort = tempInstancePort;
    }

    /**
     * Only the data-directory and base-directory overrides count. Alternate host, delayed insert,
     * bulk size and port settings never make this true.
     */
    public boolean hasAnyAdvancedOptions() {
        return overrideBaseDir || overrideDataDir;
    }

}
