/*
 * Wraps a named byte property that reports itself numeric; asDouble widens the byte, so a stored
 * -5 yields -5.0, and toObject boxes it as a Byte.
 */
package com.dorbevel;

public class ByteValue
  extends MessageProperty
{
  public byte value;

  public ByteValue( String name, byte value )
  {
    this.name = name;
    this.value = value;
  }

  @Override
  public Object toObject()
  {
    return new Byte( value );
  }

  @Override
  public String asString()
  {
    return String.valueOf( value );
  }

  @Override
  public double asDouble()
  {
    return value;
  }

  @Override
  public boolean isNumeric()
  {
    return true;
  }
}
