package com.dalralin.backup.server.fs.reiserfs;

import com.dalralin.backup.server.fs.DiskStructure;
import com.dalralin.backup.server.fs.FsException;
import com.dalralin.backup.server.fs.FsUtils;
import com.dalralin.backup.server.fs.io.BlockPointer;

/**
 * 24-byte item header in a leaf node. The key takes bytes 0 to 15, and the field offsets are noted
 * beside each field.
 */
public class ItemHead implements DiskStructure {
    protected Key key; // 0x00
    protected int freeEntCt; // 0x10
    protected int itemLen; // 0x12  n_ih_item_len
    protected int itemLocation; // 0x14  n_ih_item_location
    protected int itemVersion; // 0x16  n_ih_version

    private FsUtils fsUtils;
    private BlockPointer blockPointer;

    @Override
    public int getDataSize() {
        return 24;
    }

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
     * @return the key
     */
    public Key getKey() {
        return key;
    }

    /**
     * @param key the key to set
     */
    public void setKey(Key key) {
        this.key = key;
    }

    /**
     * @return the freeEntCt
     */
    public int getFreeEntCt() {
        return freeEntCt;
    }

    /**
     * @param freeEntCt the freeEntCt to set
     */
    public void setFreeEntCt(int freeEntCt) {
        this.freeEntCt = freeEntCt;
    }

    /**
     * @return the itemLen
     */
    public int getItemLen() {
        return itemLen;
    }

    /**
     * @param itemLen the itemLen to set
     */
    public void setItemLen(int itemLen) {
        this.itemLen = itemLen;
    }

    /**
     * @return the itemLocation
     */
    public int getItemLocation() {
        return itemLocation;
    }

    /**
     * @param itemLocation the itemLocation to set
     */
    public void setItemLocation(int itemLocation) {
        this.itemLocation = itemLocation;
    }

    /**
     * @return the itemVersion
     */
    public int getItemVersion() {
        return itemVersion;
    }

    /**
     * @param itemVersion the itemVersion to set
     */
    public void setItemVersion(int itemVersion) {
        this.itemVersion = itemVersion;
    }

    /**
     * The version at byte 22 is read first because it decides how the key at byte 0 is parsed.
     * fsUtils must be set before this call, since each key is given it.
     */
    @Override
    public void loadFromBuffer(byte[] buffer, int offset) throws FsException {
        Key key;
        setItemVersion(FsUtils.getU16(buffer,offset+22));
        // Only the 3.5 format maps straight to KeyV1. Any other version tries KeyV2 first.
        if (getItemVersion() == Key.KEY_FORMAT_3_5) {
            key = new KeyV1();
            key.setFsUtils(fsUtils);
            key.loadFromBuffer(buffer,offset+0);
        } else {
            // fall back to a v1 key when the v2 layout cannot be parsed
            try {
                key = new KeyV2();
                key.setFsUtils(fsUtils);
                key.loadFromBuffer(buffer,offset+0);
            } catch (FsException e) {
                key = new KeyV1();
                key.setFsUtils(fsUtils);
                key.loadFromBuffer(buffer,offset+0);
            }
        }
        setKey(key);
        // For directory items this field is the entry count that DirectoryItem uses.
        setFreeEntCt(FsUtils.getU16(buffer,offset+16));
        setItemLen(FsUtils.getU16(buffer,offset+18));
        setItemLocation(FsUtils.getU16(buffer,offset+20));
    }
}
