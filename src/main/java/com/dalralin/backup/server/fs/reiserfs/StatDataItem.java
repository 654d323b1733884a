/*
 * Reads ReiserFS stat-data items, the per-object inode records, out of a leaf node's raw buffer
 * and exposes them through the Inode interface. The static create method picks the record layout
 * from the item length in the header: 32 bytes gives StatDataV1 and 44 bytes gives StatDataV2.
 * Each subclass decodes its fields in its own constructor. The getters and toString then report
 * those decoded values.
 */
package com.dalralin.backup.server.fs.reiserfs;

import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.Inode;

import mazz.i18n.annotation.I18NMessage;

public abstract class StatDataItem extends Item implements Inode {

    /**
     * Only hands the buffer location to Item. Each subclass constructor calls load right after
     * this returns, so fields are still unset during this call.
     */
    public StatDataItem(byte[] buffer, int bufferOffset, LeafNode node, ItemHead header) throws FsException {

        super(buffer, bufferOffset, node, header);

    }

    

    public abstract int getMode();



    public abstract void setMode(int mode);



    public abstract long getNumLinks();



    public abstract void setNumLinks(long numlinks);



    public abstract long getUserId();



    public abstract void setUserId(long uid);



    public abstract long getGroupId();



    public abstract void setGroupId(long gid);



    public abstract long getSize();



    public abstract void setSize(long size);



    public abstract long getAccessTime();



    public abstract void setAccessTime(long atime);



    public abstract long getModifyTime();



    public abstract void setModifyTime(long mtime);



    public abstract long getChangedTime();



    public abstract void setChangedTime(long ctime);



    public abstract long getBlocks();



    public abstract void setBlocks(long blocks);



    /**
     * In the shown subclasses this is the low 16 bits of firstDirect (V1) or generation (V2);
     * 0x00080301 yields 0x0301.
     */
    public abstract int getRDev();



    /**
     * Key for the error thrown by create; {0} receives the rejected item length.
     */
    @I18NMessage("Invalid size for Stat item {0}")
    public static final String INVALID_SIZE_FOR_STAT_ITEM = "Errors.Blockstore.invalid-size-for-stat-item";



    /**
     * The header length alone selects the layout: itemLen 32 builds StatDataV1, 44 builds
     * StatDataV2, and any other value, such as 40, throws FsException carrying 40.
     */
    public static StatDataItem create(byte[] buffer, int bufferOffset, LeafNode node, ItemHead header) throws FsException {

        StatDataItem item = null;

        int itemlen = header.getItemLen();

        if (itemlen == StatDataV1.getDataSize()) {

            item = new StatDataV1(buffer, bufferOffset, node, header);

        } else if (itemlen == StatDataV2.getDataSize()) {

            item = new StatDataV2(buffer, bufferOffset, node, header);

        } else {

            throw new FsException(INVALID_SIZE_FOR_STAT_ITEM, itemlen);

        }

        return item;

    }

    

    @Override

    public String toString() {

        StringBuffer sbuf = new StringBuffer();

        // The mode is printed in hex, so 33188 appears as 0x81a4. The three times come through the
        // subclass getters, so they are the values after fixCorruptUnixTime, not the raw ones.
        sbuf.append("[Mode=0x" + Integer.toHexString(getMode()));

        sbuf.append(",numlinks=" + getNumLinks());

        sbuf.append(",userid=" + getUserId());

        sbuf.append(",groupid=" + getGroupId());

        sbuf.append(",size=" + getSize());

        sbuf.append(",atime=" + getAccessTime());

        sbuf.append(",mtime=" + getModifyTime());

        sbuf.append(",ctime=" + getChangedTime());

        sbuf.append(",blocks=" + getBlocks());

        sbuf.append("]");

        return sbuf.toString();

    }

    

}
