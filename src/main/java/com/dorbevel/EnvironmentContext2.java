/*
 * JNDI context that wraps another context with a parent under the fixed prefix "java:comp/env".
 * When the wrapped context is an RMIContext, it is also kept typed in rmiContext.
 */
package com.dorbevel;

import com.dorbevel.server.rmi.RMIContext;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InvalidNameException;

public class EnvironmentContext2 extends PrefixedContext3 {
  private RMIContext rmiContext;

  public EnvironmentContext2(Context context, Context parentContext)
    throws InvalidNameException {
    // The CompositeName constructor can throw InvalidNameException, which is why this constructor
    // declares it.
    super(context, parentContext, new CompositeName("java:comp/env"));

    if (context instanceof RMIContext) this.rmiContext = (RMIContext) context;
  }
}
