package com.dalralin.backup.server.disksafe.blockstore;

/**
 * A block of a device: its number, its data as stored and the MD5 sum of
 * the original data.
 */
public class Block {
    private final long blockNum;
    private final CompressionType compressionType;
    private final boolean encrypted;
    private final byte[] blockData;
    private final byte[] md5;

    public Block(long blockNum, CompressionType compressionType, boolean encrypted, byte[] blockData, byte[] md5) {
        this.blockNum = blockNum;
        this.compressionType = compressionType;
        this.encrypted = encrypted;
        this.blockData = blockData;
        this.md5 = md5;
    }

    public long getBlockNum() {
        return blockNum;
    }

    public CompressionType getCompressionType() {
        return compressionType;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public byte[] getBlockData() {
        return blockData;
    }

    public byte[] getMd5() {
        return md5;
    }
}
