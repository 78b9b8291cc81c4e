/*
 * Lookup key for a cached constructor: two keys are equal when their parameter type arrays match
 * element by element by identity and they share the same class loader. The stored constructor
 * takes no part in equality or hashing, and the hash combines parameter types in order.
 */
package com.dorbevel;

import java.lang.reflect.Constructor;

public class ConstructorKey {

    public Class[] parameterTypes;
    public ClassLoader classLoader;
    public Constructor constructor;

    public int hashCode() {
      int h = 0;
      for (int i = 0; i < parameterTypes.length; i++)
        h = (h << 1) + parameterTypes[i].hashCode();

      return h;
    }

    public boolean equals(Object o) {
      if (!(o instanceof ConstructorKey))
        return false;

      ConstructorKey ck = (ConstructorKey)o;

      if (parameterTypes.length != ck.parameterTypes.length)
        return false;

      for (int i = 0; i < parameterTypes.length; i++)
        if (parameterTypes[i] != ck.parameterTypes[i])
          return false;

      if (ck.classLoader  != classLoader)
        return false;

      return true;
    }
  }
