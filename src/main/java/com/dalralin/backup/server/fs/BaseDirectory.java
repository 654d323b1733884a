/*
 * Shared ordering for directory entry names. It uses a collator for the default locale with
 * tertiary strength, so case and accent differences still count. Full decomposition makes
 * canonically equivalent forms compare equal.
 */
package com.dalralin.backup.server.fs;

import java.text.Collator;
import java.util.Comparator;

public abstract class BaseDirectory implements Directory {
	static Collator defaultCollator = Collator.getInstance();
	static {
		defaultCollator.setStrength(Collator.TERTIARY);
		defaultCollator.setDecomposition(Collator.FULL_DECOMPOSITION);
	}

	/**
	 * Specifies how we compare InodePtr Keys of a FileSystem Directory
	 */
	public static final Comparator<String> DEFAULT_INODE_PTR_MAP_SORT = new Comparator<String>() {
		@Override
		public int compare(String t, String u) {
			return defaultCollator.compare(t, u);
		}
	};
}
