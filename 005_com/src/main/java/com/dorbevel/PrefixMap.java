/*
 * Maps string prefixes to values and finds the value of the longest stored prefix that begins a
 * given string. Pairs are kept in order of falling key length. Because lookupPrefix and
 * findKeyPrefix scan from the front, they stop at the longest match. For example, with "/a/b" and
 * "/a" stored, lookupPrefix("/a/b/c") returns the value stored for "/a/b".
 */
package com.dorbevel;

import java.util.AbstractMap;
import java.util.Set;

public class PrefixMap extends AbstractMap
{
  protected int size;
  /**
   * Key at 2*i and value at 2*i+1; starts with room for one pair and doubles whenever it is full.
   */
  protected Object[] entries = new Object[2];

  @Override
  @SuppressWarnings({ "rawtypes" })
  public Set entrySet()
  {
    throw new UnsupportedOperationException("Not implemented yet");
  }

  public Object lookupPrefix(Object key)
  {
    if (!(key instanceof String)) return null;
    String s = (String) key;

    for (int i = 0; i < size; i++)
      if (s.startsWith((String) entries[2 * i]))
        return entries[2 * i + 1];

    return null;
  }

  public String findKeyPrefix(String key)
  {
    for (int i = 0; i < size; i++)
      if (key.startsWith((String) entries[2 * i]))
        return (String) entries[2 * i];

    return null;
  }

  public Object putPrefix(Object key, Object value)
  {
    if (!(key instanceof String))
      throw new IllegalArgumentException("Keys must be strings");

    String kq = (String) key;
    int pos;

    // We move the longest prefixes to the first positions in our array.
    for (pos = 0; pos < size; pos++)
    {
      // A new key skips past longer entries and past equal-length different keys; the first
      // shorter entry ends the scan and becomes the insert point.
      if (kq.length() < ((String) entries[pos * 2]).length())
        continue;
      else if (kq.length() > ((String) entries[pos * 2]).length())
        break;
      else if (entries[pos * 2].equals(key))
      {
        Object o = entries[pos * 2 + 1];
        entries[pos * 2 + 1] = value;
        return o;
      }
    }

    if (size * 2 >= entries.length)
    {
      Object[] t = new Object[entries.length * 2];
      System.arraycopy(entries, 0, t, 0, entries.length);
      entries = t;
    }

    // Shifts every pair from pos onward one slot to the right to open a gap for the new pair.
    System.arraycopy(entries, pos * 2, entries, pos * 2 + 2, (size - pos) * 2);
    entries[pos * 2] = kq;
    entries[pos * 2 + 1] = value;
    size++;
    return null;
  }
}
