/*
 * Walks stat data keys from the root key: each next returns the current key and looks up the item
 * findNextItem gives for the same parent dir id with object id plus one, ending when that lookup
 * fails or its key is not stat data.
 */
package com.dalralin.backup.server.fs.reiserfs;

import java.util.Iterator;

public class ReiserInodeIterator implements Iterator<Key> {

	private ReiserFileSystem fs;
	private Key nextKey;

	public ReiserInodeIterator(ReiserFileSystem fs) {
		this.fs = fs;
		this.nextKey = (Key)fs.getRootDir();
	}

	public boolean hasNext() {
		return nextKey != null;
	}

	public Key next() {
		Key tmp = nextKey;
		Key sk = new KeyV2();
		sk.setParentDirId(nextKey.getParentDirId());
		sk.setObjectId(nextKey.getObjectId()+1);
		sk.setOffset(0);
		sk.setType(Key.TYPE_STAT_DATA);
		try{
			// Any exception, including a null item from findNextItem, ends the iteration instead
			// of propagating.
			nextKey = fs.findNextItem(sk).getHeader().getKey();
			if ( nextKey.getType() != Key.TYPE_STAT_DATA )
				nextKey = null;
		} catch ( Exception e ) {
			nextKey = null;
		}
		return tmp;
	}

	public void remove() {
		throw new UnsupportedOperationException("Remove not supported.");
	}
}
