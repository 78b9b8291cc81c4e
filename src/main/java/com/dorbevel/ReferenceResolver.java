/*
 * Produces an object on demand, with lookup failures reported as NamingException.
 */
package com.dorbevel;

import javax.naming.NamingException;

public abstract interface ReferenceResolver
{
  public abstract Object resolve()
    throws NamingException;
}
