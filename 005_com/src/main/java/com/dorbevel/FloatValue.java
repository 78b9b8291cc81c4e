/*
 * Wraps a named float property that reports itself numeric; asDouble widens the float, so 0.1f
 * gives about 0.10000000149 rather than 0.1.
 */
package com.dorbevel;

public class FloatValue
  extends MessageProperty
{
  public float value;

  public FloatValue( String name, float value )
  {
    this.name = name;
    this.value = value;
  }

  @Override
  public Object toObject()
  {
    return new Float( value );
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
