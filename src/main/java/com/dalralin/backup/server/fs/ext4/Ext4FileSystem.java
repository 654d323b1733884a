/*
 * Reads an ext4 volume through an FSBlockReader and turns its inodes into file-system objects.
 * open must run before any other method, because it reads and checks the superblock, switches the
 * reader to the volume's block size and stores the superblock, reader and FsUtils that the other
 * methods use. getInode finds an inode's group and slot, reads that group's descriptor to locate
 * the inode table, and decodes the record. getObject then uses the mode to choose the object type,
 * and regular data is mapped either by extents or by direct and indirect block lists.
 */
package com.dalralin.backup.server.fs.ext4;

import com.dalralin.backup.server.fs.BaseFileSystem;
import com.dalralin.backup.server.fs.BlockBitmap;
import com.dalralin.backup.server.fs.DataStream;
import com.dalralin.backup.server.fs.Device;
import com.dalralin.backup.server.fs.Directory;
import com.dalralin.backup.server.fs.File;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.FsObject;
import com.dalralin.backup.server.fs.FsUtils;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.InodePtr;
import com.dalralin.backup.server.fs.SuperBlock;
import com.dalralin.backup.server.fs.SymLink;
import com.dalralin.backup.server.fs.io.BlockPointer;
import com.dalralin.backup.server.fs.io.FSBlockReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mazz.i18n.annotation.I18NMessage;

public class Ext4FileSystem extends BaseFileSystem {
	@I18NMessage("Invalid inode pointer string -- {0}")
	static public final String INVALID_INODE_POINTER_STRING = "Errors.Blockstore.invalid-inode-pointer-string";
	@I18NMessage("Unsupported file type {0}")
	static public final String UNSUPPORTED_FILE_TYPE = "Errors.Blockstore.unsupported-file-type";
	private FSBlockReader blockReader;
	private Ext4SuperBlock sb;
	private FsUtils fsUtils;
	private BlockBitmap blockBitmap;

	public SuperBlock open(FSBlockReader blockReader) throws FsException,
			IOException {
		BlockPointer bp = new BlockPointer();

		this.blockReader = blockReader;
		// The superblock starts at byte 1024, so with a temporary 1024-byte block size it is
		// always block 1, whatever the volume's own block size is.
		blockReader.setBlockSize(1024);

		fsUtils = new FsUtils();
		fsUtils.setBigEndian(false);

		sb = new Ext4SuperBlock();
		sb.setFsUtils(fsUtils);
		sb.loadFromBuffer(blockReader.getBlock(1), 0);

		long sbBlockSize = sb.getBlockSize();
		long sbInodeSize = sb.getInodeSize();
		// Rejects values that later arithmetic depends on. A positive inodes-per-group count
		// avoids division by zero in getInode, a block size no larger than Integer.MAX_VALUE
		// survives the int casts, and an inode size of at least 128 and no more than a block gives
		// at least one inode per block.
		if (sbBlockSize < Ext4SuperBlock.EXT4_MIN_BLOCK_SIZE || sbBlockSize > Integer.MAX_VALUE
				|| sb.getInodesPerGroup() <= 0
				|| sbInodeSize < Ext4Inode.EXT4_GOOD_OLD_INODE_SIZE
				|| sbInodeSize > sbBlockSize
				|| (sbInodeSize & (sbInodeSize - 1)) != 0)
			throw new IOException("Invalid ext4 superblock");

		// Byte 1024 expressed in real blocks: with 4096-byte blocks this is block 0 at offset
		// 1024, and with 1024-byte blocks it is block 1 at offset 0.
		bp.setBlockNum((int) (1024 / sb.getBlockSize()));
		bp.setOffset((int) (1024 % sb.getBlockSize()));
		bp.setLength(sb.getDataSize());
		bp.setBlockSize((int) sb.getBlockSize());
		sb.setBlockPointer(bp);

		// From here on, getBlock numbers are file-system blocks, and the bitmap below is built to
		// read with this size.
		blockReader.setBlockSize((int) sb.getBlockSize());

		blockBitmap = new Ext4BlockBitmap(this, sb, blockReader);

		return sb;
	}

	public void close() throws IOException {
		super.close();
		blockReader.close();
	}

	public FSBlockReader getBlockReader() {
		return blockReader;
	}

	public FsUtils getFsUtils() {
		return fsUtils;
	}

	public InodePtr getRootDir() {
		return new Ext4InodePtr(EXT4_ROOT_INO);
	}

	public BlockBitmap getBlockBitmap() {
		return blockBitmap;
	}

	public static final long EXT4_BAD_INO = 1;
	public static final long EXT4_ROOT_INO = 2;

	/**
	 * Inode numbers start at 1, so number 0 yields null. Example: with 8192 inodes per group,
	 * inode 2 is group 0, index 1; with 4096-byte blocks and 256-byte inodes there are 16 per
	 * block, so it lies in the table's first block at byte offset 256.
	 */
	public Inode getInode(InodePtr ptr) throws FsException, IOException {
		long inodeNum = ((Ext4InodePtr) ptr).getNumber() - 1;
		if (inodeNum < 0)
			return null;

		long inodesPerGroup = sb.getInodesPerGroup();
		long group = inodeNum / inodesPerGroup;
		long index = inodeNum % inodesPerGroup;

		GroupDesc gd = getGroupDescriptor((int) group);
		long iOff = gd.getInodeTable();
		long inodesPerBlock = sb.getBlockSize() / sb.getInodeSize();
		long blockNum = iOff + (index / inodesPerBlock);
		long offset = index % inodesPerBlock;

		byte[] block = blockReader.getBlock(blockNum);
		Ext4Inode ino = new Ext4Inode((int) sb.getInodeSize());
		ino.loadFromBuffer(block, (int) (offset * sb.getInodeSize()));
		return ino;
	}

