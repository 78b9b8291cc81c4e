/*
 * Set view of a PrefixMap's entries, sized by its size field and iterated with an
 * InstanceIterator.
 */
package com.dorbevel;

import java.util.AbstractSet;
import java.util.Iterator;

class EntryMapEntrySet extends AbstractSet
{
  private PrefixMap map;

  public int size()
  {
    return this.map.size;
  }

  public Iterator iterator()
  {
    return new InstanceIterator(this.map);
  }

  public EntryMapEntrySet(PrefixMap map)
  {
    this.map = map;
  }
}
