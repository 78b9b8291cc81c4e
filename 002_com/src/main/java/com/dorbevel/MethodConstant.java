/*
 * Models a method-reference constant-pool entry as two 16-bit indexes, which resolve looks up in a
 * codec's pool and writeTo emits after tag 10.
 */
package com.dorbevel;

import com.dorbevel.bytecode.ClassFormatException;

import java.io.IOException;

public class MethodConstant extends ConstantPoolEntry
{
  public short nameIndex;
  public short descriptorIndex;

  public String toString()
  {
    return "method " + nameIndex + " " + descriptorIndex;
  }

  public MethodConstant()
  {
  }

  public MethodConstant(short nameIndex, short descriptorIndex)
  {
    this.nameIndex = nameIndex;
    this.descriptorIndex = descriptorIndex;
  }

  /**
   * Only the side effects of the two lookups matter here, such as a ClassFormatException; their
   * results are not kept, and nameIndex is looked up as a class name.
   */
  public void resolve(ClassFileCodec codec)
    throws ClassFormatException
  {
    codec.classNameAt(nameIndex);
    codec.nameAndTypeAt(descriptorIndex);
  }

  public void writeTo(ExpandingOutputStream out)
    throws IOException
  {
    // CONSTANT_Methodref tag
    out.write(10);
    out.writeShort(nameIndex);
    out.writeShort(descriptorIndex);
  }
}
