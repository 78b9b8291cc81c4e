package com.dorbevel;

import java.util.Map;

/**
 * Map entry backed by a flat array of alternating keys and values.
 */
public class ArrayMapEntry
  implements Map.Entry
{
  private Object[] values;
  private int index;

  public Object getKey()
  {
    return values[index];
  }

  public Object getValue()
  {
    return values[(index + 1)];
  }

  public Object setValue(Object value)
  {
    Object oldValue = values[(index + 1)];

    values[(index + 1)] = value;

    return oldValue;
  }

  public ArrayMapEntry(Object[] values, int entryIndex)
  {
    this.values = values;
    this.index = (entryIndex * 2);
  }
}
