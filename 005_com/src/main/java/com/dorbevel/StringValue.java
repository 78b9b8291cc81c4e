/*
 * Wraps a named string property that may be null; isNull reports that case, and asDouble throws
 * MessageFormatException for null or NumberFormatException for text such as "abc", while "1e3"
 * yields 1000.0.
 */
package com.dorbevel;

import javax.jms.MessageFormatException;

public class StringValue
  extends MessageProperty
{
  public String value;

  public StringValue( String name, String value )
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
    return value;
  }

  @Override
  public double asDouble() throws MessageFormatException
  {
    if ( value == null )
    {
      throw new MessageFormatException( "cannot convert a null string to a double" );
    }
    return Double.parseDouble( value );
  }

  @Override
  public boolean isNull()
  {
    if ( value == null )
    {
      return true;
    }
    return false;
  }

}
