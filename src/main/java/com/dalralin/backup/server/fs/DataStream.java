/*
 * One stream of an inode, readable as data and as slack, with a name and a type code.
 */
package com.dalralin.backup.server.fs;

import com.dalralin.backup.server.fs.io.RandomAccessBPInputStream;

public interface DataStream {
	public final static int STREAM_TYPE_DATA = 0;
	public final static int STREAM_TYPE_META = 1;
	public final static int STREAM_TYPE_RESOURCE = 2;

	public RandomAccessBPInputStream getData();

	public RandomAccessBPInputStream getSlack();
	
	public int getStreamType();

	public String getStreamName();
}
