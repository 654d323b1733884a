package com.dalralin.backup.server.filebrowser.selection;

import com.dalralin.util.tree.SerializableTree;
import com.dalralin.util.tree.Tree;
import com.dalralin.util.tree.TreeNode;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Selection tree. Child trees hold directories and plain nodes hold entries that cannot be
 * descended into; each value carries a name and a TriState.
 */
public class FileBrowserSelectionModel extends SerializableTree<FileBrowserSelection> {
	static final long serialVersionUID = 1L;

	/**
	 * Returns currentNode when no tokens remain and null when a token matches nothing. It throws
	 * if a non-directory node matches while tokens are left. Child trees are searched before
	 * nodes, so a directory wins a name clash.
	 */
	protected TreeNode<FileBrowserSelection> findNodeByPathTokens(Tree<FileBrowserSelection> currentNode, List<String> tokens) {
		// if there are no tokens left, there is no need for further searching
		if (tokens.size() == 0) {
			return currentNode;
		}
		// Works on a copy so the caller's list is left unchanged.
		List<String> remainingTokens = new LinkedList<String>(tokens);
		String currentToken = remainingTokens.remove(0);
		// first check in the trees
		if (currentNode.getChildTrees().size() > 0) {
			for (Tree<FileBrowserSelection> t : currentNode.getChildTrees()) {
				if (t.getValue().getName().equals(currentToken)) {
					return findNodeByPathTokens(t, remainingTokens);
				}
			}
		}
		// if the token wasn't in a tree, then there might still be a node that matches the
		// token, but there should be no remaining tokens
		Set<TreeNode<FileBrowserSelection>> nodes = currentNode.getNodes();
		if (nodes.size() > 0) {
			for (TreeNode<FileBrowserSelection> n : nodes) {
				if (n.getValue().getName().equals(currentToken)) {
					if (remainingTokens.size() > 0) {
						throw new IllegalArgumentException("'" + currentToken + "' is not a directory");
					}
					return n;
				}
			}
		}
		// at this point, we know that we're out of luck, so we pass back a null
		return null;
	}
	
	protected Boolean containsToken(String token) {
		if (childTrees.size() > 0) {
			for (Tree<FileBrowserSelection> t : childTrees) {
				if (t.getValue().getName().equals(token)) {
					return true;
				}
			}
		}
		if (nodes.size() > 0) {
			for (TreeNode<FileBrowserSelection> t : nodes) {
				if (t.getValue().getName().equals(token)) {
					return true;
				}
			}
		}
		return false;
	}
	
	public TreeNode<FileBrowserSelection> getNode(String token) {
		if (childTrees.size() > 0) {
			for (Tree<FileBrowserSelection> t : childTrees) {
				if (t.getValue().getName().equals(token)) {
					return t;
				}
			}
		}
		if (nodes.size() > 0) {
			for (TreeNode<FileBrowserSelection> t : nodes) {
				if (t.getValue().getName().equals(token)) {
					return t;
				}
			}
		}
		return null;
	}
	
	public TreeNode<FileBrowserSelection> getNodeForPath(String path) {
		// An empty path is looked up as the root. Root paths tokenize to a single empty token, so
		// the root level's child tree must carry that empty name.
		return findNodeByPathTokens(this, tokenizePath(path.equals("") ? "/" : path));
	}

	public void empty() {
		nodes.removeAll(nodes);
		childTrees.removeAll(childTrees);
	}
	
	public void prune() {
		prune(this);
	}
	
	/**
	 * A FULL tree covers everything beneath it, so its children are dropped. A null value, as on
	 * the model root, is never cleared, only walked. Only child trees are recursed.
	 */
	protected void prune(Tree<FileBrowserSelection> t) {
		if (t.getValue() != null && t.getValue().getState() == TriState.FULL) {
			t.setChildTrees(new HashSet<Tree<FileBrowserSelection>>());
			t.setNodes(new HashSet<TreeNode<FileBrowserSelection>>());
		}
		else {
			for (Tree<FileBrowserSelection> child : t.getChildTrees()) {
				prune(child);
			}
		}
	}
	
	public TriState getCheckedState(String pathToCheck) {
		return getCheckedState(new LinkedList<String>(tokenizePath(pathToCheck)));
	}
	
	// when you want to check for the state of a path, say for instance,
	// /Data/temporary/a/, you don't want to just check the roots of the FileBrowserSelectionModel, you
	// want the model set at the directory _before_ the last one. 
	public TriState getCheckedState(List<String> tokens) {
		FileBrowserSelectionModel currentModel = this;
		LinkedList<String> workingTokens = new LinkedList<String>(tokens);
		String currentToken;
		// Each token must name an entry at the current level. A FULL entry on the way answers FULL
		// for everything below it. PARTIAL only allows descending, and NONE or an unknown name
		// ends as NONE.
		while (workingTokens.size() > 0) {
			currentToken = workingTokens.pop();
			//we might break directly out of here if we encounter an unknown trail
			if (!currentModel.containsToken(currentToken)) {
				return TriState.NONE;
			}
			// if the token is known, then grab the TreeNode corresponding to the token
			TreeNode<FileBrowserSelection> t = currentModel.getNode(currentToken);
			// A file entry with tokens still left cannot contain the rest of the path.
			if (!t.isTree() && workingTokens.size() > 0) {
				throw new IllegalArgumentException("'" + currentToken + "' is not a directory");
			}
			// now evaluate the tree for clues pertaining to the selection state
			TriState state = t.getValue().getState();
			// a fully selected node means everything below it is selected as well
			if (state == TriState.FULL) {
				return TriState.FULL;
			}
			// a partially selected node is either the target itself or has to be descended into
			if (state == TriState.PARTIAL) {
				if (workingTokens.size() == 0) {
					return TriState.PARTIAL;
				}
				else {
					// make sure to set the focused tree and move on
					currentModel = (FileBrowserSelectionModel) t;
					continue;
				}
			}
			// otherwise the state is NONE and nothing below it is selected
			return TriState.NONE;
		}
		// no token led to a selected node
		return TriState.NONE;
	}
	
	/**
	 * Paths starting with "/" or empty split on "/", others on backslash. Blank tokens are removed
	 * and Unix paths get a leading empty root token. Example: "/Data/tmp/" gives ["", "Data",
	 * "tmp"] and "C:\\Users" gives ["C:", "Users"].
	 */
	public static List<String> tokenizePath(String path) {
		LinkedList<String> tokens = null;
		if (path.startsWith("/") || path.isEmpty()) {
			String[] tmpTokens = path.split("/");
			tokens = new LinkedList<String>(Arrays.asList(tmpTokens));
			if (tokens == null) {
				tokens = new LinkedList<String>();
			}
		}
		else {
			String[] tmpTokens = path.split("\\\\");
			tokens = new LinkedList<String>(Arrays.asList(tmpTokens));
		}
		
		// There is a chance that a leading blank token could get inadvertently added. Also unintended trailing blank
		// tokens may also be observed. These tokens should be removed or it causes problems.
		for (int i = 0; i < tokens.size(); i++)
			if (tokens.get(i).equals(""))
				tokens.remove(i--);
		
		// If this path refers to the root, add an empty token at it. This will help keep this consistent with the
		// other methods that depend on it. This ensures that each path will have a dir list that starts with the root
		// of it, even if it is just "".
		if (path.startsWith("/") || path.isEmpty())
			tokens.add(0, "");

		return tokens;
	}
	

}
