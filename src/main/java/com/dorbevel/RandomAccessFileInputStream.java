/*
 * Presents a RandomAccessFile as an InputStream; reads use and advance the file's own pointer, so
 * seeking the file moves this stream as well.
 */
package com.dorbevel;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class RandomAccessFileInputStream extends InputStream
{
  private RandomAccessFile file;

  public int read()
    throws IOException
  {
    return this.file.read();
  }

  public int read(byte[] b, int off, int len) throws IOException
  {
    return this.file.read(b, off, len);
  }

  public RandomAccessFileInputStream(RandomAccessFile file)
  {
    this.file = file;
  }
}
