/*
 * Holds one ext4 inode record decoded by loadFromBuffer at fixed byte offsets from a given start.
 * Several values are split across fields and put back together by the getters. User and group ids
 * are two 16-bit halves, and a regular file's size keeps its upper 32 bits in dirACL. Times pair
 * 32-bit seconds with an extra word that holds epoch bits and nanoseconds. The 60-byte block area
 * is kept both as direct block numbers and as raw bytes for extent parsing. Fields past the first
 * 128 bytes are read only when the superblock's inode size is larger.
 */
package com.dalralin.backup.server.fs.ext4;

import com.dalralin.backup.server.fs.DiskStructure;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.FsUtils;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.InodeUtil;

public class Ext4Inode implements DiskStructure, Inode {

    /**
     * Record size from the superblock; it decides whether loadFromBuffer reads the extended fields
     * from 0x84 onward.
     */
    protected final int sbInodeSize;
    protected int mode; // 0
    protected int uidLow; // 2
    protected long sizeLow; // 4
    protected long accessTime; // 8
    protected long modifyTime; // 0x10
    protected long changedTime; // 0xC
    protected long deletedTime; // 0x14
    protected int gidLow; // 0x18
    protected int numLinks; // 0x1A
    protected long blocks; // 0x1C
    protected long flags; // 0x20
    /**
     * Left null for inodes with the extents flag, since those bytes hold extent data instead.
     */
    protected long[] directBlocks; // 0x28 - 0x54
    protected long indirectBlock; // 0x58
    protected long doubleIndirectBlock; // 0x5C
    protected long tripleIndirectBlock; // 0x60
    /**
     * Raw copy of all 15 i_block words, kept whatever the flags are, so an extent tree can be
     * parsed from it.
     */
    protected byte[] blockData; // 0x28
    protected long fileVersionLow; // 0x64
    protected long fileACL; // 0x68
    /**
     * For regular files this holds the upper 32 bits of the size, see getSize.
     */
    protected long dirACL; // 0x6C
    protected long fragAddr; // 0x70
    protected int fragNum; // 0x74
    protected int fragSize; // 0x75
    protected int uidHigh; // 0x78
    protected int gidHigh; // 0x7A
    protected int extraInodeSize; // 0x80
    protected long changedTimeExtra; // 0x84
    protected long modifyTimeExtra; // 0x88
    protected long accessTimeExtra; // 0x8C
    protected long creationTime; // 0x90
    protected long creationTimeExtra; // 0x94
    protected long fileVersionHigh; // 0x98

    /**
     * Twelve direct pointers plus single, double and triple indirect make the 15 words, 60 bytes,
     * of the block area.
     */
    public static int EXT4_NDIR_BLOCKS = 12;
    public static int EXT4_N_BLOCKS = 15;

    public static int EXT4_GOOD_OLD_INODE_SIZE = 128;
    public static int EXT4_EXTENTS_FL = 0x80000;

    /**
     * The low 2 bits of each extra time word extend the seconds past 32 bits, and the remaining
     * bits are nanoseconds. EXT4_EPOCH_MASK is therefore 3, and EXT4_NSEC_MASK clears those two
     * bits.
     */
    public static long EXT4_EPOCH_BITS = 2;

    // #define EXT4_EPOCH_MASK ((1 << EXT4_EPOCH_BITS) - 1)
    public static long EXT4_EPOCH_MASK = (1L << (int) EXT4_EPOCH_BITS) - 1;
    // #define EXT4_NSEC_MASK (~0UL << EXT4_EPOCH_BITS)
    public static long EXT4_NSEC_MASK = (~0L) << (int) EXT4_EPOCH_BITS;

    public Ext4Inode(final int sbInodeSize) {
        this.sbInodeSize = sbInodeSize;
    }

    @Override
    public int getDataSize() {
        return 32; // TODO should be 128 or more?
    }

    @Override
    public int getMode() {
        return mode;
    }

    @Override
    public void setMode(final int mode) {
        this.mode = mode;
    }

    public int getUidLow() {
        return uidLow;
    }

    public void setUidLow(final int uidLow) {
        this.uidLow = uidLow;
    }

