package com.dalralin.backup.server.fs.reiserfs;

import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.FsUtils;
import com.dalralin.backup.server.fs.InodeUtil;

/**
 * Newer 44-byte stat-data layout, with 32-bit ids and link count, a 64-bit size and a 16-bit
 * attribute word.
 */
public class StatDataV2 extends StatDataItem {

    protected int mode;

    protected int attrs;

    protected long numLinks;

    protected long size;

    protected long userId;

    protected long groupId;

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

    // Low 16 bits hold the device number for device files
    protected long generation;

    /**
     * Each flag is a single distinct bit, so flags can be combined with | and tested with &.
     */
    public static final int IMMUTABLE = 0x0010; /* immutable file */

    public static final int SYNC = 0x0008; /* synchronous updates */

    public static final int NOATIME = 0x0080; /* do not update atime */

    public static final int NODUMP = 0x0040; /* do not dump */

    public static final int SECRM = 0x0001; /* Secure deletion */

    public static final int UNRM = 0x0002; /* undelete */

    public static final int COMPR = 0x0004; /* Compress file */

    public static final int NOTAIL = 0x8000; /* like NOBLOCK, not dealing with file's tail */

    /**
     * load() runs after super(), so buffer, bufferOffset and header are already set when the
     * fields are decoded.
     */
    public StatDataV2(byte[] buffer, int bufferOffset, LeafNode node, ItemHead header) throws FsException {
        super(buffer, bufferOffset, node, header);
        this.load();
    }

    /**
     * Must match load(): the last field starts at 0x28 and is 4 bytes long, ending at 0x2C. It
     * must also differ from StatDataV1's 0x20, or create() could not tell them apart.
     */
    public static int getDataSize() {
        return 0x2C; /* 44 bytes long */
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getAttrs() {
        return attrs;
    }

    public void setAttrs(int attrs) {
        this.attrs = attrs;
    }

    public long getNumLinks() {
        return numLinks;
    }

    public void setNumLinks(long numlinks) {
        this.numLinks = numlinks;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long uid) {
        this.userId = uid;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long gid) {
        this.groupId = gid;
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

    public long getGeneration() {
        return generation;
    }

    public void setGeneration(long generation) {
        this.generation = generation;
    }

    /**
     * Device number is the low 16 bits of generation, e.g. 0x00010803 gives 0x0803. The upper bits
     * are dropped.
     */
    public int getRDev() {
        return (int) (generation & 0xffff);
    }

    /**
     * Size is the only 8-byte field, at 0x8 to 0xf, so user id starts at 0x10. Every later field
     * is 4 bytes.
     */
    public void load() throws FsException {
        int itemlocation = this.bufferOffset + header.getItemLocation();
        int offset = 0;
        this.getFsUtils();
        setMode(FsUtils.getU16(buffer, itemlocation + offset + 0x0));
        setAttrs(FsUtils.getU16(buffer, itemlocation + offset + 0x2));
        setNumLinks(FsUtils.getU32(buffer, itemlocation + offset + 0x4));
        setSize(FsUtils.getU64(buffer, itemlocation + offset + 0x8));
        setUserId(FsUtils.getU32(buffer, itemlocation + offset + 0x10));
        setGroupId(FsUtils.getU32(buffer, itemlocation + offset + 0x14));
        setAccessTime(FsUtils.getU32(buffer, itemlocation + offset + 0x18));
        setModifyTime(FsUtils.getU32(buffer, itemlocation + offset + 0x1c));
        setChangedTime(FsUtils.getU32(buffer, itemlocation + offset + 0x20));
        setBlocks(FsUtils.getU32(buffer, itemlocation + offset + 0x24));
        setGeneration(FsUtils.getU32(buffer, itemlocation + offset + 0x28));
    }

}
