/*
 * Wraps a named short property that reports itself numeric; asDouble widens exactly, so -300
 * yields -300.0, and toObject boxes it as a Short.
 */
package com.dorbevel;

public class ShortValue
  extends MessageProperty
{
  public short value;

  public ShortValue( String name, short value )
  {
    this.name = name;
    this.value = value;
  }

  @Override
  public Object toObject()
  {
    return new Short( value );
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
