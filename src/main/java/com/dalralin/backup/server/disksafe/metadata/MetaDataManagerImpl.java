/*
 * Opens, checkpoints and shuts down the embedded Derby database holding a disk safe's metadata,
 * each method addressing it by the same URL built from its path. createEntityManagerFactory
 * configures Hibernate's JPA over that URL with every class in ENTITIES. checkPointDatabase and
 * shutdownDatabase go straight through JDBC DriverManager, log their failures rather than throw
 * them, and return normally.
 */
package com.dalralin.backup.server.disksafe.metadata;

import com.dalralin.backup.server.disksafe.metadata.entity.Device;
import com.dalralin.backup.server.disksafe.metadata.entity.DiskSafeMetaData;
import com.dalralin.backup.server.disksafe.metadata.entity.DiskSector;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPoint;
import com.dalralin.backup.server.disksafe.metadata.entity.RecoveryPointMembership;
import com.dalralin.backup.server.disksafe.metadata.entity.db.Database;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseInstance;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseStoredProcedure;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseTable;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseTableConstraint;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseTableIndex;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseTableTrigger;
import com.dalralin.backup.server.disksafe.metadata.entity.db.DatabaseView;
import com.dalralin.backup.server.disksafe.metadata.entity.db.mysql.MySQLDatabase;
import com.dalralin.backup.server.disksafe.metadata.entity.db.mysql.MySQLDatabaseInstance;
import com.dalralin.backup.server.disksafe.metadata.entity.db.mysql.MySQLDatabaseStoredProcedure;
import com.dalralin.backup.server.disksafe.metadata.entity.db.mysql.MySQLDatabaseTable;
import com.dalralin.backup.server.disksafe.metadata.entity.db.mysql.MySQLDatabaseTableConstraint;
import com.dalralin.backup.server.disksafe.metadata.entity.db.mysql.MySQLDatabaseTableIndex;
import com.dalralin.backup.server.disksafe.metadata.entity.db.mysql.MySQLDatabaseTableTrigger;
import com.dalralin.backup.server.disksafe.metadata.entity.db.mysql.MySQLDatabaseView;

import java.io.File;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.persistence.EntityManagerFactory;

import org.hibernate.ejb.Ejb3Configuration;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

/**
 * The metadata of a disk safe: its own embedded Derby database in the
 * disk safe's metadata directory, used through JPA with the disk safe
 * persistence unit, the entities listed in {@link #ENTITIES}.
 */
public class MetaDataManagerImpl {
    private static final Logger logger = LoggerFactory.getLogger(MetaDataManagerImpl.class);

    @I18NMessage("Could not checkpoint disk safe metadata at {0}")
    public static final String COULD_NOT_CHECKPOINT = "Errors.Metadata.could-not-checkpoint-metadata";

    @I18NMessage("Could not shut down disk safe metadata at {0}")
    public static final String COULD_NOT_SHUTDOWN = "Errors.Metadata.could-not-shutdown-metadata";

    public static final String DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";

    public static final String DIALECT = "org.hibernate.dialect.DerbyDialect";

    /**
     * The disk safe persistence unit.
     */
    public static final Class<?>[] ENTITIES = {
        DiskSafeMetaData.class, RecoveryPoint.class, RecoveryPointMembership.class, Device.class, DiskSector.class,
        DatabaseInstance.class, Database.class, DatabaseTable.class, DatabaseView.class, DatabaseStoredProcedure.class,
        DatabaseTableConstraint.class, DatabaseTableIndex.class, DatabaseTableTrigger.class,
        MySQLDatabaseInstance.class, MySQLDatabase.class, MySQLDatabaseTable.class, MySQLDatabaseView.class,
        MySQLDatabaseStoredProcedure.class, MySQLDatabaseTableConstraint.class, MySQLDatabaseTableIndex.class,
        MySQLDatabaseTableTrigger.class
    };

    /**
     * The absolute path keeps the URL independent of the working directory; the same base serves
     * to create, connect, checkpoint and shut down, with options appended after a semicolon.
     */
    static String getURL(File mdPath) {
        return "jdbc:derby:" + mdPath.getAbsolutePath();
    }

    /**
     * Builds the factory over the metadata database at mdPath, creating the
     * database when asked; the tables follow the entities (schema update).
     */
    public static EntityManagerFactory createEntityManagerFactory(File mdPath, boolean create) {
        Ejb3Configuration cfg = new Ejb3Configuration();
        cfg.setProperty("hibernate.connection.driver_class", DRIVER);
        // Only with create does Derby make the database when it is missing; otherwise connecting
        // to a missing database fails.
        cfg.setProperty("hibernate.connection.url", getURL(mdPath) + (create ? ";create=true" : ""));
        cfg.setProperty("hibernate.dialect", DIALECT);
        // update makes Hibernate add missing tables and columns to match the entities when the
        // factory is built, without dropping existing ones.
        cfg.setProperty("hibernate.hbm2ddl.auto", "update");
        // Caps Hibernate's built-in connection pool at five connections.
        cfg.setProperty("hibernate.connection.pool_size", "5");
        // Each class in ENTITIES is mapped; an entity not listed there gets no mapping or table.
        for (Class<?> c : ENTITIES) {
            cfg.addAnnotatedClass(c);
        }
        return cfg.buildEntityManagerFactory();
    }

    /**
     * Shuts the metadata database down, releasing its files.
     */
    public static void shutdownDatabase(File mdPath) {
        try {
            // Derby reports a successful shutdown by throwing, so the connection normally never
            // opens and close is not reached.
            DriverManager.getConnection(getURL(mdPath) + ";shutdown=true").close();
        } catch (SQLException e) {
            // 08006: the database was shut down
            if (!"08006".equals(e.getSQLState())) {
                // Any other state means the shutdown did not happen; it is logged, not thrown, and
                // the method returns normally.
                logger.warn(e, COULD_NOT_SHUTDOWN, mdPath);
            }
        }
    }

    /**
     * Writes the database's cached pages to disk.
     */
    public static void checkPointDatabase(File mdPath) {
        try {
            // No create option here, so a missing database fails at this point and the failure is
            // only logged.
            Connection c = DriverManager.getConnection(getURL(mdPath));
            try {
                CallableStatement cs = c.prepareCall("CALL SYSCS_UTIL.SYSCS_CHECKPOINT_DATABASE()");
                cs.execute();
                cs.close();
            } finally {
                // Closing in finally releases the connection even if preparing or running the
                // checkpoint fails.
                c.close();
            }
        } catch (SQLException e) {
            // Failures of connecting, preparing or running the checkpoint are logged and
            // swallowed.
            logger.warn(e, COULD_NOT_CHECKPOINT, mdPath);
        }
    }
}
