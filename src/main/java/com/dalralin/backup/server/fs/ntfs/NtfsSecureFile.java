package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.Directory;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.InodePtr;
import com.dalralin.backup.server.fs.io.RandomAccessBPInputStream;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import mazz.i18n.annotation.I18NMessage;

import org.apache.commons.collections.map.LRUMap;

/**
 * This is a class which encapsulates the common data associated with the NTFS $Secure file and
 * related file system metadata.
 */
public class NtfsSecureFile {
    /**
     * The mapping from internal/abstract security descriptor id's to system specific ACL byte streams
     */
    private LRUMap cache;

    /**
     * The non-resident $SDS attribute
     */
    private NtfsNonResidentAttribute sdsData;

    /**
     * The NTFS Inode for the $Secure file
     */
    protected NtfsInode inode;

    /**
     * The MFT record for the $Secure file
     */
    protected NtfsMFTRecord mftRecord;

    /**
     * A List of the resident NtfsSecurityIndex entries
     */
    protected List<NtfsSecurityIndex> siiIndexRootEntries = new ArrayList<NtfsSecurityIndex>();

    /**
     * A List of the non-resident NtfsSecurityIndex entries
     */
    protected List<NtfsSecurityIndex> siiIndexAllocEntries = new ArrayList<NtfsSecurityIndex>();

    /**
     * The loaded flag
     */
    protected boolean isLoaded;

    /**
     * Errors.fs.could-not-find-ntfs-security-ID = Could not find security ID ''{0}''
     */

    @I18NMessage("Could not find security ID ''{0}''")
    public static final String ERROR_COULD_NOT_FIND_SECURITY_ID = "Errors.fs.could-not-find-ntfs-security-ID";

    /**
     * Errors.fs.seeking-fs = Error calling seek() on $Secure file, offset = {0}
     */

    @I18NMessage("Error calling seek() on $Secure file, offset = {0}")
    public static final String ERROR_SEEKING_FS = "Errors.fs.seeking-fs";

    /**
     * Errors.fs.reading-fs = Error calling read() on $Secure file, offset = {0}
     */

    @I18NMessage("Error calling read() on $Secure file, offset = {0}")
    public static final String ERROR_READING_FS = "Errors.fs.reading-fs";

    /**
     * Matches the default security id in NtfsStandardInformation, which stays -1 when the
     * attribute has no security id field.
     */
    public static final long INVALID_SECURITY_DESCRIPTOR_ID = -1;

    /**
     * Constructor with default cache size of 2K entries
     */
    public NtfsSecureFile() {
        // 2048 descriptor buffers are cached before the least recently used one is evicted.
        this(2048);
    }

    /**
     * Constructor
     * 
     * @param cacheSize
     *            the LRU cache size
     */
    public NtfsSecureFile(int cacheSize) {
        // Keys are Long security ids and values are the raw descriptor bytes read from $SDS.
        cache = new LRUMap(cacheSize);
        isLoaded = false;
    }

    /**
     * Get the NTFS inode of the $Secure file
     * 
     * @return the NTFS inode of the $Secure file.
     */
    public NtfsInode getInode() {
        return inode;
    }

    /**
     * @return the $Secure MFT record.
     */
    public NtfsMFTRecord getMftRecord() {
        return mftRecord;
    }

    /**
     * @return the loaded flag
     */
    public boolean isLoaded() {
        return isLoaded;
    }

    /**
     * @param isLoaded
     *            the loaded flag to set
     */
    public void setIsLoaded(boolean isLoaded) {
        this.isLoaded = isLoaded;
    }

