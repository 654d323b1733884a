package com.dalralin.util.partitiontable;

public class GptPartitionEntry implements IPartitionEntry {

	@Override
	public String getFriendlyType() {
		return null;
	}

	@Override
	public long getLbaEnd() {
		return 0;
	}

	@Override
	public long getLbaLength() {
		return 0;
	}

	@Override
	public long getLbaStart() {
		return 0;
	}

	@Override
	public PartitionFormat getPartitionFormat() {
		return null;
	}

	@Override
	public String getTypeNumber() {
		return null;
	}

}
