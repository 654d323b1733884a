/*
 * Wraps a SocketChannel, together with the address and port to reach, behind IChannelControl.
 * Callers can connect it, then use it either as blocking streams or as the raw NIO channel.
 */
package com.dalralin.backup.server.worker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.Channel;
import java.nio.channels.SocketChannel;

public class ChannelControl {
	public interface IChannelControl {
		public boolean open() throws IOException;

		public InputStream getInputStream() throws IOException;

		public OutputStream getOutputStream() throws IOException;

		public Channel getChannel();
	}

	/**
	 * This is an inner, non-static class, so creating one needs an enclosing ChannelControl
	 * instance, as in outer.new SocketChannelControl(...).
	 */
	public class SocketChannelControl implements IChannelControl {
		private SocketChannel _channel;
		private InetAddress _addr;
		private int _Port;

		public SocketChannelControl(SocketChannel channel, InetAddress addr,
				int port) {
			_channel = channel;
			_addr = addr;
			_Port = port;
		}

		@Override
		public boolean open() throws IOException {
			InetSocketAddress addr = new InetSocketAddress(_addr, _Port);
			return _channel.connect(addr);
		}

		@Override
		public InputStream getInputStream() throws IOException {
			return _channel.socket().getInputStream();
		}

		@Override
		public OutputStream getOutputStream() throws IOException {
			return _channel.socket().getOutputStream();
		}

		@Override
		public Channel getChannel() {
			return _channel;
		}
	}
}
