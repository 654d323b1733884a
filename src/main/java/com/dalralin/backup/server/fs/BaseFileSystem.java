/*
 * Shared base for file systems. It keeps an LRU cache of up to 50 directory objects keyed by inode
 * pointer, creates the cache on first use, and counts cache hits and misses. Paths are resolved
 * from the root directory by looking up each token in the current directory's name map, and
 * objects are loaded through the cache. close empties the cache and logs the counters at debug
 * level.
 */
package com.dalralin.backup.server.fs;

import com.dalralin.backup.server.fs.io.FSBlockReader;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mazz.i18n.annotation.I18NMessage;

import org.apache.commons.collections.map.LRUMap;
import org.apache.log4j.Logger;

public abstract class BaseFileSystem implements FileSystem {
	private static Logger logger = Logger.getLogger(BaseFileSystem.class.getName());
	@I18NMessage("Path not found ({0})")
	public static final String PATH_NOT_FOUND = "Errors.path-not-found";
	@I18NMessage("Tried to read non-directory as directory")
	public static final String TRIED_TO_READ_NONDIR_AS_DIR = "Errors.Blockstore.tried-to-read-non-directory-as-directory";
	
	protected Set<String> entriesToCleanFromRoot;
	
	public abstract SuperBlock open(FSBlockReader fsBlockReader) throws FsException, IOException;
	/**
	 * The cache map is cleared but kept, so any use after close starts with an empty cache.
	 */
	public void close() throws IOException {
		if (directoryCacheMap != null) {
			directoryCacheMap.clear();
		}
		
        if (logger.isDebugEnabled()) {
            logger.debug("BaseFileSystem dirCacheHits=" + this.dirCacheHits);
            logger.debug("BaseFileSystem dirCacheMiss=" + this.dirCacheMiss);
        }
	
	}
	public abstract InodePtr getRootDir();
	
 
	long dirCacheHits = 0;
	long dirCacheMiss = 0;
	protected Map<InodePtr, Directory> directoryCacheMap = null;
	private final static int DEFAULT_CACHE_SIZE_DIRECTORIES = 50;
	
	
	protected Map<InodePtr, Directory> getDirectoryCacheMap() {
		if (directoryCacheMap == null) {
			 
			// Once it holds 50 entries, the LRUMap evicts the least recently used directory.
			directoryCacheMap = new LRUMap(DEFAULT_CACHE_SIZE_DIRECTORIES);
		}
		return directoryCacheMap;
	}
	 
	public FsObject getObjectUsingCache(InodePtr inodePtr,Inode inode) throws IOException, FsException {
		// first try the cache
	 
		if ((inode.getMode() & Inode.FILETYPE_MASK) == Inode.DIRECTORY_MODE) {
			// The cache is consulted only when the inode's type bits equal DIRECTORY_MODE. Other
			// inodes skip the lookup and are not counted as hits or misses.
			FsObject obj = getDirectoryCacheMap().get(inodePtr);
	 
			if (obj != null) {
	 
				dirCacheHits++;
				return obj;
			}
			dirCacheMiss++;
		}
	 
		// On a miss the object is built by getObject, and the result is cached only if it is a
		// Directory.
		FsObject obj = getObject(inode);
		if (obj instanceof Directory) {
			getDirectoryCacheMap().put(inodePtr, (Directory)obj);
		}
		return obj;
	}	

	/**
	 * An empty token list returns the root pointer. The first missing name stops the walk and
	 * returns null. A non-directory met before the last token raises FsException. The pointer for
	 * the final token is returned without checking its type.
	 */
	public InodePtr getInodeByPathTokens(List<String> paths) throws IOException, FsException {
		InodePtr fsPtr = this.getRootDir();

		for (String key : paths) {
			FsObject fsObject = this.getObjectUsingCache(fsPtr, getInode(fsPtr));
			if (!(fsObject instanceof Directory)) {
				throw new FsException(BaseFileSystem.TRIED_TO_READ_NONDIR_AS_DIR);
			}
			Directory directory = Directory.class.cast(fsObject);
			fsPtr = directory.getInodePtrMap().get(key);
			if (fsPtr == null) {
				break;
			}

		}
		return fsPtr;
	}
	
	public abstract Inode getInode(InodePtr inodePtr) throws FsException, IOException;
	public abstract FsObject getObject(Inode inode) throws FsException, IOException;
	
	@Override
	public void setEntriesToCleanFromRoot(Set<String> entries) {
		this.entriesToCleanFromRoot = entries;
	}
}
