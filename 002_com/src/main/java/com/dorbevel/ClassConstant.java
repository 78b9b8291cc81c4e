/*
 * Constant-pool entry for a class reference that holds the index of the UTF-8 entry with its name.
 * resolve checks that name against the pool, and writeTo emits the entry.
 */
package com.dorbevel;

import com.dorbevel.bytecode.ClassFormatException;
import com.dorbevel.util.ByteString;

import java.io.IOException;

public class ClassConstant
  extends ConstantPoolEntry
{
  public short index;

  public String toString()
  {
    return("class " + index);
  }

  public ClassConstant(short _index)
  {
    this.index = _index;
  }

  public void resolve(ClassFileCodec forCodec)
    throws ClassFormatException
  {
    ByteString name = forCodec.utf8At(index);
    // Plain names must consist only of identifier characters, with the first checked as a start
    // character through the loop == 0 flag. Names starting with '[' are array descriptors and must
    // parse through skipType to exactly their last character.
    if(name.charAt(0) != '[')
    {
      for(int loop = 0; loop < name.getLength(); loop++)
        if(ClassLinker.isIdentifierChar(name.charAt(loop), loop == 0) == false)
          throw new ClassFormatException("Invalid classname: " + name);
    }
    else
    {
      if(NameAndTypeEntry.skipType(name, 0, false) != name.getLength())
        throw new ClassFormatException("Trash at end of classname: " + name);
    }
  }

  public void writeTo(ExpandingOutputStream eos)
    throws IOException
  {
    // Tag 7 is the class-file format's CONSTANT_Class tag; it is followed by the two-byte name
    // index.
    eos.write(7);
    eos.writeShort(this.index);
  }
}
