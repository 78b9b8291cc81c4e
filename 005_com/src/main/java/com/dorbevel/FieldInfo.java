/*
 * Serializes one field entry in class-file order: access flags, the constant-pool indexes of the
 * name and descriptor, the attribute count, then each attribute. The name and descriptor indexes
 * come from the writer's utf8Index, so the writer must already hold the constant pool being built.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;

import java.io.IOException;

public class FieldInfo 
{
  public FieldInfo(ByteString fieldName, ByteString fieldDescriptor, int accessFlags)
  {
    this.accessFlags = accessFlags;
    this.fieldName = fieldName;
    this.fieldDescriptor = fieldDescriptor;
  }
  
  public void write(ClassFileWriter writer, ExpandableByteStream out )
    throws IOException,
      CompilationException
  {
    out.writeShort(accessFlags);
    out.writeShort(writer.utf8Index(fieldName));
    out.writeShort(writer.utf8Index(fieldDescriptor));
    // A null attributes array is written as a count of 0, with nothing after it.
    out.writeShort(attributes == null ? 0 : attributes.length);
    if(attributes != null)
    {
      for(int i = 0; i < attributes.length; i++)
        attributes[i].write(writer, out);

    }
  }

  public int accessFlags;
  public ByteString fieldName;
  public ByteString fieldDescriptor;
  public ClassFileWritable attributes[];
  /**
   * Attribute name for a field's constant value.
   */
  public static final ByteString CONSTANT_VALUE_ATTR = new ByteString("ConstantValue");
}
