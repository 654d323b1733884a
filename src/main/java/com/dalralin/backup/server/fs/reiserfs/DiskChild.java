package com.dalralin.backup.server.fs.reiserfs;

import com.dalralin.backup.server.fs.DiskStructure;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.FsUtils;
import com.dalralin.backup.server.fs.io.BlockPointer;

/**
 * 8-byte child pointer in an internal node: a 4-byte block number, then 2-byte size and reserved
 * fields.
 */
public class DiskChild implements DiskStructure {
    protected long blockNumber;
    protected int childSize;
    protected int reserved;
    private FsUtils fsUtils;
    private BlockPointer blockPointer;

    /**
     * @param fsUtils the fsUtils to set
     */
    public void setFsUtils(FsUtils fsUtils) {
        this.fsUtils = fsUtils;
    }

    /**
     * @return the fsUtils
     */
    public FsUtils getFsUtils() {
        return fsUtils;
    }

    /**
    * @return the blockPointer
    */
   public BlockPointer getBlockPointer() {
       return blockPointer;
   }

   /**
    * @param blockPointer the blockPointer to set
    */
   public void setBlockPointer(BlockPointer blockPointer) {
       this.blockPointer = blockPointer;
   }

    @Override
    public int getDataSize() {
        return 8;
    }

    /**
     * @return the blockNumber
     */
    public long getBlockNumber() {
        return blockNumber;
    }

    /**
     * @param blockNumber the blockNumber to set
     */
    public void setBlockNumber(long blockNumber) {
        this.blockNumber = blockNumber;
    }

    /**
     * @return the childSize
     */
    public int getChildSize() {
        return childSize;
    }

    /**
     * @param childSize the childSize to set
     */
    public void setChildSize(int childSize) {
        this.childSize = childSize;
    }

    /**
     * @return the reserved
     */
    public int getReserved() {
        return reserved;
    }

    /**
     * @param reserved the reserved to set
     */
    public void setReserved(int reserved) {
        this.reserved = reserved;
    }

    @Override
    public void loadFromBuffer(byte[] buffer, int offset) throws FsException {
        // Offsets 0, 4 and 6 together span exactly the 8 bytes getDataSize reports.
        setBlockNumber(FsUtils.getU32(buffer,offset+0));
        setChildSize(FsUtils.getU16(buffer,offset+4));
        setReserved(FsUtils.getU16(buffer,offset+6));
    }
}
