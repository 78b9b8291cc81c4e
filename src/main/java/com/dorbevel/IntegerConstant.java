/*
 * Holds an int constant pool entry and serializes it as tag byte 3 followed by the value's four
 * bytes, most significant first.
 */
package com.dorbevel;

import java.io.IOException;

public class IntegerConstant extends ConstantPoolEntry {
   public int value;

   public void writeTo(ByteWriter out) throws IOException {
      out.write(3);
      out.write(this.value >> 24 & 255);
      out.write(this.value >> 16 & 255);
      out.write(this.value >> 8 & 255);
      out.write(this.value & 255);
   }

   public String toString() {
      return "int " + this.value;
   }

   public IntegerConstant(int value) {
      this.value = value;
   }
}
