/*
 * Adds the resident fields to the common attribute header parse, which runs first: a 32-bit value
 * length at offset 16, a 16-bit value offset at 20 and a flag byte at 22, each relative to the
 * attribute start.
 */
package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.FsUtils;

/**
 * Represents the metadata for a resident attribute.
 * 
 */
public class NtfsResidentAttributeHeader extends NtfsAttributeHeader {
    protected long valueLength;

    /**
     * Counted from the start of the attribute, which is how NtfsResidentAttribute adds it to the
     * attribute's own offset.
     */
    protected int valueOffset;

    protected byte indexFlag;

    public NtfsResidentAttributeHeader() {
        super();
    }

    @Override
    public long getValueLength() {
        return valueLength;
    }

    public void setValueLength(long valueLength) {
        this.valueLength = valueLength;
    }

    public int getValueOffset() {
        return valueOffset;
    }

    public void setValueOffset(int valueOffset) {
        this.valueOffset = valueOffset;
    }

    /**
     * @return the resident flags (0x01, 0x02 == INDEX)
     */
    public byte getIndexFlag() {
        return indexFlag;
    }

    public void setIndexFlag(byte indexFlag) {
        this.indexFlag = indexFlag;
    }

    @Override
    public void loadFromBuffer(byte[] buffer, int offset) throws FsException {
        super.loadFromBuffer(buffer, offset);
        setValueLength(FsUtils.getU32(buffer, offset + 16));
        setValueOffset(FsUtils.getU16(buffer, offset + 20));
        setIndexFlag(buffer[offset + 22]);
    }
}
