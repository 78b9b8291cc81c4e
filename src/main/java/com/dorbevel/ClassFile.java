/*
 * Holds an in-memory class model (name, super name, access flags, and growable arrays of fields,
 * methods, interfaces and attributes, each paired with a count of used slots) and turns it into
 * bytes through a ClassFileCodec. Callers fill it through the add methods and then call
 * toByteArray. That call either resets the codec against this object or only rebuilds the codec's
 * index. The codec then writes into a fresh ByteWriter, whose contents become the result.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;

import java.io.IOException;

public class ClassFile {
  /**
   * Default super name that initDefaults assigns to every new instance.
   */
  private static final ByteString OBJECT_CLASS_NAME = new ByteString("java/lang/Object");

  public ByteString name;
  public ByteString superName;
  public short accessFlags;

  public FieldInfo[] fields;
  /**
   * Number of used slots in fields; the array can be longer, and slots past this count are null.
   */
  public int fieldCount;

  public MethodInfo[] methods;
  public int methodCount;

  public ByteString[] interfaces;
  public int interfaceCount;

  public Emittable[] attributes;
  public int attributeCount;
  public ByteString sourceFile;
  public short reserved;

  /**
   * Each of the four add methods starts at 4 slots and doubles when full. For example, the fifth
   * add copies 4 entries into an 8-slot array.
   */
  public void addInterface(ByteString interfaceName) {
    if (this.interfaces == null) this.interfaces = new ByteString[4];
    if (this.interfaceCount >= this.interfaces.length) {
      ByteString[] interfaces2 = new ByteString[this.interfaces.length * 2];
      System.arraycopy(this.interfaces, 0, interfaces2, 0, this.interfaceCount);
      this.interfaces = interfaces2;
    }

    this.interfaces[this.interfaceCount++] = interfaceName;
  }

  public void addField(FieldInfo info) {
    if (this.fields == null) this.fields = new FieldInfo[4];
    if (this.fieldCount >= this.fields.length) {
      FieldInfo[] fields2 = new FieldInfo[this.fields.length * 2];
      System.arraycopy(this.fields, 0, fields2, 0, this.fieldCount);
      this.fields = fields2;
    }

    this.fields[this.fieldCount++] = info;
  }

  public ByteString getName() {
    return this.name;
  }

  public ByteString toByteArray(ClassFileCodec codec)
    throws CompilationException {
    return this.toByteArray(codec, true);
  }

  /**
   * With reset true, the codec is reset with this object before writing; with false, only its
   * index is rebuilt, so it writes from whatever state it already holds.
   */
  public ByteString toByteArray( ClassFileCodec codec, boolean reset )
    throws CompilationException {
    try {
      ByteWriter writer = new ByteWriter();
      if (reset) {
        codec.reset(this);
      } else
        codec.rebuildIndex();
      codec.writeTo(writer);
      return writer.toByteString();
    } catch (IOException ie) {
      // ByteWriter shouldn't throw an IOException
      throw new RuntimeException("IOException: " + ie.getMessage());
    }
  }

  public void addMethod(MethodInfo info) {
    if (this.methods == null) this.methods = new MethodInfo[4];
    if (this.methodCount >= this.methods.length) {
      MethodInfo[] methods2 = new MethodInfo[this.methods.length * 2];
      System.arraycopy(this.methods, 0, methods2, 0, this.methodCount);
      this.methods = methods2;
    }

    this.methods[this.methodCount++] = info;
  }

  public void addAttribute(Emittable attr) {
    if (this.attributes == null) this.attributes = new Emittable[4];
    if (this.attributeCount >= this.attributes.length) {
      Emittable[] attributes2 = new Emittable[this.attributes.length * 2];
      System.arraycopy(this.attributes, 0, attributes2, 0, this.attributes.length);
      this.attributes = attributes2;
    }

    this.attributes[this.attributeCount++] = attr;
  }

  public static void writeAttributes( ClassFileCodec codec, Emittable[] attributes, int attributeCount, ByteWriter writer )
    throws IOException, CompilationException {
    // Writes the attribute table as a two-byte count followed by each entry's own bytes; only the
    // first attributeCount entries are read.
    writer.writeShort(attributeCount);
    for (int i = 0; i < attributeCount; i++)
      attributes[i].write(codec, writer);
  }

  public String toString() {
    // Turns the internal slash form into dotted form, e.g. "java/lang/Object" becomes
    // "java.lang.Object"; a null name gives "null".
    return String.valueOf(this.name).replace('/', '.');
  }
  
  private final void initDefaults() {
    this.superName = OBJECT_CLASS_NAME;
    // ACC_PUBLIC | ACC_SUPER
    this.accessFlags = 33;
  }

  public ClassFile() {
    this.initDefaults();
  }

  public ClassFile(ByteString name, ByteString superName) {
    this.initDefaults();
    this.name = name;
    // Replaces the Object default set by initDefaults, so a null superName here leaves no super
    // name.
    this.superName = superName;
  }
}
