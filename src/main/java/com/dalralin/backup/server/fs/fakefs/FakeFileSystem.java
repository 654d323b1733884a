/*
 * Builds an in-memory tree made only of directories from lists of path names, with no disk behind
 * it. The constructor creates the root and then each listed path, assigning inode numbers from a
 * counter. inodeTable maps a number to its FakeInode and dirTable maps that inode object to its
 * FakeDirectory, so lookups chain from number to inode to directory. Block-level operations throw
 * NotImplementedException.
 */
package com.dalralin.backup.server.fs.fakefs;

import com.dalralin.backup.server.fs.BaseFileSystem;
import com.dalralin.backup.server.fs.BlockBitmap;
import com.dalralin.backup.server.fs.DataStream;
import com.dalralin.backup.server.fs.Directory;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.FsObject;
import com.dalralin.backup.server.fs.Inode;
import com.dalralin.backup.server.fs.InodePtr;
import com.dalralin.backup.server.fs.SuperBlock;
import com.dalralin.backup.server.fs.io.FSBlockReader;
import com.dalralin.backup.server.fs.ntfs.NtfsInodePtr;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.NotImplementedException;

public class FakeFileSystem extends BaseFileSystem {
	private Map<Long, Inode> inodeTable = new HashMap<Long, Inode>();
	private Map<Inode, Directory> dirTable = new HashMap<Inode, Directory>();
	private long highestInodeNumber = 0L;
	private InodePtr rootInodePtr;
	private long inodeTimeStamp;

	public FakeFileSystem(Collection<List<String>> dirs){
		this(dirs, new Date());
	}
	
	public FakeFileSystem(Collection<List<String>> dirs, Date date) {
		// Date.getTime() is in milliseconds; dividing by 1000 gives whole seconds, so 1500 ms
		// stamps every inode with 1.
		inodeTimeStamp = date.getTime() / 1000;
		
		// The root is made before any other directory, so it always gets inode number 1.
		Long rootInodeNum = this.newDir();
		this.rootInodePtr = new FakeInodePtr(rootInodeNum);
		
		for(List<String> dir : dirs){
			this.makeDirWithParents(dir);
		}
	}
	
	/**
	 * Walks from the root one name at a time, creating only missing entries, so shared prefixes
	 * reuse directories: [a,b] then [a,c] yields a=2, b=3, c=4. An empty list creates nothing.
	 */
	private void makeDirWithParents(List<String> dir) {
		Directory curDir = this.getDirFromInodeNum(this.rootInodePtr.getNumber());
		
		for (String s: dir){
			Map<String, InodePtr> curMap = curDir.getInodePtrMap();
			
			if (! curMap.containsKey(s)){
				Long n = this.newDir();
				curMap.put(s, new FakeInodePtr(n));
			}
			
			curDir = this.getDirFromInodeNum(curMap.get(s).getNumber());
		}		
	}
	
	private Long newDir() {
		// Incremented before use, so numbers start at 1 and 0 is never assigned.
		this.highestInodeNumber++;
		Inode ino = new FakeInode();
		ino.setAccessTime(this.inodeTimeStamp);
		ino.setChangedTime(this.inodeTimeStamp);
		ino.setModifyTime(this.inodeTimeStamp);
		Directory dir = new FakeDirectory();
		this.inodeTable.put(this.highestInodeNumber, ino);
		this.dirTable.put(ino, dir);
		return this.highestInodeNumber;
	}
	
	
	private Directory getDirFromInodeNum(Long inodeNum){
		Inode ino = this.inodeTable.get(inodeNum);
		// dirTable is keyed by the inode object; FakeInode does not override equals, so only the
		// instance stored by newDir finds its directory.
		return this.dirTable.get(ino);
	}
	
	@Override
	public void close() throws IOException {
		super.close();
	}

	@Override
	public InodePtr createInodePtr(String ptr) throws FsException, IOException {
		try {
			// Parses a decimal string; any failure, such as non-numeric text, is rethrown as an
			// FsException carrying the original exception as its cause.
			return new NtfsInodePtr(Long.parseLong(ptr));
		}
		catch(Exception e) {
			FsException fsEx = new FsException("Invalid pointer string", ptr);
			fsEx.initCause(e);
			throw fsEx;
		}
	}
	
	@Override
	public Inode getInode(InodePtr ptr) throws FsException, IOException {
		return this.inodeTable.get(ptr.getNumber());
	}

	@Override
	public Iterator<? extends InodePtr> getInodePointers() throws FsException, IOException {
		return null;
	}

	@Override
	public InodePtr getInodePtr(long inodeNum){
		// Makes a pointer for any number without checking that the inode exists; getInode then
		// returns null for unknown numbers.
		return new FakeInodePtr(inodeNum);
	}
	
	@Override
	public FsObject getObject(Inode inode) throws FsException, IOException {
		return this.dirTable.get(inode);
	}

	@Override
	public InodePtr getRootDir() {
		return this.rootInodePtr;
	}

	@Override
	public List<DataStream> getStreams(Inode ino) throws FsException, IOException {
		return null;
	}

	@Override
	public SuperBlock open(FSBlockReader reader) throws FsException, IOException {
		throw new NotImplementedException("FakeFS can't read from blocks");
	}

	@Override
	public BlockBitmap getBlockBitmap() throws FsException, IOException {
		throw new NotImplementedException("FakeFS doesn't have a bitmap");
	}

	@Override
	public FSBlockReader getBlockReader() {
		throw new NotImplementedException("FakeFS doesn't have a block reader");
	}



}
