/*
 * Turns a directory item in a leaf node into DirEntry objects, one for each entry counted in the
 * header's free-entry field. Parsing happens once, in the constructor.
 */
package com.dalralin.backup.server.fs.reiserfs;

import com.dalralin.backup.server.fs.FsException;

public class DirectoryItem extends Item {
    protected DirEntry[] entries;

    public DirectoryItem(byte[] buffer, int bufferOffset, LeafNode block,ItemHead header) throws FsException {
        super(buffer, bufferOffset,  block,header);
        load();
    }

    public int numEntries()
    {
        return header.getFreeEntCt();
    }

    /**
     * @return the entries
     */
    public DirEntry[] getEntries() {
        return entries;
    }


    protected void load() throws FsException
    {
        int itemStart = this.bufferOffset+this.header.getItemLocation();
        // Rejects the item when its 16-byte entry headers alone exceed the item length, or when
        // the item runs past the buffer. For example, 5 entries need 80 bytes.
        if (numEntries()*16 > header.getItemLen()
                || itemStart + header.getItemLen() > this.buffer.length) {
            throw new FsException("Invalid directory item");
        }
        entries = new DirEntry[numEntries()];
        // Names are packed back to front: the first name ends at the item end, and each later name
        // ends where the previous entry's name begins, so pos carries that previous location.
        int pos = header.getItemLen();
        for (int i=0; i<numEntries(); i++) {
            entries[i] = new DirEntry();
            entries[i].loadFromBuffer(getFsUtils(),
                                      this.buffer,
                                      this.bufferOffset+this.header.getItemLocation(),
                                      i,
                                      pos);
            pos = entries[i].getLocation();
        }

    }

}
