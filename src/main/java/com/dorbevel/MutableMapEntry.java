package com.dorbevel;

import java.util.Map;

/**
 * A map entry whose key and value can both be set.
 */
public class MutableMapEntry implements Map.Entry
{
  private Object key, value;

  public Object getKey()
  {
    return key;
  }

  public void setKey(Object key)
  {
    this.key = key;
  }

  public Object getValue()
  {
    return value;
  }

  public Object setValue(Object value)
  {
    Object old = this.value;
    this.value = value;
    return old;
  }
}
