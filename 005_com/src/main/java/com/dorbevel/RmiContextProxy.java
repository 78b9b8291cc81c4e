/*
 * Remote handle that resolves its target by looking up a name in an RMI context over the given
 * connection.
 */
package com.dorbevel;

import com.dorbevel.server.rmi.DorbevelRemote;
import com.dorbevel.server.rmi.RMIContext;

public
class RmiContextProxy
  extends RemoteProxyHandle
{
  private RMIContext context;
  private String name;

  public
  RmiContextProxy( RMIConnection cx, RMIContext context, String name )
  {
    super(cx);
    
    this.context = context;
    this.name = name;
  }

  protected DorbevelRemote resolveRemote()
    throws Throwable
  {
    Object found = connection.lookup( context, name );

    try
    {
      // A found object that is not remote gives null instead of an exception. A null lookup result
      // is also returned as null.
      return (DorbevelRemote) found;
    }
    catch ( ClassCastException e )
    {
      return null;
    }
  }
}
