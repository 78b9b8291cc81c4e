/*
 * Wraps a pooled WorldManagerBean behind the remote WorldManager interface, running each of the
 * four business methods through the same sequence. A call first checks the current user against a
 * caller role set that is resolved once and cached in a static field. It then swaps the thread's
 * context container to this object's home, enlists this object in any active transaction, borrows
 * a context from the home and invokes the bean. A failure marks the transaction rollback-only, is
 * logged, discards the bean instance, and is rethrown only after the container is restored and the
 * context released. getWorlds also copies its collection for callers that run inside a container.
 */
import ants.move.ejb.World;
import ants.move.ejb.WorldManager;
import ants.move.ejb.WorldManagerBean;

import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.ApplicationServerTransactionSynchronization;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.RuntimeSecurityRole;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.ejb.AbstractEJBHome;
import com.dorbevel.server.ejb.EJBUtils;
import com.dorbevel.server.ejb.StatelessSessionContext;
import com.dorbevel.server.ejb.StatelessSessionEJBHome;
import com.dorbevel.server.ejb.StatelessSessionEJBObject;
import com.dorbevel.server.rmi.OrionRemoteException;

import java.rmi.RemoteException;
import java.util.Collection;

public class WorldManager_StatelessSessionBeanWrapper5
extends StatelessSessionEJBObject
implements WorldManager
{

  WorldManagerBean object;

  /**
   * The home passed here becomes super.home, which every method uses to resolve callers, borrow
   * and release contexts, and log failures.
   */
  public WorldManager_StatelessSessionBeanWrapper5 (StatelessSessionEJBHome h)
  {
    super(h);
  }

  public World createWorld (String worldName, String worldHost, String worldPort) throws RemoteException
  {
    ThreadState ts = ThreadState.getCurrentState();
    // Resolved lazily on the first call to any method and cached in the static field, so all
    // instances and all four methods share one caller set and later calls skip the lookup.
    if(__ROLE81 == null)
       __ROLE81 = ((AbstractEJBHome)super.home).getCallers(new String[]{"<<default>>"});
    // The call goes on only if the role set admits everyone or admits the thread's current user.
    // Otherwise it fails before any context is borrowed or thread state is changed, and the
    // message carries the user's name.
    if(!__ROLE81.impliesAll() && !__ROLE81.impliesUser(ts.getUser(), null))
      throw new OrionRemoteException(ts.getUser().getName() + " is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).");
    java.lang.Exception __orion_ex2 = null;
    World __orion_result1 = (World)null;
    StatelessSessionContext __orion_ctx3 = null;
    // The caller's container is saved so the finally block below can put it back whatever happens
    // inside the try.
    ContextContainer __orion_cc6 = ts.contextContainer;
    try
    {
      ts.contextContainer = super.home;
      ApplicationServerTransaction __orion_tx4 = ts.transaction;
      try
      {
        // With an active transaction, this object is registered with it and remembered in
        // super.transaction. A RollbackException from registering is swallowed, so the call still
        // goes on to the bean.
        if(ts.transaction != null)
        {
          ((ApplicationServerTransactionSynchronization)ts.transaction).registerBean(this);
          super.transaction = ts.transaction;
        }
      }
      catch(javax.transaction.RollbackException __orion_ex7){}
      // Each call borrows a context from the home and takes its bean instance into a local, so
      // concurrent calls never share it.
      __orion_ctx3 = (StatelessSessionContext)super.home.getContextInstance();
      WorldManagerBean object = (WorldManagerBean)__orion_ctx3.object;
      try
      {
        // Any Throwable from the bean, Errors included, lands in the catch below. The result is
        // then left null, and the converted exception is kept to be thrown after cleanup.
        __orion_result1 = object.createWorld(worldName, worldHost, worldPort);
      }
      catch(java.lang.Throwable __orion_ex5)
      {
        // Marking rollback-only here means a failure inside a caller's transaction dooms that
        // whole transaction, not just this call.
        if(ts.transaction != null)
          super.setRollbackOnly(ts.transaction, __orion_ex5.toString(), __orion_ex5);
        ((AbstractEJBHome)super.home).log(__orion_ex5);
        // The flag tells the conversion whether a transaction was active. The result is held
        // rather than thrown so that the context release after the finally block still runs.
        __orion_ex2 = EJBUtils.getUserException(__orion_ex5, ts.transaction != null);
        try
        {
          // A bean that threw is not reused. It gets ejbRemove, any error from that is only
          // logged, and the finally clears the context's object whether or not ejbRemove
          // succeeded.
          __orion_ctx3.object.ejbRemove();
        }
        catch(java.lang.Throwable __orion_ex8)
        {
          ((AbstractEJBHome)__orion_ctx3.home).log("Error in ejbRemove", __orion_ex8);
        }
        finally
        {
          __orion_ctx3.object = null;
        }
      }
    }
    finally
    {
      // Runs even if getContextInstance or the catch block throws, so the thread never keeps this
      // home as its container after the call.
      ts.contextContainer = __orion_cc6;
    }
    // The context is null only if borrowing failed. After a bean failure the context is still
    // released, with its object already cleared.
    if(__orion_ctx3 != null)
      __orion_ctx3.home.releaseContextInstance(__orion_ctx3);
    // RemoteException and RuntimeException results are rethrown unchanged.
    if(__orion_ex2 != null)
    {
      if(__orion_ex2 instanceof java.rmi.RemoteException)
        throw (java.rmi.RemoteException)__orion_ex2;
      if(__orion_ex2 instanceof java.lang.RuntimeException)
        throw (java.lang.RuntimeException)__orion_ex2;
      throw (java.lang.Error)(Object)__orion_ex2;
    }
    // Reached when no exception was recorded, so this is the bean's own return value, which may be
    // null.
    return __orion_result1;
  }

  /**
   * Follows the same check, enlist, borrow and release sequence as createWorld; only the bean call
   * and its argument differ.
   */
  public World getWorld (String worldName) throws RemoteException
  {
    ThreadState ts = ThreadState.getCurrentState();
    if(__ROLE81 == null)
       __ROLE81 = ((AbstractEJBHome)super.home).getCallers(new String[]{"<<default>>"});
    if(!__ROLE81.impliesAll() && !__ROLE81.impliesUser(ts.getUser(), null))
      throw new OrionRemoteException(ts.getUser().getName() + " is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).");
    java.lang.Exception __orion_ex2 = null;
    World __orion_result1 = (World)null;
    StatelessSessionContext __orion_ctx3 = null;
    ContextContainer __orion_cc6 = ts.contextContainer;
    try
    {
      ts.contextContainer = super.home;
      ApplicationServerTransaction __orion_tx4 = ts.transaction;
      try
      {
        if(ts.transaction != null)
        {
          ((ApplicationServerTransactionSynchronization)ts.transaction).registerBean(this);
          super.transaction = ts.transaction;
        }
      }
      catch(javax.transaction.RollbackException __orion_ex7){}
      __orion_ctx3 = (StatelessSessionContext)super.home.getContextInstance();
      WorldManagerBean object = (WorldManagerBean)__orion_ctx3.object;
      try
      {
        __orion_result1 = object.getWorld(worldName);
      }
      catch(java.lang.Throwable __orion_ex5)
      {
        if(ts.transaction != null)
          super.setRollbackOnly(ts.transaction, __orion_ex5.toString(), __orion_ex5);
        ((AbstractEJBHome)super.home).log(__orion_ex5);
        // Example: with no transaction the flag is false and setRollbackOnly above is skipped, but
        // the failure is still logged and the bean still discarded.
        __orion_ex2 = EJBUtils.getUserException(__orion_ex5, ts.transaction != null);
        try
        {
          __orion_ctx3.object.ejbRemove();
        }
        catch(java.lang.Throwable __orion_ex8)
        {
          ((AbstractEJBHome)__orion_ctx3.home).log("Error in ejbRemove", __orion_ex8);
        }
        finally
        {
          __orion_ctx3.object = null;
        }
      }
    }
    finally
    {
      ts.contextContainer = __orion_cc6;
    }
    if(__orion_ctx3 != null)
      __orion_ctx3.home.releaseContextInstance(__orion_ctx3);
    if(__orion_ex2 != null)
    {
      if(__orion_ex2 instanceof java.rmi.RemoteException)
        throw (java.rmi.RemoteException)__orion_ex2;
      if(__orion_ex2 instanceof java.lang.RuntimeException)
        throw (java.lang.RuntimeException)__orion_ex2;
      throw (java.lang.Error)(Object)__orion_ex2;
    }
    // Unlike getWorlds, the World is returned as the bean produced it, with no copy step.
    return __orion_result1;
  }

  /**
   * Same sequence as createWorld, plus a copy step on the way out.
   */
  public Collection getWorlds () throws RemoteException
  {
    ThreadState ts = ThreadState.getCurrentState();
    if(__ROLE81 == null)
       __ROLE81 = ((AbstractEJBHome)super.home).getCallers(new String[]{"<<default>>"});
    if(!__ROLE81.impliesAll() && !__ROLE81.impliesUser(ts.getUser(), null))
      throw new OrionRemoteException(ts.getUser().getName() + " is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).");
    java.lang.Exception __orion_ex2 = null;
    Collection __orion_result1 = (Collection)null;
    StatelessSessionContext __orion_ctx3 = null;
    ContextContainer __orion_cc6 = ts.contextContainer;
    try
    {
      ts.contextContainer = super.home;
      ApplicationServerTransaction __orion_tx4 = ts.transaction;
      try
      {
        if(ts.transaction != null)
        {
          ((ApplicationServerTransactionSynchronization)ts.transaction).registerBean(this);
          super.transaction = ts.transaction;
        }
      }
      catch(javax.transaction.RollbackException __orion_ex7){}
      __orion_ctx3 = (StatelessSessionContext)super.home.getContextInstance();
      WorldManagerBean object = (WorldManagerBean)__orion_ctx3.object;
      try
      {
        __orion_result1 = object.getWorlds();
      }
      catch(java.lang.Throwable __orion_ex5)
      {
        if(ts.transaction != null)
          super.setRollbackOnly(ts.transaction, __orion_ex5.toString(), __orion_ex5);
        ((AbstractEJBHome)super.home).log(__orion_ex5);
        __orion_ex2 = EJBUtils.getUserException(__orion_ex5, ts.transaction != null);
        try
        {
          __orion_ctx3.object.ejbRemove();
        }
        catch(java.lang.Throwable __orion_ex8)
        {
          ((AbstractEJBHome)__orion_ctx3.home).log("Error in ejbRemove", __orion_ex8);
        }
        finally
        {
          __orion_ctx3.object = null;
        }
      }
    }
    finally
    {
      ts.contextContainer = __orion_cc6;
    }
    if(__orion_ctx3 != null)
      __orion_ctx3.home.releaseContextInstance(__orion_ctx3);
    // These checks and the copy step below run after the finally block has restored the caller's
    // container, so the copy test reads the caller's container rather than this home.
    if(__orion_ex2 != null)
    {
      if(__orion_ex2 instanceof java.rmi.RemoteException)
        throw (java.rmi.RemoteException)__orion_ex2;
      if(__orion_ex2 instanceof java.lang.RuntimeException)
        throw (java.lang.RuntimeException)__orion_ex2;
      throw (java.lang.Error)(Object)__orion_ex2;
    }
    // callers inside a container get a copy of the returned collection
    if(ts.contextContainer != null)
      __orion_result1 = __orion_result1 == null ? null : (java.util.Collection)EJBUtils.cloneObject(__orion_result1, super.home);
    // A null collection stays null. Otherwise a caller inside a container receives the copy made
    // with this home, and a caller with no container gets the bean's own object.
    return __orion_result1;
  }

  /**
   * Same sequence as the other methods but with no result; success simply returns once the context
   * is released.
   */
  public void removeWorld (String worldName) throws RemoteException
  {
    ThreadState ts = ThreadState.getCurrentState();
    if(__ROLE81 == null)
       __ROLE81 = ((AbstractEJBHome)super.home).getCallers(new String[]{"<<default>>"});
    if(!__ROLE81.impliesAll() && !__ROLE81.impliesUser(ts.getUser(), null))
      throw new OrionRemoteException(ts.getUser().getName() + " is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).");
    java.lang.Exception __orion_ex2 = null;
    StatelessSessionContext __orion_ctx3 = null;
    ContextContainer __orion_cc6 = ts.contextContainer;
    try
    {
      ts.contextContainer = super.home;
      ApplicationServerTransaction __orion_tx4 = ts.transaction;
      try
      {
        if(ts.transaction != null)
        {
          ((ApplicationServerTransactionSynchronization)ts.transaction).registerBean(this);
          super.transaction = ts.transaction;
        }
      }
      catch(javax.transaction.RollbackException __orion_ex7){}
      __orion_ctx3 = (StatelessSessionContext)super.home.getContextInstance();
      WorldManagerBean object = (WorldManagerBean)__orion_ctx3.object;
      try
      {
        object.removeWorld(worldName);
      }
      catch(java.lang.Throwable __orion_ex5)
      {
        if(ts.transaction != null)
          super.setRollbackOnly(ts.transaction, __orion_ex5.toString(), __orion_ex5);
        ((AbstractEJBHome)super.home).log(__orion_ex5);
        __orion_ex2 = EJBUtils.getUserException(__orion_ex5, ts.transaction != null);
        try
        {
          __orion_ctx3.object.ejbRemove();
        }
        catch(java.lang.Throwable __orion_ex8)
        {
          ((AbstractEJBHome)__orion_ctx3.home).log("Error in ejbRemove", __orion_ex8);
        }
        finally
        {
          __orion_ctx3.object = null;
        }
      }
    }
    finally
    {
      ts.contextContainer = __orion_cc6;
    }
    // As in the other methods, release comes after the container restore and before any rethrow,
    // so a failing removal still returns its context to the home.
    if(__orion_ctx3 != null)
      __orion_ctx3.home.releaseContextInstance(__orion_ctx3);
    if(__orion_ex2 != null)
    {
      if(__orion_ex2 instanceof java.rmi.RemoteException)
        throw (java.rmi.RemoteException)__orion_ex2;
      if(__orion_ex2 instanceof java.lang.RuntimeException)
        throw (java.lang.RuntimeException)__orion_ex2;
      throw (java.lang.Error)(Object)__orion_ex2;
    }
  }

  /**
   * Shared by every instance of this class; it stays null until the first call of any method fills
   * it from the home.
   */
  static RuntimeSecurityRole __ROLE81;
}
