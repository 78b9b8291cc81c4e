/*
 * Cache key for a constructor lookup that matches on identical parameter types in the same order
 * and the same class loader; the stored constructor is ignored by equals and hashCode.
 */
package com.dorbevel;

import java.lang.reflect.Constructor;

public class ConstructorCacheKey
{
  public Class [] parameterTypes;
  public ClassLoader classLoader;
  public Constructor constructor;

  public boolean equals(Object other)
  {
    if (!(other instanceof ConstructorCacheKey))
      return false;

    ConstructorCacheKey b = (ConstructorCacheKey) other;
    if (parameterTypes.length != b.parameterTypes.length)
      return false;

    for (int i = 0; i < parameterTypes.length; i ++)
    {
      if (parameterTypes[i] != b.parameterTypes[i])
        return false;
    }

    return (b.classLoader == classLoader);
  }

  public int hashCode()
  {
    int r = 0;
    // The hash depends on order: for types A, B, r = hash(A)*2 + hash(B).
    for (int i = 0; i < parameterTypes.length; i ++)
      r = (r << 1) + parameterTypes[i].hashCode();

    return r;
  }
}
