package com.dalralin.backup.server.fs.io;

import org.apache.commons.collections.map.LRUMap;
import org.apache.log4j.Logger;

/**
 * Implements a simple LRU Cache for disk blocks.
 *
 */
public class BlockCache {

	private static Logger logger
	= Logger.getLogger(BlockCache.class.getName());

	/**
	 * Maps disk block number to block.
	 */
	private LRUMap slab;

	/**
	 * Block size in bytes.
	 */
	private int blockSize;

	/**
	 * Slab size in bytes.
	 */
	private long cacheSize;

	/**
	 * Slab size in filesystem blocks.
	 */
	private int cacheSizeBlocks;

	/**
	 * Reset only in init. clearCache keeps them, so they span block size changes.
	 */
	private long cacheHits;
	private long cacheMisses;
	private long totalReads;

	/**
	 * 
	 * @param blockSize Cache block size in bytes.
	 * @param cacheSize Cache Slab size in bytes
	 */
	public BlockCache(int blockSize, long cacheSize) {
		this.blockSize = blockSize;
		this.cacheSize = cacheSize;
		this.init();
	}

	/**
	 * Create a new slab.
	 */
	protected void newSlab() {
		// Capacity in whole blocks, e.g. 1048576 / 4096 gives 256 entries. A cacheSize below
		// blockSize gives 0, which LRUMap rejects.
		this.cacheSizeBlocks = (int) (cacheSize / blockSize);
		this.slab = new LRUMap(cacheSizeBlocks);
	}

	/**
	 * Initialize the cache.
	 */
	protected void init() {
		this.cacheHits = 0L;
		this.cacheMisses = 0L;
		this.totalReads = 0L;
		this.newSlab();
		
		if(logger.isDebugEnabled()){
			logger.debug("BlockCache created:");
			logger.debug("blockSize: " + this.blockSize);
			logger.debug("cacheSize: " + this.cacheSize);
			logger.debug("cacheSizeBlocks: " + this.cacheSizeBlocks);
		}
	}

	/**
	 * Retrieve a block from the cache.
	 * @param blockNum the block number
	 * @return the block, it will return null if the block isn't in the cache.
	 */
	public Object getBlockFromCache(long blockNum){
		Object block = null;
		Long key = new Long(blockNum);
		// When full, put evicts the least recently used entry, and get counts as a use.
		block = slab.get(key);
		if (block == null) {
			this.cacheMisses++;
		}
		else {
			this.cacheHits++;
		}
		// Every call counts once, so hits plus misses always equal totalReads.
		this.totalReads++;
		return block;
	}

	/**
	 * Insert a block into the cache.
	 * @param blockNum
	 * @param block
	 */
	public void addBlockToCache(long blockNum, Object block) {
		Long key = new Long(blockNum);
		// The object is stored as given. A caller changing the array changes the cached block.
		this.slab.put(key, block);
	}
	
	/**
	 * Clear the cache.
	 * @param blockSize The size of the new blocks in the cache.
	 */
	public void clearCache(int blockSize){
		//free old slab first
		slab.clear();
		slab = null;
		this.blockSize = blockSize;
		// The byte size is kept and the block count recomputed, e.g. 1 MB at 1024-byte blocks
		// gives 1024 entries.
		this.newSlab();
	}

	/**
	 * Close the cache, releasing all cached blocks.
	 */
	public void close(){
		slab.clear();
		// No method may be called after close, since slab is now null.
		slab = null;
		
		if(logger.isDebugEnabled()){
			logger.debug("BlockCache closed:");
			logger.debug("blockSize: " + this.blockSize);
			logger.debug("cacheSize: " + this.cacheSize);
			logger.debug("cacheSizeBlocks: " + this.cacheSizeBlocks);
			logger.debug("cacheHits: " + this.cacheHits);
			logger.debug("cacheMisses: " + this.cacheMisses);
			logger.debug("totalReads: " + this.totalReads);
		}
	}

	/**
	 * Cache size in bytes.
	 */
	public long getCacheSize() {
		return cacheSize;
	}

	/**
	 * Cache size in blocks.
	 */
	public int getCacheSizeBlocks() {
		return cacheSizeBlocks;
	}

	/**
	 * Cache block size in bytes.
	 */
	public int getBlockSize() {
		return blockSize;
	}

	/**
	 * Cache hits since creation.
	 */
	public long getCacheHits() {
		return cacheHits;
	}

	/**
	 * Cache misses since creation.
	 */
	public long getCacheMisses() {
		return cacheMisses;
	}

	/**
	 * Total block reads since creation.
	 * Not number of blocks read, which will be <= totalReads.
	 */
	public long getTotalReads() {
		return totalReads;
	}

}
