/*
 * Gathers every attribute of a file whose attributes are spread over several MFT records, driven
 * by the base record's ATTRIBUTE_LIST. loadAttributes first reads all list entries from the list's
 * data stream. It then fetches each entry's MFT record through getMFTRecord and takes the matching
 * raw attribute. Later extents of a non-resident attribute are merged into the first one seen, so
 * the map holds one attribute per type and name. Records are read from mftStream through a small
 * LRU cache that is cleared when loading ends.
 */
package com.dalralin.backup.server.fs.ntfs;

import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.io.RandomAccessBPInputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mazz.i18n.annotation.I18NMessage;

import org.apache.commons.collections.map.LRUMap;
import org.apache.log4j.Logger;

public class NtfsAttributeList {
  
  private static Logger logger = Logger.getLogger(NtfsAttributeList.class.getName());
  
  @I18NMessage("The file system may be corrupt. Failed to find attribute described in attribute list entry. ({0}, {1}) @ {2}")
  public static final String FS_CORRUPT_FAILED_TO_FIND_ATTRIBUTE = "Errors.Blockstore.fs-corrupt-failed-to-find-attribute";
  
  @I18NMessage("The file system may be corrupt. Found an non-resident NTFS attribute in an attribute list, but found a previous resident attribute of the same type.")
  public static final String FS_CORRUPT_FOUND_NONRESIDENT_ATTRIBUTE = "Errors.Blockstore.fs-corrupt-found-nonresident-attribute";
  
  @I18NMessage("The file system may be corrupt.  An extension record does not point back to the proper base record. ({0}, {1}, {2})")
  public static final String FS_CORRUPT_EXTENSION_RECORD_DOES_NOT_POINT_BACK = "Errors.Blockstore.fs-corrupt-extension-record-does-not-point-back";
  
  protected NtfsMFTRecord baseRecord;
  protected RandomAccessBPInputStream mftStream;
  protected Map<Long,NtfsMFTRecord> mftEntryCache;
  /**
   * Capacity of the LRU cache; adding an eleventh record drops the least recently used one.
   */
  protected final int MFT_ENTRY_CACHE_SIZE = 10;
  
  public NtfsAttributeList(NtfsMFTRecord baseRecord, RandomAccessBPInputStream mftStream) {
    this.baseRecord = baseRecord;
    this.mftStream = mftStream;
    
    this.mftEntryCache = new LRUMap(MFT_ENTRY_CACHE_SIZE);
    // Seeding the cache with the base record lets entries that point back at it reuse this object
    // instead of reading the record again.
    this.mftEntryCache.put(new Long(baseRecord.getMftEntry()), baseRecord);
  }
  
  /**
   * Returns null, not an empty map, when the base record has no unnamed attribute list. Keys use
   * the decimal type, so an unnamed DATA attribute is keyed 128|.
   */
  public Map<String,NtfsAttribute> loadAttributes()
                   throws FsException, IOException {
    Map<String,NtfsAttribute> attributes = new HashMap<String,NtfsAttribute>();
    List<NtfsAttributeListEntry> attrListEntries = new ArrayList<NtfsAttributeListEntry>();
    NtfsAttribute attributeList = baseRecord.getAttribute(NtfsAttribute.ATTRIBUTE_LIST,
                                                          "");
    
    // No attribute list present
    if (attributeList == null)
      return null;
    // Stream the attribute list
    RandomAccessBPInputStream stream = attributeList.getData();
    // Read through our attribute list entries
    int offset = 0;
    // Entries vary in size, so the loop advances by each entry's own length until it reaches the
    // list's value length.
    while (offset < attributeList.getHeader().getValueLength()) {
      NtfsAttributeListEntry attrListEntry = new NtfsAttributeListEntry();
      attrListEntry.setFsUtils(baseRecord.getFsUtils());
      attrListEntry.loadFromStream(stream);
      offset += attrListEntry.getLength();
      attrListEntries.add(attrListEntry);
    }
    // Find the correct record and attribute for each attribute list entry
    for (NtfsAttributeListEntry attrListEntry : attrListEntries) {
      NtfsMFTRecord mftRecord;
      mftRecord = getMFTRecord(attrListEntry.getMftEntry());
      NtfsAttribute attribute = mftRecord.getRawAttribute((int) attrListEntry.getAttributeType(),
                                                           attrListEntry.getName());
      // An entry whose attribute is missing from the record it names is treated as corruption and
      // aborts the whole load.
      if (attribute == null) {
        throw new FsException(FS_CORRUPT_FAILED_TO_FIND_ATTRIBUTE,
                              attrListEntry.getAttributeType(),
                              attrListEntry.getName(),
                              attrListEntry.getMftEntry());
      }
      String key = Long.toString(attribute.getType()) + "|" + attribute.getName();
      // Only non-resident attributes are merged; a resident one is stored directly, replacing any
      // earlier entry under the same key.
      if (attribute instanceof NtfsNonResidentAttribute) {
        Object oldAttribute = attributes.get(key);
        if (oldAttribute != null) {
          if (!(oldAttribute instanceof NtfsNonResidentAttribute))
            throw new FsException("Errors.Blockstore.fs-corrupt-found-nonresident-attribute");
          NtfsNonResidentAttribute nonResOldAttr = (NtfsNonResidentAttribute)oldAttribute;
          // A mismatch is only logged; the extent is still appended.
          if (((NtfsMFTRecordHeader)mftRecord.getHeader()).getBaseMFTRecord() != baseRecord.getMftEntry()) {
            logger.warn("The file system may be corrupt.  An extension record does not point back to the proper base record. ("
                        + ((NtfsMFTRecordHeader)mftRecord.getHeader()).getBaseMFTRecord()
                        + ", " + baseRecord.getMftEntry() + ", " + key + ")");
          }
          nonResOldAttr.appendExtensionRecord((NtfsNonResidentAttribute)attribute);
          // When record 0 is the base, its unnamed DATA attribute describes the MFT itself. After
          // each extent is appended, mftStream switches to the merged stream, so later
          // getMFTRecord calls can reach records stored in that extent.
          if (baseRecord.getMftEntry() == 0
              && nonResOldAttr.getType() == NtfsAttribute.DATA
              && nonResOldAttr.getHeader().getNameLen() == 0)
            this.mftStream = nonResOldAttr.getData();
          continue;
        }
      }
      attributes.put(key, attribute);
    }
    // Cleared so records loaded for this pass are not kept afterwards, the seeded base record
    // included.
    this.mftEntryCache.clear();
    return attributes;
  }

  private NtfsMFTRecord getMFTRecord(long mftEntry)
                        throws FsException, IOException {
    NtfsMFTRecord mftRecord = mftEntryCache.get(new Long(mftEntry));
    if (mftRecord != null)
      return mftRecord;
    mftRecord = new NtfsMFTRecord(baseRecord.getSuperBlock(),
                                  baseRecord.getBlockReader(),
                                  mftEntry);
    mftRecord.setFsUtils(baseRecord.getFsUtils());
    // Records sit back to back, so the byte position is entry number times record size; with
    // 1024-byte records, entry 5 starts at 5120.
    mftStream.seek(mftEntry * baseRecord.getDataSize());
    mftRecord.loadFromStream(mftStream);
    mftEntryCache.put(new Long(mftEntry), mftRecord);
    return mftRecord;
  }
  
}
