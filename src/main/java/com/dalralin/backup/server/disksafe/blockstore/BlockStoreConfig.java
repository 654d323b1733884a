package com.dalralin.backup.server.disksafe.blockstore;

/**
 * How block stores are made: the SQLite page size, and the block size and
 * vacuum mode a store gets when none is given.
 */
public class BlockStoreConfig {
    public static enum VacuumMode {
        NONE,
        FULL,
        INCREMENTAL
    }

    public static final int PAGE_SIZE = 4096;

    public static final int DEFAULT_BLOCK_BITS = 12;

    public static final VacuumMode DEFAULT_VACUUM_MODE = VacuumMode.INCREMENTAL;
}
