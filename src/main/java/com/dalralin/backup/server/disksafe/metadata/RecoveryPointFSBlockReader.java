package com.dalralin.backup.server.disksafe.metadata;

import com.dalralin.backup.server.disksafe.blockstore.BlockStore3;
import com.dalralin.backup.server.disksafe.blockstore.BlockStoreException;
import com.dalralin.backup.server.disksafe.blockstore.BlockStoreId;
import com.dalralin.backup.server.disksafe.blockstore.BlockStoreManager;
import com.dalralin.backup.server.disksafe.blockstore.CompressionType;
import com.dalralin.backup.server.disksafe.blockstore.IncrementalBlock;
import com.dalralin.backup.server.disksafe.blockstore.RecoveryPointReader;
import com.dalralin.backup.server.fs.io.BlockCache;
import com.dalralin.backup.server.fs.io.FSBlockReader;

import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Reads a device's blocks as a recovery point of its block store holds them,
 * in the block size its file system asks for. ZLIB blocks are inflated and a
 * block never written reads as zeros. QUICKLZ blocks have no decoder here:
 * reading one fails.
 * <p>
 * While its recovery point is open the reader reads through the point's open
 * reader; once {@linkplain #detach() detached} it opens the block store for
 * each block it reads, so the objects of a closed point stay readable.
 */
public class RecoveryPointFSBlockReader implements FSBlockReader {
	private static final int CACHE_SIZE = 1048576; // 1MB

	private final BlockStoreId bsID;
	private final long rpid;
	private final int storeBlockSize;
	private RecoveryPointReader reader;
	private int blockSize;
	private BlockCache cache;

	public RecoveryPointFSBlockReader(BlockStoreId bsID, long rpid, RecoveryPointReader reader) {
		this.bsID = bsID;
		this.rpid = rpid;
		this.reader = reader;
		this.storeBlockSize = reader.getBlockSize();
		this.blockSize = storeBlockSize;
		this.cache = new BlockCache(blockSize, CACHE_SIZE);
	}

	/**
	 * Stops reading through the recovery point's reader, which is about to
	 * be closed.
	 */
	public synchronized void detach() {
		reader = null;
	}

	@Override
	public int getBlockSize() {
		return blockSize;
	}

	@Override
	public synchronized void setBlockSize(int size) {
		cache.clearCache(size);
		this.blockSize = size;
	}

	@Override
	public synchronized byte[] getBlock(long blockNum) throws IOException {
		byte[] block = (byte[]) cache.getBlockFromCache(blockNum);
		if (block != null) {
			return block;
		}
		block = new byte[blockSize];
		long offset = blockNum * blockSize;
		int done = 0;
		while (done < blockSize) {
			long storeBlock = (offset + done) / storeBlockSize;
			int inBlock = (int) ((offset + done) % storeBlockSize);
			int n = Math.min(storeBlockSize - inBlock, blockSize - done);
			byte[] data = readStoreBlock(storeBlock);
			System.arraycopy(data, inBlock, block, done, n);
			done += n;
		}
		cache.addBlockToCache(blockNum, block);
		return block;
	}

	private byte[] readStoreBlock(long storeBlock) throws IOException {
		IncrementalBlock b;
		try {
			if (reader != null) {
				b = reader.readBlock(storeBlock);
			} else {
				BlockStore3 blockStore = BlockStoreManager.getInstance().getBlockStore(bsID);
				try {
					RecoveryPointReader r = blockStore.openRecoveryPoint(rpid, null);
					try {
						b = r.readBlock(storeBlock);
					} finally {
						r.close();
					}
				} finally {
					BlockStoreManager.getInstance().returnBlockStore(bsID, blockStore);
				}
			}
		} catch (BlockStoreException e) {
			throw new IOException("Could not read block " + storeBlock + " of " + bsID, e);
		}
		return decode(b);
	}

	private byte[] decode(IncrementalBlock b) throws IOException {
		byte[] out = new byte[storeBlockSize];
		if (b == null) {
			return out;
		}
		if (b.isEncrypted()) {
			throw new IOException("Block " + b.getBlockNum() + " of " + bsID + " is encrypted");
		}
		CompressionType type = b.getCompressionType();
		if (type == CompressionType.NONE) {
			System.arraycopy(b.getBlockData(), 0, out, 0, Math.min(out.length, b.getBlockData().length));
		} else if (type == CompressionType.ZLIB) {
			Inflater inflater = new Inflater();
			try {
				inflater.setInput(b.getBlockData());
				int n = 0;
				while (n < out.length && !inflater.finished()) {
					int r = inflater.inflate(out, n, out.length - n);
					if (r == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
						break;
					}
					n += r;
				}
			} catch (DataFormatException e) {
				throw new IOException("Block " + b.getBlockNum() + " of " + bsID + " does not inflate", e);
			} finally {
				inflater.end();
			}
		} else {
			throw new IOException("Block " + b.getBlockNum() + " of " + bsID + " is compressed with " + type
					+ ", which has no decoder");
		}
		return out;
	}

	@Override
	public synchronized void close() throws IOException {
		reader = null;
		cache.close();
	}
}
