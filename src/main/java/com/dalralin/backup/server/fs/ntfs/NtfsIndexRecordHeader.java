/*
 * Parses the 40-byte header at the start of an INDX record. The shared record header is loaded
 * first, and a magic value other than INDX_MAGIC is rejected with FsException. After that come the
 * log sequence at byte 8, the block's VCN at byte 16 and the index node header at byte 24.
 */
package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.FsUtils;

import mazz.i18n.annotation.I18NMessage;

public class NtfsIndexRecordHeader extends NtfsRecordHeader
{

    @I18NMessage("Invalid magic on INDX record. (0x{0})")
    public static final String INVALID_MAGIC_ON_INDX_RECORD = "Errors.Blockstore.invalid-magic-on-indx-record";
    protected long logSequence;
    protected long indexBlockVCN;
    protected NtfsIndexHeader indexHeader;



    public int getDataSize()
    {
        return 40;
    }

    public long getLogSequence()
    {
        return this.logSequence;
    }

    public void setLogSequence(long logSequence)
    {
        this.logSequence = logSequence;
    }

    public long getIndexBlockVCN()
    {
        return this.indexBlockVCN;
    }

    public void setIndexBlockVCN(long indexBlockVCN)
    {
        this.indexBlockVCN = indexBlockVCN;
    }

    public NtfsIndexHeader getIndexHeader()
    {
        return this.indexHeader;
    }

    public void setIndexHeader(NtfsIndexHeader indexHeader)
    {
        this.indexHeader = indexHeader;
    }

    public void loadFromBuffer(byte[] buf, int offs) throws FsException
    {
        super.loadFromBuffer(buf, offs);

        // "INDX" read as a little-endian 32-bit value
        if (getMagic() != INDX_MAGIC)
        {
            // The message shows the wrong magic in hexadecimal.
            throw new FsException(INVALID_MAGIC_ON_INDX_RECORD, Long.toString(getMagic(), 16));
        }

        setLogSequence(FsUtils.getU64(buf, offs + 8));

        // Only the low 48 bits of the VCN are kept.
        setIndexBlockVCN(FsUtils.getU64(buf, offs + 16) & 0xFFFFFFFFFFFFL);

        // The index node header is read at byte 24 of buf; this is why NtfsIndexRecord adds 24 to
        // the header's offsets.
        this.indexHeader = new NtfsIndexHeader();
        this.indexHeader.setFsUtils(this.fsUtils);
        this.indexHeader.loadFromBuffer(buf, 24);
    }
}
