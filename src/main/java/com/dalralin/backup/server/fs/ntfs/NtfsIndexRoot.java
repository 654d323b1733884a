/*
 * Parses an index root from a stream placed at its start: 16 bytes of root fields, then a 16-byte
 * index header, then entries until one carries the END flag. The entry subclass comes from the
 * entryType passed in, and the stream ends up just past the last entry. setFsUtils should be
 * called before loading, because its value is handed on to every entry.
 */
package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.FsUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class NtfsIndexRoot {
    protected long type;
    protected long collation;
    protected long indexBlockSize;
    protected int clustersPerIndexBlock;
    protected NtfsIndexHeader header;
    protected List<NtfsIndexEntry> entryList;
    private FsUtils fsUtils;

    public void setFsUtils(FsUtils fsUtils)
    {
        this.fsUtils = fsUtils;
    }

    public FsUtils getFsUtils() { return this.fsUtils; }


    public long getType()
    {
        return this.type;
    }

    public void setType(long type)
    {
        this.type = type;
    }

    public long getCollation()
    {
        return this.collation;
    }

    public void setCollation(long collation)
    {
        this.collation = collation;
    }

    public long getIndexBlockSize()
    {
        return this.indexBlockSize;
    }

    public void setIndexBlockSize(long indexBlockSize)
    {
        this.indexBlockSize = indexBlockSize;
    }

    public int getClustersPerIndexBlock()
    {
        return this.clustersPerIndexBlock;
    }

    public void setClustersPerIndexBlock(int clustersPerIndexBlock)
    {
        this.clustersPerIndexBlock = clustersPerIndexBlock;
    }

    public NtfsIndexHeader getHeader()
    {
        return this.header;
    }

    public void setHeader(NtfsIndexHeader header)
    {
        this.header = header;
    }

    public List<NtfsIndexEntry> getEntryList()
    {
        return this.entryList;
    }

    public void setEntryList(List<NtfsIndexEntry> entryList)
    {
        this.entryList = entryList;
    }

    public void loadFromStream(InputStream in, int entryType) throws FsException, IOException
    {
        List entryList = new ArrayList();

        // The 32 bytes are 16 bytes of root fields followed by the 16-byte index header.
        byte[] buf = new byte[32];
        int offs = 0;

        while (offs < buf.length)
        {
            offs += in.read(buf, offs, buf.length - offs);
        }

        setType(FsUtils.getU32(buf, 0));

        setCollation(FsUtils.getU32(buf, 4));

        setIndexBlockSize(FsUtils.getU32(buf, 8));

        // The byte is widened with its sign; bytes 13 to 15 are not read.
        setClustersPerIndexBlock(buf[12]);

        NtfsIndexHeader indexHeader = new NtfsIndexHeader();

        indexHeader.setFsUtils(this.fsUtils);

        indexHeader.loadFromBuffer(buf, 16);

        setHeader(indexHeader);

        // entriesOffset counts from the header's start, and its 16 bytes are already consumed; for
        // example, an entriesOffset of 16 skips nothing.
        in.skip(indexHeader.getEntriesOffset() - 16L);

        NtfsIndexEntry entry;
        // An invalid entryType throws FsException before anything is read. Otherwise at least one
        // entry is read, and the END entry is kept in the list.
        do
        {
            entry = NtfsIndexEntry.createNtfsIndexEntryType(entryType);

            entry.setFsUtils(getFsUtils());

            entry.loadFromStream(in);

            entryList.add(entry);
        }
        while ((entry.getFlags() & NtfsIndexEntry.INDEX_ENTRY_END) == 0);

        setEntryList(entryList);
    }
}
