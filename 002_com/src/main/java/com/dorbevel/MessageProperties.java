/*
 * Holds a message's typed properties in a growable array of PropertyValue entries, where count
 * marks how many leading slots are in use. It offers JMS-style setters, converting getters and a
 * tag-per-type binary encoding. Every setter calls checkWritable and then indexOfOrAdd, which
 * reuses the slot of an existing name or appends a new one through ensureCapacity, so setters keep
 * each name once. Getters scan linearly by name, stop at the first match, and apply only the
 * conversions allowed for the stored type. writeProperties and readProperties share one layout,
 * and readProperties fills entries through addProperty, which appends without checking names.
 */
package com.dorbevel;

import com.dorbevel.io.IOUtils;
import com.dorbevel.util.ByteString;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.jms.JMSException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;

public class MessageProperties {
   /**
    * Number of leading slots in use; every lookup ignores slots at or beyond it, even when they
    * still hold entries.
    */
   protected int count;
   /**
    * Starts with room for four entries; ensureCapacity doubles the array once count reaches its
    * length.
    */
   protected PropertyValue[] properties = new PropertyValue[4];

   /**
    * Only a stored char converts. A null string throws NullPointerException, any other type throws
    * MessageFormatException, and an unset name throws NullPointerException.
    */
   public char getCharProperty(String name) throws JMSException {
      for(int i = 0; i < this.count; ++i) {
         if(this.properties[i].name.equals(name)) {
            if(this.properties[i] instanceof CharValue) {
               return ((CharValue)this.properties[i]).charValue;
            } else {
               if(this.properties[i] instanceof StringValue2 && ((StringValue2)this.properties[i]).stringValue == null) {
                  throw new NullPointerException("Attempted to get a null string as a char, see the JMS 1.0.2 specification chapter 3.11.3");
               }

               throw new MessageFormatException("Unsupported type-conversion");
            }
         }
      }

      throw new NullPointerException("char property not set");
   }

   /**
    * Grows by doubling with entries kept in place, so a fifth entry turns four slots into eight.
    * One call guarantees room for one more entry, which is all each caller appends.
    */
   private void ensureCapacity() {
      if(this.properties == null) {
         this.properties = new PropertyValue[4];
      }

      if(this.count >= this.properties.length) {
         PropertyValue[] grown = new PropertyValue[this.properties.length * 2];
         System.arraycopy(this.properties, 0, grown, 0, this.properties.length);
         this.properties = grown;
      }

   }

   /**
    * The slot of an existing name is overwritten, so a name keeps its position even when its type
    * changes.
    */
   public synchronized void setCharProperty(String name, char value) throws MessageNotWriteableException {
      this.checkWritable();
      int index = this.indexOfOrAdd(name);
      this.properties[index] = new CharValue(name, value);
   }

   // Each property is stored as its name, a one-byte type tag and the value.
   public void readProperties(InputStream in, DataInputStream dataIn) throws IOException {
      // Tags are read through in and most values through dataIn, interleaved, so both must read
      // the same bytes in order. Entries are appended, so reading into an object that already
      // holds properties keeps the old ones and can repeat names.
      int propertyCount = dataIn.readInt();

      for(int i = 0; i < propertyCount; ++i) {
         String name = dataIn.readUTF();
         // Tags 32 to 42 match those written by writeProperties.
         switch(in.read()) {
         case 32:
            this.addProperty(new IntValue(name, IOUtils.readInt(dataIn)));
            break;
         case 33:
            this.addProperty(new ByteValue(name, (byte)in.read()));
            break;
         case 34:
            this.addProperty(new CharValue(name, dataIn.readChar()));
            break;
         case 35:
            this.addProperty(new FloatValue(name, dataIn.readFloat()));
            break;
         case 36:
            this.addProperty(new DoubleValue2(name, dataIn.readDouble()));
            break;
         case 37:
            this.addProperty(new StringValue2(name, IOUtils.readString(in, true)));
            break;
         case 38:
            this.addProperty(new BooleanValue(name, dataIn.readBoolean()));
            break;
         case 39:
            this.addProperty(new ShortValue(name, dataIn.readShort()));
            break;
         case 40:
            this.addProperty(new LongValue(name, dataIn.readLong()));
            break;
         case 41:
            // readBytes returns an array of exactly byteCount bytes and rejects a negative count
            // with IOException.
            int byteCount = IOUtils.readInt(in);
            byte[] bytes = readBytes(in, byteCount);
            BytesValue bytesValue = new BytesValue(name, bytes, 0, byteCount);
            this.addProperty(bytesValue);
            break;
         case 42:
            ByteString byteString = null;
            int length = IOUtils.readInt(in);
            // a negative length marks a null value
            if(length >= 0) {
               byte[] data = readBytes(in, length);
               // The bytes are copied into a fresh ByteString sized to length.
               byteString = new ByteString(length);
               System.arraycopy(data, 0, byteString.data, 0, length);
               byteString.length = length;
            }

            // A null byteString is still stored, so the name exists but holds no value.
            this.addProperty(new ByteStringValue(name, byteString));
         }
      }

   }

