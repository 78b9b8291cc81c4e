/*
 * Adapts a caller-supplied Map to PropertyStore: reads, writes and removals go straight to that
 * map, with values cast to String. Listeners are not registered, keys() returns a new empty set
 * each call, and only iterator2 walks the map's live keys.
 */
package com.dorbevel;

import java.beans.PropertyChangeListener;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class MapPropertyStore implements PropertyStore
{
  private Map map;
  public MapPropertyStore(Map map)
  {
    this.map = map;
  }

  public void addPropertyListener(PropertyChangeListener listener)
  {
  }
  public String getValue(String key)
  {
    return (String)map.get(key);
  }
  public void put(String key, String value)
  {
      map.put(key, value);
  }
  public java.util.Set keys()
  {
    return new HashSet();
  }
  public Iterator iterator2()
  {
    return map.keySet().iterator();
  }
  public void remove(String key)
  {
      map.remove(key);
  }
}
