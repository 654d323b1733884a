/*
 * Holds the common header of a tree block (level, item count, free space, reserved) and its
 * position on disk. createFromBuffer reads the level at the block start and builds a LeafNode for
 * level 1 or an InternalNode otherwise. It then attaches a BlockPointer covering the whole block
 * and calls the subclass's loadFromBuffer; InternalNode's version chains to this one for the
 * header. Subclasses use getSubBlockPointer to describe keys and children as slices of the same
 * block. Sizes come from the shared ReiserSuperBlock, whose FsUtils the constructor also takes, so
 * the super block must have one set.
 */
package com.dalralin.backup.server.fs.reiserfs;

import com.dalralin.backup.server.fs.DiskStructure;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.FsUtils;
import com.dalralin.backup.server.fs.io.BlockPointer;

public class FBlock implements DiskStructure {

    protected int level;
    protected int numItems;
    protected int freeSpace;
    protected int reserved;
    protected Key rightKey;

    protected ReiserSuperBlock sb;
    protected int blocknum;
    protected FBlock parent;
    protected FsUtils fsUtils;
    private BlockPointer blockPointer;

    public FBlock(ReiserSuperBlock sb,int blocknum) {
        this.sb = sb;
        this.blocknum = blocknum;
        this.fsUtils = sb.getFsUtils();
    }

    /**
     * Fixed header length; InternalNode lays its keys out immediately after these 24 bytes.
     */
    public int getBlockHeaderSize()
    {
        return 24;
    }

    @Override
    public int getDataSize() {
        // A node fills one whole block, so its size follows the super block's block size.
        return this.sb.getBlockSize();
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

    /**
     * Describes a slice of this block: same block number and block size, offset added to this
     * block's own offset, e.g. 0 + 24 puts the first key at 24. setBlockPointer must have run
     * first or this throws NullPointerException.
     */
    public BlockPointer getSubBlockPointer(int offset,int length)
    {
        BlockPointer bp = new BlockPointer();
        bp.setBlockNum(getBlockPointer().getBlockNum());
        bp.setOffset(getBlockPointer().getOffset()+offset);
        bp.setLength(length);
        bp.setBlockSize(getBlockPointer().getBlockSize());
        return bp;
    }


    public ReiserSuperBlock getSuperBlock() {
        return this.sb;
    }

    public int getBlockNum() {
        return this.blocknum;
    }

    public FBlock getParent() {
        return this.parent;
    }

    public void setParent(FBlock parent) {
        this.parent = parent;
    }

    /**
     * @return the level
     */
    public int getLevel() {
        return level;
    }

    /**
     * @param level the level to set
     */
    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * @return the numItems
     */
    public int getNumItems() {
        return numItems;
    }

    /**
     * @param numItems the numItems to set
     */
    public void setNumItems(int numItems) {
        this.numItems = numItems;
    }

    /**
     * @return the freeSpace
     */
    public int getFreeSpace() {
        return freeSpace;
    }

    /**
     * @param freeSpace the freeSpace to set
     */
    public void setFreeSpace(int freeSpace) {
        this.freeSpace = freeSpace;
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

    /**
     * @return the rightKey
     */
    public Key getRightKey() {
        return rightKey;
    }

    /**
     * @param rightKey the rightKey to set
     */
    public void setRightKey(Key rightKey) {
        this.rightKey = rightKey;
    }

    public static FBlock createFromBuffer(ReiserSuperBlock sb, int blocknum,
            byte[] buf, int offset) throws FsException {
        sb.getFsUtils();
        FBlock fblock;

        // level 1 marks a leaf node
        if (FsUtils.getU16(buf, offset + 0) == 1) {
            fblock = new LeafNode(sb,blocknum);
        } else {
            fblock = new InternalNode(sb,blocknum);
        }
        // The pointer starts at offset 0 and spans the full block, so later sub-pointers are
        // block-relative.
        BlockPointer fbp = new BlockPointer();
        fbp.setBlockNum(blocknum);
        fbp.setOffset(0L);
        fbp.setLength(sb.getBlockSize());
        fbp.setBlockSize(sb.getBlockSize());
        fblock.setBlockPointer(fbp);
        // Dispatches to the subclass's parser, which reads the header and its own layout.
        fblock.loadFromBuffer(buf, offset);
        return fblock;
    }

    @Override
    public void loadFromBuffer(byte[] buffer, int offset) throws FsException {
        // Reads only the first 8 header bytes; rightKey is left as set by callers.
        setLevel(FsUtils.getU16(buffer,offset+0));
        setNumItems(FsUtils.getU16(buffer,offset+2));
        setFreeSpace(FsUtils.getU16(buffer,offset+4));
        setReserved(FsUtils.getU16(buffer,offset+6));
    }

}
