package com.dalralin.backup.server.disksafe.blockstore;

/**
 * How the data of a block is compressed (the ordinal is stored).
 */
public enum CompressionType {
    NONE,
    QUICKLZ,
    ZLIB
}
