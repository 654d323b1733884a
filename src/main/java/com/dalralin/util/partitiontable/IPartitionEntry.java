/*
 * Common view of an MBR or GPT partition entry, with positions in sectors.
 */
package com.dalralin.util.partitiontable;

public interface IPartitionEntry {
	public PartitionFormat getPartitionFormat();
	public long getLbaStart();
	public long getLbaEnd();
	public long getLbaLength();
	public String getTypeNumber();
	public String getFriendlyType();
}
