/*
 * Decodes a 1024-byte ext4 superblock record from a byte array into typed fields, then checks that
 * the volume is one this reader can handle. A caller passes the buffer and the offset where the
 * record starts to loadFromBuffer. That method checks the length, decodes the base fields, and
 * decodes the extended region only when the revision level is 1 or higher. It then tests the magic
 * value, the revision and the incompatible-feature bits. Derived getters such as getBlockSize,
 * getInodeSize and getBlockCount compute from the stored fields, so they mean something only after
 * loading or after the matching setters run. The fsUtils and block pointer values are only stored
 * and returned here.
 */
package com.dalralin.backup.server.fs.ext4;

import static com.dalralin.backup.server.fs.FsUtils.getS16;
import static com.dalralin.backup.server.fs.FsUtils.getS32;
import static com.dalralin.backup.server.fs.FsUtils.getU16;
import static com.dalralin.backup.server.fs.FsUtils.getU32;
import static com.dalralin.backup.server.fs.FsUtils.getU64;
import static com.dalralin.backup.server.fs.FsUtils.getU8;

import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.FsUtils;
import com.dalralin.backup.server.fs.SuperBlock;
import com.dalralin.backup.server.fs.io.BlockPointer;

import mazz.i18n.annotation.I18NMessage;

/**
 * Offsets noted beside the fields are byte positions relative to the start of the record passed to
 * loadFromBuffer, not to the start of the device; one instance holds one parsed record as mutable
 * state.
 */
@SuppressWarnings({"DuplicateThrows", "FieldCanBeLocal"})
public class Ext4SuperBlock implements SuperBlock {

    /****************
     * Message Keys
     *****************/
    @I18NMessage("Invalid magic.")
    public static final String INVALID_MAGIC = "Errors.Blockstore.invalid-magic";

    // Raised before any decoding when the buffer holds fewer than startingOffset plus
    // getDataSize() bytes; this check sits outside the try block, so it reaches the caller
    // unwrapped.
    @I18NMessage("Insufficient buffer to load super-block")
    public static final String INSUFFICIENT_BUFFER_TO_LOAD_SUPER_BLOCK = "Errors.Blockstore.insufficient-buffer-to-load-super-block";

    // The {0} placeholder receives the revLevel value passed to FsException, for example 2 for a
    // record whose revision field reads 2.
    @I18NMessage("Unsupported Version {0}")
    public static final String UNSUPPORTED_VERSION = "Errors.Blockstore.unsupported-version";

    // Chosen when bit 0x1 of featureInCompat is set; it is tested before the general
    // unsupported-features check, so this narrower key is picked first.
    @I18NMessage("Compression not supported")
    public static final String COMPRESSION_NOT_SUPPORTED = "Errors.Blockstore.compression-not-supported";

    // Chosen when the META_BG bit 0x10 of featureInCompat is set; that bit also lies outside the
    // supported set, so the general check would reject it as well.
    @I18NMessage("Meta Block not supported")
    public static final String META_BLOCK_NOT_SUPPORTED = "Errors.Blockstore.meta-block-not-supported";

    // The {0} placeholder receives only the bits outside EXT4_FEATURE_INCOMPAT_SUPP, not the whole
    // feature word.
    @I18NMessage("File system has unsupported features ({0})")
    public static final String UNSUPPORTED_FEATURES = "Errors.Blockstore.unsupported-features";

    // Every exception thrown inside the validation try block, including the specific ones above,
    // is replaced by one with this key and kept as its cause, so callers must inspect getCause()
    // for the precise reason.
    @I18NMessage("Error processing superblock.")
    public static final String ERROR_PROCESSING_SUPERBLOCK = "Errors.Blockstore.error-processing-superblock";

