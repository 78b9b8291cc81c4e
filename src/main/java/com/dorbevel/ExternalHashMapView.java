/*
 * Set view of an ExternalHashMap whose size and iteration are delegated to the map; AbstractSet
 * builds its other queries on those two.
 */
package com.dorbevel;

import com.dorbevel.util.ExternalHashMap;

import java.util.AbstractSet;
import java.util.Iterator;

public class ExternalHashMapView extends AbstractSet
{
  public Iterator iterator()
  {
    return new ExternalHashMapIterator(map);
  }

  public int size()
  {
    return ExternalHashMap.getSize(map);
  }

  public ExternalHashMapView(ExternalHashMap map)
  {
    this.map = map;
  }

  final ExternalHashMap map;
}
