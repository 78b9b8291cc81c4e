package com.dorbevel.util;

import java.io.Serializable;
import java.util.Map;

/**
 * One entry of a LongHashMap bucket, keyed by a long, with the next entry of the same bucket.
 */
public class LongLinkedEntry implements Map.Entry, Serializable
{
  public long key;
  public Object value;
  public LongLinkedEntry next;

  public LongLinkedEntry(long key, Object value, LongLinkedEntry next)
  {
    this.key = key;
    this.value = value;
    this.next = next;
  }

  public Object getKey()
  {
    return new Long(key);
  }

  public Object getValue()
  {
    return value;
  }

  public Object setValue(Object value)
  {
    Object old = this.value;
    this.value = value;
    return old;
  }
}