    /****************
     * Class Fields
     *****************/
    protected long inodeCount;                  // 0-3
    // Low 32 bits of the total block count; getBlockCount joins it with blockCountHigh, which is
    // read only for revision 1 and above.
    protected long blockCountLow;               // 4-7
    protected long reservedBlockCountLow;       // 8-11
    protected long freeBlockCountLow;           // 12-15
    protected long freeInodes;                  // 16-19
    protected long firstDataBlock;              // 20-23
    // A shift count, not a size: getBlockSize turns it into bytes, so 0 means 1024 and 2 means
    // 4096.
    protected long logBlockSize;                // 24-27
    // Read as a signed 32-bit value, unlike its neighbours, and used as a shift count by
    // getFragSize.
    protected long logFragSize;                 // 28-31
    protected long blocksPerGroup;              // 32-35
    protected long fragsPerGroup;               // 36-39
    protected long inodesPerGroup;              // 40-43
    protected long mountTime;                   // 44-47
    protected long writeTime;                   // 48-51
    protected int mountCount;                   // 52-53
    protected int maxMountCount;                // 54-55
    // Compared with EXT4_SUPER_MAGIC after decoding; any other value makes loadFromBuffer fail.
    protected int magic;                        // 56-57
    protected int state;                        // 58-59
    protected int errors;                       // 60-61
    protected int minorRevLevel;                // 62-63
    protected long lastCheck;                   // 64-67
    protected long checkInterval;               // 68-71
    protected long creatorOS;                   // 72-75
    // Decides whether the extended region from offset 84 onward is parsed and whether getInodeSize
    // uses the stored inodeSize; loadFromBuffer accepts only 0 and 1.
    protected long revLevel;                    // 76-79
    protected int defaultResUID;                // 80-81
    protected int defaultResGID;                // 82-83
    // unless revLevel is >=1, data below should be ignored
    protected long firstInode;                  // 84-87
    // Returned by getInodeSize only when revLevel is not EXT4_GOOD_OLD_REV.
    protected int inodeSize;                    // 88-89
    protected int groupNumber;                  // 90-91
    protected long featureCompat;               // 92-95
    // Bit set tested against the EXT4_FEATURE_INCOMPAT_* masks; loadFromBuffer rejects the record
    // if any bit outside EXT4_FEATURE_INCOMPAT_SUPP is set.
    protected long featureInCompat;             // 96-99
    protected long featureROCompat;             // 100-103
    // Allocated anew on each revision-1 load, with exactly 16 bytes copied raw and no character
    // decoding; stays null on a fresh object loaded from a revision-0 record.
    protected byte[] uniqueID;                  // 104-119
    protected byte[] label;                     // 120-135
    // 64 raw bytes copied unchanged; any terminator or padding inside them is left for the caller
    // to interpret.
    protected byte[] lastMountPoint;            // 136-199
    protected long algorithmUsageBitmap;        // 200-203
    // Kept as the raw signed byte from the buffer, so stored values of 128 and above read back as
    // negative.
    protected byte preallocBlocks;              // 204
    protected byte preallocDirBlocks;           // 205
    protected byte[] journalUniqueID;           // 208-223
    protected long journalInode;                // 224-227
    protected long journalDev;                  // 228-231
    protected long lastOrphan;                  // 232-235
    protected int[] hashSeed;                 // 236-251
    protected byte defaultHashVersion;          // 252
    protected byte reservedCharPad;             // 253
    protected int reservedWordPad;            // 254-255
    protected long defaultMountOptions;         // 256-259
    protected long firstMetaBlockGroup;         // 260-263
    protected long fsCreateTime;                // 264-267
    // High 32 bits of the block count, shifted left by 32 in getBlockCount; zero on a fresh object
    // until a revision-1 record is loaded or the setter is called.
    protected long blockCountHigh;              // 336-339
    protected long reservedBlockCountHigh;      // 340-343
    protected long freeBlockCountHigh;          // 344-347
    protected int minExtraInodeSize;           // 348-349
    protected int wantExtraInodeSize;          // 350-351
    protected long flags;                       // 352-355
    protected int raidStride;                  // 356-357
    protected int mmpInterval;                 // 358-359
    // Read as an eight-byte value; mmpBlock and kiloBytesWritten are the two fields here filled
    // through getU64.
    protected long mmpBlock;                    // 360-367
    protected long raidStripeWidth;             // 368-371
    // Filled from the single byte at 372 through getU8; the three bytes after it are skipped.
    protected int logGroupPerFlex;             // 372
    // 373-375 unused
    protected long kiloBytesWritten;            // 376-383
    // 384-399 unused

