/*
 * Proxy handle whose remote object is found again by looking up bindName in an RMI context on the
 * connection's server.
 */
package com.dorbevel;

import com.dorbevel.server.rmi.DorbevelRemote;
import com.dorbevel.server.rmi.RMIContext;

public class EJBHomeHandler extends RemoteProxyHandle
{
  /**
   * Hides CallbackSession.rmiContext: lookups use the connection's currentContext, not the
   * lastContext used for calls.
   */
  public RMIContext rmiContext;
  public String bindName;

  public EJBHomeHandler(RMIConnection connection, String bindName)
  {
    super(connection);
    this.rmiContext = connection.currentContext;
    this.bindName = bindName;
  }

  protected DorbevelRemote findRemote()
    throws Throwable
  {
    return (DorbevelRemote) connection.getServer().lookup(rmiContext, bindName);
  }
}
