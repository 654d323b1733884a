package com.dalralin.backup.server.fs.reiserfs;

import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.FsUtils;
import com.dalralin.backup.server.fs.SuperBlock;
import com.dalralin.backup.server.fs.io.BlockPointer;

import mazz.i18n.annotation.I18NMessage;

/**
 * from reiserfsprogs
 *
struct reiserfs_super_block
{
    u32 s_block_count;		// blocks count
    u32 s_free_blocks;		// free blocks count
    u32 s_root_block;		// root block number
    u32 s_journal_block;	// journal block number
    u32 s_journal_dev;		// journal device number  32 bit for back-compat
    u32 s_orig_journal_size;
    u32 s_journal_trans_max ;   //max number of blocks in a transaction.
    u32 s_journal_block_count ; // total size of the journal. can change over time
    u32 s_journal_max_batch  ;  //max number of blocks to batch into a trans
    u32 s_journal_max_commit_age ; //in seconds, how old can an async commit be
    u32 s_journal_max_trans_age ; // in seconds, how old can a transaction be
    u16 s_blocksize;		// block size
    u16 s_oid_maxsize;		// max size of object id array
    u16 s_oid_cursize;		// current size of object id array
    u16 s_umount_state;		// this is set to 1 when filesystem was umounted, to 2 - when not
    char s_magic_string[12];	// reiserfs magic string indicates that file system is reiserfs
    u32 s_hash_function_code;	// indicate, what hash function is being use to sort names in a directory
    u16 s_tree_height;		// height of disk tree
    u16 s_bmap_nr;		// amount of bitmap blocks needed to address each block of file system
    u16 s_version;		// this field is only reliable on filesystem with non-standard journal
    u16 s_reserved_for_journal;	// size in blocks of journal area on main device, we need to keep after making fs with non-standard journal
};
 */
public class ReiserSuperBlock implements SuperBlock{

	@I18NMessage("Insufficient buffer to load super-block")	
	public static final String	INSUFFICIENT_BUFFER_TO_LOAD_SUPERBLOCK = "Errors.Blockstore.insufficient-buffer-to-load-superblock";

	@I18NMessage("Invalid Reiserfs magic {0}")	
	public static final String 	INVALID_REISERFS_MAGIC = "Errors.Blockstore.invalid-reiserfs-magic";

	@I18NMessage("Unsupported reiserfs version {0}")	
	public static final String 	UNSUPPORTED_REISERFS_VERSION = "Errors.Blockstore.unsupported-reiserfs-version";

	@I18NMessage("Error processing superblock.")	
	public static final String 	ERROR_PROCESSING_SUPERBLOCK = "Errors.Blockstore.error-processing-superblock";
	
    /**
     * Fields mirror the struct above in order; inodeGen, flags, uniqueID and label come from bytes
     * past its end, at 76 onward.
     */
    protected long blockCount;			// blocks count
    protected long freeBlocks;			// free blocks count
    protected long rootBlock;			// root block number
    protected long journalBlock;		// journal block number
    protected long journalDev;			// journal device number  32 bit for back-compat
    protected long origJournalSize;
    protected long journalTransMax;    	//max number of blocks in a transaction.
    protected long journalBlockCount;	// total size of the journal. can change over time
    protected long journalMaxBatch;    	//max number of blocks to batch into a trans
    protected long journalCommitAge; 	//in seconds, how old can an async commit be
    protected long journalTransAge; 	// in seconds, how old can a transaction be
    protected int blockSize;				// block size
    protected int oldMaxSize;			// max size of object id array
    protected int currSize;				// current size of object id array
    protected int state;					// this is set to 1 when filesystem was umounted, to 2 - when not
    protected byte magic[];	// reiserfs magic string indicates that file system is reiserfs
    protected long hashFunc;	// indicate, what hash function is being use to sort names in a directory
    protected int treeHeight;			// height of disk tree
    protected int bitmapBlocks;			// amount of bitmap blocks needed to address each block of file system
    protected int version;				// this field is only reliable on filesystem with non-standard journal
    protected int reserved;
    protected long inodeGen;  /* Increases with each call to create/mkdir */
    protected long flags;     /* contains bits showing features, if any */
    protected byte[] uniqueID ;
    protected byte[] label ;
	/**
	 * Must be set before loadFromBuffer, which flips its byte order in place.
	 */
	private FsUtils fsUtils;
    
