package com.dorbevel;

import com.dorbevel.io.IOUtils;
import com.dorbevel.util.ByteString;

import java.io.ByteArrayOutputStream;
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

/**
 * Typed property storage for JMS messages.
 *
 */
public class MessageProperties {

  /**
   * Only the first propertyCount slots are live; the array may be longer and, after
   * clearProperties, still hold old entries.
   */
  protected PropertyValue[] properties;
  protected int propertyCount;

  /**
   * Reads the layout writeProperties produces: an int count, then per property a UTF name, one tag
   * byte and a tag-specific value. di is expected to read straight from bis without buffering
   * ahead, because tags are read from bis and values from either stream.
   */
  public void readProperties( InputStream bis, DataInputStream di ) throws IOException {
    int len = di.readInt();
    for ( int i=0; i < len; i++ ) {
      String name = di.readUTF();
      // one type tag byte per property, matching writeProperties
      int type = bis.read();
      // A tag that matches no case, including -1 at end of stream, adds nothing and reads no value
      // bytes.
      switch(type) {
        case 32:
          addProperty(new IntProperty(name,IOUtils.readVarInt(di)));
          break;
        case 37:
          addProperty(new StringProperty(name,IOUtils.readNullableString(bis,true)));
          break;
        case 38:
          addProperty(new BooleanProperty(name,di.readBoolean()));
          break;
        case 40:
          addProperty(new LongProperty(name,di.readLong()));
          break;
        case 36:
          addProperty(new DoubleProperty(name,di.readDouble()));
          break;
        case 35:
          addProperty(new FloatProperty(name,di.readFloat()));
          break;
        case 34:
          addProperty(new CharProperty(name,di.readChar()));
          break;
        case 39:
          addProperty(new ShortProperty(name,di.readShort()));
          break;
        case 42: {
          int sLen = IOUtils.readVarInt(bis);
          ByteString str;
          // A negative length stands for a null ByteString, matching the -1 that writeProperties
          // emits for null.
          if ( sLen >= 0 ) {
            byte[] sData = readLengthBytes(bis, sLen);
            str = new ByteString( sLen );
            System.arraycopy(sData, 0, str.data, 0, sLen);
            str.length = sLen;
          } else {
            str = null;
          }
          addProperty(new ByteStringProperty(name, str ) );
        } break;
        // The value is the single raw byte that writeProperties emits with writeByte.
        case 33:
          addProperty(new ByteProperty(name,di.readByte()));
          break;
        case 41: {
          int blen = IOUtils.readVarInt(bis);
          byte[] b = readLengthBytes(bis, blen);
          addProperty(new BytesProperty(name,b,0,blen));
        } break;
      }
    }
  }

  /**
   * Reads exactly len bytes or throws EOFException. Memory grows only as bytes arrive, at most
   * 8192 per read, so a large declared length alone allocates nothing; e.g. len 20000 reads up to
   * 8192, 8192 and 3616 bytes. len 0 returns an empty array.
   */
  private static byte[] readLengthBytes( InputStream in, int len ) throws IOException {
    if ( len < 0 )
      throw new IOException("Invalid property length: " + len);
    int chunk = Math.min(len, 8192);
    ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
    byte[] buf = new byte[chunk];
    int remaining = len;
    while ( remaining > 0 ) {
      int n = in.read(buf, 0, Math.min(buf.length, remaining));
      if ( n < 0 )
        throw new EOFException();
      out.write(buf, 0, n);
      remaining -= n;
    }
    return out.toByteArray();
  }

