/*
 * Presents an ExternalHashMap as a Set whose size reads the map's size field and whose iteration
 * walks the map with an ExternalHashMapIterator.
 */
package com.dorbevel;

import com.dorbevel.util.ExternalHashMap;

import java.util.AbstractSet;
import java.util.Iterator;

/**
 * The views of an external hash-map.
 *
 */
public class ExternalHashMapView
  extends AbstractSet {

  final ExternalHashMap map;
  public ExternalHashMapView(ExternalHashMap map) {
    this.map = map;
  }

  public int size() { return map.size; }

  public Iterator iterator() {
    return new ExternalHashMapIterator(map);
  }

}
