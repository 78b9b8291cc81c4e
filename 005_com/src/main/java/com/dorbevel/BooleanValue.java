/*
 * Wraps a named boolean message property and converts it on demand: to a Boolean object, to "true"
 * or "false", or to 1 or 0 as a double.
 */
package com.dorbevel;

public class BooleanValue
  extends MessageProperty
{
  public boolean value;

  public BooleanValue( String name, boolean value )
  {
    this.name = name;
    this.value = value;
  }

  @Override
  public Object toObject()
  {
    return value ? Boolean.TRUE : Boolean.FALSE;
  }

  @Override
  public String asString()
  {
    return String.valueOf( value );
  }

  @Override
  public double asDouble()
  {
    return value ? 1 : 0;
  }
}
