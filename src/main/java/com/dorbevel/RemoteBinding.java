/*
 * Base retrying handler that resolves its remote target by looking up a JNDI name on the
 * connection's server. The lookup uses the context that was current when the binding was made, and
 * subclasses override lookupRemote to turn that result into the real target.
 */
package com.dorbevel;

import com.dorbevel.server.rmi.DorbevelRemote;
import com.dorbevel.server.rmi.RMIContext;

public class RemoteBinding extends RetryingInvocationHandler
{
  public RMIContext context;
  public String jndiName;

  protected DorbevelRemote lookupRemote()
    throws Throwable
  {
    return (DorbevelRemote)this.connection.getServer().lookup(this.context, this.jndiName);
  }

  public RemoteBinding(RmiConnection c, String jndiName)
  {
    super(c);

    // The context is captured now, so a later reassignment of the connection's current context
    // does not redirect this binding.
    this.context = c.currentContext;
    this.jndiName = jndiName;
  }
}
