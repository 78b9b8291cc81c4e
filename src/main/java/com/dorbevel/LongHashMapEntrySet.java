/*
 * Set view of a LongHashMap's entries, iterated with LongHashMapIterator and sized through
 * LongHashMap.getSize.
 */
package com.dorbevel;

import com.dorbevel.util.LongHashMap;

import java.util.AbstractSet;
import java.util.Iterator;

public class LongHashMapEntrySet extends AbstractSet
{
  final LongHashMap map;

  public Iterator iterator()
  {
    return new LongHashMapIterator(this.map);
  }

  public int size()
  {
    return LongHashMap.getSize(this.map);
  }

  public LongHashMapEntrySet(LongHashMap map)
  {
    this.map = map;
  }
}
