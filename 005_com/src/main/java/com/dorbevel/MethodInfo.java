/*
 * Serializes one method entry: access flags, the constant-pool indexes of the name and descriptor,
 * the attribute count, each attribute, and finally an Exceptions attribute built by
 * AttributeWriter when exceptionNames is set. The writer's constant pool must be the one this
 * entry's indexes point into.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;

import java.io.IOException;

public class MethodInfo 
{
  public ByteString memberName;
  public ByteString memberDescriptor;
  protected int accessFlags;
  public ClassFileWritable [] attributes;
  public ByteString [] exceptionNames;
  

  public MethodInfo(ByteString memberName, ByteString memberDescriptor, int accessFlags)
  {
    this.memberName = memberName;
    this.memberDescriptor = memberDescriptor;
    this.accessFlags = accessFlags;
  }

  public void write(ClassFileWriter writer, ExpandableByteStream out) 
    throws IOException,
           CompilationException
  {
    out.writeShort(accessFlags);
    out.writeShort(writer.utf8Index(memberName));
    out.writeShort(writer.utf8Index(memberDescriptor));
    out.getCount();
    // the exceptions attribute counts as one more attribute
    int attributeCount = attributes == null ? 0 : attributes.length;
    if(null != exceptionNames)
    {
      attributeCount++;
    }
    out.writeShort(attributeCount);
    if(null != attributes)
    {
      for(int i = 0; i < attributes.length; ++i)
      {
        attributes[i].write(writer, out);
      }
    }
    // The exceptions attribute is written after the others, matching the count that already
    // includes it.
    if(null != exceptionNames)
    {
      AttributeWriter.writeExceptions(writer, out, exceptionNames);
    }
  }

  public void addAttribute(ClassFileWritable attr)
  {
    ClassFileWritable [] arr;

    // The array grows by exactly one slot per call, with a full copy each time. Example: the third
    // call copies 2 entries into a new 3-slot array.
    if(null == attributes)
    {
      attributes = new ClassFileWritable[1];
    }
    else
    {
      arr = new ClassFileWritable[attributes.length+1];
      System.arraycopy(attributes, 0, arr, 0, attributes.length);
      attributes = arr;
    }

    // The new attribute always takes the last slot, so attributes keep their insertion order.
    attributes[attributes.length - 1] = attr;
  }

  static final ByteString EXCEPTIONS_ATTR = new ByteString("Exceptions");

  public String toString()
  {
    return memberName.toString() + memberDescriptor;
  }

}
