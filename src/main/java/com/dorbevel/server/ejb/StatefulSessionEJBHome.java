/*
 * Keeps the live stateful session wrappers of one bean in a map keyed by a numeric session id,
 * hands out those ids, and looks sessions up by id plus checksum. A miss in findSession may ask
 * the cluster to fetch the session, and otherwise yields a placeholder wrapper that is already
 * invalidated. removeTimedOutSessions and removeAllSessions pick sessions under the home's monitor
 * and then remove each one outside it. The map and the id counter are shared state, guarded mostly
 * by this object's monitor.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.security.User;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.rmi.OrionRemoteException;
import com.dorbevel.util.LongHashMap;
import com.dorbevel.util.LongLinkedEntry;

import java.util.Set;

import javax.ejb.EJBMetaData;
import javax.ejb.RemoveException;

public abstract class StatefulSessionEJBHome
    extends AbstractEJBHome
    implements SessionContainer, SessionClusterInteraction
{
  /**
   * Post-incremented by allocateId, so with a value of 5 the caller gets 5 and the field becomes
   * 6; setNextSessionId can move it, for instance after sessions are restored.
   */
  protected long               nextSessionId;
  /**
   * Maps session id to its StatefulSessionEJBObject; wrappers add themselves through
   * addToInstances and invalidate drops them again.
   */
  public LongHashMap           instances;
  /**
   * Idle limit in milliseconds for removeTimedOutSessions; zero or less turns that sweep off.
   */
  public long                  sessionTimeout;
  public String                configName;

  public synchronized long allocateId()
  {
    return nextSessionId++;
  }

  public void remove(Object primaryKey)
    throws RemoveException
  {
    throw new javax.ejb.RemoveException(
        "Session EJBs do not have a primary key, see chapter "
        +((this instanceof LocalStatefulSessionEJBHome) ? "6.4.2" : "6.3.2")
        +" of the EJB 2.0 specification");
  }

  public javax.ejb.EJBObject getEJBObject(long id)
  {
    synchronized (this)
    {
      return (javax.ejb.EJBObject)instances.getByKey(id);
    }
  }

  public void removeUnusedCache(boolean force)
  {
  }

  public void remove(javax.ejb.Handle handle)
    throws java.rmi.RemoteException, javax.ejb.RemoveException
  {
    try
    {
      javax.ejb.EJBObject ejbobject = handle.getEJBObject();

      synchronized (this)
      {
        StatefulSessionEJBObject stateful = (StatefulSessionEJBObject)ejbobject;
        // Only the map entry is dropped here; a handle whose object is not a stateful wrapper ends
        // in the ClassCastException branch below.
        if (instances.removeByKey(stateful.sessionId) == null)
          throw new OrionRemoteException("EJBObject not found");
      }
    }
    catch (ClassCastException e)
    {
      throw new OrionRemoteException("Unfamiliar EJBObject");
    }
  }

  public void removeTimedOutSessions()
  {
    if (sessionTimeout <= 0)
      return;

    long mytime = System.currentTimeMillis();
    // Cutoff time: with a 30000 ms timeout at time 100000, sessions last used before 70000 and not
    // busy are picked.
    long old = mytime - sessionTimeout;

    int i;

    java.util.List sessions = new java.util.ArrayList();

    synchronized (this)
    {
      for (LongLinkedEntry entry: (Set<LongLinkedEntry>)instances.entrySet())
      {
        StatefulSessionEJBObject session = (StatefulSessionEJBObject)entry.getValue();
        if ((session.lastAccessedTime < old) && !session.isBusy())
        {
          sessions.add(session);
        }
        else if (session.lastAccessedTime > mytime)
        {
          session.lastAccessedTime = mytime; // time jumped back!!
        }
      }
    }

    // Removal runs outside the home's monitor, and each session is checked again because it may
    // have been used since it was picked; a failure, such as a removal refused during a
    // transaction, is logged and the loop goes on.
    for (i = 0; i < sessions.size(); i++)
    {
      try
      {
        StatefulSessionEJBObject session = (StatefulSessionEJBObject)sessions.get(i);

        if (!session.isBusy()                // still not busy
            && (session.lastAccessedTime < old)
        )
          session.remove();
      }
      catch (Throwable thr)
      {
        log("Error removing timed out session", thr);
      }
    }
  }

  public void removeAllSessions()
  {
    int i;
    java.util.List sessions;

    synchronized (this)
    {
      // A copy is taken so that session.remove(), which takes the session out of the map, does not
      // change the list being walked.
      sessions = new java.util.ArrayList(instances.values());
    }

    for (i = 0; i < sessions.size(); i++)
    {
      try
      {
        StatefulSessionEJBObject session = (StatefulSessionEJBObject)sessions.get(i);

        if (!session.isBusy()) // still not busy
          session.remove();
      }
      catch (Throwable thr)
      {
        log("Error removing session", thr);
      }
    }
  }

  public LongHashMap getInstances()
  {
    return instances;
  }

  public synchronized void setNextSessionId(long id)
  {
    nextSessionId = id;
  }

  public synchronized long getNextSessionId()
  {
    return nextSessionId;
  }

  /**
   * Resolves the session for the calling thread's user; with no user, a null name is passed on to
   * findSession.
   */
  public javax.ejb.EJBObject getSession(long sessionId,long checksum)
  {
    // without a user object directly but use the current user.
    User user = ThreadState.getCurrentState().getUser();

    String name;
    if (user == null)
    {
      name = null;
    }
    else
    {
      name = user.getName();
    }

    return findSession(sessionId,checksum,name);
  }

  public javax.ejb.EJBObject findSession(long sessionId,long checksum,String username,
                                boolean allowLookup)
  {
    synchronized  (instances)
    {
      // first search in the instances SessionHashMap
      StatefulSessionEJBObject session
          = (StatefulSessionEJBObject)getEJBObject(sessionId);

      // A stored session with a different checksum is not returned; the call falls through to the
      // user and cluster steps as if nothing were stored.
      if (session!=null && session.checksum==checksum)
        return session;

      User user = getTransactionConfig().getUserManager().getUser(username);

      if(user==null)
      {
        // user could not be logged in
        return null;
      }

      // with cluster management, let the cluster fetch the session first
      if (container.clusterRegistration!=null && allowLookup)
      {
        // The cluster is asked once to bring the session here, then the lookup repeats with
        // allowLookup false so it cannot ask again.
        container.clusterRegistration.requestSession(bindingPath,sessionId,checksum);

        return findSession(sessionId,checksum,username,false);
      }

      StatefulSessionContext context=createContext();
      context.home=this;

      // No stored match: a wrapper is built with the caller's id and checksum, and because it is
      // flagged invalidated, remove and isIdentical on it throw the migrated or timed-out
      // exception.
      session=getWrapperInstance(context,sessionId,checksum,user);

      // mark it to be passivated
      session.invalidated=true;

      return session;
    }
  }

  protected StatefulSessionContext createContext()
  {
    return new StatefulSessionContext();
  }


  public javax.ejb.EJBObject findSession(long sessionId,long checksum,String username)
  {
    return findSession(sessionId,checksum,username,true);
  }

  public EJBMetaData getEJBMetaData()
  {
    // Reports the number of sessions currently in the map.
    return new DorbevelEJBMetaData(
        metaData,
        instances.size(),
        0);
  }

  public abstract StatefulSessionEJBObject getWrapperInstance(
    StatefulSessionContext contextInstance,long sessionId,long checksum,User user);

  public void migrateSessions(byte packedSessions[])
  {
    try
    {
      // Sessions packed by another cluster node are read into this home; a read failure is only
      // logged.
      container.deserializeSessions(this, (this instanceof LocalStatefulSessionEJBHome), new java.io.ByteArrayInputStream(packedSessions),
                     ThreadState.getCurrentState(), false);
    }
    catch (java.io.IOException ioe)
    {
      container.getApplication().log("Error restoring sessions for '"+bindingPath+"' when migrated through cluster",ioe);
    }
  }

  private final void initDefaults()
  {
    instances     = new LongHashMap();
  }

  public StatefulSessionEJBHome()
  {
    initDefaults();
    // Sets the inherited timeout field, which is separate from sessionTimeout.
    timeout = 30000;
  }

  public boolean __isLocal()
  {
    return false;
  }
}
