/*
 * Object that yields a value through a naming lookup, which may throw NamingException.
 */
package com.dorbevel;

import javax.naming.NamingException;

public interface Lookupable
{
  Object lookupObject()
    throws NamingException;
}
