package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.FsException;

import java.io.IOException;
import java.io.InputStream;

import mazz.i18n.annotation.I18NMessage;

/**
 * This is the same as the NtfsIndexEntry, except that information about the location and length in
 * the $SDS file is also recorded.
 */
public class NtfsSecurityIndexEntry extends NtfsIndexEntry {
    /**
     * Errors.Blockstore.index-entry-size-mismatch = Index Entry size mismatch.
     */
    @I18NMessage("Index Entry size mismatch.")
    public static final String INDEX_ENTRY_SIZE_MISMATCH = "Errors.Blockstore.index-entry-size-mismatch";

    protected NtfsSecurityIndex securityIndex;

    public NtfsSecurityIndexEntry() {
        super();
    }

    /**
     * @return the security index
     */
    public NtfsSecurityIndex getSecurityIndex() {
        return securityIndex;
    }

    /**
     * @param securityIndex
     *            the security index to set
     */
    public void setSecurityIndex(NtfsSecurityIndex securityIndex) {
        this.securityIndex = securityIndex;
    }

    /**
     * @return the size of the entry on disk.
     */
    public int getDataSize() {
        // 10h header bytes plus the data; flag 0x01 adds an 8-byte pointer

        int size = 16 + (int) getDataLength();
        // Only entries with the node flag carry the extra 8 bytes.
        if ((getFlags() & INDEX_ENTRY_NODE) != 0) {
            size += 8;
        }

        return size;
    }

    /**
     * @see com.dalralin.backup.server.fs.ntfs.NtfsIndexEntry#loadFromBuffer(byte[], int)
     */
    @Override
    public void loadFromBuffer(byte[] buffer, int offset) throws FsException {
        super.loadFromBuffer(buffer, offset);
        // End entries hold no security data. Any other entry has it 16 bytes in, after the common
        // entry header.
        if ((getFlags() & INDEX_ENTRY_END) == 0) {
            NtfsSecurityIndex nsi = new NtfsSecurityIndex();
            nsi.setFsUtils(getFsUtils());
            nsi.loadFromBuffer(buffer, offset + 16);
            setSecurityIndex(nsi);
        } else {
            setSecurityIndex(null);
        }
    }

    /**
     * @see com.dalralin.backup.server.fs.ntfs.NtfsIndexEntry#loadFromStream(java.io.InputStream)
     */
    @Override
    public void loadFromStream(InputStream stream) throws FsException, IOException {
        int bytesReadCount;

        super.loadFromStream(stream);

        // Amount of data actually read from the stream
        bytesReadCount = 16;

        // This path decides by data length, while loadFromBuffer decides by the end flag.
        if (getDataLength() != 0) {
            NtfsSecurityIndex nsi = new NtfsSecurityIndex();
            nsi.setFsUtils(getFsUtils());
            nsi.loadFromStream(stream);
            bytesReadCount += 24; // 3*8bytes
            setSecurityIndex(nsi);
        } else {
            setSecurityIndex(null);
        }

        // Skip the remainder of the record
        stream.skip(getRecordLength() - bytesReadCount);
    }
}
