package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.FsUtils;
import com.dalralin.backup.server.fs.SuperBlock;
import com.dalralin.backup.server.fs.io.BlockPointer;

import org.apache.log4j.Logger;

/**
 * Boot sector of an NTFS volume, read from one 512-byte buffer. The FAT-style fields are kept as
 * they appear in the shared BIOS parameter block layout.
 */
public class NtfsSuperBlock implements SuperBlock {
    private static Logger                                    logger              = Logger.getLogger(NtfsSuperBlock.class
                                                                                         .getName());

    protected byte[] bootStrap;
    protected String systemId; // OemId

    protected int sectorSize; // BytesPerSector
    protected int sectorsPerCluster;
    protected int reservedSectors;
    protected int numFATs;
    protected int rootDirEntries;
    protected int sectors;
    protected byte media;
    protected int fatLength;
    protected int sectorsPerTrack;
    protected int heads;
    protected long hiddenSectors;
    protected long totalSectors;
    protected long numberOfSectors;
    protected long mftCluster; // Location of the $Mft
    protected long mftMirrCluster; // Location of the $MftMirr
    protected int clustersPerMFTRecord;
    protected int clustersPerIndexRecord;

    protected long volumeSerialNumber;

    private FsUtils fsUtils;

    private BlockPointer blockPointer;

    /**
     * @param fsUtils the fsUtils to set
     */
    public void setFsUtils(FsUtils fsUtils) {
        this.fsUtils = fsUtils;
    }

    /**
     * @return the fsUtils
     */
    public FsUtils getFsUtils() {
        return fsUtils;
    }

    /**
     * @return the blockPointer
     */
    public BlockPointer getBlockPointer() {
        return blockPointer;
    }

    /**
     * @param blockPointer the blockPointer to set
     */
    public void setBlockPointer(BlockPointer blockPointer) {
        this.blockPointer = blockPointer;
    }

    /**
     * @return the bootStrap
     */
    public byte[] getBootStrap() {
        return bootStrap;
    }

    /**
     * @param bootStrap the bootStrap to set
     */
    public void setBootStrap(byte[] bootStrap) {
        this.bootStrap = bootStrap;
    }

    /**
     * @return the systemId
     */
    public String getSystemId() {
        return systemId;
    }

    /**
     * @param systemId the systemId to set
     */
    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    /**
     * @return the sectorSize
     */
    public int getSectorSize() {
        return sectorSize;
    }

    /**
     * @param sectorSize the sectorSize to set
     */
    public void setSectorSize(int sectorSize) {
        this.sectorSize = sectorSize;
    }

    /**
     * @return the sectorsPerCluster
     */
    public int getSectorsPerCluster() {
        return sectorsPerCluster;
    }

    /**
     * @param sectorsPerCluster the sectorsPerCluster to set
     */
    public void setSectorsPerCluster(int sectorsPerCluster) {
        this.sectorsPerCluster = sectorsPerCluster;
    }

    /**
     * Bytes per cluster, for example 512-byte sectors times 8 sectors per cluster gives 4096. The
     * product is int, and both inputs come from at most 16 and 8 bits.
     */
    public int getBlockSize() {
        return getSectorSize() * getSectorsPerCluster();
    }

    /**
     * @return the reservedSectors
     */
    public int getReservedSectors() {
        return reservedSectors;
    }

    /**
     * @param reservedSectors the reservedSectors to set
     */
    public void setReservedSectors(int reservedSectors) {
        this.reservedSectors = reservedSectors;
    }

    /**
     * @return the numFATs
     */
    public int getNumFATs() {
        return numFATs;
    }

    /**
     * @param numFATs the numFATs to set
     */
    public void setNumFATs(int numFATs) {
        this.numFATs = numFATs;
    }

    /**
     * @return the rootDirEntries
     */
    public int getRootDirEntries() {
        return rootDirEntries;
    }

    /**
     * @param rootDirEntries the rootDirEntries to set
     */
    public void setRootDirEntries(int rootDirEntries) {
        this.rootDirEntries = rootDirEntries;
    }

