package com.dalralin.util.tree;

import java.io.Serializable;

/**
 * A leaf of a {@link Tree}: a value and the tree that holds it.
 */
public class TreeNode<T> implements Serializable {
	private static final long serialVersionUID = 1L;

	protected T value;
	protected Tree<T> parent;

	public TreeNode() {
	}

	public TreeNode(T value) {
		this.value = value;
	}

	public T getValue() {
		return value;
	}

	public void setValue(T value) {
		this.value = value;
	}

	public Tree<T> getParent() {
		return parent;
	}

	public void setParent(Tree<T> parent) {
		this.parent = parent;
	}

	public boolean isTree() {
		return false;
	}
}
