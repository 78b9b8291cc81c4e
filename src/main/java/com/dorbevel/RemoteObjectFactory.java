/*
 * Contract for telling which classes or ObjectInfo descriptions are remote, describing objects,
 * and wrapping them as handlers per connection.
 */
package com.dorbevel;

import com.dorbevel.server.rmi.ObjectInfo;

public interface RemoteObjectFactory
{
  public RemoteObjectHandler toRemoteObject (RmiConnection connection, ObjectInfo info);

  public boolean isRemote (Class cls);

  public boolean isRemote (ObjectInfo info);

  public ObjectInfo createObjectInfo (Object objectRef, RemoteInterfaceScanner scanner);
}
