package com.dorbevel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Helpers for collections.
 */
public class CollectionUtils
{
  /**
   * A new list of what the iterator returns, in its order.
   */
  public static List toList(Iterator iterator)
  {
    List list = new ArrayList();
    while (iterator.hasNext())
      list.add(iterator.next());
    return list;
  }
}
