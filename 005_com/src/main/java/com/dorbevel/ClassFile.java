/*
 * Collects the parts of one class file (its name, superclass, interfaces, fields and methods) and
 * turns them into bytes through a ClassFileWriter. Interfaces, fields and methods sit in arrays
 * that start at four slots and double when full, so each count field, not the array length, tells
 * how many entries are in use. toBytes either resets the writer with this class or rebuilds its
 * hash buckets, then writes everything into an expandable byte stream. An IOException during
 * writing is rethrown unchecked.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;

import java.io.IOException;

public class ClassFile
{
  public ClassFile()
  {
  }

  public ClassFile(ByteString name, ByteString superClassName)
  {
    className = name;
    this.superClassName = superClassName;
  }

  public void addInterface(ByteString name)
  {
    ByteString arr[];
    if(interfaces == null)
      interfaces = new ByteString[4];
    if(interfaceCount >= interfaces.length)
    {
      // Growth example: adding a fifth interface finds the count at 4, allocates 8 slots and
      // copies the 4 used entries.
      arr = new ByteString[interfaces.length * 2];
      System.arraycopy(interfaces, 0, arr, 0, interfaceCount);
      interfaces = arr;
    }
    interfaces[interfaceCount++] = name;
  }

  public void addField(FieldInfo field)
  {
    FieldInfo arr[];
    if(fields == null)
      fields = new FieldInfo[4];
    if(fieldCount >= fields.length)
    {
      arr = new FieldInfo[fields.length * 2];
      System.arraycopy(fields, 0, arr, 0, fieldCount);
      fields = arr;
    }
    fields[fieldCount++] = field;
  }

  public ByteString getName()
  {
    return className;
  }

  public ByteString toBytes(ClassFileWriter w) throws CompilationException
  {
    return toBytes(w, true);
  }

  public ByteString toBytes(ClassFileWriter w, boolean reset) throws CompilationException
  {
    try
    {
      ExpandableByteStream out = new ExpandableByteStream();
      // A reset binds the writer to this class; passing false keeps the writer's current state and
      // only rebuilds its hash buckets before writing.
      if(reset)
        w.reset(this);
      else
        w.rebuildHashBuckets();
      w.writeTo(out);
      return out.toByteString();
    }
    catch(IOException e)
    {
      // The message keeps only the IOException text, so the original stack trace is lost.
      throw new RuntimeException((new StringBuffer("IOException: ")).append(e.getMessage()).toString());
    }
  }

  public void addMethod(MethodInfo method)
  {
    MethodInfo arr[];
    if(methods == null)
      methods = new MethodInfo[4];
    if(methodCount >= methods.length)
    {
      arr = new MethodInfo[methods.length * 2];
      System.arraycopy(methods, 0, arr, 0, methodCount);
      methods = arr;
    }
    methods[methodCount++] = method;
  }

  public String toString()
  {
    // Names are held with '/' separators, so "java/lang/Object" prints as "java.lang.Object"; a
    // null name prints as "null".
    return String.valueOf(className).replace('/', '.');
  }

  public ByteString className;
  /**
   * A class built without an explicit superclass extends java/lang/Object.
   */
  public ByteString superClassName = OBJECT_CLASS_NAME;
  public short accessFlags = 33;
  public FieldInfo fields[];
  public int fieldCount;
  public MethodInfo methods[];
  public int methodCount;
  public ByteString interfaces[];
  public int interfaceCount;
  public ClassFileWritable attributes[];
  public int attributeCount;
  public ByteString sourceFileName;
  private static final ByteString OBJECT_CLASS_NAME = new ByteString("java/lang/Object");
}
