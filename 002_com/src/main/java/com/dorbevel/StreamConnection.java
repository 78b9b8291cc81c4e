/*
 * Tunnel over an existing pair of streams plus the peer's address and port, which are only
 * reported back. close and setTimeout do nothing, so the streams stay open until whoever supplied
 * them closes them.
 */
package com.dorbevel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

public class StreamConnection implements Tunnel
{
  private InputStream in;
  private OutputStream out;
  private InetAddress address;
  private int port;

  public InetAddress getAddress()
  {
    return address;
  }

  public void close() throws IOException
  {
  }

  public InputStream getInputStream() throws IOException
  {
    return in;
  }

  public StreamConnection(InputStream in, OutputStream out,InetAddress address, int port)
  {
    this.in = in;
    this.out = out;
    this.address=address;
    this.port=port;
  }

  public OutputStream getOutputStream() throws IOException
  {
    return out;
  }

  public String getDescription()
  {
    return "IO";
  }

  public void setTimeout(int millis)
  {
  }

  public int getPort()
  {
    return port;
  }
}
