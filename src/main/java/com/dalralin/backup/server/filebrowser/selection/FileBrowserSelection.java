package com.dalralin.backup.server.filebrowser.selection;

import java.io.Serializable;

/**
 * The selection state of one file or directory in the file browser.
 */
public class FileBrowserSelection implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	/**
	 * Only the state can change after construction; the name is fixed.
	 */
	private TriState state;

	public FileBrowserSelection(String name, TriState state) {
		this.name = name;
		this.state = state;
	}

	public String getName() {
		return name;
	}

	public TriState getState() {
		return state;
	}

	public void setState(TriState state) {
		this.state = state;
	}
}
