/*
 * Holds a line number table as raw four-byte entries: the constructor reads a count and that many
 * ints, and write emits the name, length, count and entries back.
 */
package com.dorbevel;

import com.dorbevel.util.ByteString;

import java.io.DataInputStream;
import java.io.IOException;

public class LineNumberTableAttribute implements Emittable {
   int[] lineNumbers;
   int   lineCount;

   public ByteString getAttributeName() {
      return new ByteString("LineNumberTable");
   }

   public void write(ClassFileCodec codec, ByteWriter out) throws IOException {
      out.writeShort(codec.addUtf8(this.getAttributeName()));
      // The length covers the two-byte count plus four bytes per entry; for example, 3 entries
      // give 2 + 12 = 14.
      out.writeInt(2 + this.lineCount * 4);
      out.writeShort(this.lineCount);

      for(int i = 0; i < this.lineCount; ++i) {
         out.writeInt(this.lineNumbers[i]);
      }

   }

   public LineNumberTableAttribute(DataInputStream in) throws IOException {
      this.lineCount = in.readShort();
      if (this.lineCount < 0) {
         throw new IOException("Invalid line number count: " + this.lineCount);
      }
      this.lineNumbers = new int[this.lineCount];

      for(int i = 0; i < this.lineCount; ++i) {
         this.lineNumbers[i] = in.readInt();
      }

   }
}
