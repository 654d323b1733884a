package com.dalralin.backup.server.fs.io;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A FSBlockReader implementation that can
 * read blocks from a RandomAccessFile with an offset.
 * Supports block caching.
 */
public class RawBlockIO implements FSBlockReader{
	
	protected RandomAccessFile file;
	
	protected int blockSize;
	
	protected BlockCache cache;
	
	protected long offset;
	
	/**
	 * With 4096-byte blocks this caches 256 blocks.
	 */
	private static final int CACHE_SIZE = 1048576; //1MB
	
	/**
	 * 
	 * @param file The RandomAccessFile to read blocks from.
	 * @param blockSize The block size in bytes.
	 */
	public RawBlockIO(RandomAccessFile file, int blockSize){
		this(file, blockSize, 0);
		
	}
	
	/**
	 * 
	 * @param file The RandomAccessFile to read blocks from.
	 * @param blockSize The block size in bytes.
	 * @param offset The byte offset in the file where block 0 starts
	 */
	public RawBlockIO(RandomAccessFile file, int blockSize, long offset){
		this.file = file;
		this.blockSize = blockSize;
		this.offset = offset;
		cache = new BlockCache(blockSize,CACHE_SIZE);
	}

	/**
	 * 
	 * @return the block size in bytes.
	 */
	public int getBlockSize() {
		return blockSize;
	}

	/**
	 * Sets the block size in bytes.
	 * @param size
	 */
	public synchronized void setBlockSize(int size) {
		//The cache is indexed by block number, so it must be cleared
		//when the block size changes to avoid invalid hits.
		cache.clearCache(size);
		//set the new block size last to avoid reading blocks at partially incorrect offset
		this.blockSize = size;
	}
	
	private byte[] getBlockFromCache(long blockNum){
		
		return (byte[]) cache.getBlockFromCache(blockNum);
		
	}
	
	private byte[] getBlockFromDisk(long blockNum) throws IOException{
		byte[] block = new byte[this.blockSize];
		// For example, block 3 at 4096 bytes with offset 512 seeks to 12800. blockNum is long, so
		// the product is computed in long. readFully throws EOFException past the end of the file.
		file.seek((blockNum * blockSize) + offset);
		
		file.readFully(block);
		
		//Put the block we just read into the cache
		cache.addBlockToCache(blockNum, block);
		// The cached array itself is returned, here and on later hits, so callers must not modify
		// it.
		return block;		
	}
	
	/**
	 * Synchronized so that seek and readFully on the shared file do not interleave between
	 * threads.
	 */
	public synchronized byte[] getBlock(long blockNum) throws IOException {
		
		byte[] block =  getBlockFromCache(blockNum);
		
		if (block == null){
			block = getBlockFromDisk(blockNum);
		}
		
		return block;
	}

	/**
	 * The file is closed before the cache.
	 */
	public void close() throws IOException {
		file.close();
		try {
			cache.close();
		} catch (Exception e) {
			throw new IOException("Closing cache failed.");
		}
	}

}
