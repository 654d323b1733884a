/*
 * Wraps another SSL socket factory so that every socket it hands out has TCP keep-alive set to one
 * fixed choice. Each createSocket overload forwards its arguments unchanged to the delegate and
 * passes the result through applyKeepAlive, while the cipher-suite queries are answered by the
 * delegate alone.
 */
package com.dalralin.util.safe;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocketFactory;

public class KeepAliveSocketFactory extends SSLSocketFactory
{
  private SSLSocketFactory delegate;
  private boolean keepAlive;

  /**
   * The delegate is checked up front because every method dereferences it, so a null factory fails
   * here with NullPointerException rather than on the first socket request.
   */
  public KeepAliveSocketFactory(SSLSocketFactory factory, boolean keepAlive)
  {
    if (factory == null) {
      throw new NullPointerException();
    }
    this.delegate = factory;
    this.keepAlive = keepAlive;
  }

  /**
   * Sets SO_KEEPALIVE to the configured value, so false actively turns it off instead of keeping
   * the delegate's default. A null socket is returned as is, and a SocketException from setting
   * the option reaches the caller.
   */
  private Socket applyKeepAlive(Socket socket) throws SocketException {
    if (socket != null) {
      socket.setKeepAlive(this.keepAlive);
    }
    return socket;
  }

  public boolean getKeepAlive()
  {
    return this.keepAlive;
  }
  @Override
  public String[] getDefaultCipherSuites() {
    return this.delegate.getDefaultCipherSuites();
  }
  @Override
  public String[] getSupportedCipherSuites() {
    return this.delegate.getSupportedCipherSuites();
  }
  @Override
  public Socket createSocket() throws IOException {
    return applyKeepAlive(this.delegate.createSocket());
  }
  @Override
  public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
    // Sockets layered over an existing connection get the same keep-alive setting as freshly
    // opened ones.
    return applyKeepAlive(this.delegate.createSocket(socket, host, port, autoClose));
  }
  @Override
  public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
    return applyKeepAlive(this.delegate.createSocket(host, port));
  }
  @Override
  public Socket createSocket(InetAddress address, int port) throws IOException {
    return applyKeepAlive(this.delegate.createSocket(address, port));
  }
  @Override
  public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException, UnknownHostException {
    return applyKeepAlive(this.delegate.createSocket(host, port, localAddress, localPort));
  }
  @Override
  public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
    return applyKeepAlive(this.delegate.createSocket(address, port, localAddress, localPort));
  }
}