    public long getSizeLow() {
        return sizeLow;
    }

    public void setSizeLow(final long sizeLow) {
        this.sizeLow = sizeLow;
    }

    @Override
    public long getAccessTime() {
        // Raw seconds are passed through InodeUtil.fixCorruptUnixTime, while the TimeSpec getters
        // below read the raw fields and the extra words.
        return InodeUtil.fixCorruptUnixTime(accessTime);
    }

    @Override
    public void setAccessTime(final long accessTime) {
        this.accessTime = accessTime;
    }

    @Override
    public long getModifyTime() {
        return InodeUtil.fixCorruptUnixTime(modifyTime);
    }

    @Override
    public void setModifyTime(final long modifyTime) {
        this.modifyTime = modifyTime;
    }

    @Override
    public long getChangedTime() {
        return InodeUtil.fixCorruptUnixTime(changedTime);
    }

    @Override
    public void setChangedTime(final long changedTime) {
        this.changedTime = changedTime;
    }

    public long getDeletedTime() {
        return deletedTime;
    }

    public void setDeletedTime(final long deletedTime) {
        this.deletedTime = deletedTime;
    }

    public int getGidLow() {
        return gidLow;
    }

    public void setGidLow(final int gidLow) {
        this.gidLow = gidLow;
    }

    @Override
    public long getNumLinks() {
        return numLinks;
    }

    @Override
    public void setNumLinks(final long numLinks) {
        // The value is read from a 16-bit field, so the int cast keeps it intact on load.
        this.numLinks = (int) numLinks;
    }

    /**
     * Counted in 512-byte sectors, which is how createExt4SymLink compares it against the block
     * size.
     */
    public long getBlocks() {
        return blocks;
    }

    public void setBlocks(final long blocks) {
        this.blocks = blocks;
    }

    public long getFlags() {
        return flags;
    }

    public void setFlags(final long flags) {
        this.flags = flags;
    }

    public long[] getDirectBlocks() {
        return directBlocks;
    }

    public void setDirectBlocks(final long[] directBlocks) {
        this.directBlocks = directBlocks;
    }

    /**
     * Fails for extent inodes, whose direct block array stays null.
     */
    public long getDirectBlock(final int num) {
        return getDirectBlocks()[num];
    }

    public long getIndirectBlock() {
        return indirectBlock;
    }

    public void setIndirectBlock(final long indirectBlock) {
        this.indirectBlock = indirectBlock;
    }

    public long getDoubleIndirectBlock() {
        return doubleIndirectBlock;
    }

    public void setDoubleIndirectBlock(final long doubleIndirectBlock) {
        this.doubleIndirectBlock = doubleIndirectBlock;
    }

    public long getTripleIndirectBlock() {
        return tripleIndirectBlock;
    }

    public void setTripleIndirectBlock(final long tripleIndirectBlock) {
        this.tripleIndirectBlock = tripleIndirectBlock;
    }

    public byte[] getBlockData() {
        return blockData;
    }

    public void setBlockData(final byte[] blockData) {
        this.blockData = blockData;
    }

    public long getFileVersionLow() {
        return fileVersionLow;
    }

    public void setFileVersion(final long fileVersionLow) {
        this.fileVersionLow = fileVersionLow;
    }

    public long getFileACL() {
        return fileACL;
    }

    public void setFileACL(final long fileACL) {
        this.fileACL = fileACL;
    }

    public long getDirACL() {
        return dirACL;
    }

    public void setDirACL(final long dirACL) {
        this.dirACL = dirACL;
    }

    public long getFragAddr() {
        return fragAddr;
    }

    public void setFragAddr(final long fragAddr) {
        this.fragAddr = fragAddr;
    }

    public int getFragNum() {
        return fragNum;
    }

    public void setFragNum(final int fragNum) {
        this.fragNum = fragNum;
    }

    public int getFragSize() {
        return fragSize;
    }

    public void setFragSize(final int fragSize) {
        this.fragSize = fragSize;
    }

    public int getUidHigh() {
        return uidHigh;
    }

    public void setUidHigh(final int uidHigh) {
        this.uidHigh = uidHigh;
    }

