/*
 * Constant-pool entry holding raw UTF-8 bytes as a ByteString slice; writeTo emits a tag byte, a
 * 16-bit length, then length bytes of data starting at offset.
 */
package com.dorbevel;

import com.dorbevel.util.ByteString;

import java.io.IOException;

  public
 class Utf8Constant
 extends ConstantPoolEntry
 {
  public Utf8Constant next;
  public int slot;
  public short attributeFlags;
  public short attributeCount;

  public ByteString bytes;

  public ByteString getBytes()
 {
  return bytes;
 }

  public Utf8Constant()
 {
 }

  public Utf8Constant(ByteString toAdd, int realSlot)
 {
  bytes = toAdd;
  slot = realSlot;
 }

  public void writeTo(ByteWriter out)
       throws IOException
 {
 out.write(1);
 out.writeShort(bytes.length);
 out.write(bytes.data, bytes.offset, bytes.length);
 }

  public String toString()
 {
 // Contents longer than 40 characters are cut to their first 38 plus an ellipsis.
 if (bytes.size()>40) return new StringBuffer("utf 8 \"")
   .append(bytes.substring(0,38))
   .append("...\"")
   .toString();
 else
  return new StringBuffer("utf8 \"")
   .append(bytes)
   .append('\"')
   .toString();
 }


 }
