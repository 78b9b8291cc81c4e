/*
 * Wraps a named double property that reports itself numeric; asDouble returns the stored value
 * unchanged, and asString uses String.valueOf, so 2 prints as "2.0".
 */
package com.dorbevel;

public class DoubleValue
  extends MessageProperty
{
  public double value;

  public DoubleValue( String name, double value )
  {
    this.name = name;
    this.value = value;
  }

  @Override
  public Object toObject()
  {
    return new Double( value );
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
