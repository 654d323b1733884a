/*
 * Embeddable snapshot of a file system's block size, block counts and mount point set, embedded as
 * the last recorded file system properties of Device and RecoveryPointMembership. Free blocks and
 * the usage ratio are derived from the two block counts. Mount points are available as the raw
 * set, as a list sorted by length, or as a single primary entry.
 */
package com.dalralin.backup.server.disksafe.metadata.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import javax.persistence.Embeddable;

@Embeddable
public class FileSystemProperties implements Serializable{
	static final long serialVersionUID = 1L;
	
	public FileSystemProperties(){}
	
	public FileSystemProperties(Integer blockSize, Long numberOfBlocks, Long allocatedBlocks, HashSet<String> mountPoints){
		this.blockSize = blockSize;
		this.numberOfBlocks = numberOfBlocks;
		this.allocatedBlocks = allocatedBlocks;
		this.mountPoints = mountPoints;
	}
	private Integer   blockSize;
	private Long      numberOfBlocks;
	private Long      allocatedBlocks;
	private HashSet<String> mountPoints;
	
	public Integer getBlockSize() {
		return blockSize;
	}
	public void setBlockSize(Integer blockSize) {
		this.blockSize = blockSize;
	}
	public Long getNumberOfBlocks() {
		return numberOfBlocks;
	}
	public void setNumberOfBlocks(Long numberOfBlocks) {
		this.numberOfBlocks = numberOfBlocks;
	}
	public Long getAllocatedBlocks() {
		return allocatedBlocks;
	}
	public void setAllocatedBlocks(Long allocatedBlocks) {
		this.allocatedBlocks = allocatedBlocks;
	}
	
	public Long getFreeBlocks(){
		/* Allocated blocks can be greater than the number of blocks; clamp at zero */
		Long freeBlocks = getNumberOfBlocks() - getAllocatedBlocks();
		// For 1000 total and 1200 allocated the difference is -200, which returns 0.
		if( freeBlocks < 0L){
			return 0L;
		}
		return freeBlocks; 
	}
	
	/**
	 * Ratio of allocated to total blocks, so 250 of 1000 gives 0.25 and 1200 of 1000 gives 1.2; a
	 * zero or negative total returns 0 instead of dividing.
	 */
	public Double getDiskUsage(){
		if(getNumberOfBlocks() <= 0L){
			return 0D;
		}
		return (new Double(getAllocatedBlocks())) / (new Double(getNumberOfBlocks()));
	}
	
	public HashSet<String> getMountPoints(){
		return mountPoints;
	}
	
	
	public void setMountPoints(HashSet<String> mountPoints){
		this.mountPoints = mountPoints;
	}
	
	public List<String> getMountPointsList(){
		List<String> mps = new ArrayList<String>();
		if( mountPoints != null ){
			mps.addAll( mountPoints );
		}
		// Shortest first; the sort is stable, so equal lengths keep set order. For example,
		// {"/data", "/"} becomes ["/", "/data"], and a null set gives an empty list.
		Collections.sort(mps, new Comparator<String>(){
			public int compare(String a, String b) {
				return a.length() - b.length();	
			}
		});
		return mps;
	}
	
	/**
	 * Takes the first element in HashSet iteration order, not the first of the length-sorted list.
	 */
	public String getPrimaryMountPoint(){
		if( getMountPoints().isEmpty() ){
			return "";
		}
		return new ArrayList<String>(getMountPoints()).get(0);
	}
}
