/*
 * Common view of a parsed table: its scheme and the entries it kept.
 */
package com.dalralin.util.partitiontable;

import java.util.Collection;

public interface IPartitionTable {
	
	public PartitionFormat getPartitionFormat();
	public Collection<? extends IPartitionEntry> getAllValidEntries();
	
}
