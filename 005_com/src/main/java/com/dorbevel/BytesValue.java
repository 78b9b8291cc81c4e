/*
 * Holds a named byte-array property as its own copy of a slice of the caller's array; toObject
 * returns that array, but any string or double conversion throws MessageFormatException.
 */
package com.dorbevel;

import javax.jms.MessageFormatException;

public class BytesValue
  extends MessageProperty
{
  public byte[] value;

  public BytesValue( String name, byte byteArray[], int offset, int length )
  {
    if ( offset < 0 || offset > length || offset >= byteArray.length )
      throw new IllegalArgumentException();
    this.name = name;
    // The slice runs from offset up to, but not including, length, so offset 2 and length 5 copy
    // three bytes; an empty source array always fails the check above.
    value = new byte[ length - offset ];
    System.arraycopy( byteArray, offset, value, 0, length - offset );
  }

  @Override
  public Object toObject()
  {
    return value;
  }

  @Override
  public String asString() throws MessageFormatException
  {
    throw new MessageFormatException( "Invalid type convertion" );
  }

  @Override
  public double asDouble() throws MessageFormatException
  {
    throw new MessageFormatException( "Invalid type convertion" );
  }
}
