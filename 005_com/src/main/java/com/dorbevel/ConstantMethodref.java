/*
 * Constant-pool Methodref entry. write emits tag 10, then the class entry index and the
 * name-and-type index as 16-bit values.
 */
package com.dorbevel;

import java.io.IOException;

public class ConstantMethodref extends ConstantPoolEntry
{
  public ConstantMethodref()
  {
  }
  
  public void write(ExpandableByteStream out) throws IOException
  {
    out.write(10); // CONSTANT_Methodref tag
    out.writeShort(classIndex);
    out.writeShort(nameAndTypeIndex);
  }

  public String toString()
  {
    return "method " + classIndex + " " + nameAndTypeIndex;
  }
  /**
   * Both indexes must already point at entries in the same constant pool.
   */
  public short classIndex;
  public short nameAndTypeIndex;
}