    /**
     * @return the sectors
     */
    public int getSectors() {
        return sectors;
    }

    /**
     * @param sectors the sectors to set
     */
    public void setSectors(int sectors) {
        this.sectors = sectors;
    }

    /**
     * @return the media
     */
    public byte getMedia() {
        return media;
    }

    /**
     * @param media the media to set
     */
    public void setMedia(byte media) {
        this.media = media;
    }

    /**
     * @return the fatLength
     */
    public int getFatLength() {
        return fatLength;
    }

    /**
     * @param fatLength the fatLength to set
     */
    public void setFatLength(int fatLength) {
        this.fatLength = fatLength;
    }

    /**
     * @return the sectorsPerTrack
     */
    public int getSectorsPerTrack() {
        return sectorsPerTrack;
    }

    /**
     * @param sectorsPerTrack the sectorsPerTrack to set
     */
    public void setSectorsPerTrack(int sectorsPerTrack) {
        this.sectorsPerTrack = sectorsPerTrack;
    }

    /**
     * @return the heads
     */
    public int getHeads() {
        return heads;
    }

    /**
     * @param heads the heads to set
     */
    public void setHeads(int heads) {
        this.heads = heads;
    }

    /**
     * @return the hiddenSectors
     */
    public long getHiddenSectors() {
        return hiddenSectors;
    }

    /**
     * @param hiddenSectors the hiddenSectors to set
     */
    public void setHiddenSectors(long hiddenSectors) {
        this.hiddenSectors = hiddenSectors;
    }

    /**
     * @return the totalSectors
     */
    public long getTotalSectors() {
        return totalSectors;
    }

    /**
     * @param totalSectors the totalSectors to set
     */
    public void setTotalSectors(long totalSectors) {
        this.totalSectors = totalSectors;
    }

    /**
     * @return the numberOfSectors
     */
    public long getNumberOfSectors() {
        return numberOfSectors;
    }

    /**
     * @param numberOfSectors the numberOfSectors to set
     */
    public void setNumberOfSectors(long numberOfSectors) {
        this.numberOfSectors = numberOfSectors;
    }

    /**
     * @return the mftCluster
     */
    public long getMftCluster() {
        return mftCluster;
    }

    /**
     * @param mftCluster the mftCluster to set
     */
    public void setMftCluster(long mftCluster) {
        this.mftCluster = mftCluster;
    }

    /**
     * @return the mftMirrCluster
     */
    public long getMftMirrCluster() {
        return mftMirrCluster;
    }

    /**
     * @param mftMirrCluster the mftMirrCluster to set
     */
    public void setMftMirrCluster(long mftMirrCluster) {
        this.mftMirrCluster = mftMirrCluster;
    }

    /**
     * @return the clustersPerMFTRecord
     */
    public int getClustersPerMFTRecord() {
        return clustersPerMFTRecord;
    }

    /**
     * @param clustersPerMFTRecord the clustersPerMFTRecord to set
     */
    public void setClustersPerMFTRecord(int clustersPerMFTRecord) {
        this.clustersPerMFTRecord = clustersPerMFTRecord;
    }

    /**
     * @return the clustersPerIndexRecord
     */
    public int getClustersPerIndexRecord() {
        return clustersPerIndexRecord;
    }

    /**
     * @param clustersPerIndexRecord the clustersPerIndexRecord to set
     */
    public void setClustersPerIndexRecord(int clustersPerIndexRecord) {
        this.clustersPerIndexRecord = clustersPerIndexRecord;
    }

    /**
     * @return the volumeSerialNumber
     */
    public long getVolumeSerialNumber() {
        return volumeSerialNumber;
    }

    /**
     * @param volumeSerialNumber the volumeSerialNumber to set
     */
    public void setVolumeSerialNumber(long volumeSerialNumber) {
        this.volumeSerialNumber = volumeSerialNumber;
    }

