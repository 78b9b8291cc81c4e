/*
 * Wraps a named long property that reports itself numeric; asDouble may round large values, so
 * 2^53+1 becomes 2^53, and toObject boxes a Long.
 */
package com.dorbevel;

public class LongValue
  extends MessageProperty
{
  public long value;

  public LongValue( String name, long value )
  {
    this.name = name;
    this.value = value;
  }

  @Override
  public Object toObject()
  {
    return new Long( value );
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
