/*
 * Declares a two-way byte stream connection with remote port, close, read timeout and a describe
 * string for messages, extending AddressContainer.
 */
package com.dorbevel;

import com.dorbevel.net.AddressContainer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract interface TunnelConnection extends AddressContainer
{
  public abstract InputStream getInputStream()
    throws IOException;

  public abstract OutputStream getOutputStream()
    throws IOException;

  public abstract int getPort();

  public abstract void close()
    throws IOException;

  public abstract void setSoTimeout(int timeout)
    throws IOException;

  public abstract String describe();
}
