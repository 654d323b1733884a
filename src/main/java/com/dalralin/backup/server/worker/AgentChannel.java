/*
 * Defines the message-level link to an agent on top of the NIO Channel contract. write and read
 * exchange whole MasterMessage values, and open or openIfClosed establish the connection.
 */
package com.dalralin.backup.server.worker;

import com.dalralin.backup.server.net.MasterProto;

import java.io.IOException;
import java.nio.channels.Channel;
import java.nio.channels.SocketChannel;

public interface AgentChannel extends Channel {

	public void write( MasterProto.MasterMessage msg ) throws IOException, InterruptedException;
	
	public MasterProto.MasterMessage read() throws IOException, InterruptedException;
	
	public void open() throws AgentWorkerException;
	
	public String getHost();
	
	public Integer getPort();
	
	public SocketChannel getSocketChannel();

	public void openIfClosed() throws AgentWorkerException;
	
	
}
