/*
 * Holds four memory figures of the native SQLite library: memory used, page cache used, page cache
 * overflow and scratch overflow. They are plain long properties that the caller fills through the
 * setters and reads back through the getters; nothing here checks or computes them, and each
 * starts at zero.
 */
package com.dalralin.backup.server.disksafe.blockstore;

/**
 * The native SQLite library's memory figures.
 */
public class MemoryStatus {
    private long statusMemoryUsed;
    private long statusPageCacheUsed;
    private long statusPageCacheOverflow;
    private long statusScratchOverflow;

    public long getStatusMemoryUsed() {
        return statusMemoryUsed;
    }

    public void setStatusMemoryUsed(long statusMemoryUsed) {
        this.statusMemoryUsed = statusMemoryUsed;
    }

    public long getStatusPageCacheUsed() {
        return statusPageCacheUsed;
    }

    public void setStatusPageCacheUsed(long statusPageCacheUsed) {
        this.statusPageCacheUsed = statusPageCacheUsed;
    }

    public long getStatusPageCacheOverflow() {
        return statusPageCacheOverflow;
    }

    public void setStatusPageCacheOverflow(long statusPageCacheOverflow) {
        this.statusPageCacheOverflow = statusPageCacheOverflow;
    }

    public long getStatusScratchOverflow() {
        return statusScratchOverflow;
    }

    public void setStatusScratchOverflow(long statusScratchOverflow) {
        this.statusScratchOverflow = statusScratchOverflow;
    }
}
