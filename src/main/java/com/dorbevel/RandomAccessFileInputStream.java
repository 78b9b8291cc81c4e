package com.dorbevel;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Reads advance the file's own pointer, so seeking the file moves where this stream reads next.
 * Closing the stream does not close the file.
 */
public class RandomAccessFileInputStream extends InputStream
{
  private RandomAccessFile file;

  public int read()
    throws IOException
  {
    return this.file.read();
  }

  public int read(byte[] paramArrayOfByte, int paramInt1, int paramInt2) throws IOException
  {
    return this.file.read(paramArrayOfByte, paramInt1, paramInt2);
  }

  public RandomAccessFileInputStream(RandomAccessFile paramRandomAccessFile)
  {
    this.file = paramRandomAccessFile;
  }
}
