package com.dorbevel.server.ejb;

import com.dorbevel.server.rmi.ClusterOnly;

import java.rmi.RemoteException;

/**
 * A stateful session home that takes the sessions another server of the cluster hands over.
 */
public interface SessionClusterInteraction extends ClusterOnly
{
  public void migrateSessions(byte packedSessions[]) throws RemoteException;
}
