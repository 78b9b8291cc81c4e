/*
 * Serves java:comp/env names from the given naming context and all other names from the RMI
 * context. It keeps a typed reference to the RMI context only when that context is an RMIContext.
 */
package com.dorbevel;

import com.dorbevel.server.rmi.RMIContext;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InvalidNameException;

public class RMIEnvironmentContext extends PrefixedNamingContext
{
  private RMIContext rmiContext;

  public RMIEnvironmentContext(Context rmiContext, Context namingContext)
    throws InvalidNameException
  {
    super(rmiContext, namingContext, new CompositeName("java:comp/env"));

    if(rmiContext instanceof RMIContext)
      this.rmiContext = (RMIContext) rmiContext;
  }
}
