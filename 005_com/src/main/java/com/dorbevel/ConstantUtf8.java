/*
 * Constant-pool Utf8 entry: write emits tag 1, a 16-bit length, then the length bytes taken from
 * the backing array at the ByteString's offset. The hash, slot and nextInBucket fields let entries
 * be chained in hash buckets.
 */
package com.dorbevel;

import com.dorbevel.util.ByteString;

import java.io.IOException;

public class ConstantUtf8 extends ConstantPoolEntry
{
  public ConstantUtf8()
  {
  }
  
  public ByteString getBytes()
  {
    return this.bytes;
  }

  public void write(ExpandableByteStream out) throws IOException
  {
    out.write(1); // CONSTANT_Utf8 tag
    out.writeShort(bytes.length);
    out.write(bytes.data, bytes.offset, bytes.length);
  }

  public String toString()
  {
    // Values longer than 40 bytes show only their first 38 bytes followed by "...".
    if(bytes.getLength() > 40)
      return "utf 8 \"" + bytes.slice(0, 38) + "...\"";
    else
      return "utf8 \"" + bytes + '"';
  }
  
  public int hash;
  public short firstSlot;
  public short secondSlot;
  /**
   * Next entry in the same bucket chain, or null at the end.
   */
  public ConstantUtf8 nextInBucket;
  public ByteString bytes;
}
