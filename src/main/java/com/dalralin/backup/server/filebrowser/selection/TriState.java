/*
 * Selection state of an entry: none, partial, or full.
 */
package com.dalralin.backup.server.filebrowser.selection;

public enum TriState {
	NONE,
	PARTIAL,
	FULL
}
