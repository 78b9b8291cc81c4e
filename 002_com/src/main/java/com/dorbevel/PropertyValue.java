/*
 * Named property whose subclasses supply the raw value and its double and string forms; toString
 * prints "name=value".
 */
package com.dorbevel;

import javax.jms.MessageFormatException;

public abstract class PropertyValue
{
  public String name;
  public abstract Object getValue();
  public abstract double getDoubleValue() throws MessageFormatException;
  public abstract String getStringValue() throws MessageFormatException;
  
  public String toString()
  {
    return(name+"="+getValue());
  }
}
