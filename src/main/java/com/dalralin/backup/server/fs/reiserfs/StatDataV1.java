package com.dalralin.backup.server.fs.reiserfs;

import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.FsUtils;
import com.dalralin.backup.server.fs.InodeUtil;

/**
 * Older 32-byte stat-data layout. Ids and link count are only 16 bits on disk, and size is only 32
 * bits.
 */
public class StatDataV1 extends StatDataItem {

    protected int mode;

    protected int numLinks;

    protected int userId;

    protected int groupId;

    protected long size;

    // POSIX Access time, in seconds since the beginning of the Epoch
    // (00:00:00 UTC, January 1, 1970)
    protected long accessTime;

    // POSIX Modification time, in seconds since the beginning of the Epoch
    // (00:00:00 UTC, January 1, 1970)
    protected long modifyTime;

    // POSIX UNIX time, in seconds since the beginning of the Epoch
    // (00:00:00 UTC, January 1, 1970) File inode change time
    protected long changedTime;

    // ReiserFS only: 512 byte blocks, real size on disk.
    protected long blocks;

    // 4 bytes
    // 1st direct block if this is a file, first directory entry
    // if this is a direcory, major/minor numbers if this is a
    // character/block device
    protected long firstDirect;

    /**
     * load() runs after super(), so buffer, bufferOffset and header are already set when the
     * fields are decoded.
     */
    public StatDataV1(byte[] buffer, int bufferOffset, LeafNode node, ItemHead header) throws FsException {
        super(buffer, bufferOffset, node, header);
        this.load();
    }

    /**
     * Must equal the end of the last field read in load(): 0x1c + 4 = 0x20. StatDataItem.create()
     * relies on this size to tell the layouts apart.
     */
    public static int getDataSize() {
        return 0x20; /* 32 bytes long */
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public long getNumLinks() {
        return numLinks;
    }

    /**
     * Narrowed to int, so bits above 32 are lost. Values from load() are at most 0xffff and always
     * fit.
     */
    public void setNumLinks(long numlinks) {
        this.numLinks = (int) numlinks;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long uid) {
        this.userId = (int) uid;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long gid) {
        this.groupId = (int) gid;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /**
     * The raw value is stored unchanged and only the getter applies fixCorruptUnixTime, so a value
     * set may not be the value read back.
     */
    public long getAccessTime() {
        return InodeUtil.fixCorruptUnixTime(accessTime);
    }

    public void setAccessTime(long accesstime) {
        this.accessTime = accesstime;
    }

    public long getModifyTime() {
        return InodeUtil.fixCorruptUnixTime(modifyTime);
    }

    public void setModifyTime(long mtime) {
        this.modifyTime = mtime;
    }

    public long getChangedTime() {
        return InodeUtil.fixCorruptUnixTime(changedTime);
    }

    public void setChangedTime(long ctime) {
        this.changedTime = ctime;
    }

    public long getBlocks() {
        return blocks;
    }

    public void setBlocks(long blocks) {
        this.blocks = blocks;
    }

    public long getFirstDirect() {
        return firstDirect;
    }

    public void setFirstDirect(long firstdirect) {
        this.firstDirect = firstdirect;
    }

    /**
     * Device number is the low 16 bits, e.g. firstDirect 0x00010803 gives 0x0803.
     */
    public int getRDev() {
        return (int) (firstDirect & 0xffff);
    }

    /**
     * Offsets are relative to the item start, which is bufferOffset plus the header's item
     * location. The four 16-bit fields fill 0x0 to 0x7, then 32-bit fields follow every 4 bytes.
     */
    public void load() throws FsException {
        int itemlocation = this.bufferOffset + header.getItemLocation();
        int offset = 0;
        this.getFsUtils();
        setMode(FsUtils.getU16(buffer, itemlocation + offset + 0x0));
        setNumLinks(FsUtils.getU16(buffer, itemlocation + offset + 0x2));
        setUserId(FsUtils.getU16(buffer, itemlocation + offset + 0x4));
        setGroupId(FsUtils.getU16(buffer, itemlocation + offset + 0x6));
        setSize(FsUtils.getU32(buffer, itemlocation + offset + 0x8));
        setAccessTime(FsUtils.getU32(buffer, itemlocation + offset + 0x0c));
        setModifyTime(FsUtils.getU32(buffer, itemlocation + offset + 0x10));
        setChangedTime(FsUtils.getU32(buffer, itemlocation + offset + 0x14));
        setBlocks(FsUtils.getU32(buffer, itemlocation + offset + 0x18));
        setFirstDirect(FsUtils.getU32(buffer, itemlocation + offset + 0x1c));
        
        
    }
}
