/*
 * Wraps a named char property; asDouble returns the character's code, so 'A' gives 65.0, and
 * asString gives the one-character string.
 */
package com.dorbevel;

public class CharValue
  extends MessageProperty
{
  public char value;

  public CharValue( String name, char value )
  {
    this.name = name;
    this.value = value;
  }

  @Override
  public Object toObject()
  {
    return new Character( value );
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
}