  /**
   * Each tag written here must match the case that reads it in readProperties, and var ints and
   * nullable strings must use the same IOUtils helpers on both sides.
   */
  public void writeProperties( OutputStream bos, DataOutputStream dos ) throws IOException {
    dos.writeInt( propertyCount );
    for ( int i=0; i < propertyCount; i++ ) {
      dos.writeUTF(properties[i].name);
      if ( properties[i] instanceof IntProperty ) {
        bos.write(32);
        IOUtils.writeVarInt(dos,((IntProperty)properties[i]).value);
      } else if ( properties[i] instanceof FloatProperty ) {
        bos.write(35);
        dos.writeFloat(((FloatProperty)properties[i]).value);
      } else if ( properties[i] instanceof ByteProperty ) {
        bos.write(33);
        dos.writeByte(((ByteProperty)properties[i]).value);
      } else if ( properties[i] instanceof ShortProperty ) {
        bos.write(39);
        dos.writeShort(((ShortProperty)properties[i]).value);
      } else if ( properties[i] instanceof LongProperty ) {
        bos.write(40);
        dos.writeLong(((LongProperty)properties[i]).value);
      } else if ( properties[i] instanceof DoubleProperty ) {
        bos.write(36);
        dos.writeDouble(((DoubleProperty)properties[i]).value);
      } else if ( properties[i] instanceof StringProperty ) {
        bos.write(37);
        IOUtils.writeNullableString(bos, ((StringProperty)properties[i]).value,true);
      } else if ( properties[i] instanceof ByteStringProperty ) {
        bos.write(42);
        ByteString str = ((ByteStringProperty)properties[i]).value;
        // -1 marks null; readProperties turns any negative length back into null.
        if ( str == null )
          IOUtils.writeVarInt(bos,-1);
        else {
          IOUtils.writeVarInt(dos,str.length);
          dos.write(str.data,str.offset,str.length);
        }
      } else if ( properties[i] instanceof BytesProperty ) {
        bos.write(41);
        BytesProperty b = (BytesProperty)properties[i];
        IOUtils.writeVarInt(dos,b.value.length);
        dos.write(b.value,0,b.value.length);
      } else if ( properties[i] instanceof BooleanProperty ) {
        bos.write(38);
        dos.writeBoolean( ((BooleanProperty)properties[i]).value);
      } else if ( properties[i] instanceof CharProperty ) {
        bos.write(34);
        dos.writeChar( ((CharProperty)properties[i]).value);
      }

    }
  }



  /**
   * Returns an <CODE>Enumeration</CODE> of all the property names.
   *
   * @return An <CODE>Enumeration</CODE> of all the property names.
   */
  public Enumeration getPropertyNames () {
    // Only the live slots are enumerated; the rest may hold cleared entries.
    PropertyValue[] live = new PropertyValue[propertyCount];
    System.arraycopy(properties,0,live,0,propertyCount);
    return new PropertyEnumeration( live );
  }

  /**
   * Property containment predicate
   *
   * @param name The name of the property to test the existence of.
   */
  public boolean propertyExists (String name) {
    for ( int i=0; i < propertyCount; i++ ) {
      if ( properties[i].name.equals(name) )
        return true;
    }
    return false;
  }

  /**
   * Returns the value of the Java object property with the specified name. This method can be used to return, in object
   * form, any Java object property.
   *
   * @param name The name of the Java object property whose value is to be returned.
   */
  public Object getObjectProperty (String name) {
    for ( int i=0; i < propertyCount; i++ ) {
      if ( properties[i].name.equals(name) )
        return properties[i].getValue();
    }
    return null;
  }

  /**
   * Returns the value of the String property with the specified name.
   *
   * @param name The name of the String property whose value is to be returned.
   */
  public String getStringProperty (String name) throws MessageFormatException {
    for ( int i=0; i < propertyCount; i++ ) {
      if ( properties[i].name.equals(name) )
        return properties[i].getString();
    }
    return null;
  }

  /**
   * Returns the value of the long property with the specified name.
   *
   * @param name The name of the long property whose value is to be returned.
   */
  public long getLongProperty (String name) throws JMSException {
    for ( int i=0; i < propertyCount; i++ ) {
      if ( properties[i].name.equals(name) ) {
        // Accepts long, String, int, short and byte; float, double, boolean and the rest throw
        // MessageFormatException. A malformed string throws NumberFormatException from parseLong.
        if ( properties[i] instanceof LongProperty )
          return ((LongProperty)properties[i]).value;
        else if ( properties[i] instanceof StringProperty ) {
          String str = ((StringProperty)properties[i]).value;
          if ( str == null )
            throw new MessageFormatException("Cannot convert a null string to a long");
          return Long.parseLong(str);
        } else if ( properties[i] instanceof IntProperty )
          return ((IntProperty)properties[i]).value;
        else if ( properties[i] instanceof ShortProperty )
          return ((ShortProperty)properties[i]).value;
        else if ( properties[i] instanceof ByteProperty )
          return ((ByteProperty)properties[i]).value;
        throw new MessageFormatException("Unsupported type-conversion");
      }
    }
    // An unset long throws NumberFormatException rather than returning 0.
    throw new NumberFormatException("unset long property");
  }

