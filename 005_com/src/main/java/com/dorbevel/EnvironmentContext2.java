package com.dorbevel;

import com.dorbevel.server.rmi.RMIContext;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InvalidNameException;

/**
 * Serves the java:comp/env namespace from a base context and delegates
 * all other names to the parent context.
 */
public class EnvironmentContext2 extends PrefixedContext
{
  private RMIContext rmiContext;

  public EnvironmentContext2(Context parent, Context base)
    throws InvalidNameException
  {
    // Names under java:comp/env go to base. All other names go to parent.
    super(parent, base, new CompositeName("java:comp/env"));
    // Kept only when parent is an RMIContext. Otherwise it stays null.
    if (parent instanceof RMIContext)
      rmiContext = (RMIContext)parent;
  }
}
