/*
 * Identifies which partition scheme produced a table or entry.
 */
package com.dalralin.util.partitiontable;

public enum PartitionFormat {
	MBR,
	GPT
}
