/*
 * Constant-pool Fieldref entry. write emits tag 9, then the class entry index and the
 * name-and-type index as 16-bit values, in that order.
 */
package com.dorbevel;

import java.io.IOException;

public class ConstantFieldref extends ConstantPoolEntry
{
  public ConstantFieldref()
  {
  }

  public void write(ExpandableByteStream out) throws IOException
  {
    out.write(9); // CONSTANT_Fieldref tag
    out.writeShort(classIndex);
    out.writeShort(nameAndTypeIndex);
  }

  public String toString()
  {
    return "field " + classIndex + " " + nameAndTypeIndex;
  }

  /**
   * Both indexes must already point at entries in the same constant pool.
   */
  public short classIndex;
  public short nameAndTypeIndex;
}
