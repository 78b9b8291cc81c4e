/*
 * Tells whether classes or ObjectInfo records are replicable, builds ObjectInfo for objects, and
 * resolves ObjectInfo into CallbackSessions.
 */
package com.dorbevel;

import com.dorbevel.server.rmi.ObjectInfo;

public interface ObjectInfoResolver
{
  public boolean isReplicable(Class objClass);

  public ObjectInfo createObjectInfo(Object object,
                                     RemoteInterfaceCollector collector);

  public boolean isReplicable(ObjectInfo info);

  public CallbackSession resolveReference(RMIConnection session,
                                          ObjectInfo objectInfo);
}
