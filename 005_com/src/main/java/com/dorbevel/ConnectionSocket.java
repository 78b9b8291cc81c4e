/*
 * A network connection endpoint that also carries an address. It exposes input and output streams,
 * a settable timeout, its port and a shutdown call, and most of these can throw IOException.
 */
package com.dorbevel;

import com.dorbevel.net.AddressContainer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface ConnectionSocket extends AddressContainer
{
  public InputStream      getInputStream  () throws IOException;
  public OutputStream     getOutputStream () throws IOException;
  public void             setTimeout      (int timeout ) throws IOException;
  public int getPort();
  public void shutdown() throws IOException;
}
