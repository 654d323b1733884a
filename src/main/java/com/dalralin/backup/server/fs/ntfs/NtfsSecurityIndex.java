/*
 * Parses one 24-byte $SII index entry into a security key and the location of its descriptor in
 * the $SDS stream. NtfsSecureFile seeks to that location when a requested security id equals the
 * key. loadFromStream reads the 24 bytes and hands them to loadFromBuffer, which moves offset and
 * length past the descriptor's 20-byte header.
 */
package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.FsUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * This represents information about a security descriptor.
 */
public class NtfsSecurityIndex {
    protected long securityKey;

    protected long securityDescriptorLength;

    protected long securityDescriptorOffset;

    private FsUtils fsUtils;

    public long getSecurityKey() {
        return securityKey;
    }

    public void setSecurityKey(long securityKey) {
        this.securityKey = securityKey;
    }

    public long getSecurityDescriptorLength() {
        return securityDescriptorLength;
    }

    public void setSecurityDescriptorLength(long securityDescriptorLength) {
        this.securityDescriptorLength = securityDescriptorLength;
    }

    public long getSecurityDescriptorOffset() {
        return securityDescriptorOffset;
    }

    public void setSecurityDescriptorOffset(long securityDescriptorOffset) {
        this.securityDescriptorOffset = securityDescriptorOffset;
    }

    public FsUtils getFsUtils() {
        return fsUtils;
    }

    public void setFsUtils(FsUtils fsUtils) {
        this.fsUtils = fsUtils;
    }

    public void loadFromBuffer(byte[] buffer, int offset) throws FsException {
        setSecurityKey(FsUtils.getU32(buffer, offset + 0));
        // Only the low 48 bits of the 64-bit field are kept as the offset.
        setSecurityDescriptorOffset(FsUtils.getU64(buffer, offset + 12) & 0xffffffffffffL);
        setSecurityDescriptorLength(FsUtils.getU32(buffer, offset + 20));

        // Skip the 20-byte header that precedes the descriptor; the stored
        // length includes it
        securityDescriptorLength -= 20;
        // Example: a stored offset of 0x1000 and length of 140 become 0x1014 and 120.
        securityDescriptorOffset += 20;
    }

    public void loadFromStream(InputStream stream) throws FsException, IOException {
        byte[] header = new byte[3 * 8];
        int bytesReadCount = 0;
        // read may return fewer bytes than asked, so this loops until all 24 are in.
        while (bytesReadCount < header.length) {
            bytesReadCount += stream.read(header, bytesReadCount, header.length - bytesReadCount);
        }

        loadFromBuffer(header, 0);
    }
}
