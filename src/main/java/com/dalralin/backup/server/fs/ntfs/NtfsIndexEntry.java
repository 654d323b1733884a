/*
 * Parses the fixed 16-byte head of an index entry: an MFT reference, the entry's record length,
 * its data length and its flags. A static factory picks the subclass that matches the index type,
 * and callers keep reading entries until one carries the END flag.
 */
package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.FsUtils;

import java.io.IOException;
import java.io.InputStream;

import mazz.i18n.annotation.I18NMessage;

public class NtfsIndexEntry
{

    @I18NMessage("Index Entry size mismatch.")
    public static final String INDEX_ENTRY_SIZE_MISMATCH = "Errors.Blockstore.index-entry-size-mismatch";

    protected long mftReference;
    protected long recordLength;
    protected long dataLength;
    protected int flags;
    private FsUtils fsUtils;
    /**
     * NODE and END are flag bits; END marks the last entry of a node, and the read loops in
     * NtfsIndexRoot and NtfsIndexRecord stop on it.
     */
    public static final int INDEX_ENTRY_NODE = 1;
    public static final int INDEX_ENTRY_END = 2;
    public static final int INDEX_ENTRY_TYPE_FILENAME = 0;
    public static final int INDEX_ENTRY_TYPE_SECURITY_DESC = 1;

    @I18NMessage("Invalid index entry type")
    public static final String INDEX_ENTRY_TYPE_INVALID = "Errors.fs.index-entry-type-invalid";



    public void setFsUtils(FsUtils fsUtils)
    {
        this.fsUtils = fsUtils;
    }

    public FsUtils getFsUtils()
    {
        return this.fsUtils;
    }

    /**
     * Type 0 yields a file-name entry and type 1 a security entry; any other type throws
     * FsException, so the base instance created first is never returned.
     */
    public static NtfsIndexEntry createNtfsIndexEntryType(int type) throws FsException
    {
        NtfsIndexEntry entry = new NtfsIndexEntry();

        switch (type)
        {
            case INDEX_ENTRY_TYPE_FILENAME:
                entry = new NtfsFileNameIndexEntry();
                break;
            case INDEX_ENTRY_TYPE_SECURITY_DESC:
                entry = new NtfsSecurityIndexEntry();
                break;
            default:
                throw new FsException(INDEX_ENTRY_TYPE_INVALID);
        }

        return entry;
    }

    public long getMftReference()
    {
        return this.mftReference;
    }

    public void setMftReference(long mftReference)
    {
        this.mftReference = mftReference;
    }

    public long getRecordLength()
    {
        return this.recordLength;
    }

    public void setRecordLength(long recordLength)
    {
        this.recordLength = recordLength;
    }

    public long getDataLength()
    {
        return this.dataLength;
    }

    public void setDataLength(long dataLength)
    {
        this.dataLength = dataLength;
    }

    public int getFlags()
    {
        return this.flags;
    }

    public void setFlags(int flags)
    {
        this.flags = flags;
    }

    public void loadFromBuffer(byte[] buf, int offs) throws FsException
    {
        // The mask keeps the low 48 bits of the 64-bit reference; for example, 0x0003000000000005
        // becomes 5.
        setMftReference(FsUtils.getU64(buf, offs + 0) & 0xFFFFFFFFFFFFL);

        setRecordLength(FsUtils.getU16(buf, offs + 8));

        setDataLength(FsUtils.getU16(buf, offs + 10));

        // Bytes 14 and 15 of the entry are not read.
        setFlags(FsUtils.getU16(buf, offs + 12));
    }

    public void loadFromStream(InputStream in) throws FsException, IOException
    {
        byte[] buf = new byte[16];
        int offs = 0;

        // read may return fewer bytes than asked, so the loop repeats until all 16 are filled; the
        // stream is then left just past them.
        while (offs < buf.length)
        {
            offs += in.read(buf, offs, buf.length - offs);
        }

        setMftReference(FsUtils.getU64(buf, 0) & 0xFFFFFFFFFFFFL);

        setRecordLength(FsUtils.getU16(buf, 8));

        setDataLength(FsUtils.getU16(buf, 10));

        setFlags(FsUtils.getU16(buf, 12));
    }
}
