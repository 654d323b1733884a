/*
 * Parses an internal tree node. After the common header come numItems keys spaced by the KeyV1
 * size, then numItems+1 DiskChild pointers of 8 bytes each. The remaining bytes are kept as
 * freeSpaceData. getPointerForKey picks a child for a lookup key by scanning the keys in order.
 */
package com.dalralin.backup.server.fs.reiserfs;

import com.dalralin.backup.server.fs.FsException;

public class InternalNode extends FBlock {

    protected Key keys[];
    protected DiskChild ptrs[];
    protected byte[] freeSpaceData;
    public InternalNode(
            ReiserSuperBlock sb,int blockNum) {
        super(sb,blockNum);
    }

    /**
     * @return the keys
     */
    public Key[] getKeys() {
        return keys;
    }

    /**
     * @param keys the keys to set
     */
    public void setKeys(Key[] keys) {
        this.keys = keys;
    }


    /**
     * @return the ptrs
     */
    public DiskChild[] getPtrs() {
        return ptrs;
    }

    /**
     * @param ptrs the ptrs to set
     */
    public void setPtrs(DiskChild[] ptrs) {
        this.ptrs = ptrs;
    }

    /**
     * @return the freeSpaceData
     */
    public byte[] getFreeSpaceData() {
        return this.freeSpaceData;
    }

    /**
     * @param freeSpace the freeSpaceData to set
     */
    public void setFreeSpaceData(byte[] freeSpace) {
        this.freeSpaceData = freeSpace;
    }



    public DiskChild getPointerForKey(Key key)
    {
        // Returns the child at the first key the search key compares greater than. If there is
        // none, it returns the last child; with keys k0 and k1 that is ptrs[2].
        for (int i=0; i<keys.length; i++) {
            if (key.compareTo(keys[i]) > 0)
                return ptrs[i];
        }
        return ptrs[keys.length];
    }

    @Override
    public void loadFromBuffer(byte[] buffer, int offset) throws FsException {
        super.loadFromBuffer(buffer, offset);

        KeyV1 keyTemplate = new KeyV1();
        int keySize = keyTemplate.getDataSize();
        int ptrSize = (new DiskChild()).getDataSize();

        // Pointers follow the header and keys; this is a buffer position, since it includes
        // offset.
        int ptrOffset = offset+getBlockHeaderSize()+(keySize*getNumItems());

        // Rejects an item count whose pointers would run past the block size, or a buffer shorter
        // than a block. With 3 items, the 4 pointers need 32 bytes.
        if (ptrOffset+((getNumItems()+1)*ptrSize) > getDataSize()
                || getDataSize() > buffer.length) {
            throw new FsException("Invalid number of items");
        }

        this.keys = new Key[getNumItems()];
        // There is one more child than keys, so the pointer loop below runs through i == numItems.
        this.ptrs = new DiskChild[getNumItems()+1];

        int keyOffset = offset+getBlockHeaderSize();

        for (int i=0; i<getNumItems(); i++) {
            this.keys[i] = Key.createKeyFromBuffer(this.fsUtils,buffer,keyOffset+i*keySize);
            // Sub-pointer offsets are block-relative, so offset is left out here, unlike the
            // buffer read above.
            this.keys[i].setBlockPointer(getSubBlockPointer(getBlockHeaderSize()+(i*keySize),keySize));
        }

        for (int i=0; i<=getNumItems(); i++) {
            DiskChild child = new DiskChild();
            child.setFsUtils(this.fsUtils);
            // Subtracting offset turns the buffer position back into a block-relative one.
            child.setBlockPointer(getSubBlockPointer((ptrOffset-offset)+(i*ptrSize),ptrSize));
            child.loadFromBuffer(buffer,ptrOffset+(i*ptrSize));
            this.ptrs[i] = child;
        }

        int freeSpaceOffset = ptrOffset+((getNumItems()+1)*ptrSize);
        // Whatever lies between the last pointer and the block size is copied as the node's free
        // space.
        int freeSpaceLength = getDataSize() - freeSpaceOffset;
        this.freeSpaceData = new byte[freeSpaceLength];

        System.arraycopy(buffer,freeSpaceOffset,this.freeSpaceData,0,freeSpaceLength);
    }

}
