/*
 * Marker object for a FIFO special file; it holds no state.
 */
package com.dalralin.backup.server.fs.reiserfs;

import com.dalralin.backup.server.fs.Fifo;

public class ReiserFifo implements Fifo {

	public ReiserFifo() {

	}

}
