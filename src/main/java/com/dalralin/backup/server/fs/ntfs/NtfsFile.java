package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.File;
import com.dalralin.backup.server.fs.io.BlockPointer;
import com.dalralin.backup.server.fs.io.RandomAccessBPInputStream;

import java.util.ArrayList;

// Just a wrapper around the default unnamed attribute of type $DATA
public class NtfsFile implements File {
	/**
	 * The file's data and slack come from the unnamed $DATA attribute of this record.
	 */
	protected NtfsMFTRecord mftRecord;
	

	public NtfsFile(NtfsMFTRecord mftRecord){
		this.mftRecord = mftRecord;
	}
	/**
	 * Stream type 0 and an empty name identify the default stream.
	 */
	public int getStreamType(){
		return 0;
	}
	public String getStreamName(){
		return "";
	}
	@Override
	public RandomAccessBPInputStream getData() {
		// The empty name selects the unnamed default data attribute.
		NtfsAttribute a = mftRecord.getAttribute(NtfsAttribute.ATTR_DATA, "");
		if (a != null){
			return a.getData();
		} else {
			// a file must have a default data stream, but
			// if not then we return an empty one.
			return new RandomAccessBPInputStream(mftRecord.getBlockReader(), new ArrayList<BlockPointer>());
		}
	}

	@Override
	public RandomAccessBPInputStream getSlack() {
		NtfsAttribute a = mftRecord.getAttribute(NtfsAttribute.ATTR_DATA, "");
		if (a != null){
			return a.getSlack();
		} else {
			// a file must have a default data stream, but
			// if not then we return an empty one.
			return new RandomAccessBPInputStream(mftRecord.getBlockReader(), new ArrayList<BlockPointer>());
		}

	}
	
	
	
}
