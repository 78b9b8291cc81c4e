/*
 * Serves a URL's content from a slice of an in-memory byte array: connect does nothing, and no
 * network is used.
 */
package com.dorbevel;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ByteArrayURLConnection
  extends URLConnection
{
  protected byte[] data;
  protected int offset;
  protected int length;

  public InputStream getInputStream()
  {
    // Each call returns a new stream over the same shared array slice, so it can be read
    // repeatedly and later changes to the array show up.
    return new ByteArrayInputStream(data, offset, length);
  }

  public ByteArrayURLConnection(URL url, byte[] data, int offset, int length)
  {
    super(url);
    this.data = data;
    this.offset = offset;
    this.length = length;
  }
  
  public void connect() { }
}
