package com.dalralin.util.tree;

import java.io.Serializable;

/**
 * A tree that is written and read with Java serialization.
 */
public class SerializableTree<T extends Serializable> extends Tree<T> {
	private static final long serialVersionUID = 1L;

	public SerializableTree() {
	}

	public SerializableTree(T value) {
		super(value);
	}
}