  /**
   * Returns the value of the boolean property with the specified name.
   *
   * @param name The name of the boolean property whose value is to be returned.
   */
  public boolean getBooleanProperty (String name) throws JMSException {
    for ( int i=0; i < propertyCount; i++ ) {
      if ( properties[i].name.equals(name) ) {
        if ( properties[i] instanceof BooleanProperty )
          return ((BooleanProperty)properties[i]).value;
        else if ( properties[i] instanceof StringProperty ) {
          String str = ((StringProperty)properties[i]).value;
          if ( str == null )
            throw new MessageFormatException("Cannot convert a null string to a boolean");
          return Boolean.valueOf(str);
        } else {
          throw new MessageFormatException("Unsupported type-conversion");
        }
      }
    }
    // An unset boolean returns false, because Boolean.valueOf of a null string is false.
    return Boolean.valueOf(null);
  }

  /**
   * Returns the value of the byte property with the specified name.
   *
   * @param name The name of the byte property whose value is to
   * be returned.
   */
  public byte getByteProperty (String name) throws JMSException {
    for ( int i=0; i < propertyCount; i++ ) {
      if ( properties[i].name.equals(name) ) {
        if ( properties[i] instanceof ByteProperty )
          return ((ByteProperty)properties[i]).value;
        else if ( properties[i] instanceof StringProperty ) {
          String str = ((StringProperty)properties[i]).value;
          if ( str == null )
            throw new MessageFormatException("Cannot convert a null string to a byte");
          return Byte.parseByte(str);
        } else {
          throw new MessageFormatException("Unsupported type-conversion");
        }
      }
    }
    // An unset byte throws NumberFormatException, because Byte.valueOf of a null string does.
    return Byte.valueOf(null);
  }

  /**
   * Returns the value of the int property with the specified name.
   *
   * @param name The name of the int property whose value is to be returned.
   */
  public int getIntProperty (String name) throws JMSException {
    for ( int i=0; i < propertyCount; i++ ) {
      if ( properties[i].name.equals(name) ) {
        // Accepts int, String, short and byte; long and wider types are refused rather than
        // narrowed.
        if ( properties[i] instanceof IntProperty )
          return ((IntProperty)properties[i]).value;
        else if ( properties[i] instanceof StringProperty ) {
          String str = ((StringProperty)properties[i]).value;
          if ( str == null )
            throw new MessageFormatException("Cannot convert a null string to an int");
          return Integer.parseInt(str);
        } else if ( properties[i] instanceof ShortProperty )
          return ((ShortProperty)properties[i]).value;
        else if ( properties[i] instanceof ByteProperty )
          return ((ByteProperty)properties[i]).value;
        else {
          throw new MessageFormatException("Unsupported type-conversion");
        }
      }
    }
    // An unset int throws NumberFormatException.
    throw new NumberFormatException("int property not set");
  }

  /**
   * Returns the char property with the specified name.
   *
   * @param name The name of the char property whose value is to be returned.
   */
  public char getCharProperty (String name) throws JMSException {
    for ( int i=0; i < propertyCount; i++ ) {
      if ( properties[i].name.equals(name) ) {
        // Only a stored char converts; a non-null String falls through to the
        // MessageFormatException below, and a null String throws NullPointerException.
        if ( properties[i] instanceof CharProperty )
          return ((CharProperty)properties[i]).value;
        else if ( properties[i] instanceof StringProperty ) {
          String str = ((StringProperty)properties[i]).value;
          if ( str == null )
            throw new NullPointerException("Attempted to get a null string as a char, see the JMS 1.0.2 specification chapter 3.11.3");

        }
        throw new MessageFormatException("Unsupported type-conversion");
      }
    }
    // An unset char throws NullPointerException.
    throw new NullPointerException("char property not set");
  }

