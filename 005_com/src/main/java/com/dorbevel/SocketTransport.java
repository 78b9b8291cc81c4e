/*
 * Adapts a java.net.Socket to the ConnectionSocket interface; each method delegates to the wrapped
 * socket.
 */
package com.dorbevel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

public class SocketTransport implements ConnectionSocket
{
  private Socket socket;
  
  public SocketTransport(Socket socket)
  {
    this.socket = socket;  
  }

  public InputStream getInputStream() throws IOException
  {
    return socket.getInputStream();
  }

  public InetAddress getInetAddress()
  {
    return socket.getInetAddress();
  }
  
  public OutputStream getOutputStream() throws IOException
  {
    return socket.getOutputStream();
  }

  public int getPort()
  {
    return socket.getPort();
  }

  /**
   * Sets the socket read timeout in milliseconds; 0 lets reads block without limit.
   */
  public void setTimeout(int timeout) throws IOException
  {
    socket.setSoTimeout(timeout);
  }

  /**
   * Closing the socket also closes its input and output streams.
   */
  public void shutdown() throws IOException
  {
    socket.close();
  }
  
  public String toString()
  {
    return socket.toString();
  }
}
