/*
 * Reads the fields at the start of an NTFS record: a 32-bit magic at offset 0, then the 16-bit
 * update sequence array offset and count at 4 and 6, all relative to the offset passed in. The
 * magic is stored as read and is not compared with MFT_MAGIC or INDX_MAGIC here.
 */
package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.DiskStructure;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.FsUtils;
import com.dalralin.backup.server.fs.io.BlockPointer;

/**
 * The common part of the NTFS on-disk record header.
 * 
 */
public abstract class NtfsRecordHeader implements DiskStructure {
    public static final long MFT_MAGIC = 0x454c4946;

    public static final long INDX_MAGIC = 0x58444e49;

    protected long magic;

    /**
     * Byte offset of the update sequence array from the start of the record, as NtfsRecord indexes
     * it into its record copy.
     */
    protected int usaOffset;

    /**
     * Number of two-byte entries in the array, counting the check value, so a record spanning n
     * sectors needs n+1.
     */
    protected int usaCount;

    protected FsUtils fsUtils;

    protected BlockPointer blockPointer;

    public long getMagic() {
        return magic;
    }

    public void setMagic(long magic) {
        this.magic = magic;
    }

    public int getUsaOffset() {
        return usaOffset;
    }

    public void setUsaOffset(int usaOffset) {
        this.usaOffset = usaOffset;
    }

    public int getUsaCount() {
        return usaCount;
    }

    public void setUsaCount(int usaCount) {
        this.usaCount = usaCount;
    }

    public void setFsUtils(FsUtils fsUtils) {
        this.fsUtils = fsUtils;
    }

    public FsUtils getFsUtils() {
        return fsUtils;
    }

    public BlockPointer getBlockPointer() {
        return blockPointer;
    }

    public void setBlockPointer(BlockPointer blockPointer) {
        this.blockPointer = blockPointer;
    }

    @Override
    public void loadFromBuffer(byte[] buffer, int offset) throws FsException {
        setMagic(FsUtils.getU32(buffer, offset + 0));
        setUsaOffset(FsUtils.getU16(buffer, offset + 4));
        setUsaCount(FsUtils.getU16(buffer, offset + 6));
    }
}
