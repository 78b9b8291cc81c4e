/*
 * Serializable pointer to a stateful session: the home's naming path, the session id, its checksum
 * and a local flag. getEJBObject returns the cached wrapper when there is one; otherwise it
 * resolves it, through JNDI and the home's getSession for remote handles, or through the
 * application's bean loader for local ones.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.ApplicationContainer;
import com.dorbevel.DeferredHomeBinding;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.rmi.OrionRemoteException;

import java.rmi.RemoteException;

public class StatefulSessionHandle
    implements javax.ejb.Handle
{
  public String homePath;
  public long   id;
  public long   checksum;
  public boolean local;
  /**
   * Transient, so a deserialized handle resolves the session again on first use.
   */
  public transient javax.ejb.EJBObject cachedObject;

  // --- interface <Handle> ---------------------------------------------------------------

  public javax.ejb.EJBObject getEJBObject()
    throws java.rmi.RemoteException
  {
    if (cachedObject != null)
      return cachedObject;

    try
    {
      if (local)
      {
        cachedObject = resolveLocalEJBObject();
      }
      else
      {
        Object result = new javax.naming.InitialContext().lookup(homePath);
        cachedObject = ((SessionContainer)result).getSession(id,checksum);
      }

      // A home that no longer knows the id and checksum pair yields null, reported as an erased
      // session.
      if (cachedObject == null)
        throw new OrionRemoteException("The session was erased");

      return cachedObject;
    }
    catch (javax.naming.NameNotFoundException e)
    {
      throw new OrionRemoteException("The EJBHome could not be found at location '" + homePath + '\'');
    }
    catch (javax.naming.NamingException e)
    {
      throw new OrionRemoteException("Error looking up EJBHome at location '" + homePath + '\'',e);
    }
  }

  public javax.ejb.EJBObject resolveLocalEJBObject()
    throws java.rmi.RemoteException, javax.naming.NamingException
  {
    ApplicationContainer app =
      ThreadState.getCurrentState().getContextContainer().getTransactionConfig();

    try
    {
      DeferredHomeBinding dHomeB = app.getLoader().lookupBean(homePath, true);
      SessionContainer result = (SessionContainer)
        ((dHomeB == null) ? null : dHomeB.resolve());
      // A missing binding or home gives null rather than an exception.
      cachedObject = ((result == null) ? null : result.getSession(id,checksum));
    }
    catch (InstantiationException e)
    {
      throw new RemoteException("Error initializing home: " + e.getMessage());
    }

    return cachedObject;
  }

  public String toString()
  {
    // The id is printed in hex, so id 255 shows as ff.
    return "[Session handle " + homePath + ": " + Long.toHexString(id) + ']';
  }

  public boolean isLocal()
  {
    return local;
  }

  public StatefulSessionHandle(javax.ejb.EJBObject eo, boolean local)
  {
    cachedObject = eo;
    this.local = local;
  }
}
