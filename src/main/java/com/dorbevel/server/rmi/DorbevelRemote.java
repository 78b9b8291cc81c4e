/*
 * Declares a single accessor that returns the object's RemoteObjectHandler.
 */
package com.dorbevel.server.rmi;

import com.dorbevel.RemoteObjectHandler;

public interface DorbevelRemote
{
  public RemoteObjectHandler getRemoteObjectRef();
}
