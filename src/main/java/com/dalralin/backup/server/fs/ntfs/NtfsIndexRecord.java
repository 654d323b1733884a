/*
 * Reads one INDX block of an index. loadFromStream records where the block lies in the stream,
 * reads getDataSize bytes, and hands them to loadFromBuffer. loadFromBuffer parses the header,
 * builds updatedBuffer, and then reads entries through a resident attribute reader until it meets
 * the END entry. processDeletedEntries walks the slack space after the live entries in
 * updatedBuffer and collects leftover long file names into deletedSet.
 */
package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.io.BlockPointer;
import com.dalralin.backup.server.fs.io.BlockPointerInputStream;
import com.dalralin.backup.server.fs.io.RandomAccessBPInputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NtfsIndexRecord extends NtfsRecord
{
    protected List<NtfsIndexEntry> entryList;
    protected Set<String> deletedSet;
    /**
     * Defaults to file-name entries; loadFromStream replaces it with the type it is given.
     */
    protected int entryType = NtfsIndexEntry.INDEX_ENTRY_TYPE_FILENAME;



    public NtfsIndexRecord(NtfsSuperBlock sb)
    {
        super(sb);
    }

    /**
     * A positive count is in clusters: 1 × 8 sectors × 512 bytes gives 4096. A zero or negative
     * count is a power of two: -12 gives 1 << 12 = 4096, and 0 gives 1 byte.
     */
    public int getDataSize()
    {
        int n = this.sb.getClustersPerIndexRecord();

        if (n > 0)
        {
            return n * this.sb.getSectorsPerCluster() * this.sb.getSectorSize();
        }

        return 1 << -n;
    }

    public List<NtfsIndexEntry> getEntryList()
    {
        return this.entryList;
    }

    public void setEntryList(List<NtfsIndexEntry> entryList)
    {
        this.entryList = entryList;
    }

    public Set<String> getDeletedSet()
    {
        return this.deletedSet;
    }

    public void setDeletedSet(Set<String> deletedSet)
    {
        this.deletedSet = deletedSet;
    }

    public int getEntryType()
    {
        return this.entryType;
    }

    public void setEntryType(int entryType)
    {
        this.entryType = entryType;
    }

    // Scans the slack space after the live entries for leftover file name entries
    private void processDeletedEntries()
    {
        NtfsIndexRecordHeader indxHeader = (NtfsIndexRecordHeader) getHeader();
        NtfsIndexHeader iHeader = indxHeader.getIndexHeader();

        Set deletedSet = getDeletedSet();
        // An existing set is reused, so repeated scans add to it and the set removes duplicate
        // names.
        if (deletedSet == null)
        {
            deletedSet = new HashSet();
        }


        // The index header sits at byte 24 and its offsets count from there. So scanning starts at
        // the end of the live entries and stops at the end of the allocated space. For example,
        // entriesOffset 40 and indexLength 1000 start at byte 1064, and allocatedSize 4072 gives a
        // limit of 4096.
        long offs = 24L + iHeader.getEntriesOffset() + iHeader.getIndexLength();
        long limit = 24L + iHeader.getAllocatedSize();


        NtfsFileNameIndexEntry fnIe = new NtfsFileNameIndexEntry();

        fnIe.setFsUtils(getFsUtils());

        // Scanning stops 88 bytes short of the limit, so a candidate entry still fits; with a
        // limit of 4096 the last start checked is below 4008.
        while (offs < limit - 88L)
        {
            try
            {
                fnIe.loadFromBuffer(this.updatedBuffer, (int)offs);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // When an entry cannot be parsed or is not valid, the scan moves on in 8-byte
                // steps.
                offs += 8L;
                continue;
            }

            if ((!fnIe.isValid()) || (fnIe.getFileName() == null) || (!fnIe.getFileName().isValid()))
            {
                offs += 8L;
            }
            else
            {

                // A valid entry is skipped whole, using its own record length.
                offs += fnIe.getRecordLength();

                // DOS-type names are left out, so only the file's other name is recorded.
                if (fnIe.getFileName().getNameType() == NtfsFileName.FILE_NAME_DOS)
                {
                    continue;
                }

                deletedSet.add(fnIe.getFileName().getName());
            }

        }

        setDeletedSet(deletedSet);
    }

    public void loadFromBuffer(byte[] buf, int offs) throws FsException
    {
        int bytesPerCluster = this.sb.getSectorsPerCluster() * this.sb.getSectorSize();
        List entryList = new ArrayList();

        NtfsIndexRecordHeader iHeader = new NtfsIndexRecordHeader();

        // This needs a block pointer already set; loadFromStream sets one before calling this
        // method.
        BlockPointer blockPointer = getBlockPointer();

        BlockPointer blockPointer2 = new BlockPointer();

        blockPointer2.setBlockNum(blockPointer.getBlockNum());
        blockPointer2.setOffset(blockPointer.getOffset());

        // The header keeps the record's location but with the header's 40-byte length.
        blockPointer2.setLength(iHeader.getDataSize());
        blockPointer2.setBlockSize(blockPointer.getBlockSize());

        iHeader.setFsUtils(getFsUtils());

        iHeader.loadFromBuffer(buf, offs);

        iHeader.setBlockPointer(blockPointer2);

        setHeader(iHeader);




        // updatedBuffer is built over the full record size; processDeletedEntries parses from it.
        // Entries are read through a NtfsResidentAttributeReader over this record, not straight
        // from buf.
        createUpdatedBuffer(buf, offs, getDataSize());

        List blockPointerList = new ArrayList();
        blockPointerList.add(blockPointer);

        RandomAccessBPInputStream in = new RandomAccessBPInputStream(new NtfsResidentAttributeReader(this), blockPointerList);
        try
        {
            // Entries start at 24 plus entriesOffset; for example, 24 + 40 reaches byte 64.
            in.skip(24L + iHeader.getIndexHeader().getEntriesOffset());

            NtfsIndexEntry entry;
            // At least one entry is read, and the END entry is kept as the last one in the list.
            do
            {
                entry = NtfsIndexEntry.createNtfsIndexEntryType(getEntryType());
                entry.setFsUtils(getFsUtils());

                entry.loadFromStream(in);

                entryList.add(entry);
            }
            while ((entry.getFlags() & NtfsIndexEntry.INDEX_ENTRY_END) == 0);
        }
        catch (IOException e)
        {
            // An IOException from the stream is rethrown as FsException with the same message and
            // cause.
            FsException fex = new FsException(e.getMessage());
            fex.initCause(e);
            throw fex;
        }

        setEntryList(entryList);
    }

    public void loadFromStream(BlockPointerInputStream bpIn, int type) throws FsException, IOException
    {
        setEntryType(type);
        byte[] buf = new byte[getDataSize()];

        BlockPointer currentBlockPointer = bpIn.getCurrentBlockPointer();

        long currentOffset = bpIn.getCurrentBlockPointerOffset();

        int blockSize = currentBlockPointer.getBlockSize();

        BlockPointer blockPointer = new BlockPointer();

        // The stream's offset inside its current pointer is turned into whole blocks plus a
        // remainder. For example, block 100 with offset 9000 at 4096 per block gives block 102,
        // offset 808.
        blockPointer.setBlockNum(currentBlockPointer.getBlockNum() + currentOffset / blockSize);
        blockPointer.setOffset(currentOffset % blockSize);

        blockPointer.setLength(getDataSize());
        blockPointer.setBlockSize(blockSize);
        setBlockPointer(blockPointer);

        int offs = 0;
        // Partial reads are repeated until the whole record is in buf.
        while (offs < buf.length)
        {
            offs += bpIn.read(buf, offs, buf.length - offs);
        }

        loadFromBuffer(buf, 0);
    }
}