  /**
   * Returns the value of the float property with the specified name.
   *
   * @param name The name of the float property whose value is to be returned.
   */
  public float getFloatProperty (String name) throws JMSException {
    for ( int i=0; i < propertyCount; i++ ) {
      if ( properties[i].name.equals(name) ) {
        if ( properties[i] instanceof FloatProperty )
          return ((FloatProperty)properties[i]).value;
        else if ( properties[i] instanceof StringProperty ) {
          String str = ((StringProperty)properties[i]).value;
          if ( str == null )
            throw new MessageFormatException("Cannot convert a null string to a float");
          return Float.parseFloat(str);
        } else
          throw new MessageFormatException("Unsupported type-conversion");
      }
    }
    // An unset float throws NullPointerException, unlike the long, int and short getters.
    throw new NullPointerException("property was not set");
  }

  /**
   * Returns the value of the double property with the specified name.
   *
   * @param name The name of the double property whose value is to be returned.
   */
  public double getDoubleProperty (String name) throws JMSException {
    for ( int i=0; i < propertyCount; i++ ) {
      if ( properties[i].name.equals(name) ) {
        if ( properties[i] instanceof DoubleProperty )
          return ((DoubleProperty)properties[i]).value;
        else if ( properties[i] instanceof FloatProperty )
          return ((FloatProperty)properties[i]).value;
        else if ( properties[i] instanceof StringProperty ) {
          String str = ((StringProperty)properties[i]).value;
          if ( str == null )
            throw new MessageFormatException("Cannot convert a null string to a double");
          return Double.parseDouble(str);
        } else
          throw new MessageFormatException("Unsupported type-conversion");
      }
    }
    // An unset double throws NullPointerException.
    throw new NullPointerException("property was not set");
  }

  /**
   * Returns the value of the short property with the specified name.
   *
   * @param name The name of the short property whose value is to be returned.
   */
  public short getShortProperty (String name) throws JMSException {
    for ( int i=0; i < propertyCount; i++ ) {
      if ( properties[i].name.equals(name) ) {
        // Accepts short, String and byte.
        if ( properties[i] instanceof ShortProperty )
          return ((ShortProperty)properties[i]).value;
        else if ( properties[i] instanceof StringProperty ) {
          String str = ((StringProperty)properties[i]).value;
          if ( str == null )
            throw new MessageFormatException("Cannot convert a null string to an short");
          return Short.parseShort(str);
        } else if ( properties[i] instanceof ByteProperty )
          return ((ByteProperty)properties[i]).value;
        else {
          throw new MessageFormatException("Unsupported type-conversion");
        }
      }
    }
    // An unset short throws NumberFormatException.
    throw new NumberFormatException("property was not set");
  }

  /**
   * Grows by doubling, e.g. 4 to 8 to 16; one step is enough because each caller adds a single
   * entry after the call.
   */
  private final void ensureCapacity() {
    if ( properties == null ) {
      properties = new PropertyValue[4];
    }
    if ( propertyCount >= properties.length ) {
      PropertyValue[] propsNew = new PropertyValue[properties.length*2];
      System.arraycopy(properties,0,propsNew,0,properties.length);
      properties = propsNew;
    }
  }

  /**
   * Sets a java object property for the specified property name.
   *
   * @param name The name of the property to be set.
   * @param value The value of the property to be set.
   */
  public synchronized void setObjectProperty (String name, Object value) throws MessageFormatException, MessageNotWriteableException {
    checkWritable();
    int count = propertyCount;
    int pos = findOrAddIndex(name);
    // Only the eight listed wrapper types are accepted; a Character, for one, gets
    // MessageFormatException. null fails every instanceof check and reaches the
    // NullPointerException branch. Both give back a slot that was added for a new name.
    if ( value instanceof String ) {
      properties[pos] = new StringProperty(name,(String)value);
    } else if ( value instanceof Integer ) {
      properties[pos] = new IntProperty(name,((Integer)value).intValue());
    } else if ( value instanceof Long ) {
      properties[pos] = new LongProperty(name,((Long)value).longValue());
    } else if ( value instanceof Double ) {
      properties[pos] = new DoubleProperty(name,((Double)value).doubleValue());
    } else if ( value instanceof Float ) {
      properties[pos] = new FloatProperty(name,((Float)value).floatValue());
    } else if ( value instanceof Byte ) {
      properties[pos] = new ByteProperty(name,((Byte)value).byteValue());
    } else if ( value instanceof Short ) {
      properties[pos] = new ShortProperty(name,((Short)value).shortValue());
    } else if ( value instanceof Boolean ) {
      properties[pos] = new BooleanProperty(name,((Boolean)value).booleanValue());
    } else if ( value == null ) {
      propertyCount = count;
      throw new NullPointerException("Property value was null, must be a Boolean, Byte, Short, Integer, Long, Float, Double or String");
    } else {
      propertyCount = count;
      throw new MessageFormatException("Property value type must be a Boolean, Byte, Short, Integer, Long, Float, Double or String, not a " + value.getClass().getName());
    }
  }

