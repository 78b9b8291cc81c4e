/*
 * Makes a plain Map look like a PropertyMap. Reads, writes and removals go straight to the map
 * passed in, so its owner sees every change. Values are cast to String on read.
 */
package com.dorbevel;

import java.beans.PropertyChangeListener;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class PropertyMapModel implements PropertyMap
{
  private java.util.Map map;

  public String getProperty(String name)
  {
    // A value that isn't a String fails with a ClassCastException.
    return (String) map.get(name);
  }

  public void setProperty(String name, String value)
  {
    map.put(name, value);
  }

  public Iterator iteratePropertyNames()
  {
    // This iterates the map's live key set, unlike getPropertyNames.
    return map.keySet().iterator();
  }

  public void removeProperty(String name)
  {
    map.remove(name);
  }

  public void addChangeListener(PropertyChangeListener listener)
  {
  }

  public Set getPropertyNames()
  {
    return new HashSet();
  }

  public PropertyMapModel(java.util.Map map)
  {
    this.map = map;
  }
}
