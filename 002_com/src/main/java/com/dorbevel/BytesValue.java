/*
 * Holds a named byte-array property value copied from a slice of the caller's array; only the raw
 * array can be read, because both string and double conversion always throw
 * MessageFormatException.
 */
package com.dorbevel;

import javax.jms.MessageFormatException;

public class BytesValue extends PropertyValue
{
  public byte[] bytes;

  public BytesValue(String name, byte[] bytes, int start, int length)
  {
    super();

    // Copies from index start up to but not including index length; for example, start 2 and
    // length 5 keep bytes 2, 3 and 4. An empty source array is always rejected, because start must
    // be below its length.
    if (start < 0 || length < start || start >= bytes.length)
      throw new IllegalArgumentException();

    this.name = name;

    this.bytes = new byte[length - start];
    System.arraycopy(bytes, start, this.bytes, 0, length - start);
  }

  public String getStringValue() throws MessageFormatException
  {
    throw new MessageFormatException("Invalid type convertion");
  }

  public Object getValue()
  {
    return bytes;
  }

  public double getDoubleValue() throws MessageFormatException
  {
    throw new MessageFormatException("Invalid type convertion");
  }
}
