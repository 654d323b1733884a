package com.dalralin.backup.server.filebrowser.selection;

import static org.junit.Assert.*;

import com.dalralin.backup.server.facade.FileExclusion;
import com.dalralin.util.tree.TreeNode;

import java.util.ArrayList;

import org.junit.Test;

public class ExcludeUtilTest {

	static FileBrowserSelectionModel dir(String name, TriState state) {
		FileBrowserSelectionModel m = new FileBrowserSelectionModel();
		m.setValue(new FileBrowserSelection(name, state));
		return m;
	}

	/** / partly selected: /tmp not, /home fully, /etc partly with only /etc/passwd */
	static FileBrowserSelectionModel model() {
		FileBrowserSelectionModel model = new FileBrowserSelectionModel();
		FileBrowserSelectionModel root = dir("", TriState.PARTIAL);
		model.addChildTree(root);
		FileBrowserSelectionModel tmp = dir("tmp", TriState.NONE);
		tmp.addChildTree(dir("home", TriState.FULL));
		root.addChildTree(tmp);
		root.addChildTree(dir("home", TriState.FULL));
		FileBrowserSelectionModel etc = dir("etc", TriState.PARTIAL);
		etc.addNode(new TreeNode<FileBrowserSelection>(new FileBrowserSelection("passwd", TriState.FULL)));
		etc.addNode(new TreeNode<FileBrowserSelection>(new FileBrowserSelection("hosts", TriState.NONE)));
		root.addChildTree(etc);
		return model;
	}

	@Test
	public void selectionBecomesExclusions() {
		ArrayList<FileExclusion> exclusions = ExcludeUtil.compileSelectedExclusions(model(), false);
		StringBuilder b = new StringBuilder();
		for (FileExclusion e : exclusions) {
			b.append(e.getExclusionPattern()).append(e.getIsRecursive() ? " (recursive)" : "").append(';');
		}
		String s = b.toString();
		assertTrue(s, s.contains("/home (recursive);"));
		assertTrue(s, s.contains("/etc/passwd;"));
		assertEquals(s, 2, exclusions.size());
	}

	@Test
	public void checkedStateStopsAtNoneDirectory() {
		FileBrowserSelectionModel model = model();
		assertEquals(TriState.NONE, model.getCheckedState("/tmp/home"));
		assertEquals(TriState.FULL, model.getCheckedState("/home/user/file"));
		assertEquals(TriState.PARTIAL, model.getCheckedState("/etc"));
		assertEquals(TriState.NONE, model.getCheckedState("/etc/hosts"));
		assertEquals(TriState.NONE, model.getCheckedState("/var"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void fileInTheMiddleOfAPathIsRefused() {
		model().getCheckedState("/etc/passwd/x");
	}
}
