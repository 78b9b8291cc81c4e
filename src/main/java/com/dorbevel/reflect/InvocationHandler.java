/*
 * Receives proxied calls; Proxy.hashCode calls hashCode directly rather than through invoke.
 */
package com.dorbevel.reflect;

import java.lang.reflect.Method;

public abstract interface InvocationHandler
{
  public abstract Object invoke(Object proxy, Method method, Object[] args)
    throws Throwable;

  public abstract int hashCode();
}