    private FsUtils fsUtils;

    // Numeric fields start at zero and array fields at null; nothing is meaningful until
    // loadFromBuffer or the setters assign them.
    public Ext4SuperBlock() {
    }

    // Fixed record length used by the bounds check in loadFromBuffer, so a buffer must hold 1024
    // bytes from the starting offset even though decoding stops at byte 383.
    public int getDataSize() {
        return 1024;
    }

    public void setFsUtils(FsUtils fsUtils) {
        this.fsUtils = fsUtils;
    }

    public FsUtils getFsUtils() {
        return this.fsUtils;
    }

    private BlockPointer blockPointer;

    public BlockPointer getBlockPointer() {
        return this.blockPointer;
    }

    public void setBlockPointer(BlockPointer blockPointer) {
        this.blockPointer = blockPointer;
    }

    public long getInodeCount() {
        return inodeCount;
    }

    public void setInodeCount(long inodeCount) {
        this.inodeCount = inodeCount;
    }

    public long getBlockCountLow() {
        return blockCountLow;
    }

    public void setBlockCountLow(long blockCountLow) {
        this.blockCountLow = blockCountLow;
    }

    public long getReservedBlockCountLow() {
        return reservedBlockCountLow;
    }

    public void setReservedBlockCountLow(long reservedBlockCountLow) {
        this.reservedBlockCountLow = reservedBlockCountLow;
    }

    public long getFreeBlocksLow() {
        return freeBlockCountLow;
    }

    public void setFreeBlocksLow(long freeBlockCountLow) {
        this.freeBlockCountLow = freeBlockCountLow;
    }

    public long getFreeInodes() {
        return freeInodes;
    }

    public void setFreeInodes(long freeInodes) {
        this.freeInodes = freeInodes;
    }

    public long getFirstDataBlock() {
        return firstDataBlock;
    }

    public void setFirstDataBlock(long firstDataBlock) {
        this.firstDataBlock = firstDataBlock;
    }

    public long getLogBlockSize() {
        return logBlockSize;
    }

    public void setLogBlockSize(long logBlockSize) {
        this.logBlockSize = logBlockSize;
    }

    // Computed as 1024 shifted left by logBlockSize; for logBlockSize 2 the result is 1024 << 2 =
    // 4096.
    public long getBlockSize() {
        return EXT4_MIN_BLOCK_SIZE << (int) getLogBlockSize();
    }

    public long getLogFragSize() {
        return logFragSize;
    }

    public void setLogFragSize(long logFragSize) {
        this.logFragSize = logFragSize;
    }

    // Same scheme as getBlockSize with logFragSize as the shift: 0 gives 1024, 1 gives 2048.
    public long getFragSize() {
        return 1024 << (int) getLogFragSize();
    }

    public long getBlocksPerGroup() {
        return blocksPerGroup;
    }

    public void setBlocksPerGroup(long blocksPerGroup) {
        this.blocksPerGroup = blocksPerGroup;
    }

    public long getFragsPerGroup() {
        return fragsPerGroup;
    }

    public void setFragsPerGroup(long fragsPerGroup) {
        this.fragsPerGroup = fragsPerGroup;
    }

    public long getInodesPerGroup() {
        return inodesPerGroup;
    }

    public void setInodesPerGroup(long inodesPerGroup) {
        this.inodesPerGroup = inodesPerGroup;
    }

    public long getMountTime() {
        return mountTime;
    }

    public void setMountTime(long mountTime) {
        this.mountTime = mountTime;
    }

    public long getWriteTime() {
        return writeTime;
    }

    public void setWriteTime(long writeTime) {
        this.writeTime = writeTime;
    }

    public int getMountCount() {
        return mountCount;
    }

    public void setMountCount(int mountCount) {
        this.mountCount = mountCount;
    }

    public int getMaxMountCount() {
        return maxMountCount;
    }

    public void setMaxMountCount(int maxMountCount) {
        this.maxMountCount = maxMountCount;
    }

