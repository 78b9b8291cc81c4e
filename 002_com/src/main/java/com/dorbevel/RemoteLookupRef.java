/*
 * Reconnecting handler whose remote object is fetched by name from the connection's registry,
 * inside the RMI context taken from the connection at construction.
 */
package com.dorbevel;

import com.dorbevel.server.rmi.DorbevelRemote;
import com.dorbevel.server.rmi.RMIContext;

public class RemoteLookupRef extends ReconnectingRemoteHandler
{
  public RMIContext rmiContext;
  public String name;

  public RemoteLookupRef(ClientConnection con, String name)
  {
    super(con);

    this.rmiContext = con.rmiContext;
    this.name = name;
  }

  protected DorbevelRemote lookupRemote() throws Throwable
  {
    return (DorbevelRemote) connection.getRegistry().lookup(rmiContext, name);
  }
}