    /**
     * The parsed fields and the checksum word all end before byte 84, so 512 bytes cover
     * everything loadFromBuffer reads.
     */
    @Override
    public int getDataSize() {
        return 512;
    }

    /**
     * Adds the first 20 32-bit words (bytes 0 to 79) with int wraparound and compares the sum with
     * the word at byte 80. A stored value of 0 skips the check. A mismatch is only logged, so
     * loading continues either way.
     */
    private void testChecksum(byte[] buffer, int offset) throws FsException {
        int index;
        int checksum;

        checksum = 0;

        // The int addition overflows silently, so the sum is effectively taken modulo 2^32, the
        // same width as the stored word.
        for (index = 0; index < 20; ++index) {
            checksum += (int) (FsUtils.getU32(buffer, offset + (index * 4)) & 0xffffffffL);
        }

        int loadedChecksum = (int) (FsUtils.getU32(buffer, offset + 80) & 0xffffffffL);

        if (loadedChecksum == 0) {
            return;
        }

        if (checksum != loadedChecksum) {
            logger.warn("Invalid NTFS checksum 0x" + Integer.toHexString(checksum));
        }
    }

    /**
     * Runs the checksum first, then the magic check, then the field reads. Only a wrong OEM id or
     * a failed string decode stops the load with an FsException.
     */
    @Override
    public void loadFromBuffer(byte[] buffer, int offset) throws FsException {
        testChecksum(buffer, offset);
        bootStrap = new byte[3];
        System.arraycopy(buffer, offset + 0, bootStrap, 0, 3);
        try {
            // ISO-8859-1 maps each byte to exactly one char, so the 8 bytes always give an 8-char
            // string. An out-of-range offset also throws here and is wrapped with its cause kept.
            systemId = new String(buffer, offset + 3, 8, "ISO-8859-1");
        } catch (Exception e) {
            FsException fse = new FsException(e.getMessage());
            fse.initCause(e);
            throw fse;
        }
        // Needs an exact match of "NTFS" followed by four spaces. Case and padding both count.
        if (!systemId.equals("NTFS    ")) {
            throw new FsException("Invalid magic");
        }

        setSectorSize(FsUtils.getU16(buffer, offset + 0xb));
        setSectorsPerCluster(FsUtils.getU8(buffer, offset + 0xd));
        setReservedSectors(FsUtils.getU16(buffer, offset + 0xe));
        setNumFATs(FsUtils.getU8(buffer, offset + 0x10));
        setRootDirEntries(FsUtils.getU16(buffer, offset + 0x11));
        setSectors(FsUtils.getU16(buffer, offset + 0x13));
        // Kept as a raw signed byte, so values from 0x80 up read back negative.
        setMedia(buffer[offset + 0x15]);
        setFatLength(FsUtils.getU16(buffer, offset + 0x16));

        setSectorsPerTrack(FsUtils.getU16(buffer, offset + 0x18));

        setHeads(FsUtils.getU16(buffer, offset + 0x1a));
        // The unsigned 32-bit values are stored in long fields so values at or above 2^31 stay
        // positive.
        setHiddenSectors(FsUtils.getU32(buffer, offset + 0x1c));
        setTotalSectors(FsUtils.getU32(buffer, offset + 0x20));
        setNumberOfSectors(FsUtils.getU64(buffer, offset + 0x28));
        setMftCluster(FsUtils.getU64(buffer, offset + 0x30));
        setMftMirrCluster(FsUtils.getU64(buffer, offset + 0x38));
        // Read as a signed byte, unlike the unsigned fields above, so 0x80 to 0xFF arrive
        // negative. No conversion to a byte count happens here. The same applies to the next line.
        setClustersPerMFTRecord(buffer[offset + 0x40]);
        setClustersPerIndexRecord(buffer[offset + 0x44]);
        // Read as signed 64 bits, so a serial with the top bit set comes back negative.
        setVolumeSerialNumber(FsUtils.getS64(buffer, offset + 0x48));

    }

}
