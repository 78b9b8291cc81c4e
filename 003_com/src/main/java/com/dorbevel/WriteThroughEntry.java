package com.dorbevel;

import java.util.Map;

public class WriteThroughEntry
  implements java.util.Map.Entry
{
  private Object key, value;
  private Map map;

  public Object getKey () {
    return key;
  }

  public Object getValue () {
    return value;
  }

  /**
   * Writes only to the backing map. getValue keeps returning the value given at construction.
   */
  public Object setValue (Object value) {
    return map.put (key, value);
  }

  public WriteThroughEntry (Object key, Object value, Map map) {
    super ();

    this.key = key;
    this.value = value;
    this.map = map;
  }
}
