/*
 * Identifies a block store by its disk safe directory and device id and derives the store's file
 * from them. Equality and hashing both go through that file's absolute path, so two ids naming the
 * same file are equal and share one map entry, as the maps in BlockStoreManager rely on.
 */
package com.dalralin.backup.server.disksafe.blockstore;

import java.io.File;

/**
 * Names the block store of a device in a disk safe.
 */
public class BlockStoreId {
    private final File diskSafeDirectory;
    private final String deviceId;

    public BlockStoreId(File diskSafeDirectory, String deviceId) {
        this.diskSafeDirectory = diskSafeDirectory;
        this.deviceId = deviceId;
    }

    public File getDiskSafeDirectory() {
        return diskSafeDirectory;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * The block store's file in the disk safe directory.
     */
    public File getFile() {
        // The file name is the device id formatted into SqliteBlockStore's name pattern.
        return new File(diskSafeDirectory, String.format(SqliteBlockStore.blockStoreFormat, deviceId));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BlockStoreId)) {
            return false;
        }
        return getFile().getAbsoluteFile().equals(((BlockStoreId) o).getFile().getAbsoluteFile());
    }

    @Override
    public int hashCode() {
        return getFile().getAbsoluteFile().hashCode();
    }

    @Override
    public String toString() {
        return getFile().toString();
    }
}
