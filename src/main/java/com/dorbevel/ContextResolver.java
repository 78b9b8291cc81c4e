/*
 * Resolves a string name to a Context, reporting failure with NamingException.
 */
package com.dorbevel;

import javax.naming.Context;
import javax.naming.NamingException;

public abstract interface ContextResolver
{
  public abstract Context resolveContext(String name)
    throws NamingException;
}
