/*
 * Naming context wrapper that forwards lookups to its delegate. When the result is an EJB home and
 * the current thread's context container is an EjbContextContainer, it throws
 * IllegalStateException with the message given at construction.
 */
package com.dorbevel;

import com.dorbevel.server.ThreadState;

import javax.ejb.EJBHome;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;

public class RestrictedContext
  extends ContextDelegate {
  private String message;

  public RestrictedContext(Context orig, String message) {
    super(orig);
    this.message = message;
  }

  public Object lookup(String name)
      throws NamingException {
    // The delegate lookup runs first, so its NamingException propagates before any check. Results
    // that are not EJB homes are returned in every case.
    Object result = getDelegate().lookup(name);
    // EJB homes are refused while an EjbContextContainer is current
    if (result instanceof EJBHome &&
        ThreadState.getCurrentState().contextContainer instanceof EjbContextContainer) {
      throw new IllegalStateException(this.message);
    }
    return result;
  }

  public Object lookup(Name name)
      throws NamingException {
    Object result = getDelegate().lookup(name);
    // Same rule as the String overload.
    if (result instanceof EJBHome &&
        ThreadState.getCurrentState().contextContainer instanceof EjbContextContainer) {
      throw new IllegalStateException(this.message);
    }
    return result;
  }
}
