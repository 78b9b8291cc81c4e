package com.dorbevel.util;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A small set kept in a list, in the order its elements were added.
 */
public class ArraySet extends AbstractSet
{
  private final List items = new ArrayList();

  public boolean add(Object o)
  {
    return !items.contains(o) && items.add(o);
  }

  public Iterator iterator()
  {
    return items.iterator();
  }

  public int size()
  {
    return items.size();
  }
}
