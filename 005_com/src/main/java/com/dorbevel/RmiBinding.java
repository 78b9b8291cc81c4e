/*
 * Holds a bound value and an integer type; resolve replaces a Lookupable value with its looked-up
 * object and keeps the result for later calls, and isBytes tests for a byte array.
 */
package com.dorbevel;

import javax.naming.NamingException;

public class RmiBinding
{
  private int type;
  private Object value;

  public RmiBinding(Object value, int type)
  {
    this.value = value;
    this.type = type;
  }

  public Object resolve()
    throws NamingException
  {
    if (value instanceof Lookupable)
      value = ((Lookupable)value).lookupObject();

    return value;
  }

  public boolean isBytes()
  {
    return value instanceof byte[];
  }

  public String toString()
  {
    return "[RMI-binding: " + value + "]";
  }
}
