/*
 * Buffers reads from a wrapped input stream in a 4096-byte array, serving bytes from
 * buffer[position..count) and calling fill when that range is empty. fill restarts at index 0 and
 * overwrites the buffer, so no bytes are kept across refills. Inside the read paths an
 * ArrayIndexOutOfBoundsException becomes a RuntimeException tagged with a number. skip uses up
 * buffered bytes first and goes to the wrapped stream only when the buffer is empty.
 */
package com.dorbevel;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BufferedStream extends FilterInputStream
{
  /**
   * Unread bytes sit between position and count; position equals count when the buffer is drained.
   */
  protected byte[] buffer;
  protected int position;
  protected int count;

  public int read()
    throws IOException
  {
    try
    {
      do
      {
        if (this.position < this.count) {
          // Masking with 0xFF turns a signed byte such as -1 into 255, so only end of stream
          // returns -1.
          return (char)this.buffer[(this.position++)] & 0xFF;
        }
      }while (fill());
      return -1;
    }
    catch (ArrayIndexOutOfBoundsException localArrayIndexOutOfBoundsException) {
    }
    throw new RuntimeException("Internal Orion Error: ArrayIndexOutOfBoundsException in SRBIS(4)");
  }

  public int read(byte[] paramArrayOfByte)
    throws IOException
  {
    // A null array fails here with NullPointerException when its length is read.
    return read(paramArrayOfByte, 0, paramArrayOfByte.length);
  }

  public int read(byte[] paramArrayOfByte, int paramInt1, int paramInt2) throws IOException
  {
    try
    {
      int i = 0;
      // i counts bytes copied so far; the loop ends by return once paramInt2 bytes are copied or
      // the stream ends.
      while (paramInt2 > i) {
        if (this.position < this.count)
        {
          // When more is wanted than is buffered, everything buffered is copied and the loop
          // refills; e.g. 10 buffered and 25 wanted copies 10, sets i to 10, then calls fill.
          if (paramInt2 - i > this.count - this.position)
          {
            try
            {
              System.arraycopy(this.buffer, this.position, paramArrayOfByte, paramInt1 + i, this.count - this.position);

              i += this.count - this.position;
              this.position = this.count;
            }
            catch (ArrayIndexOutOfBoundsException localArrayIndexOutOfBoundsException3)
            {
              throw new RuntimeException("Internal Orion Error: ArrayIndexOutOfBoundsException in SRBIS(1)");
            } }

          else
          {
            try
            {
              System.arraycopy(this.buffer, this.position, paramArrayOfByte, paramInt1 + i, paramInt2 - i);

              this.position += paramInt2 - i;
              return paramInt2;
            }
            catch (ArrayIndexOutOfBoundsException localArrayIndexOutOfBoundsException2)
            {
              throw new RuntimeException("Internal Orion Error: ArrayIndexOutOfBoundsException in SRBIS(2)");
            }
          }
        }
        else
        {
          // A fill that reads zero bytes still returns true, so the loop tries again.
          if (fill()) {
            continue;
          }
          // At end of stream a partial read returns the bytes already copied; -1 comes back only
          // when nothing was copied.
          if (i > 0) {
            return i;
          }
          return -1;
        }
      }
      // Reached only when paramInt2 is zero or negative, since every other path returns inside the
      // loop; that value is returned unchanged.
      return paramInt2;
    }
    catch (ArrayIndexOutOfBoundsException localArrayIndexOutOfBoundsException1)
    {
    }
    throw new RuntimeException("Internal Orion Error: ArrayIndexOutOfBoundsException in SRBIS(3)");
  }

  protected boolean fill()
    throws IOException
  {
    // If the wrapped stream returns -1, count becomes -1, so position < count stays false until a
    // later fill succeeds.
    this.position = 0;
    boolean i = false;
    if ((this.count = this.in.read(this.buffer, 0, this.buffer.length)) >= 0) {
      i = true;
    }
    return i;
  }

  public long skip(long paramLong)
    throws IOException
  {
    if (paramLong <= 0L) {
      return 0L;
    }
    // When anything is buffered, only that remainder is skipped even if more was asked; e.g. 100
    // buffered and a skip of 500 returns 100.
    int j = this.count - this.position;
    if (j > 0)
    {
      long l = Math.min(j, paramLong);
      this.position += (int)l;
      return l;
    }
    // An empty buffer, including count of -1 after end of stream, sends the skip straight to the
    // wrapped stream.
    return this.in.skip(paramLong);
  }

  public BufferedStream(InputStream paramInputStream) {
    super(paramInputStream);
    // position and count start at 0, so the first read calls fill.
    this.buffer = new byte[4096];
  }
}
