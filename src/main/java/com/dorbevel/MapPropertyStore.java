package com.dorbevel;

import java.beans.PropertyChangeListener;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * PropertyStore backed by the given map. Writes go straight to that map and no listener is ever
 * notified.
 */
public class MapPropertyStore implements PropertyStore
{
  private Map map;
  public MapPropertyStore(Map map1)
  {
    map = map1;
  }

  public void addPropertyListener(PropertyChangeListener propertychangelistener)
  {
  }
  public String getValue(String s)
  {
    return (String)map.get(s);
  }
  public void put(String s, String s1)
  {
      map.put(s, s1);
  }
  /**
   * Always returns a new empty set, whatever the map holds; iterator2 gives the actual keys.
   */
  public java.util.Set keys()
  {
    return new HashSet();
  }
  public Iterator iterator2()
  {
    return map.keySet().iterator();
  }
  public void remove(String s)
  {
      map.remove(s);
  }
}
