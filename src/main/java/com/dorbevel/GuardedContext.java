/*
 * Wraps a naming context, forwarding lookups to the delegate but refusing to return an EJBHome
 * while the current thread's context container is an EJBContextContainer. In that case it throws
 * IllegalStateException with the context name as its message. Only the two lookup overloads are
 * overridden here.
 */
package com.dorbevel;

import com.dorbevel.server.ThreadState;

public class GuardedContext extends DelegatingContext
{
  private String contextName;

  public Object lookup(String name)
    throws javax.naming.NamingException
  {
    // The delegate lookup runs first, so a NamingException from it surfaces before the guard is
    // checked.
    Object o = getDelegate().lookup(name);

    if (((o instanceof javax.ejb.EJBHome)) && ((ThreadState.getCurrentState().contextContainer instanceof EJBContextContainer)))
    {
      throw new IllegalStateException(this.contextName);
    }

    return o;
  }

  public Object lookup(javax.naming.Name name) throws javax.naming.NamingException
  {
    Object o = getDelegate().lookup(name);

    if (((o instanceof javax.ejb.EJBHome)) && ((ThreadState.getCurrentState().contextContainer instanceof EJBContextContainer)))
    {
      throw new IllegalStateException(this.contextName);
    }

    return o;
  }

  public GuardedContext(javax.naming.Context delegate, String contextName) {
    super(delegate);
    this.contextName = contextName;
  }
}
