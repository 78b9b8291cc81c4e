/*
 * Hands out connections whose content is one fixed slice of a byte array, so every URL opened
 * through this handler yields the same bytes.
 */
package com.dorbevel;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class ByteArrayURLStreamHandler extends URLStreamHandler
{

  byte[] data;
  int offset;
  int length;

  public ByteArrayURLStreamHandler(byte[] data)
  {
    // Whole-array form with offset 0 and length data.length; a null array throws here.
    this(data, 0, data.length);
  }
  
  public ByteArrayURLStreamHandler(byte[] data, int offset, int length)
  {
    this.data   = data;
    this.offset = offset;
    this.length = length;
  }
  
  public URLConnection openConnection(URL url)
  {
    return new ByteArrayURLConnection(url, data, offset, length);
  }
}
