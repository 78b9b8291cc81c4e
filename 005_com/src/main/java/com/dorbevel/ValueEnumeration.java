/*
 * Enumerates the names of a MessageProperty array from its start, stopping at the array's end or
 * at the first null slot, so entries after a null are never reached.
 */
package com.dorbevel;

import java.util.Enumeration;

public class ValueEnumeration implements Enumeration {
  MessageProperty[] values;
  int index;

  public ValueEnumeration( MessageProperty[] values )
  {
    this.values = values;
  }

  public Object nextElement()
  {
    if ( index >= values.length || values[index] == null )
      throw new java.util.NoSuchElementException();
    return values[index++].name;
  }

  public boolean hasMoreElements()
  {
    if ( index >= values.length || values[index] == null )
      return false;
    return true;
  }
}
