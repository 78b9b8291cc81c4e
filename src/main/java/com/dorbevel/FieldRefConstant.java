/*
 * Holds a field reference as a class index and a name-and-type index into the same pool; writeTo
 * emits it, and link resolves both indexes through the codec.
 */
package com.dorbevel;

import java.io.IOException;

  public
 class FieldRefConstant
 extends ConstantPoolEntry
 {
  public short classIndex;
  public short nameAndTypeIndex;

  public void writeTo(ByteWriter out)
       throws IOException
 {
  // Tag 9 is CONSTANT_Fieldref; the class index comes before the name-and-type index, both 16-bit.
  out.write( 9 );
  out.writeShort( classIndex );
  out.writeShort( nameAndTypeIndex );
 }

  public String toString()
 {
  return new StringBuffer("field ")
				 .append(classIndex)
				 .append(' ')
				 .append(nameAndTypeIndex)
				 .toString();
 }

  public FieldRefConstant()
 {
 }

  public FieldRefConstant(short classIndex, short nameAndTypeIndex)
 {
  this.classIndex = classIndex;
  this.nameAndTypeIndex = nameAndTypeIndex;
 }

  /**
   * The cast throws ClassCastException when the name-and-type slot holds another kind of entry;
   * neither looked-up value is kept.
   */
  public void link(ClassFileCodec codec)
 {
  codec.getClassName(classIndex);
  NameAndTypeConstant nameAndType = (NameAndTypeConstant) codec.getPoolEntry(nameAndTypeIndex);
 }
 }
