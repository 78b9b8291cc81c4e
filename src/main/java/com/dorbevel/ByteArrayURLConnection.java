/*
 * Serves a URL's content from a slice of an in-memory byte array: connect does nothing, and each
 * getInputStream call opens a new stream over the same stored range.
 */
package com.dorbevel;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ByteArrayURLConnection
  extends URLConnection
{
  protected byte data [];
  protected int  offset;
  protected int  length;

  public void connect () {}

  public InputStream getInputStream ()
  {
    return new ByteArrayInputStream (data, offset, length);
  }

  public ByteArrayURLConnection (URL url, byte data [], int offset, int length)
  {
    super (url);
    this.data   = data;
    this.offset = offset;
    this.length = length;
  }
}
