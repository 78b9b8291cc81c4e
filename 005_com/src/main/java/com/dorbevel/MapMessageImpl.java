/*
 * Implements a JMS map message whose entries live in a MessagePropertyBase store. Each typed
 * getter first calls checkReadable, which is empty here, then delegates to the store. Each setter
 * calls checkWritable first, so a message that is not writable rejects the change before the store
 * is touched. Serialization writes the inherited fields and then the map entries, and reading
 * follows the same order. Copying builds a fresh instance and fills it from this one.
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

public class MapMessageImpl extends DorbevelMessage implements MapMessage, CommandNames
{
  /**
   * Holds every map entry; the getters, setters, serialization, clearBody and copy all go through
   * this one store.
   */
  private MessagePropertyBase properties = new MessagePropertyBase();

  public int getMessageType()
  {
    return 4;
  }
  
  /**
   * Empties the map entries first, then lets the superclass clear its own body state.
   */
  public void clearBody()
  {  
    properties.clearProperties();
   
    super.clearBody();
  }
  
  protected void checkReadable()
  throws MessageNotReadableException
  {
    // no readability restriction is applied here
  }

  /**
   * Must mirror writeFields: the inherited fields are read first, then the map entries, from the
   * same pair of streams.
   */
  public void readFields(InputStream inStream, DataInputStream inData)
  throws IOException
  {
    super.readFields(inStream,inData);

    properties.readFields(inStream,inData);
  }

  /**
   * The order matters, because readFields expects the inherited fields before the map entries.
   */
  public void writeFields(OutputStream outStream, DataOutputStream outData)
  throws IOException
  {
    super.writeFields(outStream,outData);

    properties.writeFields(outStream,outData);
  }

  public long getLong(String key)
  throws JMSException
  {
    checkReadable();
    // Type conversion and the result for a missing key come from the store's getLongProperty, not
    // from this class; the other getters work the same way.
    return properties.getLongProperty(key);
  }

  public int getInt(String key)
  throws JMSException
  {  
    checkReadable();
    return properties.getIntProperty(key);
  }

  public char getChar(String key)
  throws JMSException
  {
    checkReadable();
    return properties.getCharProperty(key);
  }

  public boolean getBoolean(String key)
  throws JMSException
  {
    checkReadable();  
    return properties.getBooleanProperty(key);
  }

  public double getDouble(String key)
  throws JMSException
  {
    checkReadable();  
    return properties.getDoubleProperty(key);
  }

  public String getString(String key)
  throws JMSException
  {
    checkReadable();
    return properties.getStringProperty(key);
  }

  public float getFloat(String key)
  throws JMSException
  {
    checkReadable();  
    return properties.getFloatProperty(key);
  }

  public byte getByte(String key)
  throws JMSException
  {
    checkReadable();  
    return properties.getByteProperty(key);
  }

  public byte[] getBytes(String key)
  throws JMSException
  {
    checkReadable();  
    return properties.getBytesProperty(key);
  }

  public short getShort(String key)
  throws JMSException
  {
    checkReadable();  
    return properties.getShortProperty(key);
  }

  public Object getObject(String key)
  throws JMSException
  {
    checkReadable();  
    return properties.getObjectProperty(key);
  }

  public Enumeration getMapNames()
  throws MessageNotReadableException
  {  
    checkReadable();

    return properties.getPropertyNames();
  }

  /**
   * This method does not call checkReadable, so a readability rule added to that method would not
   * apply here.
   */
  public boolean itemExists(String key)
  {
    return properties.propertyExists(key);
  }

  public void setLong(String key, long value)
  throws MessageNotWriteableException
  {  
    // The writability check runs before the store changes, so a rejected call leaves the map as it
    // was; every setter follows this order.
    checkWritable();
    properties.setLongProperty(key,value);
  }

  public void setInt(String key, int value)
  throws MessageNotWriteableException
  {
    checkWritable();  
    properties.setIntProperty(key,value);
  }

  public void setChar(String key, char value)
  throws MessageNotWriteableException
  {  
    checkWritable();
    properties.setCharProperty(key,value);
  }

  public void setDouble(String key, double value) throws MessageNotWriteableException {
    checkWritable();
    properties.setDoubleProperty(key,value);
  }

  public void setFloat(String key, float value) throws MessageNotWriteableException {
    checkWritable();
    properties.setFloatProperty(key,value);
  }

  public void setBoolean(String key, boolean value) throws MessageNotWriteableException, JMSException {
    checkWritable();
    properties.setBooleanProperty(key,value);
  }

  public void setString(String key, String value) throws MessageNotWriteableException, JMSException {
    checkWritable();
    properties.setStringProperty(key,value);
  }

  public void setByte(String key, byte value) throws MessageNotWriteableException, JMSException {
    checkWritable();
    properties.setByteProperty(key,value);
  }

  /**
   * A Character is routed through setChar so it is stored the same way as a char set directly.
   * Every other value is passed to setObjectProperty as given.
   */
  public void setObject(String key, Object value) throws MessageNotWriteableException, MessageFormatException, JMSException {
    checkWritable();
    
    if (value instanceof Character)
      setChar(key,((Character) value).charValue());
    else
      properties.setObjectProperty(key,value);
  }

  public void setShort(String key, short value) throws MessageNotWriteableException {
    checkWritable();
    properties.setShortProperty(key,value);
  }

  /**
   * Stores the slice of value chosen by offset and length; offset 2 with length 3 selects value[2]
   * to value[4].
   */
  public void setBytes(String key, byte[] value, int offset, int length) throws MessageNotWriteableException, JMSException {
    checkWritable();
    properties.setBytesProperty(key,value,offset,length);
  }

  public void setBytes(String key, byte[] value) throws MessageNotWriteableException 
  {
    checkWritable();   
    properties.setBytesProperty(key,value);
  }
  
  /**
   * Copies into a new MapMessageImpl so the result keeps this class and its map entries.
   */
  public DorbevelMessage copy()
  {
    return copyInto(new MapMessageImpl());
  }

  /**
   * The target's store is replaced by the store's copyInto result, and then super.copyInto copies
   * the inherited state. The cast expects super.copyInto to return mess itself.
   */
  public MapMessageImpl copyInto(MapMessageImpl mess)
  {
    mess.properties = properties.copyInto(mess.properties);
    
    return (MapMessageImpl) super.copyInto(mess);
  }
}
