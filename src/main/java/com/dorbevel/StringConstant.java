/*
 * A string constant pool entry, serialized as tag byte 8 followed by the two-byte pool index held
 * in stringIndex.
 */
package com.dorbevel;

import java.io.IOException;

public class StringConstant extends ConstantPoolEntry {
   public short stringIndex;

   public void writeTo(ByteWriter out) throws IOException {
      out.write(8);
      out.writeShort(this.stringIndex);
   }

   public String toString() {
      return "string " + this.stringIndex;
   }

   public StringConstant(short stringIndex) {
      this.stringIndex = stringIndex;
   }
}
