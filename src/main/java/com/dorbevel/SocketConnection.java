/*
 * TunnelConnection backed by one Socket: the streams, address, port, timeout, close and toString
 * all pass straight to the socket, and describe always reports "Socket".
 */
package com.dorbevel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * A connection over a Socket.
 */
public class SocketConnection
  implements TunnelConnection
{
  private Socket socket;
  
  public InputStream getInputStream()
    throws IOException
  {
    return socket.getInputStream();
  }
  
  public OutputStream getOutputStream()
    throws IOException
  {
    return socket.getOutputStream();
  }
  
  public InetAddress getAddress()
  {
    return socket.getInetAddress();
  }
  
  public void close()
    throws IOException
  {
    socket.close();
  }

  public int getPort()
  {
    return socket.getPort();
  }
  
  /**
   * Sets the socket read timeout in milliseconds; with java.net.Socket, 0 means reads block
   * without limit.
   */
  public void setSoTimeout( int ms )
    throws IOException
  {
    socket.setSoTimeout(ms);
  }
  
  public String toString()
  {
    return socket.toString();
  }
  
  public String describe()
  {
    return "Socket";
  }
  
  public SocketConnection( Socket socket )
  {
    this.socket = socket;
  }
}
