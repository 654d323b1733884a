/*
 * Channel that carries MasterProto.MasterMessage values through open, write and read calls, each
 * of which may throw IOException.
 */
package com.dalralin.backup.server.task;

import com.dalralin.backup.server.net.MasterProto;

import java.io.IOException;
import java.nio.channels.Channel;

public interface TaskChannel extends Channel {
	void write(MasterProto.MasterMessage message) throws IOException;

	MasterProto.MasterMessage read() throws IOException;

	void open() throws IOException;
}
