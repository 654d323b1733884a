/*
 * Wraps a leaf item's bytes unparsed; only the base Item's fields and accessors apply.
 */
package com.dalralin.backup.server.fs.reiserfs;

import com.dalralin.backup.server.fs.FsException;

public class DirectItem extends Item {

    public DirectItem(byte[] buffer, int bufferOffset, LeafNode block,ItemHead header) throws FsException {
        super(buffer, bufferOffset,  block,header);
    }

}