	public GroupDesc getGroupDescriptor(long group) throws FsException,
			IOException {
		// The descriptor table starts in the block after the superblock: block 2 when blocks are
		// 1024 bytes, otherwise block 1.
		int gdOff = sb.getBlockSize() == 1024 ? 2 : 1; // Block group
		GroupDesc gd = new GroupDesc();
		int gdSize = gd.getDataSize();
		int gdPerBlock = (int) sb.getBlockSize() / gdSize;
		// Example: if descriptors were 32 bytes and blocks 4096 bytes, 128 would fit per block, so
		// group 130 would land in block 1 + 1 = 2 at offset 2 * 32 = 64.
		int block = (int) (group / gdPerBlock) + gdOff;
		int offset = (int) (group % gdPerBlock) * gdSize;
		byte[] data = blockReader.getBlock(block);
		gd.loadFromBuffer(data, offset);
		return gd;
	}

	/**
	 * With the extents flag set, the raw i_block bytes go to the extent parser. Otherwise the file
	 * is mapped from up to twelve direct blocks and then the single, double and triple indirect
	 * trees, each step taken only while bytes of the size remain unassigned.
	 */
	public File createExt4File(Ext4Inode ino) throws IOException, FsException {
		long fSize = ino.getSize();

		if ((ino.getFlags() & Ext4Inode.EXT4_EXTENTS_FL) != 0) {
			Ext4ExtentFile efile = new Ext4ExtentFile(sb, fSize, blockReader);
			efile.addExtentData(ino.getBlockData());
			return efile;
		} else {
			Ext4IndirectBlockFile ibfile = new Ext4IndirectBlockFile(sb, fSize,
					blockReader);

			for (int i = 0; i < Ext4Inode.EXT4_NDIR_BLOCKS
					&& ibfile.getSizeRemaining() > 0; i++) {
				long blockNum = ino.getDirectBlock(i);
				ibfile.addDirectBlock(blockNum);
			}

			long ib = ino.getIndirectBlock();
			if (ibfile.getSizeRemaining() > 0)
				ibfile.addIndirectBlock(ib, 1);

			ib = ino.getDoubleIndirectBlock();
			if (ibfile.getSizeRemaining() > 0)
				ibfile.addIndirectBlock(ib, 2);

			ib = ino.getTripleIndirectBlock();
			if (ibfile.getSizeRemaining() > 0)
				ibfile.addIndirectBlock(ib, 3);

			return ibfile;
		}
	}

	public Directory createExt4Directory(Ext4Inode ino) throws FsException,
			IOException {
		return new Ext4Directory(createExt4File(ino));
	}

	public Device createExt4Device(Ext4Inode ino) {
		return new Ext4Device(ino);
	}

	public SymLink createExt4SymLink(Ext4Inode ino) throws FsException,
			IOException {
		long secToBlock = 0;
		// getBlocks counts 512-byte sectors, so an external attribute block is subtracted as block
		// size >> 9 sectors, for example 8 for 4096-byte blocks.
		if (ino.fileACL != 0) {
			secToBlock = sb.getBlockSize() >> 9;
		}

		// no data blocks besides the ACL block: the target is stored in the inode
		if (ino.getBlocks() - secToBlock == 0)
			return new Ext4FastSymLink(ino);

		return new Ext4SlowSymLink(createExt4File(ino));
	}

	public InodePtr createInodePtr(String str) throws FsException, IOException {
		try {
			// Any parse failure, such as a non-numeric string, becomes an FsException that keeps
			// the original exception as its cause.
			return new Ext4InodePtr(Long.parseLong(str));
		} catch (Exception e) {
			FsException ex = new FsException(INVALID_INODE_POINTER_STRING, str);
			ex.initCause(e);
			throw ex;
		}
	}

	public Iterator<? extends InodePtr> getInodePointers() {
		// Yields every number up to the superblock's inode count, whether or not that inode is in
		// use.
		return new Ext4InodeIterator(sb);
	}

	public List<DataStream> getStreams(Inode ino) throws FsException,
			IOException {
		// The list holds at most one entry, the inode's object itself when it is a DataStream; any
		// other type gives an empty list.
		List<DataStream> list = new ArrayList<DataStream>();

		FsObject obj = getObject(ino);
		if (obj instanceof DataStream) {
			list.add((DataStream) obj);
		}
		return list;
	}

	public FsObject getObject(Inode ino) throws FsException, IOException {
		// Only the file-type bits of the mode choose the object, and an unknown type throws. The
		// casts require an Ext4Inode.
		int type = ino.getMode() & Inode.FILETYPE_MASK;
		switch (type) {
		case Inode.FIFO_MODE:
			return new Ext4Fifo();

		case Inode.DIRECTORY_MODE:
			return createExt4Directory((Ext4Inode) ino);

		case Inode.SYMLINK_MODE:
			return createExt4SymLink((Ext4Inode) ino);

		case Inode.FILE_MODE:
			return createExt4File((Ext4Inode) ino);

		case Inode.BLOCKDEV_MODE:
		case Inode.CHARDEV_MODE:
			return createExt4Device((Ext4Inode) ino);

		case Inode.SOCKET_MODE:
			return new Ext4Socket();

		default:
			throw new FsException(UNSUPPORTED_FILE_TYPE, type);
		}
	}

	@Override
	public InodePtr getInodePtr(long inodeNum) {
		return new Ext4InodePtr(inodeNum);
	}
}
