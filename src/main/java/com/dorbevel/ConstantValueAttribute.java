/*
 * Writes a constant-valued attribute. Its name goes into the constant pool, followed either by a
 * length of 2 and a pool index chosen by the Java type of value, or, when value is null, by a
 * length of 0 and no body.
 */
package com.dorbevel;

import com.dorbevel.util.ByteString;

import java.io.IOException;

public class ConstantValueAttribute implements Emittable {
   public ByteString name;
   public Object     value;

   public void write(ClassFileCodec codec, ByteWriter out) throws IOException {
      out.writeShort(codec.addUtf8(this.name));
      if (this.value != null) {
         out.writeInt(2);
         if (this.value instanceof Integer) {
            out.writeShort(codec.addInteger(((Number)this.value).intValue()));
         } else if (this.value instanceof ByteString) {
            out.writeShort(codec.addString((ByteString)this.value));
         } else if (this.value instanceof Boolean) {
            // Booleans are stored as int constants, with true as 1 and false as 0.
            out.writeShort(codec.addInteger(((Boolean)this.value).booleanValue() ? 1 : 0));
         } else if (this.value instanceof Float) {
            out.writeShort(codec.addFloat(((Float)this.value).floatValue()));
         } else if (this.value instanceof Long) {
            out.writeShort(codec.addLong(((Long)this.value).longValue()));
         } else if (this.value instanceof Double) {
            out.writeShort(codec.addDouble(((Double)this.value).doubleValue()));
         } else if (this.value instanceof Character) {
            // A char is stored as an int constant holding its numeric code; for example, 'A'
            // becomes 65.
            out.writeShort(codec.addInteger(((Character)this.value).charValue()));
         } else {
            // A plain String is the last accepted type and is converted to a ByteString before
            // pooling; any other type fails the write.
            if (!(this.value instanceof String)) {
               throw new IOException("Bad constant type: " + this.value.getClass());
            }

            out.writeShort(codec.addString(new ByteString(this.value.toString())));
         }
      } else {
         out.writeInt(0);
      }

   }

   public ConstantValueAttribute(ByteString name, Object value) {
      this.name = name;
      this.value = value;
   }
}
