/*
 * Declares the remote operations for one HTTP application: listing session IDs, setting a session
 * attribute, invalidating a collection of sessions, fetching one session's HttpSessionRuntimeInfo
 * snapshot, looking up a servlet's ServletDescriptor by name, listing defined servlets and getting
 * a remote file context.
 */
package com.dorbevel.server.http.administration;

import com.dorbevel.naming.ContextRemote;
import com.dorbevel.server.http.deployment.ServletDescriptor;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.List;

public interface HttpApplicationAdministrator
	extends Remote
{
  public String[][] getSessionIDs()
	throws RemoteException;

  public void setSessionAttribute(String sessionID, String name, Object value)
	throws RemoteException;

  public void invalidateSessions(Collection sessionIDs)
	throws RemoteException;

  public HttpSessionRuntimeInfo getSession(String sessionID)
	throws RemoteException;

  public ServletDescriptor getServlet(String name)
	throws RemoteException;

  public List getDefinedServlets()
	throws RemoteException;

  public ContextRemote getFileContext()
	throws RemoteException;
}
