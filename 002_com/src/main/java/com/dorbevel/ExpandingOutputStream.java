/*
 * Growable in-memory output stream that writes shorts, ints and floats most-significant byte
 * first. The write position is the only length record: toByteString takes bytes up to it, and
 * setPosition can move it back to overwrite or truncate earlier output.
 */
package com.dorbevel;

import com.dorbevel.util.ByteString;

import java.io.IOException;
import java.io.OutputStream;

public class ExpandingOutputStream extends OutputStream
{
  /**
   * Starts at 1000 bytes and only ever grows, by doubling.
   */
  private byte buffer[] = new byte[1000];
  private int position;

  public ExpandingOutputStream()
  {
  }

  public void writeFloat(float f)
    throws IOException
  {
    writeInt(Float.floatToIntBits(f));
  }

  /**
   * Doubles the current length until it holds position plus minCapacity, and always reallocates
   * even if the buffer is already large enough. At length 1000 and position 997, asking for 4
   * gives 2000; at position 0, asking for 3000 gives 4000.
   */
  public void ensureCapacity(int minCapacity)
  {
    int newCapacity;
    for(newCapacity = buffer.length * 2; newCapacity < position + minCapacity; newCapacity *= 2)
      ;
    byte newBuffer[] = new byte[newCapacity];
    System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
    buffer = newBuffer;
  }

  public void writeShort(int s)
    throws IOException
  {
    // Growth starts while two slots are still free, one step before it is strictly needed, so
    // position 998 of 1000 already triggers it.
    if(position >= buffer.length - 2) {
      ensureCapacity(2);
    }
    buffer[position++] = (byte)(s >>> 8 & 0xff);
    buffer[position++] = (byte)(s & 0xff);
  }

  /**
   * Returns the live backing array, which can be longer than the bytes written; getPosition gives
   * the valid length.
   */
  public byte[] getBuffer()
  {
    return buffer;
  }

  public void write(int b)
    throws IOException
  {
    if(position >= buffer.length - 1) {
      ensureCapacity(1);
    }
    buffer[position++] = (byte)b;
  }

  public void write(byte b[], int offset, int len)
    throws IOException
  {
    // One ensureCapacity call already covers len, so this loop normally runs at most once.
    while(position + len > buffer.length) {
      ensureCapacity(len);
    }
    System.arraycopy(b, offset, buffer, position, len);
    position += len;
  }

  public ByteString toByteString()
  {
    return new ByteString(buffer, 0, position);
  }

  public void writeInt(int i)
    throws IOException
  {
    if(position >= buffer.length - 4) {
      ensureCapacity(4);
    }
    buffer[position++] = (byte)(i >>> 24 & 0xff);
    buffer[position++] = (byte)(i >>> 16 & 0xff);
    buffer[position++] = (byte)(i >>> 8 & 0xff);
    buffer[position++] = (byte)(i & 0xff);
  }

  /**
   * Moving the position does not clear bytes, and positions past the array end are not checked
   * here.
   */
  public void setPosition(int position)
  {
    this.position = position;
  }

  public int getPosition()
  {
    return position;
  }
}
