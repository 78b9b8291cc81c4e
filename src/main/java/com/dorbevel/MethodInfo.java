/*
 * Holds one method entry of a class file: name, descriptor, access flags, attributes and declared
 * exceptions. write serializes it in method_info order: the flags, the constant-pool indexes of
 * name and descriptor obtained from the codec, the attribute count, every attribute in insertion
 * order, and then an Exceptions attribute when exceptions is set. describe renders the entry as a
 * Java-like signature.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;

import java.io.IOException;
import java.lang.reflect.Modifier;

public class MethodInfo
{
  public MethodInfo(ByteString name, ByteString descriptor, int access_flags)
  {
    this.name = name;
    this.descriptor = descriptor;
    accessFlags = access_flags;
  }

  public void write(ClassFileCodec writerCodec, ByteWriter writer)
    throws IOException, CompilationException
  {
    writer.writeShort(accessFlags);
    writer.writeShort(writerCodec.addUtf8(name));
    writer.writeShort(writerCodec.addUtf8(descriptor));

    writer.getPosition();
    short nbAttributes = 0;

    if(attributes != null)
      nbAttributes = (short)attributes.length;

    // The count includes the Exceptions attribute, which is not in the attributes array and is
    // written after all the others.
    if(exceptions != null) nbAttributes++;

    writer.writeShort(nbAttributes);

    if(attributes != null)
    {
      for(int i = 0; i < attributes.length; i++)
        attributes[i].write(writerCodec, writer);
    }
    if(exceptions != null)
      ExceptionsAttribute.writeExceptions(writerCodec, writer, exceptions);
  }

  /**
   * Grows the array by exactly one slot per call and appends, so attributes are written in the
   * order they were added.
   */
  public void addAttribute(Emittable attribute)
  {
    if(attributes == null)
    {
      attributes = new Emittable[1];
    }
    else
    {
      Emittable[] a = new Emittable[attributes.length + 1];

      System.arraycopy(attributes, 0, a, 0, attributes.length);
      attributes = a;
    }

    attributes[attributes.length - 1] = attribute;
  }

  /**
   * Returns the first CodeAttribute in insertion order, or null when there is none or no
   * attributes at all.
   */
  public CodeAttribute getCodeAttribute()
  {
    if(attributes != null)
    {
      for(int i = 0; i < attributes.length; i++)
      {
        Emittable attribute = attributes[i];

        if(attribute instanceof CodeAttribute)
          return (CodeAttribute)attribute;
      }

      return null;
    }
    else
      return null;
  }

  public String toString()
  {
    return name.toString() + descriptor;
  }

  /**
   * Names starting with "<c" or "<C" are reported as the static initializer. Other names starting
   * with '<' omit the return type and the name. The return type is the descriptor text after the
   * last ')', and the parameters are the text between the leading '(' and that ')'.
   */
  public String describe()
  {
    // "<clinit>" is the static initializer
    if(name.charAt(0) != '<' || !(name.charAt(1) == 'c' || name.charAt(1) == 'C'))
    {
      StringBuffer buffer = new StringBuffer();

      if(Modifier.isPublic(accessFlags))
        buffer.append("public ");
      if(Modifier.isPrivate(accessFlags))
        buffer.append("private ");
      if(Modifier.isProtected(accessFlags))
        buffer.append("protected ");
      if(Modifier.isAbstract(accessFlags))
        buffer.append("abstract ");
      if(Modifier.isSynchronized(accessFlags))
        buffer.append("synchronized ");
      if(Modifier.isStatic(accessFlags))
        buffer.append("static ");
      if(Modifier.isFinal(accessFlags))
        buffer.append("final ");
      if(Modifier.isNative(accessFlags))
        buffer.append("native ");

      if(name.charAt(0) != '<')
        buffer.append(ReflectionCodeUtils.formatParameterList(descriptor.substring(descriptor.lastIndexOf(')') + 1).toString()));

      buffer.append(" ");

      if(name.charAt(0) != '<')
        buffer.append(name.toString());

      buffer.append("(");
      buffer.append(ReflectionCodeUtils.formatParameterList(descriptor.substring(1, descriptor.lastIndexOf(')')).toString()));
      buffer.append(")");

      if(exceptions != null && exceptions.length > 0)
      {
        buffer.append(" throws ");

        for(int i = 0; i < exceptions.length; i++)
        {
          if(i > 0)
            buffer.append(", ");

          // Exception entries are internal names, so slashes become dots, for example
          // java/io/IOException becomes java.io.IOException.
          buffer.append(exceptions[i].toString().replace('/', '.'));
        }
      }

      return buffer.toString();
    }
    else
      return "Static initializer";
  }

  static final ByteString EXCEPTIONS_NAME = new ByteString("Exceptions");

  public ByteString name;
  public ByteString descriptor;
  protected int accessFlags;
  public Emittable[] attributes;
  public ByteString[] exceptions;
  public short reserved;

  public int getAccessFlags() {
    return accessFlags;
  }

  /**
   * The short is widened with sign extension, so (short)0x8000 is stored as -32768 and not as
   * 0x8000.
   */
  public void setAccessFlags(short s) {
    this.accessFlags = s;
  }
}