  /**
   * Appends without checking the name, so data read by readProperties can hold repeated names;
   * every lookup scans in order and returns the first match.
   */
  public void addProperty( PropertyValue prop ) {
    ensureCapacity();
    properties[propertyCount++] = prop;
  }

  /**
   * Sets a boolean property with the specified name
   *
   * @param name The name of the boolean property to be set.
   * @param value The boolean value of the property to be set.
   */
  public synchronized void setBooleanProperty (String name, boolean value) throws MessageNotWriteableException {
    checkWritable();
    int pos = findOrAddIndex(name);
    properties[pos] = new BooleanProperty(name,value);
  }

  /**
   * Sets a char property with the specified name
   *
   * @param name The name of the char property to be set.
   * @param value The char value of the property to be set.
   */
  public synchronized void setCharProperty (String name, char value) throws MessageNotWriteableException {
    checkWritable();
    int pos = findOrAddIndex(name);
    properties[pos] = new CharProperty(name,value);
  }

  /**
   * Sets a short property with the specified name
   *
   * @param name The name of the short property to be set.
   * @param value The short value of the property to be set.
   */
  public synchronized void setShortProperty (String name, short value) throws MessageNotWriteableException {
    checkWritable();
    int pos = findOrAddIndex(name);
    properties[pos] = new ShortProperty(name,value);
  }

  /**
   * Sets a byte property with the specified name
   *
   * @param name The name of the byte property to be set.
   * @param value The byte value of the property to be set.
   */
  public synchronized void setByteProperty (String name, byte value) throws MessageNotWriteableException {
    checkWritable();
    int pos = findOrAddIndex(name);
    properties[pos] = new ByteProperty(name,value);
  }

  /**
   * Sets a int property with the specified name.
   *
   * @param name The name of the int property to be set.
   * @param value The int value of the property to be set.
   */
  public synchronized void setIntProperty (String name, int value) throws MessageNotWriteableException {
    checkWritable();
    int pos = findOrAddIndex(name);
    properties[pos] = new IntProperty(name,value);
  }

  /**
   * Sets a long property with the specified name.
   *
   * @param name The name of the long property to be set.
   * @param value The long value of the property to be set.
   */
  public synchronized void setLongProperty (String name, long value) throws MessageNotWriteableException {
    checkWritable();
    int pos = findOrAddIndex(name);
    properties[pos] = new LongProperty(name,value);
  }

  /**
   * Sets a String property with the specified name.
   *
   * @param name The name of the String property to be set.
   * @param value The String value of the property to be set.
   */
  public synchronized void setStringProperty (String name, String value) throws MessageNotWriteableException {
    checkWritable();
    int pos = findOrAddIndex(name);
    properties[pos] = new StringProperty(name,value);
  }

  /**
   * Sets a double property with the specified name.
   *
   * @param name The name of the double property to be set.
   * @param value The double value of the property to be set.
   */
  public synchronized void setDoubleProperty (String name, double value) throws MessageNotWriteableException {
    checkWritable();
    int pos = findOrAddIndex(name);
    properties[pos] = new DoubleProperty(name,value);
  }

  /**
   * Sets a float property with the specified name.
   *
   * @param name The name of the float property to be set.
   * @param value The float value of the property to be set.
   */
  public synchronized void setFloatProperty (String name, float value) throws MessageNotWriteableException {
    checkWritable();
    int pos = findOrAddIndex(name);
    properties[pos] = new FloatProperty(name,value);
  }

  /**
   * Sets a bytes-property with the specified name. (proprietary)
   */
  public synchronized void setBytesProperty (String name, byte[] bytes, int offset, int len) throws MessageNotWriteableException {
    checkWritable();
    BytesProperty prop = new BytesProperty(name,bytes,offset,len);
    int pos = findOrAddIndex(name);
    properties[pos] = prop;
  }

