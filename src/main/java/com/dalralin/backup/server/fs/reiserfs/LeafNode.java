/*
 * Represents a leaf block whose block header is followed by an array of item headers. Each
 * header's key type selects the class that decodes that item. loadFromBuffer must run before
 * either getItem, since both read itemHeaders.
 */
package com.dalralin.backup.server.fs.reiserfs;

import com.dalralin.backup.server.fs.FsException;

import mazz.i18n.annotation.I18NMessage;

public class LeafNode extends FBlock {

	@I18NMessage("Unsupported item type: {0}")
	public static final String UNSUPPORTED_ITEM_TYPE = "Errors.Blockstore.unsupported-item-type";

	protected ItemHead itemHeaders[];

	public LeafNode(ReiserSuperBlock superBlock, int blockNum) {
		super(superBlock, blockNum);
	}

	public ItemHead[] getItemHeaders() {
		return itemHeaders;
	}

	public void setItemHeaders(ItemHead itemHeaders_[]) {
		itemHeaders = itemHeaders_;
	}

	/**
	 * Scans headers in stored order and decodes the first one whose key compares <= 0 against key.
	 * Key.compareTo returns -1 when this key's fields are larger, so that is the first header key
	 * greater than or equal to key. Returns null if no header qualifies or the node has no items.
	 */
	public Item getItem(byte buffer[], int start, Key key) throws FsException {
		for (int i = 0; i < itemHeaders.length; ++i) {
			if (itemHeaders[i].getKey().compareTo(key) <= 0) {
				return getItem(buffer, start, itemHeaders[i]);
			}
		}
		return null;
	}

	/**
	 * Dispatches on the header key's type; any type outside the four known ones raises
	 * FsException.
	 */
	public Item getItem(byte buffer[], int start, ItemHead itemHeader) throws FsException {
		int type = itemHeader.getKey().getType();
		if (type == Key.TYPE_STAT_DATA) {
			return StatDataItem.create(buffer, start, this, itemHeader);
		} else if (type == Key.TYPE_INDIRECT) {
			return new IndirectItem(buffer, start, this, itemHeader);
		} else if (type == Key.TYPE_DIRECT) {
			return new DirectItem(buffer, start, this, itemHeader);
		} else if (type == Key.TYPE_DIRENTRY) {
			return new DirectoryItem(buffer, start, this, itemHeader);
		}

		throw new FsException(UNSUPPORTED_ITEM_TYPE, Integer.valueOf(itemHeader.getKey().getType()));
	}

	public void loadFromBuffer(byte buffer[], int start) throws FsException {
		// The block header is loaded first; the item count used to size itemHeaders comes after
		// it.
		super.loadFromBuffer(buffer, start);

		itemHeaders = new ItemHead[getNumItems()];

		// Byte stride between consecutive item headers, taken from a throwaway ItemHead.
		int off = new ItemHead().getDataSize();

		for (int i = 0; i < getNumItems(); ++i) {
			ItemHead itemHead = new ItemHead();
			itemHead.setFsUtils(fsUtils);
			itemHead.setBlockPointer(getSubBlockPointer(getBlockHeaderSize(), itemHead.getDataSize()));
			// Header i starts at start + blockHeaderSize + i * stride; if both sizes were 24,
			// header 2 would start 72 bytes in.
			itemHead.loadFromBuffer(buffer, start + getBlockHeaderSize() + (i * off));
			itemHeaders[i] = itemHead;
		}
	}

}
