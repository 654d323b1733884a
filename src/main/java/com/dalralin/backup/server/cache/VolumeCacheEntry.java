package com.dalralin.backup.server.cache;

import com.dalralin.backup.server.disksafe.metadata.DiskSafeSizeStats;
import com.dalralin.backup.server.facade.DiskSafeFacade;
import com.dalralin.backup.server.facade.EventFacade;
import com.dalralin.backup.server.om.pojo.DiskSafePointer;
import com.dalralin.backup.server.om.pojo.Volume;

import java.util.Date;

/**
 * Entry in the {@link VolumeCache}: what the disk safes of a volume take, on
 * disk and in stored deltas (the block bytes of their block stores), which
 * the volume's quota is checked against.
 */
public class VolumeCacheEntry implements CacheEntry<Volume> {
	static final long serialVersionUID = 1L;

	protected Volume volume;
	protected Long onDiskSize = 0L;
	protected Long totalDeltaSize = 0L;
	protected Date lastCheck;

	public VolumeCacheEntry(Volume volume) {
		this.volume = volume;
	}

	public Volume getVolume() {
		return volume;
	}

	public Long getOnDiskSize() {
		return onDiskSize;
	}

	public Long getTotalDeltaSize() {
		return totalDeltaSize;
	}

	@Override
	public Date getLastCheck() {
		return lastCheck;
	}

	@Override
	public boolean update() throws CacheUpdateException {
		long onDisk = 0;
		long delta = 0;
		for (DiskSafePointer pointer : DiskSafeFacade.getDiskSafePointersForVolume(volume)) {
			DiskSafeCacheEntry entry = (DiskSafeCacheEntry) DiskSafeCache.getInstance().getCacheEntry(pointer);
			DiskSafeSizeStats stats = entry.getDiskSafeSizeStats();
			if (stats != null) {
				onDisk += stats.getBytesOnDisk();
				delta += stats.getBlockBytesInDiskSafe();
			}
		}
		boolean changed = onDisk != onDiskSize.longValue() || delta != totalDeltaSize.longValue();
		onDiskSize = onDisk;
		totalDeltaSize = delta;
		lastCheck = new Date();
		if (changed) {
			EventFacade.fireVolumeCacheEntryUpdated(this);
		}
		return changed;
	}
}
