package com.dalralin.backup.server.fs.ext4;

import com.dalralin.backup.server.fs.Fifo;

/* FIFO files */
public class Ext4Fifo implements Fifo {
	// no additional data for FIFO
}
