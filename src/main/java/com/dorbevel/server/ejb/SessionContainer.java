/*
 * Remote lookup of a session's EJBObject by id and checksum, which StatefulSessionHandle calls for
 * non-local handles.
 */
package com.dorbevel.server.ejb;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface SessionContainer extends Remote {
  EJBObject getSession(long id, long checksum) throws RemoteException;
}
