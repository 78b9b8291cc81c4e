/*
 * Wraps a named int property that reports itself numeric; asDouble converts every int exactly, and
 * toObject boxes the value as an Integer.
 */
package com.dorbevel;

public class IntValue
  extends MessageProperty
{
  public int value;

  public IntValue( String name, int value )
  {
    this.name = name;
    this.value = value;
  }

  @Override
  public Object toObject()
  {
    return new Integer( value );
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
