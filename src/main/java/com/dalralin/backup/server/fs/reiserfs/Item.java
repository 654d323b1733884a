/*
 * Base for items stored in a leaf node. It holds the shared block buffer, where the block starts
 * in it, the owning LeafNode, and the ItemHead that locates the item. Subclasses read their
 * contents at bufferOffset plus the header's item location, bounded by the item length.
 * getBlockPointer and getRawData expose that same byte range, as a block reference and as a copy.
 */
package com.dalralin.backup.server.fs.reiserfs;

import com.dalralin.backup.server.fs.FsUtils;
import com.dalralin.backup.server.fs.io.BlockPointer;

public class Item  {
    protected byte[] buffer;
    /**
     * Where the leaf block starts in buffer; item locations are relative to it.
     */
    protected int bufferOffset;
    protected LeafNode block;
    protected ItemHead header;

    public Item(byte[] buffer,
                int bufferOffset,
                LeafNode block, ItemHead header) {
        this.buffer = buffer;
        this.bufferOffset = bufferOffset;
        this.block = block;
        this.header = header;
    }

    /**
     * @return the fsUtils
     */
    public FsUtils getFsUtils() {
        // Taken from the header, so header must be set before subclasses parse.
        return header.getFsUtils();
    }

    /**
     * @return the buffer
     */
    public byte[] getBuffer() {
        return buffer;
    }

    /**
     * @param buffer the buffer to set
     */
    public void setBuffer(byte[] buffer) {
        this.buffer = buffer;
    }

    /**
     * @return the bufferOffset
     */
    public int getBufferOffset() {
        return bufferOffset;
    }

    /**
     * @param bufferOffset the bufferOffset to set
     */
    public void setBufferOffset(int bufferOffset) {
        this.bufferOffset = bufferOffset;
    }

    /**
     * @return the block
     */
    public LeafNode getBlock() {
        return block;
    }

    /**
     * @param block the block to set
     */
    public void setBlock(LeafNode block) {
        this.block = block;
    }

    /**
     * @return the header
     */
    public ItemHead getHeader() {
        return header;
    }

    /**
     * @param header the header to set
     */
    public void setHeader(ItemHead header) {
        this.header = header;
    }



    public BlockPointer getBlockPointer()
    {
        BlockPointer bp = new BlockPointer();
        bp.setBlockNum(block.getBlockNum());
        // The item location is within the block, so bufferOffset is not added here.
        bp.setOffset(header.getItemLocation());
        bp.setLength(header.getItemLen());
        bp.setBlockSize(block.getSuperBlock().getBlockSize());
        return bp;
    }

    public byte[] getRawData()
    {
        // Copies rather than shares, so changing the result leaves the block buffer alone. It
        // throws if the item runs past the buffer.
        byte[] data = new byte[header.getItemLen()];
        System.arraycopy(this.buffer,this.bufferOffset+header.getItemLocation(),
                         data,
                         0,
                         header.getItemLen());
        return data;
    }
}
