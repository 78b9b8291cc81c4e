/*
 * Lookup key for a cached proxy constructor. Keys match on the exact parameter types and the class
 * loader. The constructor field is carried as a payload and takes no part in matching.
 */
package com.dorbevel;

import java.lang.reflect.Constructor;

public
class ProxyCacheKey
{
  public Class[] parameterTypes;
  public ClassLoader classLoader;
  public Constructor constructor;

  public ProxyCacheKey()
  {
  }

  public boolean equals(Object o)
  {
    if (!(o instanceof ProxyCacheKey))
      return false;                    

    ProxyCacheKey that = (ProxyCacheKey) o;

    // Types and loaders are compared by identity, element by element. Arrays of different lengths
    // never match.
    if (this.parameterTypes.length != that.parameterTypes.length)
      return false;
    else
    {
      for (int i = 0; i < this.parameterTypes.length; ++i)
      {
        if (this.parameterTypes[i] != that.parameterTypes[i]) 
          return false;
      }
    }
    
    if (that.classLoader == this.classLoader)
      return true;
    else
      return false;
  }

  public int hashCode()
  {
    int hash = 0;

    // The hash covers only the types, ordered by shifting. For types A and B it is (hashA shifted
    // left 1) plus hashB.
    for (int i = 0; i < parameterTypes.length; ++i)
      hash = (hash << 1) + parameterTypes[i].hashCode();

    return hash;
  }
}
