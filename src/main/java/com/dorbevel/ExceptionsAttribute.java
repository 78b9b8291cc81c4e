package com.dorbevel;

import com.dorbevel.util.ByteString;

import java.io.DataInputStream;
import java.io.IOException;

/** This is an attribute entry in a class file and can be used to declare the
 * exceptions a method of a class may raise.
 */
public class ExceptionsAttribute extends AttributeWriter
{
  private ByteString[] exceptionNames;

  public ByteString[] getExceptionNames ()
  {
    return exceptionNames;
  }

  public static void writeExceptions (ClassFileCodec codec, ByteWriter out,
                                      ByteString[] exceptionNames)
    throws IOException
  {
    out.writeShort(codec.addUtf8(MethodInfo.EXCEPTIONS_NAME));
    // The attribute length counts the 2-byte entry count plus one 2-byte class index per
    // exception, e.g. 3 exceptions give 8.
    out.writeInt(2 + 2 * exceptionNames.length);
    out.writeShort(exceptionNames.length);
    for (int i = 0; i < exceptionNames.length; i++)
      out.writeShort(codec.addClass(exceptionNames[i]));
  }

  public ExceptionsAttribute (ClassFileCodec codec, DataInputStream in)
          throws IOException
  {
    super(MethodInfo.EXCEPTIONS_NAME);
    // Entries are read in the same order writeExceptions writes them: a count, then one class
    // index each.
    exceptionNames = new ByteString[in.readShort()];
    for (int i = 0; i < exceptionNames.length; i++)
    {
      exceptionNames[i] = codec.getClassName(in.readShort());
    }
  }
}
