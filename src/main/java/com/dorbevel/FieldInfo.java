/*
 * Models one field of a class file: access flags, name, descriptor, attributes and an optional
 * constant value read back from bytes. write emits the field structure, registering the name and
 * descriptor as UTF-8 pool entries through the codec and then writing each attribute.
 * readAttributes does the reverse for the attribute table, turning a ConstantValue attribute into
 * a boxed Java value through readConstantValue. describe builds a readable declaration from the
 * flags, descriptor and name.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Modifier;

/** Represents a field in a class. */

public class FieldInfo {
  public static final ByteString CONSTANT_VALUE_ATTR_NAME = new ByteString("ConstantValue");
  
  public int accessFlags;
  public ByteString name;
  public ByteString descriptor;

  /**
   * Set only by readAttributes; write does not emit it, since write emits only the attributes
   * array.
   */
  public Object constantValue;
  public short reserved;
  /**
   * Exact-size array with no spare slots; null means the field has no attributes.
   */
  public Emittable[] attributes;

  public void write(ClassFileCodec codec, ByteWriter writer)
    throws IOException, CompilationException {
    writer.writeShort(this.accessFlags);
    writer.writeShort(codec.addUtf8(this.name));
    writer.writeShort(codec.addUtf8(this.descriptor));
    // A null attributes array is written as a count of 0 with no entries.
    short attributeCount = 0;
    if (this.attributes != null) {
      attributeCount = ( short ) this.attributes.length;
    }

    writer.writeShort(attributeCount);

    if (this.attributes != null) {
      for (int i = 0; i < this.attributes.length; i++)
        this.attributes[i].write(codec, writer);
    }
  }

  /**
   * Each add copies the whole array into one one slot longer. For example, the third add copies 2
   * entries into a 3-slot array.
   */
  public void addAttribute(Emittable attr) {
    if (this.attributes == null) {
      this.attributes = new Emittable[1];
    } else {
      Emittable[] attributes2 = new Emittable[this.attributes.length + 1];
      System.arraycopy(this.attributes, 0, attributes2, 0, this.attributes.length);
      this.attributes = attributes2;
    }
    this.attributes[this.attributes.length - 1] = attr;
  }

  /**
   * Only ConstantValue is decoded; other attributes are skipped by their length. Any error prints
   * a stack trace and is rethrown, since the stream is left partway through an attribute.
   */
  public void readAttributes(DataInputStream in, ClassFileCodec codec)
    throws IOException {
    int attributeCount = in.readUnsignedShort();

    try {
    for (int i = 0; i < attributeCount; i++) {
      int attrNameIndex = in.readUnsignedShort();
      ByteString attrName = codec.getUtf8(attrNameIndex);
      // The length is read for every attribute but used only to skip ones that are not decoded.
      int attrLength = in.readInt();
      if( attrName.equals(CONSTANT_VALUE_ATTR_NAME) ) {
        // ConstantValue is read as its two-byte pool index, not by the stored length.
        this.constantValue = readConstantValue( codec, in.readUnsignedShort() );
      } else
        in.readFully(new byte[attrLength]);
    }
    } catch( Throwable e ) {
      e.printStackTrace();
      throw new IOException("Cannot read field attributes", e);
    }
  }

  /**
   * Picks the boxed type from the pool entry's class. A string entry yields the UTF-8 ByteString
   * at its stringIndex, not a java.lang.String, and any other entry raises ClassFormatError naming
   * the index and the entry.
   */
  public static Object readConstantValue( ClassFileCodec codec, int index ) {
    ConstantPoolEntry cpe = codec.getPoolEntry(index);
    if (cpe instanceof IntegerConstant) {
      return ValueUtils.valueOfInt(((IntegerConstant) cpe).value);
    } else if (cpe instanceof FloatConstant) {
      return new Float(((FloatConstant) cpe).value);
    } else if (cpe instanceof LongConstant) {
      return new Long(((LongConstant) cpe).value);
    } else if (cpe instanceof DoubleConstant) {
      return new Double(((DoubleConstant) cpe).value);
    } else if (cpe instanceof StringConstant) {
      return codec.getUtf8(((StringConstant) cpe).stringIndex);
    }
    
    throw new ClassFormatError(
      "Expected constant pool entry at " + index + " (not " + cpe + ")");
  }
  
  public String describe() {
    StringBuffer sb = new StringBuffer();
    // Each check tests one modifier bit of accessFlags, so every keyword whose bit is set is
    // appended, in this fixed order.
    if (Modifier.isPublic(this.accessFlags)) sb.append("public ");

    if (Modifier.isPrivate(this.accessFlags)) sb.append("private ");

    if (Modifier.isProtected(this.accessFlags)) sb.append("protected ");

    if (Modifier.isAbstract(this.accessFlags)) sb.append("abstract ");

    if (Modifier.isSynchronized(this.accessFlags)) sb.append("synchronized ");

    if (Modifier.isStatic(this.accessFlags)) sb.append("static ");

    if (Modifier.isFinal(this.accessFlags)) sb.append("final ");

    if (Modifier.isNative(this.accessFlags)) sb.append("native ");
    
    // The output ends with the formatted descriptor, a space and the name, after any modifier
    // words.
    sb.append(ReflectionCodeUtils.formatParameterList(this.descriptor.toString()));
    sb.append(" ");
    sb.append(this.name.toString());
    return sb.toString();
  }

  public FieldInfo(ByteString name, ByteString descriptor, int accessFlags) {
    this.accessFlags = accessFlags;
    this.name = name;
    this.descriptor = descriptor;
  }
}
