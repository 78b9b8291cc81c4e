/*
 * Primitive compile type that maps itself to its one-letter JVM field descriptor by comparing its
 * identity with the shared instances in JavaResolver. The descriptors are interned in
 * JavaResolver.stringPool, so each letter is one shared ByteString.
 */
package com.dorbevel;

import com.dorbevel.util.ByteString;

public class PrimitiveType extends LoadedClass
{
  public static final ByteString INT_DESCRIPTOR = JavaResolver.stringPool.intern("I");
  public static final ByteString BOOLEAN_DESCRIPTOR = JavaResolver.stringPool.intern("Z");
  public static final ByteString BYTE_DESCRIPTOR = JavaResolver.stringPool.intern("B");
  public static final ByteString SHORT_DESCRIPTOR = JavaResolver.stringPool.intern("S");
  public static final ByteString CHAR_DESCRIPTOR = JavaResolver.stringPool.intern("C");
  public static final ByteString FLOAT_DESCRIPTOR = JavaResolver.stringPool.intern("F");
  public static final ByteString LONG_DESCRIPTOR = JavaResolver.stringPool.intern("J");
  public static final ByteString DOUBLE_DESCRIPTOR = JavaResolver.stringPool.intern("D");
  public static final ByteString VOID_DESCRIPTOR = JavaResolver.stringPool.intern("V");

  public PrimitiveType(ByteString name, ClassRepository repository, Class clazz)
  {
    super(name, repository, clazz);
  }

  /**
   * Returns the same result whatever asDescriptor is. Matching is by reference, so
   * JavaResolver.longType yields J. Any instance that is not one of the eight listed, including a
   * second int type, falls through to V.
   */
  public ByteString toByteString(boolean asDescriptor)
  {
    if (this == JavaResolver.intType)
      return INT_DESCRIPTOR;
    if (this == JavaResolver.booleanType)
      return BOOLEAN_DESCRIPTOR;
    if (this == JavaResolver.byteType)
      return BYTE_DESCRIPTOR;
    if (this == JavaResolver.shortType)
      return SHORT_DESCRIPTOR;
    if (this == JavaResolver.charType)
      return CHAR_DESCRIPTOR;
    if (this == JavaResolver.floatType)
      return FLOAT_DESCRIPTOR;
    if (this == JavaResolver.longType)
      return LONG_DESCRIPTOR;
    if (this == JavaResolver.doubleType)
      return DOUBLE_DESCRIPTOR;
    return VOID_DESCRIPTOR;
  }
}
