/*
 * Logger that writes to a URL: file URLs are opened for appending, and other URLs through a
 * URLConnection set up for output.
 */
package com.dorbevel;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class UrlOutputStream extends com.dorbevel.StreamLogger
{
  protected URL url;

  protected static OutputStream openOutputStream(URL url)
    throws IOException
  {
    if(url.getProtocol().equalsIgnoreCase("file"))
    {
      // Appends rather than overwriting, so earlier content in the file stays.
      return new FileOutputStream(url.getFile(), true);
    }
    else
    {
      URLConnection connection = url.openConnection();
      connection.setDoOutput(true);
      return connection.getOutputStream();
    }
  }

  /**
   * returns the URL logged to
   */
  public String toString()
  {
    return url.toString();
  }

  public UrlOutputStream(URL url)
    throws IOException
  {
    super(openOutputStream(url));
    this.url=url;
  }
}