    public int getGidHigh() {
        return gidHigh;
    }

    public void setGidHigh(final int gidHigh) {
        this.gidHigh = gidHigh;
    }

    public int getExtraInodeSize() {
        return extraInodeSize;
    }

    public void setExtraInodeSize(final int extraInodeSize) {
        this.extraInodeSize = extraInodeSize;
    }

    public long getChangedTimeExtra() {
        return changedTimeExtra;
    }

    public void setChangedTimeExtra(final long changedTimeExtra) {
        this.changedTimeExtra = changedTimeExtra;
    }

    public long getModifyTimeExtra() {
        return modifyTimeExtra;
    }

    public void setModifyTimeExtra(final long modifyTimeExtra) {
        this.modifyTimeExtra = modifyTimeExtra;
    }

    public long getAccessTimeExtra() {
        return accessTimeExtra;
    }

    public void setAccessTimeExtra(final long accessTimeExtra) {
        this.accessTimeExtra = accessTimeExtra;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(final long creationTime) {
        this.creationTime = creationTime;
    }

    public long getCreationTimeExtra() {
        return creationTimeExtra;
    }

    public void setCreationTimeExtra(final long creationTimeExtra) {
        this.creationTimeExtra = creationTimeExtra;
    }

    public long getFileVersionHigh() {
        return fileVersionHigh;
    }

    public void setFileVersionHigh(final long fileVersionHigh) {
        this.fileVersionHigh = fileVersionHigh;
    }

    public void setFileVersionLow(final long fileVersionLow) {
        this.fileVersionLow = fileVersionLow;
    }

    @Override
    public long getUserId() {
        // The shift binds before the OR. Example: uidHigh 1 and uidLow 2 give 65538.
        return (long) getUidHigh() << 16 | getUidLow();
    }

    @Override
    public void setUserId(final long uid) {
        // Bits above 32 are dropped, and each half is masked to 16 bits.
        setUidHigh((int) ((uid >> 16) & 0xffff));
        setUidLow((int) (uid & 0xffff));
    }

    @Override
    public void setGroupId(final long gid) {
        setGidHigh((int) ((gid >> 16) & 0xffff));
        setGidLow((int) (gid & 0xffff));
    }

    @Override
    public long getGroupId() {
        return (long) getGidHigh() << 16 | getGidLow();
    }

    @Override
    public long getSize() {
        // When every FILE_MODE bit is set in the mode, dirACL supplies the upper half. Example:
        // dirACL 1 and sizeLow 16 give 4294967312.
        if ((getMode() & FILE_MODE) == FILE_MODE)
            return getDirACL() << 32 | getSizeLow();
        else
            return getSizeLow();
    }

    @Override
    public void setSize(final long size) {
        // Mirrors getSize, so the mode must be set before the size for the high half to be stored.
        if ((getMode() & FILE_MODE) == FILE_MODE)
            setDirACL((size >> 32) & 0xffffffffL);
        setSizeLow(size & 0xffffffffL);
    }

    /**
     * Bits 0-1 of the extra word become bits 32-33 of the seconds, and the rest, shifted right by
     * 2, is nanoseconds. Example: extra 5 adds 2^32 seconds and gives 1 nanosecond.
     */
    public TimeSpec getAccessTimeSpec() {
        return new TimeSpec(accessTime
                | ((accessTimeExtra & EXT4_EPOCH_MASK) << 32),
                (accessTimeExtra & EXT4_NSEC_MASK) >> EXT4_EPOCH_BITS);
    }

    /**
     * Same decoding as getAccessTimeSpec, applied to the modification fields.
     */
    public TimeSpec getModifyTimeSpec() {
        return new TimeSpec(modifyTime
                | ((modifyTimeExtra & EXT4_EPOCH_MASK) << 32),
                (modifyTimeExtra & EXT4_NSEC_MASK) >> EXT4_EPOCH_BITS);
    }

    /**
     * Same decoding, applied to the change fields.
     */
    public TimeSpec getChangedTimeSpec() {
        return new TimeSpec(changedTime
                | ((changedTimeExtra & EXT4_EPOCH_MASK) << 32),
                (changedTimeExtra & EXT4_NSEC_MASK) >> EXT4_EPOCH_BITS);
    }

    /**
     * Creation fields exist only in large inodes, so for 128-byte records this yields zero.
     */
    public TimeSpec getCreationTimeSpec() {
        return new TimeSpec(creationTime
                | ((creationTimeExtra & EXT4_EPOCH_MASK) << 32),
                (creationTimeExtra & EXT4_NSEC_MASK) >> EXT4_EPOCH_BITS);
    }

    /**
     * The high half stays 0 unless the record is larger than 128 bytes.
     */
    public long getFileVersion() {
        return getFileVersionHigh() << 32 | getFileVersionLow();
    }

    @Override
    public void loadFromBuffer(final byte[] buf, final int inOff)
            throws FsException {
        // Offsets are relative to inOff, which getInode sets to the record's position in the
        // block. Note that the change time is read from 0xC and the modification time from 0x10.
        setMode(FsUtils.getU16(buf, inOff + 0));
        setUidLow(FsUtils.getU16(buf, inOff + 2));
        setSizeLow(FsUtils.getU32(buf, inOff + 4));
        setAccessTime(FsUtils.getU32(buf, inOff + 8));
        setChangedTime(FsUtils.getU32(buf, inOff + 0xc));
        setModifyTime(FsUtils.getU32(buf, inOff + 0x10));
        setDeletedTime(FsUtils.getU32(buf, inOff + 0x14));
        setGidLow(FsUtils.getU16(buf, inOff + 0x18));
        setNumLinks(FsUtils.getU16(buf, inOff + 0x1A));
        setBlocks(FsUtils.getU32(buf, inOff + 0x1C));
        setFlags(FsUtils.getU32(buf, inOff + 0x20));
        // Direct block numbers are decoded only for block-mapped inodes, while the raw bytes below
        // are copied in both cases.
        if ((getFlags() & EXT4_EXTENTS_FL) == 0) {
            directBlocks = new long[EXT4_NDIR_BLOCKS];
            for (int i = 0; i < EXT4_NDIR_BLOCKS; i++)
                directBlocks[i] = FsUtils.getU32(buf, inOff + 0x28 + (i * 4));
        }

        blockData = new byte[EXT4_N_BLOCKS * 4];
        System.arraycopy(buf, inOff + 0x28, blockData, 0, EXT4_N_BLOCKS * 4);

        // These words are always decoded, but for extent inodes they overlap extent data, and
        // createExt4File uses them only when the extents flag is clear.
        setIndirectBlock(FsUtils.getU32(buf, inOff + 0x58));
        setDoubleIndirectBlock(FsUtils.getU32(buf, inOff + 0x5C));
        setTripleIndirectBlock(FsUtils.getU32(buf, inOff + 0x60));
        setFileVersion(FsUtils.getU32(buf, inOff + 0x64));
        setFileACL(FsUtils.getU32(buf, inOff + 0x68));
        setDirACL(FsUtils.getU32(buf, inOff + 0x6C));
        setFragAddr(FsUtils.getU32(buf, inOff + 0x70));
        setFragNum(buf[inOff + 0x74]);
        setFragSize(buf[inOff + 0x75]);
        setUidHigh(FsUtils.getU16(buf, inOff + 0x78));
        setGidHigh(FsUtils.getU16(buf, inOff + 0x7A));
        // For 128-byte records these fields stay 0, so the time specs carry no epoch bits or
        // nanoseconds.
        if (sbInodeSize > EXT4_GOOD_OLD_INODE_SIZE) {
            setChangedTimeExtra(FsUtils.getU32(buf, inOff + 0x84));
            setModifyTimeExtra(FsUtils.getU32(buf, inOff + 0x88));
            setAccessTimeExtra(FsUtils.getU32(buf, inOff + 0x8C));
            setCreationTime(FsUtils.getU32(buf, inOff + 0x90));
            setCreationTimeExtra(FsUtils.getU32(buf, inOff + 0x94));
            setFileVersionHigh(FsUtils.getU32(buf, inOff + 0x98));
        }
    }
}
