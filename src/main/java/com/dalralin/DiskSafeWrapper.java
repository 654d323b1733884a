/*
 * Brings the SQLite block store and the recorded disk safes up and down, using DiskSafePointer
 * rows read through EntityManagerFacade. start first starts the block store with a soft heap limit
 * from the server properties. It then reads the close-all-on-startup setting: when that is off, it
 * reopens each safe whose pointer is flagged open and hands the metadata back to DiskSafeManager;
 * when it is on, it only flags every open pointer as closed and saves it. shutdown closes each
 * open safe through DiskSafeManager and then stops the block store. Both rely on the persistence
 * layer already being up, and the started flag makes repeat calls no-ops.
 */
package com.dalralin;

import com.dalralin.backup.server.disksafe.blockstore.SqliteBlockStore;
import com.dalralin.backup.server.disksafe.metadata.DiskSafeManager;
import com.dalralin.backup.server.disksafe.metadata.MetaDataException;
import com.dalralin.backup.server.disksafe.metadata.entity.DiskSafeMetaData;
import com.dalralin.backup.server.exception.ShutdownException;
import com.dalralin.backup.server.exception.StartupException;
import com.dalralin.backup.server.facade.ServerFacade;
import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.PersistenceException;
import com.dalralin.backup.server.om.pojo.DiskSafePointer;

import java.io.File;
import java.io.IOException;
import java.util.List;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;
import mazz.i18n.annotation.I18NResourceBundle;

@I18NResourceBundle(baseName="messages", defaultLocale="en")
public class DiskSafeWrapper implements Wrapper {
    /**
     * Created lazily by the synchronized getInstance.
     */
    private static DiskSafeWrapper instance;

    private static final String NAME = "Disk Safe Service";

    private static final Logger logger = LoggerFactory.getLogger(DiskSafeWrapper.class);


    /**
     * Changed only inside the synchronized start and shutdown.
     */
    private Boolean started = false;

    /**
     * Could not open disk safe metadata at path {0}
     */
    @I18NMessage("Could not open disk safe metadata at path {0}")
    public final static String COULD_NOT_OPEN_DISK_SAFE_METADATA_AT_PATH = "Errors.Main.could-not-open-disk-safe-metadata-at-path";

    /**
     * Could not start block store
     */
    @I18NMessage("Could not start block store")
    public final static String COULD_NOT_START_BLOCK_STORE = "Errors.Main.could-not-start-block-store";

    /**
     * Could not shutdown block store
     */
    @I18NMessage("Could not shutdown block store")
    public final static String COULD_NOT_SHUTDOWN_BLOCK_STORE = "Errors.Main.could-not-shutdown-block-store";

    /**
     * Opening disk safe metadata at path {0}
     */
    @I18NMessage("Opening disk safe metadata at path {0}")
    public final static String OPENING_DISK_SAFE_METADATA_AT_PATH = "Messages.Main.opening-disk-safe-metadata-at-path";

    /**
     * Opening disk safes
     */
    @I18NMessage("Opening disk safes")
    public static final String OPENING_DISK_SAFES = "Messages.Main.opening-disk-safes";

    /**
     * Could not close disk safe metadata at path {0}
     */
    @I18NMessage("Could not close disk safe metadata at path {0}")
    public static final String COULD_NOT_CLOSE_DISK_SAFE_METADATA_AT_PATH = "Errors.Main.could-not-close-disk-safe-metadata-at-path";

    /**
     * Closing disk safe metadata at path {0}
     */
    @I18NMessage("Closing disk safe metadata at path {0}")
    public static final String CLOSING_DISK_SAFE_METADATA_AT_PATH = "Messages.Main.closing-disk-safe-metadata-at-path";

    /**
     * Closing disk safes
     */
    @I18NMessage("Closing disk safes")
    public static final String CLOSING_DISK_SAFES = "Messages.Main.closing-disk-safes";

    /**
     * Setting all disk safes to closed
     */
    @I18NMessage("Setting all disk safes to closed")
    public static final String SETTING_ALL_DISK_SAFES_TO_CLOSED = "Messages.Main.setting-all-disk-safes-to-closed";

    /**
     * Could not load settings from server properties file
     */
    @I18NMessage("Could not load settings from server properties file")
    public static final String COULD_NOT_LOAD_SETTINGS_FROM_SERVER_PROPERTIES_FILE = "Messages.Main.could-not-load-settings-from-server-properties-file";

    /**
     * Could not set disk safe at path ''{0}'' to closed
     */
    @I18NMessage("Could not set disk safe at path ''{0}'' to closed")
    public static final String COULD_NOT_SET_DISK_SAFE_AT_PATH_TO_CLOSED = "Messages.Main.could-not-set-disk-safe-at-path-to-closed";


    /**
     * Default constructor
     */
    private DiskSafeWrapper() {

    }

    public static synchronized DiskSafeWrapper getInstance() {
        if (instance == null) {
            instance = new DiskSafeWrapper();
        }
        return instance;
    }

    /**
     * @see com.dalralin.Wrapper#getName()
     */
    @Override
    public String getName() {
        return NAME;
    }

    /**
     * @see com.dalralin.Wrapper#isStarted()
     */
    @Override
    public Boolean isStarted() {
        return started;
    }