   /**
    * Reads exactly length bytes. The buffer starts at no more than 8192 bytes and doubles, capped
    * at length, only as data arrives, so a large declared length does not allocate up front. For
    * length 20000 the buffer goes 8192, then 16384, then 20000, and the returned array is exactly
    * length long. A length of zero returns an empty array without reading.
    */
   private static byte[] readBytes(InputStream in, int length) throws IOException {
      if(length < 0) {
         throw new IOException("Invalid property length: " + length);
      }

      byte[] buffer = new byte[Math.min(length, 8192)];
      int total = 0;
      while(total < length) {
         if(total == buffer.length) {
            // The long arithmetic keeps the doubled size from overflowing int before it is capped
            // at length.
            byte[] grown = new byte[(int)Math.min((long)length, (long)buffer.length * 2L)];
            System.arraycopy(buffer, 0, grown, 0, total);
            buffer = grown;
         }

         int read = in.read(buffer, total, buffer.length - total);
         // A stream that ends early throws instead of yielding a short array.
         if(read < 0) {
            throw new EOFException("Unexpected end of property data");
         }

         total += read;
      }

      return buffer;
   }

   public boolean propertyExists(String name) {
      for(int i = 0; i < this.count; ++i) {
         if(this.properties[i].name.equals(name)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Writes count, then for each entry its name, a tag byte and the value, in the layout
    * readProperties reads back.
    */
   public void writeProperties(OutputStream out, DataOutputStream dataOut) throws IOException {
      dataOut.writeInt(this.count);

      for(int i = 0; i < this.count; ++i) {
         dataOut.writeUTF(this.properties[i].name);
         if(this.properties[i] instanceof IntValue) {
            out.write(32);
            IOUtils.writeInt(dataOut, ((IntValue)this.properties[i]).value);
         } else if(this.properties[i] instanceof FloatValue) {
            out.write(35);
            dataOut.writeFloat(((FloatValue)this.properties[i]).value);
         } else if(this.properties[i] instanceof ByteValue) {
            out.write(33);
            dataOut.writeByte(((ByteValue)this.properties[i]).byteValue);
         } else if(this.properties[i] instanceof ShortValue) {
            out.write(39);
            dataOut.writeShort(((ShortValue)this.properties[i]).shortValue);
         } else if(this.properties[i] instanceof LongValue) {
            out.write(40);
            dataOut.writeLong(((LongValue)this.properties[i]).longValue);
         } else if(this.properties[i] instanceof DoubleValue2) {
            out.write(36);
            dataOut.writeDouble(((DoubleValue2)this.properties[i]).value);
         } else if(this.properties[i] instanceof StringValue2) {
            out.write(37);
            IOUtils.writeString(out, ((StringValue2)this.properties[i]).stringValue, true);
         } else if(this.properties[i] instanceof ByteStringValue) {
            out.write(42);
            ByteString byteString = ((ByteStringValue)this.properties[i]).byteString;
            // A null ByteString is written as length -1, which readProperties turns back into a
            // null value.
            if(byteString == null) {
               IOUtils.writeInt(out, -1);
            } else {
               // Only byteString.length bytes starting at its offset are written.
               IOUtils.writeInt(dataOut, byteString.length);
               dataOut.write(byteString.data, byteString.offset, byteString.length);
            }
         } else if(this.properties[i] instanceof BytesValue) {
            out.write(41);
            BytesValue bytesValue = (BytesValue)this.properties[i];
            // The whole backing array is written, with its length taken from the array.
            IOUtils.writeInt(dataOut, bytesValue.bytes.length);
            dataOut.write(bytesValue.bytes, 0, bytesValue.bytes.length);
         } else if(this.properties[i] instanceof BooleanValue) {
            out.write(38);
            dataOut.writeBoolean(((BooleanValue)this.properties[i]).value);
         } else if(this.properties[i] instanceof CharValue) {
            out.write(34);
            dataOut.writeChar(((CharValue)this.properties[i]).charValue);
         }
      }

   }

   /**
    * Empty here, so these properties are always writable. Setters call it before touching any
    * slot, so a subclass can override it to throw MessageNotWriteableException.
    */
   protected void checkWritable() throws MessageNotWriteableException {
   }

   /**
    * Returns what the entry's getValue gives, or null for an unset name.
    */
   public Object getObjectProperty(String name) {
      for(int i = 0; i < this.count; ++i) {
         if(this.properties[i].name.equals(name)) {
            return this.properties[i].getValue();
         }
      }

      return null;
   }

   /**
    * Widens long, int, short and byte values. Strings go through Long.parseLong, which throws
    * NumberFormatException on non-numeric text. An unset name throws NumberFormatException.
    */
   public long getLongProperty(String name) throws JMSException {
      for(int i = 0; i < this.count; ++i) {
         if(this.properties[i].name.equals(name)) {
            if(this.properties[i] instanceof LongValue) {
               return ((LongValue)this.properties[i]).longValue;
            } else if(this.properties[i] instanceof StringValue2) {
               String text = ((StringValue2)this.properties[i]).stringValue;
               if(text == null) {
                  throw new MessageFormatException("Cannot convert a null string to a long");
               } else {
                  return Long.parseLong(text);
               }
            } else if(this.properties[i] instanceof IntValue) {
               return (long)((IntValue)this.properties[i]).value;
            } else if(this.properties[i] instanceof ShortValue) {
               return (long)((ShortValue)this.properties[i]).shortValue;
            } else if(this.properties[i] instanceof ByteValue) {
               return (long)((ByteValue)this.properties[i]).byteValue;
            } else {
               throw new MessageFormatException("Unsupported type-conversion");
            }
         }
      }

      throw new NumberFormatException("unset long property");
   }

   /**
    * Boolean.valueOf gives true only for text equal to "true" ignoring case, so a string "yes"
    * reads as false.
    */
   public boolean getBooleanProperty(String name) throws JMSException {
      for(int i = 0; i < this.count; ++i) {
         if(this.properties[i].name.equals(name)) {
            if(this.properties[i] instanceof BooleanValue) {
               return ((BooleanValue)this.properties[i]).value;
            } else if(this.properties[i] instanceof StringValue2) {
               String text = ((StringValue2)this.properties[i]).stringValue;
               if(text == null) {
                  throw new MessageFormatException("Cannot convert a null string to a boolean");
               } else {
                  return Boolean.valueOf(text).booleanValue();
               }
            } else {
               throw new MessageFormatException("Unsupported type-conversion");
            }
         }
      }

      // An unset name yields false, because Boolean.valueOf of null is false.
      return Boolean.valueOf((String)null).booleanValue();
   }

   /**
    * Only bytes and strings convert; a string outside -128 to 127 makes Byte.parseByte throw
    * NumberFormatException.
    */
   public byte getByteProperty(String name) throws JMSException {
      for(int i = 0; i < this.count; ++i) {
         if(this.properties[i].name.equals(name)) {
            if(this.properties[i] instanceof ByteValue) {
               return ((ByteValue)this.properties[i]).byteValue;
            } else if(this.properties[i] instanceof StringValue2) {
               String text = ((StringValue2)this.properties[i]).stringValue;
               if(text == null) {
                  throw new MessageFormatException("Cannot convert a null string to a byte");
               } else {
                  return Byte.parseByte(text);
               }
            } else {
               throw new MessageFormatException("Unsupported type-conversion");
            }
         }
      }

      // An unset name throws NumberFormatException, because Byte.valueOf rejects a null string.
      return Byte.valueOf((String)null).byteValue();
   }

   /**
    * Only floats and strings convert; an unset name throws NullPointerException.
    */
   public float getFloatProperty(String name) throws JMSException {
      for(int i = 0; i < this.count; ++i) {
         if(this.properties[i].name.equals(name)) {
            if(this.properties[i] instanceof FloatValue) {
               return ((FloatValue)this.properties[i]).value;
            } else if(this.properties[i] instanceof StringValue2) {
               String text = ((StringValue2)this.properties[i]).stringValue;
               if(text == null) {
                  throw new MessageFormatException("Cannot convert a null string to a float");
               } else {
                  return Float.parseFloat(text);
               }
            } else {
               throw new MessageFormatException("Unsupported type-conversion");
            }
         }
      }

      throw new NullPointerException("property was not set");
   }

   /**
    * Maps each supported wrapper type to its entry class. A Character or any other type is
    * rejected with MessageFormatException, and null is rejected with NullPointerException.
    */
   public synchronized void setObjectProperty(String name, Object value) throws MessageFormatException, MessageNotWriteableException {
      this.checkWritable();
      // Saved so that a rejected value can undo the slot indexOfOrAdd may have appended.
      int previousCount = this.count;
      int index = this.indexOfOrAdd(name);
      if(value instanceof String) {
         this.properties[index] = new StringValue2(name, (String)value);
      } else if(value instanceof Integer) {
         this.properties[index] = new IntValue(name, ((Integer)value).intValue());
      } else if(value instanceof Long) {
         this.properties[index] = new LongValue(name, ((Long)value).longValue());
      } else if(value instanceof Double) {
         this.properties[index] = new DoubleValue2(name, ((Double)value).doubleValue());
      } else if(value instanceof Float) {
         this.properties[index] = new FloatValue(name, ((Float)value).floatValue());
      } else if(value instanceof Byte) {
         this.properties[index] = new ByteValue(name, ((Byte)value).byteValue());
      } else if(value instanceof Short) {
         this.properties[index] = new ShortValue(name, ((Short)value).shortValue());
      } else {
         if(!(value instanceof Boolean)) {
            // Restoring count drops a newly appended slot. If the name already existed, count
            // never changed and its previous value stays in place.
            this.count = previousCount;
            if(value == null) {
               throw new NullPointerException("Property value was null, must be a Boolean, Byte, Short, Integer, Long, Float, Double or String");
            }

            throw new MessageFormatException("Property value type must be a Boolean, Byte, Short, Integer, Long, Float, Double or String, not a " + value.getClass().getName());
         }

         this.properties[index] = new BooleanValue(name, ((Boolean)value).booleanValue());
      }

   }

   /**
    * Appends without checking for an existing entry of the same name; lookups stop at the first
    * match, so they see the earlier entry.
    */
   public void addProperty(PropertyValue property) {
      this.ensureCapacity();
      this.properties[this.count++] = property;
   }

   public synchronized void setBooleanProperty(String name, boolean value) throws MessageNotWriteableException {
      this.checkWritable();
      int index = this.indexOfOrAdd(name);
      this.properties[index] = new BooleanValue(name, value);
   }

   public synchronized void setByteProperty(String name, byte value) throws MessageNotWriteableException {
      this.checkWritable();
      int index = this.indexOfOrAdd(name);
      this.properties[index] = new ByteValue(name, value);
   }

   public synchronized void setLongProperty(String name, long value) throws MessageNotWriteableException {
      this.checkWritable();
      int index = this.indexOfOrAdd(name);
      this.properties[index] = new LongValue(name, value);
   }

   public synchronized void setFloatProperty(String name, float value) throws MessageNotWriteableException {
      this.checkWritable();
      int index = this.indexOfOrAdd(name);
      this.properties[index] = new FloatValue(name, value);
   }

   /**
    * Gives text such as [a=1, b=x]. An entry whose getStringValue throws is skipped, but the
    * separator before it has already been appended.
    */
   public String toString() {
      StringBuffer buffer = new StringBuffer();
      buffer.append('[');

      for(int i = 0; i < this.count; ++i) {
         if(i > 0) {
            buffer.append(", ");
         }

         try {
            buffer.append(this.properties[i].name + "=" + this.properties[i].getStringValue());
         } catch (Throwable ignored) {
            ;
         }
      }

      buffer.append(']');
      return buffer.toString();
   }

   /**
    * Only resets count; old entries stay referenced in the array until later setters overwrite
    * their slots.
    */
   public synchronized void clearProperties() {
      this.count = 0;
   }

   /**
    * Copies entry references, not entries, so afterwards both objects share the same PropertyValue
    * instances; returns target.
    */
   public MessageProperties copyTo(MessageProperties target) {
      // With no entries, target's array is left as it was and only its count is cleared.
      if(this.count == 0) {
         target.count = 0;
      } else {
         // Target's array is replaced only when it is missing or shorter than this one, so it ends
         // with at least the same capacity.
         if(target.properties == null || target.properties.length < this.properties.length) {
            target.properties = new PropertyValue[this.properties.length];
         }

         System.arraycopy(this.properties, 0, target.properties, 0, this.count);
         target.count = this.count;
      }

      return target;
   }

   /**
    * Every stored type is rendered through the entry's getStringValue, which decides the
    * conversion and may throw MessageFormatException.
    */
   public String getStringProperty(String name) throws MessageFormatException {
      for(int i = 0; i < this.count; ++i) {
         if(this.properties[i].name.equals(name)) {
            return this.properties[i].getStringValue();
         }
      }

      return null;
   }

   /**
    * Widens int, short and byte and parses strings with Integer.parseInt. Longs and floating types
    * are rejected, and an unset name throws NumberFormatException.
    */
   public int getIntProperty(String name) throws JMSException {
      for(int i = 0; i < this.count; ++i) {
         if(this.properties[i].name.equals(name)) {
            if(this.properties[i] instanceof IntValue) {
               return ((IntValue)this.properties[i]).value;
            } else if(this.properties[i] instanceof StringValue2) {
               String text = ((StringValue2)this.properties[i]).stringValue;
               if(text == null) {
                  throw new MessageFormatException("Cannot convert a null string to an int");
               } else {
                  return Integer.parseInt(text);
               }
            } else if(this.properties[i] instanceof ShortValue) {
               return (int)((ShortValue)this.properties[i]).shortValue;
            } else if(this.properties[i] instanceof ByteValue) {
               return (int)((ByteValue)this.properties[i]).byteValue;
            } else {
               throw new MessageFormatException("Unsupported type-conversion");
            }
         }
      }

      throw new NumberFormatException("int property not set");
   }

   /**
    * Widens floats and parses strings with Double.parseDouble. Integer types are rejected, and an
    * unset name throws NullPointerException.
    */
   public double getDoubleProperty(String name) throws JMSException {
      for(int i = 0; i < this.count; ++i) {
         if(this.properties[i].name.equals(name)) {
            if(this.properties[i] instanceof DoubleValue2) {
               return ((DoubleValue2)this.properties[i]).value;
            } else if(this.properties[i] instanceof FloatValue) {
               return (double)((FloatValue)this.properties[i]).value;
            } else if(this.properties[i] instanceof StringValue2) {
               String text = ((StringValue2)this.properties[i]).stringValue;
               if(text == null) {
                  throw new MessageFormatException("Cannot convert a null string to a double");
               } else {
                  return Double.parseDouble(text);
               }
            } else {
               throw new MessageFormatException("Unsupported type-conversion");
            }
         }
      }

      throw new NullPointerException("property was not set");
   }

   /**
    * Accepts short, byte and string entries; strings outside the short range make Short.parseShort
    * throw NumberFormatException.
    */
   public short getShortProperty(String name) throws JMSException {
      for(int i = 0; i < this.count; ++i) {
         if(this.properties[i].name.equals(name)) {
            if(this.properties[i] instanceof ShortValue) {
               return ((ShortValue)this.properties[i]).shortValue;
            } else if(this.properties[i] instanceof StringValue2) {
               String text = ((StringValue2)this.properties[i]).stringValue;
               if(text == null) {
                  throw new MessageFormatException("Cannot convert a null string to an short");
               } else {
                  return Short.parseShort(text);
               }
            } else if(this.properties[i] instanceof ByteValue) {
               return (short)((ByteValue)this.properties[i]).byteValue;
            } else {
               throw new MessageFormatException("Unsupported type-conversion");
            }
         }
      }

      throw new NumberFormatException("property was not set");
   }

   public synchronized void setShortProperty(String name, short value) throws MessageNotWriteableException {
      this.checkWritable();
      int index = this.indexOfOrAdd(name);
      this.properties[index] = new ShortValue(name, value);
   }

   public synchronized void setIntProperty(String name, int value) throws MessageNotWriteableException {
      this.checkWritable();
      int index = this.indexOfOrAdd(name);
      this.properties[index] = new IntValue(name, value);
   }

   public synchronized void setStringProperty(String name, String value) throws MessageNotWriteableException {
      this.checkWritable();
      int index = this.indexOfOrAdd(name);
      this.properties[index] = new StringValue2(name, value);
   }

   public synchronized void setDoubleProperty(String name, double value) throws MessageNotWriteableException {
      this.checkWritable();
      int index = this.indexOfOrAdd(name);
      this.properties[index] = new DoubleValue2(name, value);
   }

   /**
    * The slice is passed to BytesValue as given; this method does not check offset or length
    * itself.
    */
   public synchronized void setBytesProperty(String name, byte[] bytes, int offset, int length) throws MessageNotWriteableException {
      this.checkWritable();
      int index = this.indexOfOrAdd(name);
      this.properties[index] = new BytesValue(name, bytes, offset, length);
   }

   /**
    * Stores the whole array; a null array throws NullPointerException at bytes.length.
    */
   public synchronized void setBytesProperty(String name, byte[] bytes) throws MessageNotWriteableException {
      this.checkWritable();
      int index = this.indexOfOrAdd(name);
      this.properties[index] = new BytesValue(name, bytes, 0, bytes.length);
   }

   /**
    * Returns a copy, so changes by the caller do not reach the stored bytes. Only byte-array
    * entries convert, and an unset name gives null.
    */
   public byte[] getBytesProperty(String name) throws JMSException {
      for(int i = 0; i < this.count; ++i) {
         if(this.properties[i].name.equals(name)) {
            if(this.properties[i] instanceof BytesValue) {
               byte[] stored = ((BytesValue)this.properties[i]).bytes;
               byte[] copy = new byte[stored.length];
               System.arraycopy(stored, 0, copy, 0, stored.length);
               return copy;
            }

            throw new MessageFormatException("Unsupported type-conversion");
         }
      }

      return null;
   }

   /**
    * Returns the slot of an existing name, or reserves the next slot by incrementing count. A
    * reserved slot is left empty, and every setter fills it at once.
    */
   private int indexOfOrAdd(String name) {
      if(this.properties != null) {
         for(int i = 0; i < this.count; ++i) {
            if(this.properties[i].name.equals(name)) {
               return i;
            }
         }
      }

      this.ensureCapacity();
      return this.count++;
   }

   /**
    * Passes a snapshot of the first count entries, so entries added later do not appear in an
    * enumeration already handed out; the entries themselves are shared.
    */
   public Enumeration getPropertyNames() {
      PropertyValue[] live = null;
      if(this.properties != null) {
         live = new PropertyValue[this.count];
         System.arraycopy(this.properties, 0, live, 0, this.count);
      }

      return new DescriptorEnumeration(live);
   }

   public synchronized void setByteStringProperty(String name, ByteString value) throws MessageNotWriteableException {
      this.checkWritable();
      int index = this.indexOfOrAdd(name);
      this.properties[index] = new ByteStringValue(name, value);
   }

   /**
    * Returns the stored ByteString itself, not a copy. A string entry is converted, a null string
    * becomes a ByteString built from "", and an unset name gives null.
    */
   public ByteString getByteStringProperty(String name) throws JMSException {
      for(int i = 0; i < this.count; ++i) {
         if(this.properties[i].name.equals(name)) {
            if(this.properties[i] instanceof ByteStringValue) {
               return ((ByteStringValue)this.properties[i]).byteString;
            }

            if(this.properties[i] instanceof StringValue2) {
               return new ByteString(((StringValue2)this.properties[i]).stringValue != null?((StringValue2)this.properties[i]).stringValue:"");
            }

            throw new MessageFormatException("Unsupported type-conversion");
         }
      }

      return null;
   }
}
