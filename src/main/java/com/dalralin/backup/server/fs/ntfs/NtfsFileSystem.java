/*
 * Reads an NTFS volume through a block reader and exposes its records as inodes, files and
 * directories. open reads the boot sector into a NtfsSuperBlock using 1024-byte blocks, then
 * switches the reader to the volume's block size. Next it builds a stream over the whole MFT from
 * record 0, and last it loads $Secure for ACLs. getInode seeks into that MFT stream by record
 * number. getObject turns an inode into a file or directory according to its mode bits. open must
 * run first, because every other method reads the fields it sets.
 */
package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.BaseFileSystem;
import com.dalralin.backup.server.fs.BlockBitmap;
import com.dalralin.backup.server.fs.DataStream;
import com.dalralin.backup.server.fs.Directory;
import com.dalralin.backup.server.fs.File;
import com.dalralin.backup.server.fs.FileSystem;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.FsObject;
import com.dalralin.backup.server.fs.FsUtils;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.InodePtr;
import com.dalralin.backup.server.fs.SuperBlock;
import com.dalralin.backup.server.fs.io.BlockPointer;
import com.dalralin.backup.server.fs.io.FSBlockReader;
import com.dalralin.backup.server.fs.io.RandomAccessBPInputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

public class NtfsFileSystem extends BaseFileSystem implements FileSystem{
    private static final Logger logger = LoggerFactory.getLogger(NtfsFileSystem.class);

    @I18NMessage("Invalid inode pointer string ''{0}''")
    public static final String INVALID_INODE_POINTER_STRING = "Errors.fs.invalid-inode-pointer-string";

    @I18NMessage("Failed to load $Secure (ACLs)")
    public static final String ERROR_LOADING_SECURE = "Errors.fs.error-loading-secure";
    private FSBlockReader blockReader;

    private NtfsSuperBlock sb;
    private FsUtils fsUtils;
    private NtfsSecureFile secureFile;
    private RandomAccessBPInputStream mftStream;

    private static final int NTFS_MFT_INO = 0;
    private static final int NTFS_ROOT_INO = 5;
    private static final int NTFS_BITMAP_INO = 6;

    @Override
    public SuperBlock open(FSBlockReader blockReader) throws FsException, IOException{
        BlockPointer sb_block_pointer = new BlockPointer();

        this.blockReader = blockReader;
        // The real cluster size is not known yet, so 1024-byte blocks let block 0 cover the start
        // of the volume, where the boot sector is read from.
        blockReader.setBlockSize(0x400);
        this.fsUtils = new FsUtils();
        this.fsUtils.setBigEndian(false);

        sb = new NtfsSuperBlock();
        sb.setFsUtils(this.fsUtils);

        sb.loadFromBuffer(blockReader.getBlock(0), 0);

        // Byte 1024 is expressed in superblock block units: with 4096-byte blocks this is block 0
        // at offset 1024, and with 512-byte blocks it is block 2 at offset 0.
        sb_block_pointer.setBlockNum((1024) / sb.getBlockSize());
        sb_block_pointer.setOffset((1024) % sb.getBlockSize());
        sb_block_pointer.setLength(sb.getDataSize());
        sb_block_pointer.setBlockSize(sb.getBlockSize());
        sb.setBlockPointer(sb_block_pointer);

        // From here on, block numbers given to the reader count in the volume's block size, which
        // bootstrapMft relies on when it uses the MFT cluster number as a block number.
        blockReader.setBlockSize(sb.getBlockSize());

        // bootstrapMft sets mftStream, and getInode and getInodePointers read through it, so it
        // must run before anything looks up records.
        bootstrapMft();

        loadSecure();

        return sb;
    }

    @Override
    public void close() throws IOException{
        super.close();
        this.blockReader.close();
    }

    public FSBlockReader getBlockReader(){
        return this.blockReader;
    }

    public FsUtils getFsUtils(){
        return this.fsUtils;
    }

    public InodePtr getRootDir(){
        return new NtfsInodePtr(NTFS_ROOT_INO);
    }

    /**
     * Reads record 6 as a regular file and wraps its data in a bitmap sized by clusters. For
     * example, 1,000,000 sectors at 8 per cluster gives 125,000 clusters; integer division drops
     * any partial cluster.
     */
    public BlockBitmap getBlockBitmap() throws FsException, IOException{
        Inode inode = getInode(new NtfsInodePtr(NTFS_BITMAP_INO));

        File bitmapFile = (File) getObject(inode);

        RandomAccessBPInputStream bitmapFileInputStream = (RandomAccessBPInputStream) bitmapFile.getData();

        return new NtfsBlockBitmap(bitmapFileInputStream, sb.getNumberOfSectors() / sb.getSectorsPerCluster());
    }