  /**
   * Sets a byte-string property with the specified name. (proprietary)
   */
  public synchronized void setByteStringProperty (String name, ByteString value) throws MessageNotWriteableException {
    checkWritable();
    int pos = findOrAddIndex(name);
    properties[pos] = new ByteStringProperty(name,value);
  }

  /**
   * Sets a bytes-property covering the whole array.
   */
  public synchronized void setBytesProperty( String name, byte[] b ) throws MessageNotWriteableException {
    checkWritable();
    // A null array throws NullPointerException at b.length, before a slot is taken.
    BytesProperty prop = new BytesProperty(name,b,0,b.length);
    int pos = findOrAddIndex(name);
    properties[pos] = prop;
  }

  /**
   * Gets a copy of the value of a <CODE>bytes</CODE> property from the message.
   */
  public byte[] getBytesProperty( String name) throws JMSException {
    for ( int i=0; i < propertyCount; i++ ) {
      if ( properties[i].name.equals(name) ) {
        if ( properties[i] instanceof BytesProperty ) {
          // Returns a copy so callers cannot change the stored bytes; an unset name returns null
          // and no other type converts.
          byte[] org = ((BytesProperty)properties[i]).value;
          byte[] ret = new byte[org.length];
          System.arraycopy(org,0,ret,0,org.length);
          return ret;
        } else
          throw new MessageFormatException("Unsupported type-conversion");
      }
    }
    return null;
  }

  /**
   * Gets the value of a byte-string property from the message.
   */
  public ByteString getByteStringProperty( String name) throws JMSException {
    for ( int i=0; i < propertyCount; i++ ) {
      if ( properties[i].name.equals(name) ) {
        if ( properties[i] instanceof ByteStringProperty ) {
          // Returns the stored ByteString itself, not a copy; a String property converts, with a
          // null String giving an empty ByteString.
          return ((ByteStringProperty)properties[i]).value;
        }
        if ( properties[i] instanceof StringProperty ) {
          return new ByteString( (((StringProperty)properties[i]).value==null?"":((StringProperty)properties[i]).value) );
        } else
          throw new MessageFormatException("Unsupported type-conversion");
      }
    }
    return null;
  }

  /**
   * Returns the index of an existing name, so a set replaces in place and may change the stored
   * type; otherwise reserves a new slot at the end and counts it before the caller fills it.
   */
  private final int findOrAddIndex( String name ) {
    if ( properties != null ) {
      for ( int i=0; i < propertyCount; i++ ) {
        if ( properties[i].name.equals(name) ) {
          return i;
        }
      }
    }
    ensureCapacity();
    return propertyCount++;
  }

  /**
   * Permits every write as written; being protected, it can be overridden by a subclass to throw.
   */
  protected void checkWritable() throws MessageNotWriteableException {}

  /**
   * Clear the properties of this message
   */
  public synchronized void clearProperties() {
    // Only the count is reset; capacity and the old references stay until overwritten.
    propertyCount = 0;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append('[');
    for ( int i=0; i < propertyCount; i++ ) {
      if ( i > 0 )
        sb.append(", ");
      try {
        sb.append(properties[i].name + "=" + properties[i].getString());
      } catch ( Throwable t ) {
        // properties whose value cannot be rendered are skipped
      }
    }
    sb.append(']');
    return sb.toString();
  }

  /**
   * Copies references, so both objects share the same PropertyValue instances. The target's array
   * is reused if at least as long as this one's, else replaced by one of this capacity; e.g.
   * capacity 8 with 5 entries into a target of capacity 4 gives a new array of 8.
   */
  public MessageProperties copyTo( MessageProperties easCloned ) {
    // An empty source only zeroes the target's count and keeps the target's array.
    if ( propertyCount == 0 ) {
      easCloned.propertyCount = 0;
    } else {
      if ( easCloned.properties == null || easCloned.properties.length < properties.length )
        easCloned.properties = new PropertyValue[properties.length];
      System.arraycopy(properties,0,easCloned.properties,0,propertyCount);
      easCloned.propertyCount = propertyCount;
    }
    return easCloned;
  }




  private final void resetState() {
    // Starts with room for four properties.
    properties = new PropertyValue[4];
  }

  public MessageProperties() {
    resetState();
  }

}