    public int getMagic() {
        return magic;
    }

    public void setMagic(int magic) {
        this.magic = magic;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getErrors() {
        return errors;
    }

    public void setErrors(int errors) {
        this.errors = errors;
    }

    public int getMinorRevLevel() {
        return minorRevLevel;
    }

    public void setMinorRevLevel(int minorRevLevel) {
        this.minorRevLevel = minorRevLevel;
    }

    public long getLastCheck() {
        return lastCheck;
    }

    public void setLastCheck(long lastCheck) {
        this.lastCheck = lastCheck;
    }

    public long getCheckInterval() {
        return checkInterval;
    }

    public void setCheckInterval(long checkInterval) {
        this.checkInterval = checkInterval;
    }

    public long getCreatorOS() {
        return creatorOS;
    }

    public void setCreatorOS(long creatorOS) {
        this.creatorOS = creatorOS;
    }

    public long getRevLevel() {
        return revLevel;
    }

    public void setRevLevel(long revLevel) {
        this.revLevel = revLevel;
    }

    public int getDefaultResUID() {
        return defaultResUID;
    }

    public void setDefaultResUID(int defaultResUID) {
        this.defaultResUID = defaultResUID;
    }

    public int getDefaultResGID() {
        return defaultResGID;
    }

    public void setDefaultResGID(int defaultResGID) {
        this.defaultResGID = defaultResGID;
    }

    public long getFirstInode() {
        return firstInode;
    }

    public void setFirstInode(long firstInode) {
        this.firstInode = firstInode;
    }

    // On a revision-0 record the stored inodeSize is ignored, since loadFromBuffer never reads it
    // there, and the fixed old-revision size from Ext4Inode is returned instead; otherwise the
    // value read at offset 88 is returned unchanged.
    public int getInodeSize() {
        if (revLevel == EXT4_GOOD_OLD_REV) {
            return Ext4Inode.EXT4_GOOD_OLD_INODE_SIZE;
        } else {
            return inodeSize;
        }
    }

    public void setInodeSize(int inodeSize) {
        this.inodeSize = inodeSize;
    }

    public int getGroupNumber() {
        return groupNumber;
    }

    public void setGroupNumber(int groupNumber) {
        this.groupNumber = groupNumber;
    }

    public long getFeatureCompat() {
        return featureCompat;
    }

    public void setFeatureCompat(long featureCompat) {
        this.featureCompat = featureCompat;
    }

    public long getFeatureInCompat() {
        return featureInCompat;
    }

    public void setFeatureInCompat(long featureInCompat) {
        this.featureInCompat = featureInCompat;
    }

    public long getFeatureROCompat() {
        return featureROCompat;
    }

    public void setFeatureROCompat(long featureROCompat) {
        this.featureROCompat = featureROCompat;
    }

    public byte[] getUniqueID() {
        return uniqueID;
    }

    public void setUniqueID(byte[] uniqueID) {
        this.uniqueID = uniqueID;
    }

    public byte[] getLabel() {
        return label;
    }

    public void setLabel(byte[] label) {
        this.label = label;
    }

    public byte[] getLastMountPoint() {
        return lastMountPoint;
    }

    public void setLastMountPoint(byte[] lastMountPoint) {
        this.lastMountPoint = lastMountPoint;
    }

    public long getAlgorithmUsageBitmap() {
        return algorithmUsageBitmap;
    }

    public void setAlgorithmUsageBitmap(long algorithmUsageBitmap) {
        this.algorithmUsageBitmap = algorithmUsageBitmap;
    }

    public byte getPreallocBlocks() {
        return preallocBlocks;
    }

    public void setPreallocBlocks(byte preallocBlocks) {
        this.preallocBlocks = preallocBlocks;
    }

    public byte getPreallocDirBlocks() {
        return preallocDirBlocks;
    }

    public void setPreallocDirBlocks(byte preallocDirBlocks) {
        this.preallocDirBlocks = preallocDirBlocks;
    }

    public byte[] getJournalUniqueID() {
        return journalUniqueID;
    }

    public void setJournalUniqueID(byte[] journalUniqueID) {
        this.journalUniqueID = journalUniqueID;
    }

    public long getJournalInode() {
        return journalInode;
    }

    public void setJournalInode(long journalInode) {
        this.journalInode = journalInode;
    }

    public long getJournalDev() {
        return journalDev;
    }

    public void setJournalDev(long journalDev) {
        this.journalDev = journalDev;
    }

    public long getLastOrphan() {
        return lastOrphan;
    }

    public void setLastOrphan(long lastOrphan) {
        this.lastOrphan = lastOrphan;
    }

    public int[] getHashSeed() {
        return hashSeed;
    }

    public void setHashSeed(int[] hashSeed) {
        this.hashSeed = hashSeed;
    }

    public byte getDefaultHashVersion() {
        return defaultHashVersion;
    }

    public void setDefaultHashVersion(byte defaultHashVersion) {
        this.defaultHashVersion = defaultHashVersion;
    }

    public byte getReservedCharPad() {
        return reservedCharPad;
    }

    public void setReservedCharPad(byte reservedCharPad) {
        this.reservedCharPad = reservedCharPad;
    }

    public int getReservedWordPad() {
        return reservedWordPad;
    }

    public void setReservedWordPad(int reservedWordPad) {
        this.reservedWordPad = reservedWordPad;
    }

    public long getDefaultMountOptions() {
        return defaultMountOptions;
    }

    public void setDefaultMountOptions(long defaultMountOptions) {
        this.defaultMountOptions = defaultMountOptions;
    }

    public long getFirstMetaBlockGroup() {
        return firstMetaBlockGroup;
    }

    public void setFirstMetaBlockGroup(long firstMetaBlockGroup) {
        this.firstMetaBlockGroup = firstMetaBlockGroup;
    }

    public long getFsCreateTime() {
        return fsCreateTime;
    }

    public void setFsCreateTime(long fsCreateTime) {
        this.fsCreateTime = fsCreateTime;
    }

    public long getBlockCountHigh() {
        return blockCountHigh;
    }

    public void setBlockCountHigh(long blockCountHigh) {
        this.blockCountHigh = blockCountHigh;
    }

    public long getReservedBlockCountHigh() {
        return reservedBlockCountHigh;
    }

    public void setReservedBlockCountHigh(long reservedBlockCountHigh) {
        this.reservedBlockCountHigh = reservedBlockCountHigh;
    }

    public long getFreeBlocksHigh() {
        return freeBlockCountHigh;
    }

    public void setFreeBlocksHigh(long freeBlockCountHigh) {
        this.freeBlockCountHigh = freeBlockCountHigh;
    }

    public int getMinExtraInodeSize() {
        return minExtraInodeSize;
    }

    public void setMinExtraInodeSize(int minExtraInodeSize) {
        this.minExtraInodeSize = minExtraInodeSize;
    }

    public int getWantExtraInodeSize() {
        return wantExtraInodeSize;
    }

    public void setWantExtraInodeSize(int wantExtraInodeSize) {
        this.wantExtraInodeSize = wantExtraInodeSize;
    }

    public long getFlags() {
        return flags;
    }

    public void setFlags(long flags) {
        this.flags = flags;
    }

    public int getRaidStride() {
        return raidStride;
    }

    public void setRaidStride(int raidStride) {
        this.raidStride = raidStride;
    }

    public int getMmpInterval() {
        return mmpInterval;
    }

    public void setMmpInterval(int mmpInterval) {
        this.mmpInterval = mmpInterval;
    }

    public long getMmpBlock() {
        return mmpBlock;
    }

    public void setMmpBlock(long mmpBlock) {
        this.mmpBlock = mmpBlock;
    }

    public long getRaidStripeWidth() {
        return raidStripeWidth;
    }

    public void setRaidStripeWidth(long raidStripeWidth) {
        this.raidStripeWidth = raidStripeWidth;
    }

    public int getLogGroupPerFlex() {
        return logGroupPerFlex;
    }

    public void setLogGroupPerFlex(int logGroupPerFlex) {
        this.logGroupPerFlex = logGroupPerFlex;
    }

    public long getKiloBytesWritten() {
        return kiloBytesWritten;
    }

    public void setKiloBytesWritten(long kiloBytesWritten) {
        this.kiloBytesWritten = kiloBytesWritten;
    }

    // Joins the halves as (high << 32) | low; with high 1 and low 5 the result is 4294967296 + 5 =
    // 4294967301. The OR equals that sum only while low is below 2^32.
    public long getBlockCount() {
        return (blockCountHigh << 32 | blockCountLow);
    }

    // Same joining as getBlockCount for the reserved counts read at offsets 8 and 340.
    public long getReservedBlockCount() {
        return (reservedBlockCountHigh << 32 | reservedBlockCountLow);
    }

    // Same joining for the free counts at offsets 12 and 344; a revision-0 load leaves the high
    // half untouched.
    public long getFreeBlockCount() {
        return (freeBlockCountHigh << 32 | freeBlockCountLow);
    }

    // Revision values stored in revLevel: 0 selects the fixed old layout and inode size, 1 enables
    // the extended region.
    public static final int EXT4_GOOD_OLD_REV = 0;

    public static final int EXT4_DYNAMIC_REV = 1;

    public static final int EXT4_GOOD_OLD_INODE_SIZE = 128;

    // Upper bound of the revision check in loadFromBuffer; raising it would accept revLevel values
    // above 1 while still parsing them with the revision-1 layout.
    public static final int EXT4_MAX_SUPPORTED_REV = EXT4_DYNAMIC_REV;

    // Compatible feature bits kept in featureCompat; loadFromBuffer does not test them, so a
    // record with any of them set is accepted.
    public static final int EXT4_FEATURE_COMPAT_DIR_PREALLOC = 0x1;

    public static final int EXT4_FEATURE_COMPAT_IMAGIC_INODES = 0x2;

    public static final int EXT4_FEATURE_COMPAT_HAS_JOURNAL = 0x4;

    public static final int EXT4_FEATURE_COMPAT_EXT_ATTR = 0x8;

    public static final int EXT4_FEATURE_COMPAT_RESIZE_INODE = 0x10;

    public static final int EXT4_FEATURE_COMPAT_DIR_INDEX = 0x20;

    // Read-only-compatible bits kept in featureROCompat; no check in loadFromBuffer depends on
    // them.
    public static final int EXT4_FEATURE_RO_COMPAT_SPARSE_SUPER = 0x1;

    public static final int EXT4_FEATURE_RO_COMPAT_LARGE_FILE = 0x2;

    public static final int EXT4_FEATURE_RO_COMPAT_BTREE_DIR = 0x4;

    public static final int EXT4_FEATURE_RO_COMPAT_HUGE_FILE = 0x8;

    public static final int EXT4_FEATURE_RO_COMPAT_GDT_CSUM = 0x10;

    public static final int EXT4_FEATURE_RO_COMPAT_DIR_NLINK = 0x20;

    public static final int EXT4_FEATURE_RO_COMPAT_EXTRA_ISIZE = 0x40;

    // Incompatible feature bits for featureInCompat; compression and META_BG get their own
    // rejection keys in loadFromBuffer.
    public static final int EXT4_FEATURE_INCOMPAT_COMPRESSION = 0x1;

    public static final int EXT4_FEATURE_INCOMPAT_FILETYPE = 0x2;

    public static final int EXT4_FEATURE_INCOMPAT_RECOVER = 0x4;

    public static final int EXT4_FEATURE_INCOMPAT_JOURNAL_DEV = 0x8;

    public static final int EXT4_FEATURE_INCOMPAT_META_BG = 0x10;

    public static final int EXT4_FEATURE_INCOMPAT_EXTENTS = 0x40;

    public static final int EXT4_FEATURE_INCOMPAT_64BIT = 0x80;

    public static final int EXT4_FEATURE_INCOMPAT_MMP = 0x100;

    public static final int EXT4_FEATURE_INCOMPAT_FLEX_BG = 0x200;

    // Accepted incompatible bits: 0x2 | 0x4 | 0x40 | 0x200 = 0x246. Bits such as 64BIT (0x80) and
    // MMP (0x100) fall outside it, so a record with them set is rejected.
    public static final int EXT4_FEATURE_INCOMPAT_SUPP = (EXT4_FEATURE_INCOMPAT_FILETYPE | EXT4_FEATURE_INCOMPAT_RECOVER
            | EXT4_FEATURE_INCOMPAT_EXTENTS | EXT4_FEATURE_INCOMPAT_FLEX_BG);

    // Expected value of the 16-bit magic field at offset 56.
    public static final int EXT4_SUPER_MAGIC = 0xEF53;

    // Base of the block-size shift in getBlockSize.
    public static final int EXT4_MIN_BLOCK_SIZE = 1024;

    public static final int EXT4_MAX_BLOCK_SIZE = 4096;

    // Decodes fields at fixed offsets from startingOffset through the static FsUtils readers, then
    // validates; because fields are assigned before validation, the object still holds the decoded
    // values after a failure.
    public void loadFromBuffer(byte[] buffer, int startingOffset) throws FsException {
        // Example: a 2048-byte buffer with startingOffset 1024 passes (1024 + 1024 = 2048), but
        // offset 1025 fails; thrown before the try block, so the caller gets this key rather than
        // the wrapper.
        if (buffer.length < (startingOffset + getDataSize())) {
            throw new FsException(INSUFFICIENT_BUFFER_TO_LOAD_SUPER_BLOCK);
        }


        int offset = startingOffset;
        setInodeCount(getU32(buffer, offset + 0));
        setBlockCountLow(getU32(buffer, offset + 4));
        setReservedBlockCountLow(getU32(buffer, offset + 8));
        setFreeBlocksLow(getU32(buffer, offset + 12));
        setFreeInodes(getU32(buffer, offset + 16));
        setFirstDataBlock(getU32(buffer, offset + 20));
        setLogBlockSize(getU32(buffer, offset + 24));
        setLogFragSize(getS32(buffer, offset + 28));
        setBlocksPerGroup(getU32(buffer, offset + 32));
        setFragsPerGroup(getU32(buffer, offset + 36));
        setInodesPerGroup(getU32(buffer, offset + 40));
        setMountTime(getU32(buffer, offset + 44));
        setWriteTime(getU32(buffer, offset + 48));
        setMountCount(getU16(buffer, offset + 52));
        setMaxMountCount(getS16(buffer, offset + 54));
        setMagic(getU16(buffer, offset + 56));
        setState(getU16(buffer, offset + 58));
        setErrors(getU16(buffer, offset + 60));
        setMinorRevLevel(getU16(buffer, offset + 62));
        setLastCheck(getU32(buffer, offset + 64));
        setCheckInterval(getU32(buffer, offset + 68));
        setCreatorOS(getU32(buffer, offset + 72));
        // revLevel must be assigned here, before the branch below reads it to decide whether the
        // extended region is decoded.
        setRevLevel(getU32(buffer, offset + 76));
        setDefaultResUID(getU16(buffer, offset + 80));
        setDefaultResGID(getU16(buffer, offset + 82));
        // unless revLevel is >=1, data below should be ignored
        if (revLevel >= EXT4_DYNAMIC_REV) {
            // For revision 0 none of these setters run, so the extended fields keep whatever
            // values the object already had, zero or null on a fresh instance.
            setFirstInode(getU32(buffer, offset + 84));
            setInodeSize(getU16(buffer, offset + 88));
            setGroupNumber(getU16(buffer, offset + 90));
            setFeatureCompat(getU32(buffer, offset + 92));
            setFeatureInCompat(getU32(buffer, offset + 96));
            setFeatureROCompat(getU32(buffer, offset + 100));
            // Each array is newly allocated, so an array handed out by an earlier getter call is
            // not overwritten by a later load.
            uniqueID = new byte[16];
            System.arraycopy(buffer, offset + 104, uniqueID, 0, 16);
            label = new byte[16];
            System.arraycopy(buffer, offset + 120, label, 0, 16);
            lastMountPoint = new byte[64];
            System.arraycopy(buffer, offset + 136, lastMountPoint, 0, 64);
            setAlgorithmUsageBitmap(getU32(buffer, offset + 200));
            // Raw bytes taken straight from the buffer with no unsigned conversion.
            setPreallocBlocks(buffer[offset + 204]);
            setPreallocDirBlocks(buffer[offset + 205]);
            journalUniqueID = new byte[16];
            System.arraycopy(buffer, offset + 208, journalUniqueID, 0, 16);
            setJournalInode(getU32(buffer, offset + 224));
            setJournalDev(getU32(buffer, offset + 228));
            setLastOrphan(getU32(buffer, offset + 232));
            //some skipping here
            setDefaultMountOptions(getU32(buffer, offset + 256));
            setFirstMetaBlockGroup(getU32(buffer, offset + 260));
            setFsCreateTime(getU32(buffer, offset + 264));

            // Reading jumps from 267 to 336 here; these high halves complete the 64-bit counts
            // built by getBlockCount, getReservedBlockCount and getFreeBlockCount.
            setBlockCountHigh(getU32(buffer, offset + 336));
            setReservedBlockCountHigh(getU32(buffer, offset + 340));
            setFreeBlocksHigh(getU32(buffer, offset + 344));
            setMinExtraInodeSize(getU16(buffer, offset + 348));
            setWantExtraInodeSize(getU16(buffer, offset + 350));
            setFlags(getU32(buffer, offset + 352));
            setRaidStride(getU16(buffer, offset + 356));
            setMmpInterval(getU16(buffer, offset + 358));
            // Eight-byte read covering 360 to 367; the next field starts at 368.
            setMmpBlock(getU64(buffer, offset + 360));
            setRaidStripeWidth(getU32(buffer, offset + 368));
            setLogGroupPerFlex(getU8(buffer, offset + 372));
            // 373-375 unused
            setKiloBytesWritten(getU64(buffer, offset + 376));
            // 384-399 unused
        }


        // Validation runs only after every field above is stored; any exception in this block is
        // wrapped into ERROR_PROCESSING_SUPERBLOCK with the original kept as cause.
        try {
            // verify that we are handling a supported superblock
            if (magic != EXT4_SUPER_MAGIC) {
                // Checked first, so a buffer pointing at the wrong place fails here before the
                // revision or feature tests.
                throw new FsException(INVALID_MAGIC);
            }
            if (revLevel < 0 || revLevel > EXT4_MAX_SUPPORTED_REV) {
                // Only revision 0 and 1 get past here, as EXT4_MAX_SUPPORTED_REV equals
                // EXT4_DYNAMIC_REV.
                throw new FsException(UNSUPPORTED_VERSION, revLevel);
            }
            if (revLevel >= EXT4_DYNAMIC_REV) {
                // Check the incompatible features and verify they are supported,
                // otherwise we don't want to go on.
                if ((featureInCompat & EXT4_FEATURE_INCOMPAT_COMPRESSION) != 0) {
                    // Feature bits are consulted only for revision 1 and above, because a
                    // revision-0 load never decodes them.
                    throw new FsException(COMPRESSION_NOT_SUPPORTED);
                }
                if ((featureInCompat & EXT4_FEATURE_INCOMPAT_META_BG) != 0) {
                    throw new FsException(META_BLOCK_NOT_SUPPORTED);
                }
                // Example: featureInCompat 0x2C2 (FLEX_BG, 64BIT, EXTENTS, FILETYPE) ANDed with
                // ~0x246 leaves 0x80, which is reported; 0x246 itself leaves 0 and passes.
                if ((featureInCompat & ~EXT4_FEATURE_INCOMPAT_SUPP) != 0) {
                    throw new FsException(UNSUPPORTED_FEATURES, featureInCompat & ~EXT4_FEATURE_INCOMPAT_SUPP);
                }
            }
        } catch (Exception e) {
            // The specific FsException, or any runtime exception raised above, becomes the cause;
            // callers that read only this exception's key see the general message, not the
            // specific one.
            FsException fsException = new FsException(ERROR_PROCESSING_SUPERBLOCK);
            fsException.initCause(e);
            throw fsException;
        }
    }
}
