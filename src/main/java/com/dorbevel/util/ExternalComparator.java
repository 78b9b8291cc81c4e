package com.dorbevel.util;

import java.io.Serializable;

/**
 * The hashing and equality an ExternalHashMap or ExternalHashSet uses instead of the keys' own.
 */
public interface ExternalComparator
{
  /**
   * Compares with the keys' own equals and hashCode.
   */
  public static final ExternalComparator DEFAULT = new Default();

  public int hashCode(Object o);

  public boolean equals(Object o1, Object o2);

  static class Default implements ExternalComparator, Serializable
  {
    public int hashCode(Object o)
    {
      return o == null ? 0 : o.hashCode();
    }

    public boolean equals(Object o1, Object o2)
    {
      return o1 == null ? o2 == null : o1.equals(o2);
    }
  }
}
