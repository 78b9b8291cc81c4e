/*
 * Represents one stateful session on the server: its id, a checksum that handles must match,
 * timestamps, the owning user and a context linking back to the home. Once invalidate has run, or
 * when the home builds a placeholder, the invalidated flag makes remove and isIdentical throw a
 * passivation exception saying whether the session migrated or timed out. Transaction callbacks go
 * to the bean when it implements SessionSynchronization, and the end of a transaction wakes the
 * next waiting caller. lastAccessedTime is refreshed on calls and read by the home's timeout
 * sweep.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.security.User;
import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.rmi.OrionRemoteException;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;

import javax.ejb.NoSuchObjectLocalException;
import javax.ejb.RemoveException;
import javax.ejb.SessionBean;
import javax.ejb.SessionSynchronization;

public abstract class StatefulSessionEJBObject
    extends AbstractEJBObject
    implements com.dorbevel.server.rmi.EmptyRemote
{
  public long sessionId;
  /**
   * Zero means no checksum yet; getHandle assigns a random non-zero value on first use.
   */
  public long checksum;
  public long creationTime;
  /**
   * Read, and reset when the clock moved back, by the home's removeTimedOutSessions.
   */
  public long lastAccessedTime;
  public boolean invalidated;
  public boolean migrated;
  public StatefulSessionContext context;
  public User user;

  /**
   * Registers this wrapper in the home's map under its session id, holding the home's monitor like
   * the other map updates.
   */
  public void addToInstances()
  {
    synchronized (context.home)
    {
      context.home.instances.putByKey(sessionId, this);
    }

  }

  public abstract SessionBean passivate() throws Exception;

  public abstract void setObject(javax.ejb.SessionBean sessionBean);

  public abstract void removeSessionObject() throws Throwable;

  // the methods defined by javax.ejb.Object/EJBObject

  public synchronized void remove() throws RemoteException, RemoveException
  {
    if (invalidated)
      throwPassivisationException();
    ThreadState state = ThreadState.getCurrentState();
    ContextContainer saveCC = state.contextContainer;

    // A session bound to a transaction cannot be removed; the message carries the transaction
    // status when it can be read, and only its id when reading it fails.
    if (transaction != null)
    {
      try
      {
        throw new javax.ejb.RemoveException(
            "Cannot remove a session that is a part of an active transaction "+
            "(Transaction id: "+transaction.getTransactionId()+
            ", status: "+ ApplicationServerTransaction.getStatusName(transaction.getStatus())+")");
      }
      catch (javax.transaction.SystemException x)
      {
        throw new javax.ejb.RemoveException ("Cannot remove a session that is a part of an active transaction "+
            "(Transaction id: "+transaction.getTransactionId()+")");
      }
    }

    try
    {
      // The thread's context container points at this session's home during invalidate and is
      // restored afterwards even if invalidate throws.
      state.contextContainer = context.home;
      invalidate(false);
    }
    finally
    {
      state.contextContainer = saveCC;
    }
  }

  public boolean isIdentical(javax.ejb.EJBObject obj) throws RemoteException
  {
    if (invalidated)
      throwPassivisationException();

    lastAccessedTime = getCurrentTime();

    boolean result = false;

    // Identity needs the exact same runtime class and the same session id; the checksum is not
    // compared.
    if ((obj.getClass() == getClass()) &&
        (((StatefulSessionEJBObject)obj).sessionId == sessionId))
    {
      result = true;
    }

    return result;
  }

  public synchronized javax.ejb.Handle getHandle() throws RemoteException
  {
    lastAccessedTime = getCurrentTime();

    boolean islocal = context.home instanceof LocalStatefulSessionEJBHome;
    StatefulSessionHandle handle = new StatefulSessionHandle(this, islocal);

    {
      handle.id = sessionId;

      // The checksum is created once and kept, so every handle of this session carries the same
      // value; zero stands for not set, so a random zero becomes 1.
      if (checksum == 0)
      {
        checksum = new java.security.SecureRandom().nextLong();

        if (checksum == 0)
        {
          ++checksum;
        }
      }

      handle.checksum = checksum;
      handle.homePath = context.home.getBindingPath();
    }

    return handle;
  }

  public Object getPrimaryKey() throws RemoteException
  {
    throw new OrionRemoteException("Session beans do not have primary keys");
  }

  // the removal callback runs whatever the flag says
  public synchronized void invalidate(boolean flag)
  {
    // Lock order is this session, then the home. Once invalidated, later calls return at once, so
    // removal runs a single time; an error from removeSessionObject is logged and the session is
    // still marked invalidated.
    synchronized (context.home)
    {
      if (invalidated)
        return;

      context.home.instances.removeByKey(sessionId);

      try
      {
        removeSessionObject();
      }
      catch (Throwable thr)
      {
        context.home.log("Error in ejbRemove()", thr);
      }

      invalidated = true;
    }
  }

  public static long getCurrentTime()
  {
      return com.dorbevel.server.http.HttpDateFormat.getCurrentTimeLong();
  }

  protected void onCallEnd()
  {
    lastAccessedTime = getCurrentTime();
  }

  public String toString()
  {
    return "session " + sessionId;
  }

  public boolean isRecursive()
  {
    return false;
  }

  public void log(String aMessage,Throwable t)
  {
    context.home.log(aMessage,t);
  }

  public javax.ejb.EJBHome getEJBHome()
  {
    return context.home;
  }

  public void endTransaction(ThreadState state,boolean status)
    throws RemoteException
  {
    try
    {
      if (context!=null && context.object != null)
      {
        if (context.object instanceof SessionSynchronization)
        {
          ((SessionSynchronization)context.object).afterCompletion(status);
        }
      }
    }
    finally
    {
      // The transaction is cleared even if afterCompletion throws, and when no caller is currently
      // inside, the next queued caller is woken.
      synchronized (this)
      {
        transaction = null;

        if (currentCaller == null)
        {
          // now present the thread on top of the waiting list to the waiting monitor
          // such it gets notified.
          notifyNextCaller();
        }
      }
    }
  }

  public void afterBegin()
    throws RemoteException
  {
    if (context!=null && context.object != null)
    {
      if (context.object instanceof SessionSynchronization)
      {
        ((SessionSynchronization)context.object).afterBegin();
      }
    }
  }

  public final void beforeCompletion()
    throws RemoteException
  {
    if (context!=null && context.object != null)
    {
      if (context.object instanceof SessionSynchronization)
      {
        ((SessionSynchronization)context.object).beforeCompletion();
      }
    }
  }

  public int hashCode()
  {
    // Truncates the 64-bit id, so ids 1 and 4294967297 hash alike.
    return (int) sessionId;
  }

  protected void throwPassivisationException()
    throws java.rmi.NoSuchObjectException
  {
    if (migrated)

    {
      throw new SessionMigratedException("Session has migrated");
    }
    else
    {
      throw new NoSuchObjectException("Session has timed out");
    }
  }
  
  protected void throwLocalPassivisationException()
  {
    if (migrated)

    {
      throw new NoSuchObjectLocalException("Session has migrated");
    }
    else
    {
      throw new NoSuchObjectLocalException("Session has timed out");
    }
  }

  public boolean isInvalidated()
  {
      return invalidated;
  }

  public javax.ejb.EJBObject getWrappedObject()
  {
    return null;
  }

  protected void onCallWait(boolean inTx)
    throws RemoteException
  {
    // Waiting behind another caller is allowed only inside a transaction; outside one the second
    // thread gets an exception.
    if (!inTx)
      throw new OrionRemoteException("Multiple threads calling session object, disallowed by the EJB 2.0 specification");
  }

  public long getSessionId()
  {
    return sessionId;
  }

  public long getChecksum()
  {
    return checksum;
  }

  public java.lang.Object _getCORBAReference()
      throws java.rmi.RemoteException
    {
      // Built once and cached: the bean's locator encodes this object into an id and the reference
      // uses the first repository id; a home with no bean is not reachable over IIOP.
      java.lang.Object ref = _getCORBAReferenceCache();
      if (ref == null)
      {
        if (context.home.getBean() == null)
           throw new java.rmi.RemoteException("This home is not specified to have iiop-accessable=\"true\"");

        byte[] id = context.home.getBean().getObjectLocator().encodeObject(this);
        ref = context.home.getBean().getObjectLocator().getPoa().create_reference_with_id(
            id,
            context.home.getBean().getRepositoryIds()[0]);

        _setCORBAReferenceCache(ref);
      }

      return (org.omg.CORBA.Object) ref;
    }


  protected StatefulSessionEJBObject(StatefulSessionContext contextInstance,User user)
  {
    // now pass everything to local variables
    context = contextInstance;
    contextInstance.wrapper = this;
    // A new session starts with equal creation and last-access times and takes a fresh id from the
    // home's counter.
    creationTime = getCurrentTime();
    lastAccessedTime = creationTime;

    // now let the this instance get a new SessionId from the home
    sessionId = contextInstance.home.allocateId();
    this.user = user;
  }

  protected StatefulSessionEJBObject(StatefulSessionContext contextInstance,long sessionId,long checksum, User user)
  {
    // now pass everything to local variables
    context = contextInstance;
    context.wrapper = this;
    // Used when id and checksum are already known, as for the home's placeholders; the timestamps
    // keep their default of zero here.
    this.sessionId = sessionId;
    this.checksum = checksum;
    this.user = user;
  }
}
