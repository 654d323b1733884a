/*
 * Holds what each parsed NTFS record shares: the superblock, a parsed header, the record's block
 * pointer, FsUtils, and a copy of the record bytes with the update sequence fixups undone. A
 * subclass must set the header before calling createUpdatedBuffer. That method takes the sector
 * size from the superblock and the USA offset and count from the header. The fixed copy is then
 * read back through getUpdatedBuffer.
 */
package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.DiskStructure;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.FsUtils;
import com.dalralin.backup.server.fs.io.BlockPointer;

import mazz.i18n.annotation.I18NMessage;

/**
 * An abstract NTFS on-disk record.
 * 
 */
public abstract class NtfsRecord implements DiskStructure {
    protected FsUtils fsUtils;

    protected NtfsSuperBlock sb;

    protected NtfsRecordHeader header;

    /**
     * Null until createUpdatedBuffer runs; the source buffer passed to it is left unchanged.
     */
    protected byte[] updatedBuffer;

    protected BlockPointer blockPointer;

    public NtfsRecord(NtfsSuperBlock sb) {
        this.sb = sb;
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

    public NtfsSuperBlock getSuperBlock() {
        return sb;
    }

    public NtfsRecordHeader getHeader() {
        return header;
    }

    public void setHeader(NtfsRecordHeader header) {
        this.header = header;
    }

    public byte[] getUpdatedBuffer() {
        return updatedBuffer;
    }

    /**
     * Errors.Blockstore.update-sequence-number-mismatch = Update sequence number mis-match.
     */
    @I18NMessage("Update sequence number mis-match.")
    public static final String UPDATE_SEQUENCE_NUMBER_MISMATCH = "Errors.Blockstore.update-sequence-number-mismatch";

    /**
     * Creates a new buffer with the update sequence numbers put in the right places.
     */
    protected void createUpdatedBuffer(byte[] buffer, int offset, int length) throws FsException {
        // Entry 0 of the array is the check value and entry k holds the real last two bytes of
        // sector k-1. With 512-byte sectors and a count of 3, bytes 510-511 and 1022-1023 must
        // equal the check value, and they are replaced by the pairs at usaofs+2 and usaofs+4. A
        // count of 0 or 1 only copies; otherwise length must reach (count-1) sectors.
        int usaofs = header.getUsaOffset();
        int usacnt = header.getUsaCount();
        int bufsize = sb.getSectorSize();

        updatedBuffer = new byte[length];
        System.arraycopy(buffer, offset, updatedBuffer, 0, length);

        for (int k = 1; k < usacnt; k++) {
            int start = bufsize * k;
            if (updatedBuffer[start - 2] != updatedBuffer[usaofs]
                    || updatedBuffer[start - 1] != updatedBuffer[usaofs + 1]) {
                throw new FsException(UPDATE_SEQUENCE_NUMBER_MISMATCH);
            }

            updatedBuffer[start - 2] = updatedBuffer[usaofs + (k * 2)];
            updatedBuffer[start - 1] = updatedBuffer[usaofs + (k * 2) + 1];
        }
    }
}
