/*
 * Maps string prefixes to values and answers each lookup with the longest stored key that the
 * looked-up string starts with. Keys and values share one array as alternating pairs, with the key
 * at 2i and the value at 2i+1, for size pairs.
 */
package com.dorbevel;

import java.util.AbstractMap;
import java.util.Set;

public class PrefixMap extends AbstractMap
{
  protected int size;
  protected Object[] entries;

  public Set entrySet()
  {
    return new EntryMapEntrySet(this);
  }

  public Object get(Object key)
  {
    if (!(key instanceof String)) {
      return null;
    }

    String k = (String)key;

    // Scanning in stored order returns the first, and therefore longest, match; with /a/b and /a
    // stored, /a/b/c gets the /a/b value. An empty key matches every string.
    for (int i = 0; i < this.size; i++) {
      if (!k.startsWith((String)this.entries[(i * 2)])) continue;
      return this.entries[(i * 2 + 1)];
    }

    return null;
  }

  /**
   * Uses the same scan as get but returns the matching key itself, so callers can replace its
   * value in place.
   */
  public String findKey(String k)
  {
    for (int i = 0; i < this.size; i++) {
      if (!k.startsWith((String)this.entries[(i * 2)])) continue;
      return (String)this.entries[(i * 2)];
    }

    return null;
  }

  public Object put(Object key, Object value)
  {
    if (!(key instanceof String)) {
      throw new IllegalArgumentException("Keys must be strings");
    }

    String k = (String)key;

    // keys are kept ordered by descending length so that lookups match the longest prefix first
    int i = 0; for (; i < this.size; i++)
    {
      if (k.length() < ((String)this.entries[(i * 2)]).length()) {
        continue;
      }
      if (k.length() > ((String)this.entries[(i * 2)]).length()) {
        break;
      }
      if (this.entries[(i * 2)].equals(k)) {
        Object r = this.entries[(i * 2 + 1)];
        this.entries[(i * 2 + 1)] = value;
        return r;
      }
    }

    // Grows by doubling when full: the initial 8 slots hold 4 pairs, and a fifth insert resizes
    // the array to 16.
    if (this.size * 2 >= this.entries.length) {
      Object[] n = new Object[this.entries.length * 2];
      System.arraycopy(this.entries, 0, n, 0, this.entries.length);
      this.entries = n;
    }

    // Shifts the pairs from i onward one pair to the right to open a gap for the new pair.
    System.arraycopy(this.entries, i * 2, this.entries, i * 2 + 2, (this.size - i) * 2);

    this.entries[(i * 2)] = k;
    this.entries[(i * 2 + 1)] = value;
    this.size += 1;
    return null;
  }

  public void removeAt(int index)
  {
    if (index >= this.size) throw new ArrayIndexOutOfBoundsException("Invalid map index");

    System.arraycopy(this.entries, index * 2 + 2, this.entries, index * 2, this.size * 2 - (index * 2 + 2));

    this.size -= 1;
  }

  private final void initEntries()
  {
    this.entries = new Object[8];
  }

  public PrefixMap()
  {
    initEntries();
  }
}