    @Override
    public synchronized void shutdown() throws ShutdownException {
        if (!started)
            return;

        logger.info(CLOSING_DISK_SAFES);
        // Every pointer is loaded, but only those flagged open are closed.
        List<DiskSafePointer> allDiskSafes = EntityManagerFacade
                .findAllPOJO(DiskSafePointer.class);
        DiskSafeManager diskSafeManager = DiskSafeManager.getInstance();
        for (DiskSafePointer diskSafePointer : allDiskSafes) {
            if (diskSafePointer.isOpen()) {
                try {
                    logger.info(CLOSING_DISK_SAFE_METADATA_AT_PATH, diskSafePointer.getDiskSafePath());
                    // A failure on one safe is logged and the loop goes on, so the other safes and
                    // the block store still get shut down.
                    diskSafeManager.closeDiskSafe(diskSafePointer
                            .getDiskSafeFile());
                } catch (MetaDataException e) {
                    logger.error(e, COULD_NOT_CLOSE_DISK_SAFE_METADATA_AT_PATH,
                            diskSafePointer.getDiskSafePath());
                }
            }
        }
        // The block store is stopped only after all safes are closed; its errors are logged, and
        // started is cleared either way.
        shutdownBlockStore();
        started = false;
    }

    /**
     * Errors are logged, not rethrown, so start goes on to open safes even if the block store
     * failed to start.
     */
    private synchronized void startBlockStore() {
        try {
            SqliteBlockStore.start(
                    ServerFacade.getServerProperties().getDiskSafeSoftHeapLimit());
        } catch (Exception ex) {
            logger.error(ex, COULD_NOT_START_BLOCK_STORE);
        }
    }

    private synchronized void shutdownBlockStore() {
        try {
            SqliteBlockStore.shutdown();
        } catch (Exception ex) {
            logger.error(ex, COULD_NOT_SHUTDOWN_BLOCK_STORE);
        }
    }

    /**
     * @see com.dalralin.Wrapper#start()
     */
    @Override
    public synchronized void start() throws StartupException {
        if (started)
            return;

        // The block store is started before any disk safe is opened.
        startBlockStore();

        boolean closeAllDiskSafesOnStartup = false;
        try {
            closeAllDiskSafesOnStartup = ServerFacade.getServerProperties()
                    .getCloseAllDiskSafesOnStartUp();
        } catch (IOException e) {
            // A properties read failure aborts start with started still false.
            throw new StartupException(
                    e,
                    COULD_NOT_LOAD_SETTINGS_FROM_SERVER_PROPERTIES_FILE);
        }
        List<DiskSafePointer> allDiskSafes = EntityManagerFacade
                .findAllPOJO(DiskSafePointer.class);

        if (!closeAllDiskSafesOnStartup) {
            logger.info(OPENING_DISK_SAFES);
            DiskSafeManager diskSafeManager = DiskSafeManager.getInstance();

            for (DiskSafePointer diskSafePointer : allDiskSafes) {
                // The open flag is persisted, so this reopens the safes that were open when the
                // server last ran.
                if (diskSafePointer.getOpen()) {
                    DiskSafeMetaData diskSafeMetaData = null;

                    File diskSafeFile = diskSafePointer.getDiskSafeFile();
                    try {
                        logger.info(OPENING_DISK_SAFE_METADATA_AT_PATH,
                                diskSafePointer.getFullDiskSafePath());
                        // Each metadata object from openDiskSafe is handed back through
                        // returnDiskSafe in the finally block when it is non-null, even if saving
                        // the pointer fails.
                        diskSafeMetaData = diskSafeManager
                                .openDiskSafe(diskSafePointer.getDiskSafeFile());
                        diskSafePointer.setOpen(true);
                        // Saved only after a successful open; if openDiskSafe throws, the stored
                        // pointer stays unchanged.
                        EntityManagerFacade.mergePOJO(diskSafePointer);
                    } catch (MetaDataException e) {
                        // MetaDataException carries its own message key and arguments; any other
                        // Throwable is logged with the path. Either way the loop moves on to the
                        // next safe.
                        logger.error(e, e.getMsgKey(), (Object[]) e.getVarArgs());
                    } catch (Throwable t) {
                        logger.error(t, COULD_NOT_OPEN_DISK_SAFE_METADATA_AT_PATH,
                                diskSafePointer.getDiskSafePath());
                    } finally {
                        if (diskSafeMetaData != null) {
                            diskSafeManager.returnDiskSafe(diskSafeFile,
                                    diskSafeMetaData);
                        }
                    }
                }
            }
        } else {
            logger.info(SETTING_ALL_DISK_SAFES_TO_CLOSED);
            for (DiskSafePointer diskSafePointer : allDiskSafes) {
                // Only open pointers are changed, and a save failure on one is logged without
                // stopping the rest.
                if (diskSafePointer.getOpen()) {
                    diskSafePointer.setOpen(false);
                    try {
                        EntityManagerFacade.mergePOJO(diskSafePointer);
                    } catch (PersistenceException e) {
                        logger.error(e,
                                COULD_NOT_SET_DISK_SAFE_AT_PATH_TO_CLOSED,
                                diskSafePointer.getDiskSafePath());
                    }
                }
            }
        }
        // Set even when some safes failed to open or close, because those failures are only
        // logged.
        started = true;
    }
}
