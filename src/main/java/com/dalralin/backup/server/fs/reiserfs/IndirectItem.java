/*
 * Reads an indirect item as an array of 32-bit block pointers, one per four bytes of item data,
 * parsed once in the constructor.
 */
package com.dalralin.backup.server.fs.reiserfs;

import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.FsUtils;

public class IndirectItem extends Item {
    protected int ptrs[];
    public IndirectItem(byte[] buffer, int bufferOffset, LeafNode block,ItemHead header) throws FsException {
        super(buffer, bufferOffset, block,header);
        load();
    }

    public int numEntries()
    {
        // Integer division drops any trailing 1 to 3 bytes; a 10-byte item gives 2 entries.
        return this.header.getItemLen()/4;
    }

    public int[] getEntries() {
        return ptrs;
    }

    protected void load() throws FsException
    {
        // Bounds are checked before any read, so a corrupt header raises FsException.
        if (this.bufferOffset+this.header.getItemLocation()+this.header.getItemLen() > this.buffer.length) {
            throw new FsException("Invalid indirect item");
        }
        this.ptrs = new int[numEntries()];
        for (int i=0;i<numEntries();i++) {
            getFsUtils();
            // Unsigned values are narrowed to int, so those above 0x7fffffff come out negative.
            this.ptrs[i] = (int) FsUtils.getU32(this.buffer,this.bufferOffset+this.header.getItemLocation()+i*4);
        }
    }
}
