/*
 * Interface-method constant pool entry that keeps the pool indices of its class and its
 * name-and-type entry, serialized as tag 11 followed by both indices.
 */
package com.dorbevel;

import java.io.IOException;

public class InterfaceMethodConstant extends ConstantPoolEntry {
   public short classIndex;
   public short nameAndTypeIndex;

   public void writeTo(ByteWriter out) throws IOException {
      out.write(11);
      out.writeShort(this.classIndex);
      out.writeShort(this.nameAndTypeIndex);
   }

   public String toString() {
      return "interfacemethod " + this.classIndex + ' ' + this.nameAndTypeIndex;
   }

   public InterfaceMethodConstant(short classIndex, short nameAndTypeIndex) {
      this.classIndex = classIndex;
      this.nameAndTypeIndex = nameAndTypeIndex;
   }

   /**
    * Looks both entries up and discards them; the cast throws ClassCastException if
    * nameAndTypeIndex points at another entry type.
    */
   public void link(ClassFileCodec codec) {
      codec.getClassName(classIndex);
      NameAndTypeConstant nameAndType = (NameAndTypeConstant) codec.getPoolEntry(nameAndTypeIndex);
   }
}
