/*
 * Turns a resident attribute into a readable stream. loadFromBuffer parses the resident header at
 * the attribute's block pointer, then records one range that starts value offset bytes past the
 * attribute and spans value length bytes. getData wraps that range list, and getSlack the always
 * empty slack list, with a reader that copies from the owning MFT record's fixed-up buffer. The
 * block pointer and MFT record must be set before loadFromBuffer, and getData is usable only after
 * it.
 */
package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.io.BlockPointer;
import com.dalralin.backup.server.fs.io.RandomAccessBPInputStream;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents an attribute which is small enough to be entirely stored within the MFT record.
 */
public class NtfsResidentAttribute extends NtfsAttribute {
    protected List<BlockPointer> dataList = new ArrayList<BlockPointer>(1);

    protected List<BlockPointer> slackList = new ArrayList<BlockPointer>(0);

    /**
     * The data reader
     */
    private NtfsResidentAttributeReader dataStreamReader;

    /**
     * Constructor
     */
    public NtfsResidentAttribute() {
        super();
    }

    /**
     * @return The data stream.
     */
    @Override
    public RandomAccessBPInputStream getData() {
        return new RandomAccessBPInputStream(dataStreamReader, dataList);
    }

    @Override
    public RandomAccessBPInputStream getSlack() {
        return new RandomAccessBPInputStream(dataStreamReader, slackList);
    }

    @Override
    public void loadFromBuffer(byte[] buffer, int offset) throws FsException {
        BlockPointer headerPointer = new BlockPointer();
        BlockPointer bpBlock = new BlockPointer();
        BlockPointer bp = getBlockPointer();
        NtfsResidentAttributeHeader residentHeader = new NtfsResidentAttributeHeader();
        this.setHeader(residentHeader);
        headerPointer.setBlockNum(bp.getBlockNum());
        headerPointer.setOffset(bp.getOffset());
        headerPointer.setLength(24L);
        headerPointer.setBlockSize(bp.getBlockSize());
        residentHeader.setBlockPointer(headerPointer);
        residentHeader.setFsUtils(this.getFsUtils());
        residentHeader.loadFromBuffer(buffer, offset);

        bpBlock.setBlockNum(bp.getBlockNum());
        // Example: an attribute at offset 0x98 with value offset 0x18 and value length 0x48 gives
        // a range at 0xB0 of 0x48 bytes in the same block.
        bpBlock.setOffset(bp.getOffset() + residentHeader.getValueOffset());
        bpBlock.setLength(residentHeader.getValueLength());
        bpBlock.setBlockSize(bp.getBlockSize());
        dataList.add(bpBlock);
        dataStreamReader = new NtfsResidentAttributeReader(this.getMftRecord());
    }
}
