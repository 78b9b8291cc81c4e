package com.dorbevel;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Writes go to the file's current pointer, so seeking the file moves where this stream writes
 * next. Closing the stream does not close the file.
 */
public class RandomAccessFileOutputStream extends OutputStream
{
  private RandomAccessFile file;

  public void write(int paramInt)
    throws IOException
  {
    this.file.write(paramInt);
  }

  public void write(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
    throws IOException
  {
    this.file.write(paramArrayOfByte, paramInt1, paramInt2);
  }

  public RandomAccessFileOutputStream(RandomAccessFile paramRandomAccessFile)
  {
    this.file = paramRandomAccessFile;
  }
}
