/*
 * JMS map message whose body is a second MessageProperties table, kept apart from the header
 * properties of the base message. Each getter calls checkReadable and each setter calls
 * checkWritable before passing the name to that table. The body is serialized right after the
 * inherited properties, so readProperties and writeProperties must keep the same order. clearBody
 * empties the body table before clearing the inherited state, and a copy gets its own copy of the
 * table through copyTo.
 */
package com.dorbevel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;

public class MapMessageImpl
  extends MessageImpl
  implements MapMessage, ProtocolNames
{
  /**
   * The map body, created by resetState in the constructor.
   */
  private MessageProperties properties2;

  public int getMessageType()
  {
    return 4;
  }

  public void clearBody()
  {
    properties2.clearProperties();
    super.clearBody();
  }

  public void readProperties(InputStream in, DataInputStream din)
    throws IOException
  {
    super.readProperties(in, din);
    // The body is read after the base properties, in the same order writeProperties writes them;
    // changing one order without the other breaks the format.
    properties2.readProperties(in, din);
  }

  public void writeProperties(OutputStream out, DataOutputStream dos)
    throws IOException
  {
    super.writeProperties(out, dos);
    properties2.writeProperties(out, dos);
  }

  public Object getObject(String name)
    throws JMSException
  {
    checkReadable();
    return properties2.getObjectProperty(name);
  }

  public byte getByte(String name)
    throws JMSException
  {
    checkReadable();
    return properties2.getByteProperty(name);
  }

  public short getShort(String name)
    throws JMSException
  {
    checkReadable();
    return properties2.getShortProperty(name);
  }

  public int getInt(String name)
    throws JMSException
  {
    checkReadable();
    return properties2.getIntProperty(name);
  }

  public long getLong(String name)
    throws JMSException
  {
    checkReadable();
    return properties2.getLongProperty(name);
  }

  public byte[] getBytes(String name)
    throws JMSException
  {
    checkReadable();
    return properties2.getBytesProperty(name);
  }

  public float getFloat(String name)
    throws JMSException
  {
    checkReadable();
    return properties2.getFloatProperty(name);
  }

  public boolean getBoolean(String name)
    throws JMSException
  {
    checkReadable();
    return properties2.getBooleanProperty(name);
  }

  public double getDouble(String name)
    throws JMSException
  {
    checkReadable();
    return properties2.getDoubleProperty(name);
  }

  public String getString(String name)
    throws JMSException
  {
    checkReadable();
    return properties2.getStringProperty(name);
  }

  public char getChar(String name)
    throws JMSException
  {
    checkReadable();
    return properties2.getCharProperty(name);
  }

  public void setLong(String name, long value)
    throws MessageNotWriteableException
  {
    checkWritable();
    properties2.setLongProperty(name, value);
  }

  public void setInt(String name, int value)
    throws MessageNotWriteableException
  {
    checkWritable();
    properties2.setIntProperty(name, value);
  }

  public void setChar(String name, char value)
    throws MessageNotWriteableException
  {
    checkWritable();
    properties2.setCharProperty(name, value);
  }

  public void setDouble(String name, double value)
    throws MessageNotWriteableException
  {
    checkWritable();
    properties2.setDoubleProperty(name, value);
  }

  public void setFloat(String name, float value)
    throws MessageNotWriteableException
  {
    checkWritable();
    properties2.setFloatProperty(name, value);
  }

  public void setBoolean(String name, boolean value)
    throws MessageNotWriteableException, JMSException
  {
    checkWritable();
    properties2.setBooleanProperty(name, value);
  }

  public void setByte(String name, byte value)
    throws MessageNotWriteableException, JMSException
  {
    checkWritable();
    properties2.setByteProperty(name, value);
  }

  public void setString(String name, String value)
    throws MessageNotWriteableException, JMSException
  {
    checkWritable();
    properties2.setStringProperty(name, value);
  }

  public void setObject(String name, Object value)
    throws MessageNotWriteableException, MessageFormatException, JMSException
  {
    checkWritable();
    // A Character is unboxed and stored through setChar instead of the generic object setter;
    // every other value, including null, goes to setObjectProperty.
    if (value instanceof Character)
    {
      setChar(name, (Character)value);
    }
    else
    {
      properties2.setObjectProperty(name, value);
    }
  }

  public void setShort(String name, short value)
    throws MessageNotWriteableException
  {
    checkWritable();
    properties2.setShortProperty(name, value);
  }

  /**
   * Passes offset and length on, so only that slice of value is stored under the name.
   */
  public void setBytes(String name, byte[] value, int offset, int length)
    throws MessageNotWriteableException, JMSException
  {
    checkWritable();
    properties2.setBytesProperty(name, value, offset, length);
  }

  public void setBytes(String name, byte[] value)
    throws MessageNotWriteableException
  {
    checkWritable();
    properties2.setBytesProperty(name, value);
  }

  public Enumeration getMapNames()
    throws MessageNotReadableException
  {
    checkReadable();
    return properties2.getPropertyNames();
  }

  /**
   * Unlike the getters, this method does not call checkReadable.
   */
  public boolean itemExists(String name)
  {
    return properties2.propertyExists(name);
  }

  /**
   * A new MapMessageImpl already has an empty table from its constructor; copyInto then fills it.
   */
  public MessageImpl copy()
  {
    return copyInto(new MapMessageImpl());
  }

  public MapMessageImpl copyInto(MapMessageImpl message)
  {
    // The body table is copied into the target's own table first, then the base class copies the
    // inherited fields and returns the message, which is cast back.
    message.properties2 = properties2.copyTo(message.properties2);
    return (MapMessageImpl)super.copyInto(message);
  }

  /**
   * Overridden with an empty body, so in this class the read checks in the getters never throw.
   */
  protected void checkReadable()
    throws MessageNotReadableException
  {
  }

  /**
   * Replaces the body with a new, empty table; the constructor is its only caller.
   */
  private final void resetState()
  {
    properties2 = new MessageProperties();
  }

  public MapMessageImpl()
  {
    resetState();
  }
}
