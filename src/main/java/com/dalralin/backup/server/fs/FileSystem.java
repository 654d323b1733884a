/*
 * Contract for reading a file system through a block reader. open takes the reader and returns the
 * superblock. Inode pointers come from the root, a block number, a string, or path tokens.
 * getInode reads an inode, and getObject, getObjectUsingCache or getStreams turn it into typed
 * objects or streams. The contract also exposes the block bitmap and an iterator over inode
 * pointers.
 */
package com.dalralin.backup.server.fs;

import com.dalralin.backup.server.fs.io.FSBlockReader;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public interface FileSystem {
	public SuperBlock open(FSBlockReader fsBlockReader) throws FsException, IOException;	
	public void close() throws IOException;	
	public InodePtr getInodePtr(long blockNumber);	
	public InodePtr getRootDir();
	public InodePtr createInodePtr(String blockNum) throws FsException, IOException;
	public Inode getInode(InodePtr inodePtr) throws FsException, IOException;
	public FsObject getObjectUsingCache(InodePtr inodePtr, Inode inode) throws FsException, IOException;
	public FsObject getObject(Inode inode) throws FsException, IOException;
	public BlockBitmap getBlockBitmap() throws FsException, IOException;
	public List<DataStream> getStreams(Inode inode) throws FsException, IOException;
	public FSBlockReader getBlockReader();
	public Iterator<? extends InodePtr> getInodePointers() throws FsException, IOException;
	public void setEntriesToCleanFromRoot(Set<String> entries);
	public InodePtr getInodeByPathTokens(List<String> paths) throws IOException, FsException;
}
