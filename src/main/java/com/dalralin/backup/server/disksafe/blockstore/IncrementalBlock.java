package com.dalralin.backup.server.disksafe.blockstore;

/**
 * A block as read back from a recovery point: the newest version at or
 * before it.
 */
public class IncrementalBlock extends Block {
    public IncrementalBlock(long blockNum, CompressionType compressionType, boolean encrypted, byte[] blockData, byte[] md5) {
        super(blockNum, compressionType, encrypted, blockData, md5);
    }
}
