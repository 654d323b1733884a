/*
 * Turns a file browser selection tree into a flat list of FileExclusion paths.
 * compileSelectedExclusions starts at the model's root with an empty parent path and a separator
 * that depends on the platform. compileExcludeTree first records the leaf nodes at each level,
 * then handles each child directory by its state. A fully selected directory becomes one
 * exclusion, and its contents are not visited. A partly selected directory is descended into.
 * Unselected entries produce nothing.
 */
package com.dalralin.backup.server.filebrowser.selection;

import com.dalralin.backup.server.facade.FileExclusion;
import com.dalralin.util.tree.Tree;
import com.dalralin.util.tree.TreeNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public class ExcludeUtil {
	
	/**
	 * Each leaf node that is PARTIAL or FULL becomes an exclusion with both flags false. At the
	 * root level, off Windows, the path is the separator alone and the node's name is ignored.
	 */
	public static void compileExcludeNodes(Set<TreeNode<FileBrowserSelection>> nodes, ArrayList<FileExclusion> exclusions, String parentPath, boolean windows, String DIR_SEP) {
		for (TreeNode<FileBrowserSelection> n : nodes) {
			TriState state = n.getValue().getState();
			String name = n.getValue().getName();
			if (state == TriState.NONE) {
				continue;
			}
			String newPath;
			if (parentPath.equals("")) {
				newPath = (windows) ? name : DIR_SEP;
			} else {
				// Paths are joined without doubling the separator after the root. For example,
				// parentPath "/" and name "etc" give "/etc", and "/etc" with "x" gives "/etc/x".
				newPath = parentPath + ((parentPath.equals(DIR_SEP)) ? "" : DIR_SEP) + name;
			}
			FileExclusion exclusion = new FileExclusion(newPath, false, false);
			exclusions.add(exclusion);
		}
	}
	
	public static void compileExcludeTree(Tree<FileBrowserSelection> tree, ArrayList<FileExclusion> exclusions, String parentPath, boolean windows, String DIR_SEP) {
		compileExcludeNodes(tree.getNodes(), exclusions, parentPath, windows, DIR_SEP);
		for (Iterator<Tree<FileBrowserSelection>> it = tree.getChildTrees().iterator(); it.hasNext();) {
			Tree<FileBrowserSelection> child = it.next();
			TriState state = child.getValue().getState();
			String name = child.getValue().getName();
			String newPath = ""; 
			if (state == TriState.FULL) {
				if (parentPath.equals("")) {
					newPath = (windows) ? name : DIR_SEP;
				} else {
					newPath = parentPath + ((parentPath.equals(DIR_SEP)) ? "" : DIR_SEP) + name;
				}
				// Only FULL directories are recorded, with the second flag true, so a single entry
				// stands for the whole subtree below them.
				FileExclusion exclusion = new FileExclusion(newPath, true, false);
				exclusions.add(exclusion);
			}
			else if (state == TriState.PARTIAL) {
				if (parentPath.equals("")) {
					newPath = (windows) ? name : DIR_SEP;
				} else {
					newPath = parentPath + ((parentPath.equals(DIR_SEP)) ? "" : DIR_SEP) +  name;
				}
				// A PARTIAL directory recurses with its own path as the parent. Its selected
				// children then produce their own exclusions.
				compileExcludeTree(child, exclusions, newPath, windows, DIR_SEP);
			}
		}
		
	}
	
	public static ArrayList<FileExclusion> compileSelectedExclusions(FileBrowserSelectionModel model, boolean windows) {
		ArrayList<FileExclusion> exclusions = new ArrayList<FileExclusion>();
		Tree<FileBrowserSelection> tree = model.getRootTree();
		// Starting with an empty parent path makes the first level the root. On Windows the root
		// is the entry's name, such as a drive; elsewhere it is "/".
		compileExcludeTree(tree, exclusions, "", windows, (windows ? "\\" : "/"));
		return exclusions;
	}

}
