/*
 * Contract for remote-object handlers: each handler says which classes or ObjectInfo records it
 * accepts, builds ObjectInfo for a local object and creates client-side stubs;
 * RmiServer.findHandler picks the first handler that accepts.
 */
package com.dorbevel;

import com.dorbevel.server.rmi.ObjectInfo;

public interface RemoteObjectHandler2
{
  public RemoteObjectHandler createStub(ClientConnection connection, ObjectInfo info);
  public boolean           accepts     (Class c);
  public boolean           accepts     (ObjectInfo info);
  public ObjectInfo        createObjectInfo(Object o, InterfaceCollector collector);
}
