/*
 * Wraps a named ByteString property; the string form is the ByteString's toString, and asDouble
 * parses that text, so content that is not a number throws NumberFormatException.
 */
package com.dorbevel;

import com.dorbevel.util.ByteString;

public class ByteStringValue
  extends MessageProperty
{
  public ByteString value;

  public ByteStringValue( String name, ByteString value )
  {
    this.name = name;
    this.value = value;
  }

  @Override
  public Object toObject()
  {
    return value;
  }

  @Override
  public String asString()
  {
    return value.toString();
  }

  @Override
  public double asDouble()
  {
    return Double.parseDouble( value.toString() );
  }
}
