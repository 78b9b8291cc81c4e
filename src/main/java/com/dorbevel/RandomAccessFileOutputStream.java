/*
 * Presents a RandomAccessFile as an OutputStream; writes go to the file and advance its own
 * pointer, so seeking the file also repositions this stream.
 */
package com.dorbevel;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class RandomAccessFileOutputStream extends OutputStream
{
  private RandomAccessFile file;

  public void write(int b)
    throws IOException
  {
    this.file.write(b);
  }

  public void write(byte[] b, int off, int len)
    throws IOException
  {
    this.file.write(b, off, len);
  }

  public RandomAccessFileOutputStream(RandomAccessFile file)
  {
    this.file = file;
  }
}