    /**
     * Record 0 cannot be found through mftStream, because that stream does not exist yet. So it is
     * read straight from the MFT's first cluster, and its unnamed $DATA attribute then becomes the
     * stream over every MFT record.
     */
    private void bootstrapMft() throws FsException, IOException{
        List blockPointerList = new ArrayList();
        BlockPointer blockPointer = new BlockPointer();

        blockPointer.setBlockNum(this.sb.getMftCluster());
        // Only the first 1024 bytes are mapped, which is enough to hold record 0.
        blockPointer.setLength(1024);
        blockPointer.setOffset(0);
        blockPointer.setBlockSize(this.sb.getBlockSize());

        blockPointerList.add(blockPointer);

        RandomAccessBPInputStream in = null;
        in = new RandomAccessBPInputStream(this.blockReader, blockPointerList);

        NtfsMFTRecord mftRecord = new NtfsMFTRecord(this.sb, this.blockReader, NTFS_MFT_INO);

        mftRecord.setFsUtils(this.fsUtils);
        mftRecord.loadFromStream(in);
        // 128 is the $DATA attribute type
        mftRecord.processAttributeList(mftRecord.getAttribute(NtfsAttribute.DATA, "").getData());

        // This unnamed $DATA stream spans the whole MFT; getInode seeks inside it for every later
        // record.
        this.mftStream = mftRecord.getAttribute(NtfsAttribute.DATA, "").getData();
    }

    /**
     * Catches every Throwable so that a damaged $Secure does not make open fail. In that case
     * secureFile stays null, isSecureLoaded reports false, and inodes are built with a null secure
     * file.
     */
    private void loadSecure(){
        try{
            this.secureFile = new NtfsSecureFile(512);
            this.secureFile.loadFromFileSystem(this);
        }catch(Throwable e){
            logger.error(e, ERROR_LOADING_SECURE);
            this.secureFile = null;
        }
    }

    public boolean isSecureLoaded(){
        return this.secureFile != null;
    }

    public NtfsSecureFile getSecureFile(){
        return this.secureFile;
    }

    public Inode getInode(InodePtr inode_ptr) throws FsException, IOException{
        // Record number -1 asks for a deleted-file inode. It is built from an empty record that is
        // not read from disk and has no block reader.
        if(((NtfsInodePtr)inode_ptr).getNumber() == -1L){
            return new NtfsDeletedFileInode(new NtfsMFTRecord(this.sb, null, -1L), this.secureFile);
        }
        RandomAccessBPInputStream in = new RandomAccessBPInputStream(this.mftStream);
        NtfsMFTRecord mftRecord = new NtfsMFTRecord(this.sb, this.blockReader, ((NtfsInodePtr)inode_ptr).getNumber());

        mftRecord.setFsUtils(this.fsUtils);
        // The record's offset is its number times the record size; with 1024-byte records, record
        // 5 starts at byte 5120.
        in.seek(mftRecord.getDataSize() * ((NtfsInodePtr)inode_ptr).getNumber());
        mftRecord.loadFromStream(in);
        mftRecord.processAttributeList(in);

        return new NtfsInode(mftRecord, this.secureFile);
    }

    public File createNtfsFile(NtfsInode inode){
        return new NtfsFile(inode.getMftRecord());
    }

    public Directory createNtfsDirectory(NtfsInode inode) throws FsException, IOException{
        Directory directory = new NtfsDirectory(inode.getMftRecord());
        // Only the root directory (record 5) is trimmed: each name in entriesToCleanFromRoot is
        // removed from its pointer map. Names that are absent are ignored by Map.remove.
        if (inode.getMftRecord().mftEntry == NTFS_ROOT_INO && this.entriesToCleanFromRoot != null) {
            for (String entryToRemove : this.entriesToCleanFromRoot) {
                directory.getInodePtrMap().remove(entryToRemove);
            }
        }

        return directory;
    }

    public InodePtr createInodePtr(String inode_ptr_string) throws FsException, IOException{
        try{
            // Only a decimal long is accepted. For example, "5" gives record 5, while "abc" or
            // null throws a parse error, which is rethrown as FsException with the input string
            // and the original cause.
            return new NtfsInodePtr(Long.parseLong(inode_ptr_string));
        }catch(Exception e){
            FsException fex = new FsException(INVALID_INODE_POINTER_STRING, new Object[]{inode_ptr_string});
            fex.initCause(e);
            throw fex;
        }
    }

    public Iterator<? extends InodePtr> getInodePointers(){
        NtfsMFTRecord mftRecord = new NtfsMFTRecord(this.sb, null, NTFS_MFT_INO);

        // The record count is the MFT size divided by the record size; for example, 262,144 bytes
        // at 1024 per record gives 256 pointers. The record here is built only to ask its size.
        return new NtfsInodeIterator(this.mftStream.getSize() / mftRecord.getDataSize());
    }

    public List<DataStream> getStreams(Inode inode) throws FsException, IOException{
        NtfsMFTRecord mftRecord = ((NtfsInode)inode).getMftRecord();

        Map attributeMap = mftRecord.getAttributeMap();

        List streams = new ArrayList();
        // Each attribute of the record becomes one stream, in the map's iteration order.
        streams.addAll(attributeMap.values());

        return streams;
    }

    public FsObject getObject(Inode inode) throws FsException, IOException{
        // Only the file and directory types are handled; any other masked mode throws FsException
        // carrying that mode value.
        int mode = inode.getMode() & Inode.FILETYPE_MASK;

        switch (mode){
            case Inode.FILE_MODE:
                return createNtfsFile((NtfsInode) inode);
            case Inode.DIRECTORY_MODE:
                return createNtfsDirectory((NtfsInode)inode);
        }

        throw new FsException("Unsupported file type " + mode);
    }

    public InodePtr getInodePtr(long inodePointer){
        return new NtfsInodePtr(inodePointer);
    }
}