    private void writeDataStreamToFile(InputStream in, String outfile) {
        try {
            FileOutputStream out = new FileOutputStream(outfile);
            int b;
            int cnt = 0;
            int last = -1;
            while ((b = in.read()) != -1) {
                out.write(b);
                cnt++;
            }

            out.close();

            System.out.println("File '" + outfile + "' written; " + cnt + " bytes");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public List<NtfsSecurityIndex> getSiiIndexRootEntries() {
        return siiIndexRootEntries;
    }

    public List<NtfsSecurityIndex> getSiiIndexAllocEntries() {
        return siiIndexAllocEntries;
    }

    /**
     * Load the secure file from an NTFS inode
     * 
     * @param inode
     *            the NTFS inode
     * @throws IOException
     * @throws FsException
     */
    public void loadFromInode(NtfsInode inode) throws IOException, FsException {
        // The lists are never cleared, so loading a second time appends to the entries already
        // held.
        this.inode = inode;
        mftRecord = getInode().getMftRecord();
        // Attribute types: 128 = $DATA, 144 = $INDEX_ROOT, 160 = $INDEX_ALLOCATION, 176 = $BITMAP
        sdsData = (NtfsNonResidentAttribute) (getMftRecord().getAttribute(NtfsAttribute.ATTR_DATA, "$SDS"));
        RandomAccessBPInputStream sii = ((NtfsResidentAttribute) getMftRecord().getAttribute(NtfsAttribute.ATTR_INDEX_ROOT,
                "$SII")).getData();
        // small volumes keep the whole $SII index in its root: no $INDEX_ALLOCATION, no $BITMAP
        NtfsAttribute siiAllocAttr = getMftRecord().getAttribute(NtfsAttribute.ATTR_INDEX_ALLOCATION, "$SII");
        NtfsAttribute bmapAttr = getMftRecord().getAttribute(NtfsAttribute.ATTR_BITMAP, "$SII");
        // siialloc is null when the index lives wholly in its root. The bitmap loop below is then
        // skipped.
        RandomAccessBPInputStream siialloc = siiAllocAttr == null ? null : ((NtfsNonResidentAttribute) siiAllocAttr).getData();

        // The root has to be loaded first: it supplies the index block size that is used to place
        // allocation blocks.
        NtfsIndexRoot indexroot = new NtfsIndexRoot();
        indexroot.setFsUtils(getMftRecord().getFsUtils());
        indexroot.loadFromStream(sii, NtfsIndexEntry.INDEX_ENTRY_TYPE_SECURITY_DESC);
        for (NtfsIndexEntry ni : indexroot.getEntryList()) {
            NtfsSecurityIndexEntry nsi = (NtfsSecurityIndexEntry) ni;
            // End entries carry no security index and are left out.
            if ((nsi.getFlags() & NtfsIndexEntry.INDEX_ENTRY_END) == 0 && nsi.getSecurityIndex() != null) {
                siiIndexRootEntries.add(nsi.getSecurityIndex());
            }
        }

        int b;
        int idx = -1;
        int bli;
        long off;
        // The bitmap is read only when both the allocation and the bitmap attributes exist.
        RandomAccessBPInputStream bmap = (siialloc == null || bmapAttr == null) ? null : ((NtfsResidentAttribute) bmapAttr).getData();

        while (bmap != null && (b = bmap.read()) != -1) {
            // Bits are taken low bit first, and idx runs on across bytes. For example, a first
            // byte of 0x05 selects blocks 0 and 2, and bit 0 of the second byte selects block 8.
            for (bli = 0; bli < 8; bli++) {
                idx++;
                if ((b & (1 << bli)) != 0) {
                    // A block's byte offset in the allocation stream is its index times the block
                    // size, for example 2 * 4096 = 8192.
                    off = idx * indexroot.getIndexBlockSize();
                    NtfsIndexRecord ir = new NtfsIndexRecord(mftRecord.getSuperBlock());
                    ir.setFsUtils(mftRecord.getFsUtils());
                    siialloc.seek(off);
                    ir.loadFromStream(siialloc, NtfsIndexEntry.INDEX_ENTRY_TYPE_SECURITY_DESC);
                    for (NtfsIndexEntry nie : ir.getEntryList()) {
                        NtfsSecurityIndexEntry nsie = (NtfsSecurityIndexEntry) nie;
                        if ((nsie.getFlags() & NtfsIndexEntry.INDEX_ENTRY_END) == 0 && nsie.getSecurityIndex() != null) {
                            siiIndexAllocEntries.add(nsie.getSecurityIndex());
                        }
                    }
                }
            }
        }

        isLoaded = true;
    }

    /**
     * Load the secure file from a file system
     * 
     * @param fs
     *            the NTFS file system
     * @throws IOException
     * @throws FsException
     */
    public void loadFromFileSystem(NtfsFileSystem fs) throws IOException, FsException {
        InodePtr secureInodePtr;
        Directory root;

        root = (Directory) fs.getObject(fs.getInode(fs.getRootDir()));
        secureInodePtr = root.getInodePtrMap().get("$Secure");
        // Loads from the root directory entry named "$Secure".
        loadFromInode((NtfsInode) fs.getInode(secureInodePtr));
    }

    /**
     * Get the system specific ACL
     * 
     * @param securityId
     *            the security id
     * @return the system specific ACL
     * @throws FsException
     */
    public NtfsAcl getSecurityDescriptor(long securityId) throws FsException {
        RandomAccessBPInputStream sds;

        int chunkCount;
        byte[] buffer = null;

        if (securityId != INVALID_SECURITY_DESCRIPTOR_ID) {
            Long secId = Long.valueOf(securityId);

            //
            // Check the LRU cache for the entry
            //
            byte[] b = (byte[]) cache.get(secId);
            if (b == null) {
                //
                // Not found, so get the data from the file system
                //
                sds = sdsData.getData();
                // The scan does not stop at a match. A later entry with the same key replaces both
                // the buffer and the cache entry.
                for (NtfsSecurityIndex sii : getSiiIndexRootEntries()) {
                    if (sii.getSecurityKey() == securityId) {
                        buffer = new byte[(int) sii.getSecurityDescriptorLength()];
                        try {
                            sds.seek(sii.getSecurityDescriptorOffset());
                        } catch (IOException e) {
                            throw new FsException(ERROR_SEEKING_FS, sii.getSecurityDescriptorOffset());
                        }

                        chunkCount = 0;
                        try {
                            for (; chunkCount < buffer.length; chunkCount++) {
                                buffer[chunkCount] = (byte) sds.read();
                            }
                        } catch (IOException e) {
                            // The error reports the offset of the byte that failed, which is the
                            // start offset plus the bytes already read.
                            throw new FsException(ERROR_READING_FS, sii.getSecurityDescriptorOffset() + chunkCount);
                        }

                        //
                        // Add the buffer to the cache
                        //
                        cache.put(secId, buffer);
                    }
                }

                //
                // Check if it was found
                //
                if (buffer == null) {
                    for (NtfsSecurityIndex sii : getSiiIndexAllocEntries()) {
                        if (sii.getSecurityKey() == securityId) {
                            buffer = new byte[(int) sii.getSecurityDescriptorLength()];
                            try {
                                sds.seek(sii.getSecurityDescriptorOffset());
                            } catch (IOException e) {
                                throw new FsException(ERROR_SEEKING_FS, sii.getSecurityDescriptorOffset());
                            }

                            chunkCount = 0;
                            try {
                                for (; chunkCount < buffer.length; chunkCount++) {
                                    buffer[chunkCount] = (byte) sds.read();
                                }
                            } catch (IOException e) {
                                throw new FsException(ERROR_READING_FS, sii.getSecurityDescriptorOffset() + chunkCount);
                            }

                            //
                            // Add the buffer to the cache
                            //
                            cache.put(secId, buffer);
                        }
                    }
                }
            } else {
                //
                // Found, so use the cached data
                //
                buffer = b;
            }
        }

        return new NtfsAcl(buffer);
    }
}
