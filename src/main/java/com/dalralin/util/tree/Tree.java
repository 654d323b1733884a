/*
 * Models a tree node holding child trees and leaf nodes in two separate sets; adding either kind
 * first points the child's parent link here, which getRootTree then climbs to the top.
 */
package com.dalralin.util.tree;

import java.util.HashSet;
import java.util.Set;

/**
 * A node that holds child trees and leaf nodes.
 */
public class Tree<T> extends TreeNode<T> {
	private static final long serialVersionUID = 1L;

	protected Set<Tree<T>> childTrees = new HashSet<Tree<T>>();
	protected Set<TreeNode<T>> nodes = new HashSet<TreeNode<T>>();

	public Tree() {
	}

	public Tree(T value) {
		super(value);
	}

	public Set<Tree<T>> getChildTrees() {
		return childTrees;
	}

	public void setChildTrees(Set<Tree<T>> childTrees) {
		this.childTrees = childTrees;
	}

	public Set<TreeNode<T>> getNodes() {
		return nodes;
	}

	public void setNodes(Set<TreeNode<T>> nodes) {
		this.nodes = nodes;
	}

	public void addChildTree(Tree<T> tree) {
		tree.setParent(this);
		childTrees.add(tree);
	}

	public void addNode(TreeNode<T> node) {
		node.setParent(this);
		nodes.add(node);
	}

	/**
	 * Counts direct children only: a tree with two child trees, each holding three leaves, returns
	 * 2.
	 */
	public int getChildCount() {
		return childTrees.size() + nodes.size();
	}

	/**
	 * @return the topmost tree this tree belongs to
	 */
	public Tree<T> getRootTree() {
		Tree<T> root = this;
		// Stops at the first node with no parent, so a detached tree returns itself.
		while (root.getParent() != null) {
			root = root.getParent();
		}
		return root;
	}

	@Override
	public boolean isTree() {
		return true;
	}
}
