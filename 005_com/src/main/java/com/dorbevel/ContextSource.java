/*
 * Supplies an EnvironmentBinder on request; the lookup may throw NamingException.
 */
package com.dorbevel;

import javax.naming.NamingException;

public interface ContextSource
{
  EnvironmentBinder lookupContext()
    throws NamingException;
}
