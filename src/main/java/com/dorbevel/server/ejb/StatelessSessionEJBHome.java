/*
 * Pools the contexts of a stateless session bean in an array used as a stack. minPoolSize is the
 * number of pooled contexts, maxPoolSize the lowest that number fell since the last cleanup,
 * initialPoolSize rises when a new bean finishes ejbCreate and falls on release, and reapInterval
 * counts threads waiting on lock. getContextInstance pops a context or creates a new bean,
 * releaseContextInstance pushes one back, and removeUnusedCache calls ejbRemove on as many pooled
 * beans as the low mark says went unused.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.security.User;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.rmi.OrionRemoteException;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.EJBMetaData;
import javax.ejb.Handle;
import javax.ejb.RemoveException;
import javax.ejb.SessionBean;

abstract public class StatelessSessionEJBHome
    extends AbstractEJBHome
    implements com.dorbevel.server.rmi.EmptyRemote
{
  // --- Pool management ---
  public StatelessSessionContext[] pool;

  abstract protected SessionBean createInstance();
  abstract public void callCreate(SessionBean bean) throws Throwable;
  protected StatelessSessionContext creatingContext;

  public abstract StatelessSessionEJBObject getSingletonInstance();

  public void setCacheTimeout(long timeout)
  {
    // Zero or less stores -1, which removeUnusedCache treats as no timeout.
    if (timeout <= 0)
    {
      this.timeout = -1;
    }
    else
    {
      this.timeout = timeout;
    }
  }

  // remove all unused cached Beans
  public void removeUnusedCache(boolean onlyRelease)
  {
    // skip the cleanup when pooling has no timeout, unless forced
    if (timeout < 0 && !onlyRelease)
    {
      return;
    }

    ThreadState state = ThreadState.getCurrentState();
    ContextContainer saveCC = state.contextContainer;
    try
    {
      // ejbRemove runs with this home as the thread's context container, restored afterwards.
      state.contextContainer = this;
      synchronized (lock)
      {
        // The top maxPoolSize entries are cleared: with 5 pooled and a low mark of 2, indices 3
        // and 4 go, 3 remain and the mark restarts at 3.
        for (int i = minPoolSize - maxPoolSize; i < minPoolSize; i++)
        {
          try
          {
            if (pool[i] == null)
            {
              continue;
            }

            SessionBean bean  = pool[i].object;
            pool[i].object = null;
            if (bean != null)
            {
              // call clear the bean
              bean.ejbRemove();
            }
          }
          catch (Throwable t)
          {
            log("Error in ejbRemove()", t);
          }

          // --- Now allow the GarbageCollector to perform
          // the cleanup.
          pool[i] = null;
        }

        minPoolSize -= maxPoolSize;
        maxPoolSize = minPoolSize;
      }
    }
    finally
    {
      state.contextContainer = saveCC;
    }
  }

  public StatelessSessionContext getLocalContextInstance()
  {
    try
    {
      return getContextInstance();
    }
    catch (RemoteException e)
    {
      throw new EJBException(e);
    }
  }

  public StatelessSessionContext getContextInstance() throws RemoteException
  {
    StatelessSessionContext instance;

    synchronized (lock)
    {
      if (minPoolSize > 0)
      {
        // Pops from the top; the low mark follows the count down.
        instance = pool[--minPoolSize];
        pool[minPoolSize] = null;

        if (minPoolSize<maxPoolSize) maxPoolSize=minPoolSize;

        return instance;
      }
      else
        maxPoolSize=0;

      // With no idle context the mark is 0. When maxCachedSize is positive, callers wait until
      // handed-out contexts fall below it or a context is pooled. Each waiter is counted in
      // reapInterval so releaseContextInstance knows to notify. An interrupt becomes a remote
      // exception.
      while (maxCachedSize > 0 && minPoolSize == 0 && (initialPoolSize + minPoolSize) >= maxCachedSize)
      {
        ++reapInterval;

        try
        {
          lock.wait();
        }
        catch (InterruptedException e)
        {
          throw new OrionRemoteException("Interrupted");
        }
        finally
        {
          --reapInterval;
        }
      }

      // A context pushed back while this thread waited is taken directly.
      if (minPoolSize > 0)
      {
        instance = pool[--minPoolSize];
        pool[minPoolSize] = null;
        return instance;
      }

      ThreadState state = ThreadState.getCurrentState();

      // --- Load new bean (first level)
      instance = createContext();

      ContextContainer oldcc=state.contextContainer;
      ApplicationServerTransaction tx=state.transaction;
      state.contextContainer = this;
      // The new bean is set up outside the caller's transaction with this home as container;
      // container, transaction, user and the previous creatingContext are all restored in the
      // finally block, which allows nested creations.
      state.transaction = null;
      User olduser=state.user;

      ++ApplicationServer.creatingContextCount;

      StatelessSessionContext oldCtx=creatingContext;

      try
      {
        creatingContext=instance;
        instance.home = this;

        SessionBean bean;

        bean = createInstance();

        // The setup user, together with the raised creatingContextCount, is how the context
        // recognizes calls made from setSessionContext.
        state.user = ApplicationServer.contextSetupUser;

        // --- setSessionContext()
        try
        {
          bean.setSessionContext(instance);
        }
        catch (Throwable thr)
        {
          log("Error in setSessionContext(...)", thr);

          throw new OrionRemoteException("Error in setSessionContext(): " +
                                   thr.getMessage(),
                                   thr);
        }

        // Attached only after setSessionContext succeeds, so getEJBObject called inside it sees
        // null.
        instance.object = bean;

        try
        {
          callCreate(bean);

          // Counted only when ejbCreate succeeds; a RemoteException is passed on unchanged and any
          // other failure is logged and wrapped.
          ++initialPoolSize;
        }
        catch (RemoteException e)
        {
          throw e;
        }
        catch (Throwable thr)
        {
          log("Error in ejbCreate()", thr);

          throw new OrionRemoteException("Error in ejbCreate(): " + thr.getMessage(),
                                   thr);
        }

      }
      finally
      {
        creatingContext=oldCtx;
        --ApplicationServer.creatingContextCount;

        state.contextContainer = oldcc;
        state.transaction = tx;
        state.user = olduser;
      }
    }

    // --- Return instance
    return instance;
  }

  protected StatelessSessionContext createContext()
  {
    return new StatelessSessionContext();
  }

  public void releaseContextInstance(StatelessSessionContext ctx)
  {
    synchronized (lock)
    {
      --initialPoolSize;

      try
      {
        // A context without a bean is not pooled, though the count is still lowered and a waiter
        // still notified.
        if (ctx.object == null)
        {
          return;
        }

        if (minPoolSize >= pool.length)
        {
          // A full pool doubles, 10 slots becoming 20.
          StatelessSessionContext[] poolSave = new StatelessSessionContext[pool.length * 2];
          System.arraycopy(pool, 0, poolSave, 0, pool.length);
          pool = poolSave;
        }

        pool[minPoolSize++] = ctx;
      }
      finally
      {
        // One waiter is woken per release, and only when someone is waiting.
        if (reapInterval > 0)
        {
          lock.notify();
        }
      }
    }
  }

  public void remove(Handle handle)
    throws RemoveException
  {
    // Removing by handle does nothing for stateless beans.
    return;
  }

  public void remove(Object primaryKey)
    throws RemoveException
  {
    throw new javax.ejb.RemoveException(
        "Session EJBs do not have a primary key, see chapter "
        +((this instanceof LocalStatelessSessionEJBHome) ? "6.4.2" : "6.3.2")
        +" of the EJB 2.0 specification");
  }

  public EJBMetaData getEJBMetaData()
  {
    // Reports the number of pooled contexts.
    return new DorbevelEJBMetaData(
        this,
        metaData.getRemoteInterfaceClass(),
        metaData.getHomeInterfaceClass(),
        null,
        true,
        true,
        0,
        minPoolSize);
  }

  private final void initDefaults()
  {
    pool = new StatelessSessionContext[10];
  }

  public StatelessSessionEJBHome() throws RemoteException
  {
    initDefaults();
    timeout = 30000;
  }

  public boolean __isLocal()
  {
    return false;
  }
}
