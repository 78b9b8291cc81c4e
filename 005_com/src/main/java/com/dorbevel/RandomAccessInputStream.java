/*
 * Adapts a RandomAccessFile to an InputStream: single-byte and block reads go straight to the
 * file, starting at and advancing its file pointer.
 */
package com.dorbevel;

import java.io.RandomAccessFile;

public class RandomAccessInputStream
    extends java.io.InputStream
{
  private RandomAccessFile file;

  public RandomAccessInputStream(RandomAccessFile file)
  {
    this.file = file;
  }

  public int read() throws java.io.IOException
  {
    return file.read();
  }

  public int read(byte[] b, int off, int len) throws java.io.IOException
  {
    return file.read(b, off, len);
  }
}
