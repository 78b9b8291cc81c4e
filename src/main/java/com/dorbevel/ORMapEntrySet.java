/*
 * Set view of an ORMap's entries, iterated with ORMapIterator and sized by the map's size().
 */
package com.dorbevel;

import com.dorbevel.server.ejb.ORMap;

import java.util.AbstractSet;
import java.util.Iterator;

public class ORMapEntrySet extends AbstractSet
{
  private ORMap map;

  public Iterator iterator()
  {
    return new ORMapIterator(this.map);
  }

  public int size()
  {
    return this.map.size();
  }

  public ORMapEntrySet(ORMap map)
  {
    this.map = map;
  }
}
