/*
 * Serializes a double constant pool entry in class-file form: tag byte 6, then the eight bytes of
 * Double.doubleToLongBits(value), most significant first, each shifted down and masked to one
 * byte.
 */
package com.dorbevel;

import java.io.IOException;

public class DoubleConstant extends ConstantPoolEntry
{
  public double value;

  public void writeTo (ByteWriter out)
    throws IOException
  {
    long l = Double.doubleToLongBits(value);
    out.write(6);
    out.write((int)(l >> 56 & 255L));
    out.write((int)(l >> 48 & 255L));
    out.write((int)(l >> 40 & 255L));
    out.write((int)(l >> 32 & 255L));
    out.write((int)(l >> 24 & 255L));
    out.write((int)(l >> 16 & 255L));
    out.write((int)(l >>  8 & 255L));
    out.write((int)(l 		& 255L));
  }

  public DoubleConstant(double value)
  {
    this.value = value;
  }
}
