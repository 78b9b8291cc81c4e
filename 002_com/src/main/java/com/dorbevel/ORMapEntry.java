package com.dorbevel;

import com.dorbevel.server.ejb.ORMap;

import java.util.Map;

/**
 * A map entry of an ORMap.
 */
public class ORMapEntry implements Map.Entry
{
  /**
   * The map that created us, and which we refer to.
   */
  private ORMap map;

  /**
   * The index of this entry in the map.
   */
  private int index;

  /**
   * The key of this entry.
   */
  private Object key;

  /**
   * Returns the value of this entry.
   */
  public Object getValue() { 
    // The value is read through the map on each call, so it reflects the map's current state.
    return map.getValue(key, index);
  }

  /**
   * Sets the value of this entry.
   */
  public Object setValue(Object value) {
    map.setValue(key, index, value);
    // The previous value is not returned; callers always get null.
    return null;
  }

  /**
   * Constructs an entry-class for an ORMap.
   */
  public ORMapEntry(ORMap map, Object keyObject, int index) {
    this.map = map;
    this.key = keyObject;
    this.index = index;
  }

  /**
   * Gets the key for this entry. 
   */
  public Object getKey() {
    return key;
  }
}
