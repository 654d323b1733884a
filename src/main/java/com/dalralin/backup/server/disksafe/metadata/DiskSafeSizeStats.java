/*
 * Serializable holder for a disk safe's size figures: bytes on disk, block count and block bytes,
 * free page count and bytes, and total page count and bytes. Each field starts at 0 under the
 * no-argument constructor and is read or set only through plain getters and setters. Nothing here
 * computes a figure or checks how the figures relate to one another.
 */
package com.dalralin.backup.server.disksafe.metadata;

import java.io.Serializable;

public class DiskSafeSizeStats implements Serializable {
    /**
     * Kept fixed so that instances serialized earlier still deserialize while the fields stay
     * compatible; changing it breaks reading them.
     */
    static final long serialVersionUID = 1L;
    /**
     * The fields are boxed Longs, so the setters and the full constructor accept null in place of
     * the 0L defaults.
     */
    protected Long bytesOnDisk = 0L;
    protected Long blocksInDiskSafe = 0L;
    protected Long blockBytesInDiskSafe = 0L;
    protected Long totalFreePages = 0L;
    protected Long totalFreePagesBytes = 0L;
    protected Long totalPageCount = 0L;
    protected Long totalPageBytes = 0L;

    /**
     * Leaves every figure at 0L for the setters to fill in.
     */
    public DiskSafeSizeStats() {
    }

    /**
     * Arguments are taken in field order and stored as given, nulls included; since all seven are
     * Long, a swapped pair still compiles.
     */
    public DiskSafeSizeStats(Long bytesOnDisk, Long blocksInDiskSafe,
            Long blockBytesInDiskSafe, Long totalFreePages,
            Long totalFreePagesBytes, Long totalPageCount, Long totalPageBytes) {
        this.bytesOnDisk = bytesOnDisk;
        this.blocksInDiskSafe = blocksInDiskSafe;
        this.blockBytesInDiskSafe = blockBytesInDiskSafe;
        this.totalFreePages = totalFreePages;
        this.totalFreePagesBytes = totalFreePagesBytes;
        this.totalPageCount = totalPageCount;
        this.totalPageBytes = totalPageBytes;
    }

    public Long getBytesOnDisk() {
        return bytesOnDisk;
    }

    public void setBytesOnDisk(Long bytesOnDisk) {
        this.bytesOnDisk = bytesOnDisk;
    }

    public Long getBlocksInDiskSafe() {
        return blocksInDiskSafe;
    }

    public void setBlocksInDiskSafe(Long blocksInDiskSafe) {
        this.blocksInDiskSafe = blocksInDiskSafe;
    }

    public Long getBlockBytesInDiskSafe() {
        return blockBytesInDiskSafe;
    }

    public void setBlockBytesInDiskSafe(Long blockBytesInDiskSafe) {
        this.blockBytesInDiskSafe = blockBytesInDiskSafe;
    }

    public Long getTotalFreePages() {
        return totalFreePages;
    }

    public void setTotalFreePages(Long totalFreePages) {
        this.totalFreePages = totalFreePages;
    }

    public Long getTotalFreePagesBytes() {
        return totalFreePagesBytes;
    }

    public void setTotalFreePagesBytes(Long totalFreePagesBytes) {
        this.totalFreePagesBytes = totalFreePagesBytes;
    }

    public Long getTotalPageCount() {
        return totalPageCount;
    }

    public void setTotalPageCount(Long totalPageCount) {
        this.totalPageCount = totalPageCount;
    }

    public Long getTotalPageBytes() {
        return totalPageBytes;
    }

    public void setTotalPageBytes(Long totalPageBytes) {
        this.totalPageBytes = totalPageBytes;
    }
}
