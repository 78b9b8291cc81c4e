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
   * Writes to the backing map and to this entry; returns what the map held before.
   */
  public Object setValue (Object value) {
    Object old = map.put (key, value);
    this.value = value;
    return old;
  }

  public WriteThroughEntry (Object key, Object value, Map map) {
    super ();

    this.key = key;
    this.value = value;
    this.map = map;
  }
}
