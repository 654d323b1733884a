package com.dalralin.backup.server.disksafe.blockstore;

import java.io.File;

/**
 * The block store of one device of a disk safe: a SQLite file.
 */
public class BlockStore3 extends SqliteBlockStore {
    /**
     * A store to be created in file: initialize() creates it.
     */
    BlockStore3(File file, int pageSize, VacuumMode vacuumMode, BlockBitmapFactory bitmapFactory,
            String name, int blockSize, EncryptionType encryption) {
        super(file, pageSize, vacuumMode, bitmapFactory);
        this.name = name;
        this.blockSize = blockSize;
        this.encryption = encryption;
    }

    /**
     * The existing store in file: initialize() loads it.
     */
    BlockStore3(File file, BlockBitmapFactory bitmapFactory) {
        super(file, bitmapFactory);
    }
}
