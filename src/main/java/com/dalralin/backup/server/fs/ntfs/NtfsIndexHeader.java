/*
 * Holds the 16-byte index node header: the entries offset, the index length and the allocated size
 * as 32-bit values, plus a flag byte at offset 12. Callers treat its offsets as counted from the
 * header's own start. NtfsIndexRoot skips entriesOffset minus 16 after reading the header, and
 * NtfsIndexRecord adds 24, where the header sits in an INDX record.
 */
package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.FsUtils;

public class NtfsIndexHeader
{
    protected long entriesOffset;
    protected long indexLength;
    protected long allocatedSize;
    protected int flags;
    private FsUtils fsUtils;
    /**
     * Flag bit 0x01 marks a node that has child nodes; FLAG_HAS_CHILD_NODES is the same value.
     */
    public static final int INDEX_NODE = 1;
    public static final int FLAG_HAS_CHILD_NODES = INDEX_NODE;



    public long getEntriesOffset()
    {
        return this.entriesOffset;
    }

    public void setEntriesOffset(long entriesOffset)
    {
        this.entriesOffset = entriesOffset;
    }

    public long getIndexLength()
    {
        return this.indexLength;
    }

    public void setIndexLength(long indexLength)
    {
        this.indexLength = indexLength;
    }

    public long getAllocatedSize()
    {
        return this.allocatedSize;
    }

    public void setAllocatedSize(long allocatedSize)
    {
        this.allocatedSize = allocatedSize;
    }

    public int getFlags()
    {
        return this.flags;
    }

    public void setFlags(int flags)
    {
        this.flags = flags;
    }

    public void setFsUtils(FsUtils fsUtils)
    {
        this.fsUtils = fsUtils;
    }

    public FsUtils getFsUtils()
    {
        return this.fsUtils;
    }

    public void loadFromBuffer(byte[] buf, int offs) throws FsException
    {
        setEntriesOffset(FsUtils.getU32(buf, offs + 0));

        setIndexLength(FsUtils.getU32(buf, offs + 4));

        setAllocatedSize(FsUtils.getU32(buf, offs + 8));

        // The byte is widened with its sign, so 0x81 becomes -127; a test of bit 0x01 gives the
        // same answer either way.
        setFlags(buf[(offs + 12)]);
    }
}
