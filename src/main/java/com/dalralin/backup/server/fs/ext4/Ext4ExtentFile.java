/*
 * Turns a file's ext4 extent tree into an ordered list of block pointers that getData streams
 * through the block reader. addExtentData parses a node, recursing into child blocks for index
 * nodes, and passes each leaf extent to addExtent. addExtent requires rising logical blocks and
 * inserts hole pointers for gaps. sizeRemaining caps the total bytes at the file size, and getData
 * pads any remainder with a trailing hole, so all extents must be added before getData is called.
 */
package com.dalralin.backup.server.fs.ext4;

import com.dalralin.backup.server.fs.File;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.io.BlockPointer;
import com.dalralin.backup.server.fs.io.BlockPointerInputStream;
import com.dalralin.backup.server.fs.io.FSBlockReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mazz.i18n.annotation.I18NMessage;

/**
 * the File object that handles the data coming the extents (main and index extents, if the extent
 * tree is more than 1 deep).
 */
public class Ext4ExtentFile implements File {
	@I18NMessage("File contains non-incrementing logical block numbers in extent entries (min {0}, was {1})")
	public final static String UNEXPECTED_LOGICAL_BLOCK = "Errors.FS.unexpected-logical-block";

	protected List<BlockPointer> blkPointerList;
	protected Ext4SuperBlock sb;
	protected long size, sizeRemaining;
	/**
	 * Next logical block expected; an extent starting below it is rejected, one starting above it
	 * leaves a hole.
	 */
	protected long minExpectedLogicalBlock;
	protected FSBlockReader reader;
	protected List<BlockPointer> slackList = new ArrayList<BlockPointer>();

	public Ext4ExtentFile(Ext4SuperBlock sb, long size, FSBlockReader reader) {
		blkPointerList = new ArrayList<BlockPointer>();
		this.size = size;
		this.reader = reader;
		this.sb = sb;
		this.sizeRemaining = size;
	}

	public void addExtent(long logBlk, long phyBlk, int count) throws FsException {
		if (logBlk < minExpectedLogicalBlock) {
			throw new FsException(UNEXPECTED_LOGICAL_BLOCK, minExpectedLogicalBlock, logBlk);
		}

		int blkSize = (int) this.sb.getBlockSize();

		// sparse file handling
		if (logBlk > minExpectedLogicalBlock) {
			BlockPointer e = new BlockPointer();
			e.setBlockNum(phyBlk);
			e.setOffset(0);
			e.setLength(Math.min((logBlk - minExpectedLogicalBlock) * blkSize, sizeRemaining));
			// Block size 0 marks a pointer with no backing blocks, the same marker addExtentData
			// sets for unwritten extents.
			e.setBlockSize(0);
			blkPointerList.add(e);
			sizeRemaining -= e.getLength();
		}

		int length = blkSize * count;

		// Clipping stops the last extent at the file size, e.g. 3 blocks of 4096 in a 10000-byte
		// file yield 10000 bytes.
		if (sizeRemaining < length) {
			length = (int) sizeRemaining;
		}

		BlockPointer e = new BlockPointer();
		e.setBlockNum(phyBlk);
		e.setOffset(0);
		e.setLength(length);
		e.setBlockSize(blkSize);
		blkPointerList.add(e);
		sizeRemaining -= length;
		minExpectedLogicalBlock = logBlk + count;
	}

	public void addExtentData(byte[] buf) throws FsException, IOException {
		Ext4ExtentHeader eh = new Ext4ExtentHeader();
		eh.loadFromBuffer(buf, 0);

		if (eh.getDepth() == 0) {
			// leaf node
			for (int i = 0; i < eh.getEntries(); i++) {
				Ext4Extent ext = new Ext4Extent();
				ext.loadFromBuffer(buf, eh.getDataSize() + (i * ext.getDataSize()));
				addExtent(ext.getBlock(), ext.getStart(), ext.getLength());
				if (ext.isUnwritten())
					blkPointerList.get(blkPointerList.size() - 1).setBlockSize(0);
			}
		} else {
			// index node
			for (int i = 0; i < eh.getEntries(); i++) {
				Ext4ExtentIndex idx = new Ext4ExtentIndex();
				// Index entries follow the 12-byte header, and the stride uses the header size,
				// which equals the 12-byte index entry size.
				idx.loadFromBuffer(buf, eh.getDataSize() + i * eh.getDataSize());

				if (idx.getBlock() < minExpectedLogicalBlock) {
					throw new FsException(UNEXPECTED_LOGICAL_BLOCK, minExpectedLogicalBlock, idx.getBlock());
				}

				byte[] indexBlock = reader.getBlock(idx.getLeaf());
				addExtentData(indexBlock);
			}
		}
	}

	public BlockPointerInputStream getData() {
		// a hole at the end of a sparse file has no extent
		if (sizeRemaining > 0) {
			BlockPointer e = new BlockPointer();
			e.setLength(sizeRemaining);
			blkPointerList.add(e);
			sizeRemaining = 0;
		}
		return new BlockPointerInputStream(reader, blkPointerList);
	}

	@Override
	public BlockPointerInputStream getSlack() {
		return new BlockPointerInputStream(reader, slackList);
	}

	public long getSizeRemaining() {
		return sizeRemaining;
	}
}
