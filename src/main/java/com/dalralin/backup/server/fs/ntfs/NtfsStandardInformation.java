/*
 * Parses a standard information attribute value from a stream into four NT timestamps, attribute
 * flags and, when present, a security id. It converts three of the timestamps to Unix seconds on
 * request. loadFromStream must run before the getters return read values; until then dataSize is
 * 48 and securityID is -1.
 */
package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.FsUtils;
import com.dalralin.backup.server.fs.InodeUtil;
import com.dalralin.backup.server.fs.io.RandomAccessBPInputStream;

import java.io.IOException;

/**
 * Encapsulates the NTFS standard information attribute.
 */
public class NtfsStandardInformation {
    protected long parentDir;

    protected long creationTimeNT;

    protected long modifyTimeNT;

    protected long changeTimeNT;

    protected long accessTimeNT;

    protected long fileAttrFlags;

    protected long dataSize = 48;

    /**
     * Stays -1 when the value is shorter than 56 bytes; NtfsSecureFile treats -1 as
     * INVALID_SECURITY_DESCRIPTOR_ID and looks nothing up.
     */
    protected long securityID = -1;

    private FsUtils fsUtils;

    /**
     * Time difference from NT file system time to UnixTime
     */
    private final static long NTFS_TIME_OFFSET = 116444736000000000l;

    /**
     * Bit masks for getFileAttrFlags; a value of 0x21, for example, is read-only plus archive.
     */
    public static final int FILE_ATTR_READONLY = 0x00000001;

    public static final int FILE_ATTR_HIDDEN = 0x00000002;

    public static final int FILE_ATTR_SYSTEM = 0x00000004;

    public static final int FILE_ATTR_DIRECTORY = 0x00000010;

    public static final int FILE_ATTR_ARCHIVE = 0x00000020;

    public static final int FILE_ATTR_DEVICE = 0x00000040;

    public static final int FILE_ATTR_NORMAL = 0x00000080;

    public static final int FILE_ATTR_TEMPORARY = 0x00000100;

    public static final int FILE_ATTR_SPARSE = 0x00000200;

    public static final int FILE_ATTR_REPARSE_POINT = 0x00000400;

    public static final int FILE_ATTR_COMPRESSED = 0x00000800;

    public static final int FILE_ATTR_OFFLINE = 0x00001000;

    public static final int FILE_ATTR_NOT_CONTEXT_INDEXED = 0x00002000;

    public static final int FILE_ATTR_ENCRYPTED = 0x00004000;

    public void setFsUtils(FsUtils fsUtils) {
        this.fsUtils = fsUtils;
    }

    public FsUtils getFsUtils() {
        return fsUtils;
    }

    public long getDataSize() {
        return dataSize;
    }

    public long getCreationTimeNT() {
        return creationTimeNT;
    }

    public void setCreationTimeNT(long creationTimeNT) {
        this.creationTimeNT = creationTimeNT;
    }

    public long getModifyTimeNT() {
        return modifyTimeNT;
    }

    public void setModifyTimeNT(long modifyTimeNT) {
        this.modifyTimeNT = modifyTimeNT;
    }

    /**
     * NT times count 100-nanosecond ticks, so subtracting NTFS_TIME_OFFSET and dividing by
     * 10,000,000 gives Unix seconds. A value of NTFS_TIME_OFFSET plus 15,000,000 yields 1, with
     * the half second truncated, before fixCorruptUnixTime is applied. The same conversion backs
     * getChangedTime and getAccessTime; creation time has no converted getter.
     */
    public long getModifyTime() {
        return InodeUtil.fixCorruptUnixTime((getModifyTimeNT() - NTFS_TIME_OFFSET) / 10000000);
    }

    public long getChangedTimeNT() {
        return changeTimeNT;
    }

    public void setChangedTimeNT(long changeTimeNT) {
        this.changeTimeNT = changeTimeNT;
    }

    public long getChangedTime() {
        return InodeUtil.fixCorruptUnixTime((getChangedTimeNT() - NTFS_TIME_OFFSET) / 10000000);
    }

    public long getAccessTimeNT() {
        return accessTimeNT;
    }

    public void setAccessTimeNT(long accessTimeNT) {
        this.accessTimeNT = accessTimeNT;
    }

    public long getAccessTime() {
        return InodeUtil.fixCorruptUnixTime((getAccessTimeNT() - NTFS_TIME_OFFSET) / 10000000);
    }

    public long getFileAttrFlags() {
        return fileAttrFlags;
    }

    public void setFileAttrFlags(long fileAttrFlags) {
        this.fileAttrFlags = fileAttrFlags;
    }

    public long getSecurityID() {
        return securityID;
    }

    public void setSecurityID(long securityID) {
        this.securityID = securityID;
    }

    public void loadFromStream(RandomAccessBPInputStream stream) throws FsException, IOException {
        // The whole value is read into one array sized by the stream, so the stream must hold at
        // least 36 bytes for the flags read at offset 32.
        dataSize = stream.getSize();
        byte[] header = new byte[(int) dataSize];
        int bytesReadCount = 0;
        // Loops because read may return fewer bytes than requested.
        while (bytesReadCount < header.length) {
            bytesReadCount += stream.read(header, bytesReadCount, header.length - bytesReadCount);
        }

        setCreationTimeNT(FsUtils.getU64(header, 0));
        setModifyTimeNT(FsUtils.getU64(header, 8));
        setChangedTimeNT(FsUtils.getU64(header, 16));
        setAccessTimeNT(FsUtils.getU64(header, 24));
        setFileAttrFlags(FsUtils.getU32(header, 32));

        // The security id is only present in the longer form of the record
        if (dataSize >= 56) {
            // Four bytes from offset 52 end at 56, which is why 56 is the size threshold.
            setSecurityID(FsUtils.getU32(header, 52));
        }
    }

}