    private BlockPointer blockPointer;
    
	public void setFsUtils(FsUtils fsUtils) {
		this.fsUtils = fsUtils;
	}

	public FsUtils getFsUtils() {
		return fsUtils;
	}    
    
    
	public BlockPointer getBlockPointer() {
		return blockPointer;
	}
	public void setBlockPointer(BlockPointer blockPointer) {
		this.blockPointer = blockPointer;
	}
	/**
	 * open uses this as the length of the super block's pointer.
	 */
	public int getDataSize() {
		return 204;
	}

	public long getBlockCount() {
        return blockCount;
    }
    public void setBlockCount(long blockCount) {
        this.blockCount = blockCount;
    }
    public long getFreeBlocks() {
        return freeBlocks;
    }
    public void setFreeBlocks(long freeBlocks) {
        this.freeBlocks = freeBlocks;
    }
    public long getRootBlock() {
        return rootBlock;
    }
    public void setRootBlock(long rootBlock) {
        this.rootBlock = rootBlock;
    }
    public long getJournalBlock() {
        return journalBlock;
    }
    public void setJournalBlock(long journalBlock) {
        this.journalBlock = journalBlock;
    }
    public long getJournalDev() {
        return journalDev;
    }
    public void setJournalDev(long journalDev) {
        this.journalDev = journalDev;
    }
    public long getOrigJournalSize() {
        return origJournalSize;
    }
    public void setOrigJournalSize(long origJournalSize) {
        this.origJournalSize = origJournalSize;
    }
    public long getJournalTransMax() {
        return journalTransMax;
    }
    public void setJournalTransMax(long journalTransMax) {
        this.journalTransMax = journalTransMax;
    }
    public long getJournalBlockCount() {
        return journalBlockCount;
    }
    public void setJournalBlockCount(long journalBlockCount) {
        this.journalBlockCount = journalBlockCount;
    }
    public long getJournalMaxBatch() {
        return journalMaxBatch;
    }
    public void setJournalMaxBatch(long journalMaxBatch) {
        this.journalMaxBatch = journalMaxBatch;
    }
    public long getJournalCommitAge() {
        return journalCommitAge;
    }
    public void setJournalCommitAge(long journalCommitAge) {
        this.journalCommitAge = journalCommitAge;
    }
    public long getJournalTransAge() {
        return journalTransAge;
    }
    public void setJournalTransAge(long journalTransAge) {
        this.journalTransAge = journalTransAge;
    }
    public int getBlockSize() {
        return blockSize;
    }
    public void setBlockSize(int blockSize) {
        this.blockSize = blockSize;
    }
    public int getOldMaxSize() {
        return oldMaxSize;
    }
    public void setOldMaxSize(int oldMaxSize) {
        this.oldMaxSize = oldMaxSize;
    }
    public int getCurrSize() {
        return currSize;
    }
    public void setCurrSize(int currSize) {
        this.currSize = currSize;
    }
    public int getState() {
        return state;
    }
    public void setState(int state) {
        this.state = state;
    }
    public byte[] getMagic() {
        return magic;
    }
    public void setMagic(byte[] magic) {
        this.magic = magic;
    }
    public long getHashFunc() {
        return hashFunc;
    }
    public void setHashFunc(long hashFunc) {
        this.hashFunc = hashFunc;
    }
    public int getTreeHeight() {
        return treeHeight;
    }
    public void setTreeHeight(int treeHeight) {
        this.treeHeight = treeHeight;
    }
    public int getBitmapBlocks() {
        return bitmapBlocks;
    }
    public void setBitmapBlocks(int bitmapBlocks) {
        this.bitmapBlocks = bitmapBlocks;
    }
    public int getVersion() {
        return version;
    }
    public void setVersion(int version) {
        this.version = version;
    }
    public int getReserved() {
        return reserved;
    }
    public void setReserved(int reserved) {
        this.reserved = reserved;
    }
    public long getInodeGen() {
        return inodeGen;
    }
    public void setInodeGen(long inodeGen) {
        this.inodeGen = inodeGen;
    }
    public long getFlags() {
        return flags;
    }
    public void setFlags(long flags) {
        this.flags = flags;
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
    
	public void loadFromBuffer(byte[] buffer, int offset) throws FsException {
		// The last field read is the label at bytes 100 to 115, so 116 bytes past offset are
		// needed.
		if(buffer.length < offset+116){
			throw new FsException(INSUFFICIENT_BUFFER_TO_LOAD_SUPERBLOCK);
		}
		
		// Version must be 0 to 2, so a value above 255 means its bytes are swapped: version 2 read
		// the other way is 512. The flip comes before any field is read.
		if((FsUtils.getU16(buffer, offset+72)) > 255){
			/* Invert Endianness */
			fsUtils.setBigEndian(!fsUtils.isBigEndian()); 
		}
		
		
		// Offsets follow the struct above: eleven u32 fields at 0 to 40, four u16 at 44 to 50,
		// then the magic at 52.
		this.setBlockCount(FsUtils.getU32(buffer, offset+ 0));	
		this.setFreeBlocks(FsUtils.getU32(buffer, offset+4));		
		this.setRootBlock(FsUtils.getU32(buffer, offset+8));			
		this.setJournalBlock(FsUtils.getU32(buffer, offset+12));
		this.setJournalDev(FsUtils.getU32(buffer, offset+16));
		this.setOrigJournalSize(FsUtils.getU32(buffer, offset+20));
		this.setJournalTransMax(FsUtils.getU32(buffer, offset+24));
		this.setJournalBlockCount(FsUtils.getU32(buffer, offset+28));
		this.setJournalMaxBatch(FsUtils.getU32(buffer, offset+32));
		this.setJournalCommitAge(FsUtils.getU32(buffer, offset+36));
		this.setJournalTransAge(FsUtils.getU32(buffer, offset+40));
		this.setBlockSize(FsUtils.getU16(buffer, offset+44));
		this.setOldMaxSize(FsUtils.getU16(buffer, offset+46));
		this.setCurrSize(FsUtils.getU16(buffer, offset+48));
		this.setState(FsUtils.getU16(buffer, offset+50));
		// Fresh arrays keep these fields from sharing the caller's buffer.
		this.magic = new byte[12];
		System.arraycopy(buffer, offset+52, magic, 0, 12);
		this.setHashFunc(FsUtils.getU32(buffer, offset+64));		
		this.setTreeHeight(FsUtils.getU16(buffer, offset+68));
		this.setBitmapBlocks(FsUtils.getU16(buffer, offset+70));
		this.setVersion(FsUtils.getU16(buffer, offset+72));
		this.setReserved(FsUtils.getU16(buffer, offset+74));
		this.setInodeGen(FsUtils.getU32(buffer, offset+76));
		this.setFlags(FsUtils.getU32(buffer, offset+80));
		this.uniqueID = new byte[16];
		System.arraycopy(buffer, offset+84, uniqueID, 0, 16);
		this.label = new byte[16];
		System.arraycopy(buffer, offset+100, label, 0, 16);

		
		// Every failure below, including the magic and version errors, reaches the caller as
		// ERROR_PROCESSING_SUPERBLOCK with the specific error as its cause.
		try{
			/*
			 * Check reiser magic
			 */
            String reiserMagic = new String(magic, "ISO-8859-1");
            // startsWith lets the 12-byte field carry padding after any of the three accepted
            // magics.
            if ( !(reiserMagic.startsWith("ReIsErFs") || reiserMagic.startsWith("ReIsEr2Fs") || reiserMagic.startsWith("ReIsEr3Fs")))
                throw new FsException(INVALID_REISERFS_MAGIC, reiserMagic);
            
            /*
             * Check reiser version
             */
            if(version > 2 || version < 0 ){
            	throw new FsException(UNSUPPORTED_REISERFS_VERSION, version);
            }

            /*
             * Check block size
             */
            if(blockSize <= 0){
            	// open divides 64 KiB by the block size, so zero has to be rejected here.
            	throw new FsException(ERROR_PROCESSING_SUPERBLOCK);
            }
			
		}catch(Exception ex){
			FsException e = new FsException(ERROR_PROCESSING_SUPERBLOCK);
			e.initCause(ex);
			throw e;
		}		
	}
	
}
