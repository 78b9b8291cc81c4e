/*
 * Forwards four place operations from remote callers to pooled bean instances obtained through the
 * home. Every business method follows one sequence: fill and check the caller role set, point the
 * thread's container at the home, and enlist this wrapper in any active transaction. It then
 * borrows a context, calls its bean, restores the container, releases the context and rethrows any
 * translated failure. A failing call marks the transaction rollback-only, logs, and discards the
 * bean. The static role set is shared with the home's create(), and only getPlaces passes its
 * result through EJBUtils.cloneObject.
 */
import ants.move.ejb.Place;
import ants.move.ejb.PlaceManager;
import ants.move.ejb.PlaceManagerBean;

import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.ApplicationServerTransactionSynchronization;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.RuntimeSecurityRole;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.ejb.AbstractEJBHome;
import com.dorbevel.server.ejb.AbstractEJBObject;
import com.dorbevel.server.ejb.EJBUtils;
import com.dorbevel.server.ejb.StatelessSessionContext;
import com.dorbevel.server.ejb.StatelessSessionEJBHome;
import com.dorbevel.server.ejb.StatelessSessionEJBObject;
import com.dorbevel.server.rmi.OrionRemoteException;

import java.rmi.RemoteException;
import java.util.Collection;

import javax.transaction.RollbackException;

public class PlaceManager_StatelessSessionBeanWrapper7 extends StatelessSessionEJBObject implements PlaceManager
{
  /**
   * Not assigned by the business methods; each call keeps its borrowed bean in a local variable.
   */
  PlaceManagerBean object;

  public PlaceManager_StatelessSessionBeanWrapper7(StatelessSessionEJBHome home) { super(home);  }

  /**
   * Null until the first permission check by any business method here or by the home's create();
   * afterwards every wrapper instance reuses the same resolved set.
   */
  static RuntimeSecurityRole __ROLE86;
  public Place createPlace(java.lang.String symbolicName, java.lang.String streetAddress, java.lang.String zipCode, java.lang.String description) throws RemoteException
  {
    java.lang.Exception e = null;
    Place returnValue = null;
    ThreadState state = ThreadState.getCurrentState();

    if(__ROLE86 == null)
    {
      __ROLE86 = super.home.getCallers(new String[] {"<<default>>"});
    }

    // The call is refused unless the role set grants everyone or implies the current thread's
    // user; the message names that user.
    if(!__ROLE86.impliesAll() && !__ROLE86.impliesUser(state.getUser(), null))
    {
      throw new OrionRemoteException(
        new StringBuffer()
          .append(state.getUser().getName())
          .append(" is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).")
          .toString());
    }

    ApplicationServerTransaction tx = null;
    ApplicationServerTransactionSynchronization ll = null;
    ContextContainer oldContainer = state.contextContainer;
    // Business code runs with the home as the thread's container; the previous value is kept so
    // the outer finally can put it back whatever happens.
    state.contextContainer = super.home;

    StatelessSessionContext context = null;
    try
    {
      tx = state.transaction;
      if(state.transaction != null)
      {
        try
        {
          // The active transaction is cast to the synchronization type and this wrapper is
          // enlisted and recorded on the inherited field. A RollbackException from registerBean
          // skips the assignment, and the call still goes on to the bean.
          ll = (ApplicationServerTransactionSynchronization)state.transaction;
          ll.registerBean(this);
          ((AbstractEJBObject)this).transaction = state.transaction;
        }
        catch(RollbackException ex)
        {
        }
      }
      // The context comes from the home, and its object field holds the bean instance that serves
      // this one call.
      context = (StatelessSessionContext)((StatelessSessionEJBHome)super.home).getContextInstance();
      PlaceManagerBean object = (PlaceManagerBean)context.object;
      try
      {
        returnValue = (Place)object.createPlace(
          (java.lang.String)symbolicName,
          (java.lang.String)streetAddress,
          (java.lang.String)zipCode,
          (java.lang.String)description);
      }
      catch(Throwable f)
      {
        // Any Throwable from the bean lands here. The open transaction, if there is one, is marked
        // rollback-only with the failure's text, and the failure is logged.
        if(state.transaction != null)
          setRollbackOnly(state.transaction, f.toString(), f);
        ((AbstractEJBHome)super.home).log(f);
        // The caller-facing exception is derived by EJBUtils, which is told whether a transaction
        // was active; it is stored and thrown only after cleanup.
        e = EJBUtils.getUserException(f, state.transaction != null);
        try
        {
          // A bean that threw is not reused: ejbRemove is attempted, any error from it is only
          // logged, and the finally clears the context's bean reference before the context goes
          // back.
          context.object.ejbRemove();
        }
        catch(Throwable g)
        {
          ((AbstractEJBHome)context.home).log("Error in ejbRemove", g);
        }
        finally
        {
          context.object = null;
        }
      }
    }
    finally
    {
      // Restored before the context is released and before any exception is rethrown, so the
      // caller never sees the home left as its container.
      state.contextContainer = oldContainer;
    }

    // Runs on both the success path and the caught-failure path; on failure the released context
    // no longer carries a bean.
    if(context != null)
      context.home.releaseContextInstance(context);    

    // Only RemoteException is declared, so the translated exception must be remote, unchecked or
    // an Error; the final cast relies on that, and any other checked type would fail there with
    // ClassCastException.
    if(e != null)
    {
      if(e instanceof java.rmi.RemoteException)
        throw (java.rmi.RemoteException)e;
      else
      if(e instanceof java.lang.RuntimeException)
        throw (java.lang.RuntimeException)e;
      else
        throw (java.lang.Error)(Object)e;
    }
    // Reached only when no failure was recorded, so this is exactly what the bean returned, with
    // no copying.
    return returnValue;
  }
  /**
   * Same permission, transaction, borrow and cleanup sequence as createPlace, with a single lookup
   * argument passed through.
   */
  public Place getPlace(java.lang.String symbolicName) throws RemoteException
  {
    java.lang.Exception e = null;
    Place returnValue = null;
    ThreadState state = ThreadState.getCurrentState();

    if(__ROLE86 == null)
    {
      __ROLE86 = super.home.getCallers(new String[] {"<<default>>"});
    }

    if(!__ROLE86.impliesAll() && !__ROLE86.impliesUser(state.getUser(), null))
    {
      throw new OrionRemoteException(
        new StringBuffer()
          .append(state.getUser().getName())
          .append(" is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).")
          .toString());
    }

    ApplicationServerTransaction tx = null;
    ApplicationServerTransactionSynchronization ll = null;
    ContextContainer oldContainer = state.contextContainer;
    state.contextContainer = super.home;

    StatelessSessionContext context = null;
    try
    {
      tx = state.transaction;
      if(state.transaction != null)
      {
        try
        {
          ll = (ApplicationServerTransactionSynchronization)state.transaction;
          // Enlists this wrapper in the caller's transaction so it is tracked for the rest of that
          // transaction.
          ll.registerBean(this);
          ((AbstractEJBObject)this).transaction = state.transaction;
        }
        catch(RollbackException ex)
        {
        }
      }
      context = (StatelessSessionContext)((StatelessSessionEJBHome)super.home).getContextInstance();
      PlaceManagerBean object = (PlaceManagerBean)context.object;
      try
      {
        // A bean failure is caught below and its bean is discarded, so a failed lookup never
        // leaves a half-used instance in the released context.
        returnValue = (Place)object.getPlace(
          (java.lang.String)symbolicName);
      }
      catch(Throwable f)
      {
        if(state.transaction != null)
          setRollbackOnly(state.transaction, f.toString(), f);
        ((AbstractEJBHome)super.home).log(f);
        e = EJBUtils.getUserException(f, state.transaction != null);
        try
        {
          context.object.ejbRemove();
        }
        catch(Throwable g)
        {
          ((AbstractEJBHome)context.home).log("Error in ejbRemove", g);
        }
        finally
        {
          context.object = null;
        }
      }
    }
    finally
    {
      // Put back before the context release and the rethrow, matching createPlace.
      state.contextContainer = oldContainer;
    }

    if(context != null)
      context.home.releaseContextInstance(context);    

    if(e != null)
    {
      if(e instanceof java.rmi.RemoteException)
        throw (java.rmi.RemoteException)e;
      else
      if(e instanceof java.lang.RuntimeException)
        throw (java.lang.RuntimeException)e;
      else
        throw (java.lang.Error)(Object)e;
    }
    return returnValue;
  }
  /**
   * Follows the createPlace sequence, then may pass the collection through EJBUtils.cloneObject
   * before returning it.
   */
  public Collection getPlaces(java.lang.String description) throws RemoteException
  {
    java.lang.Exception e = null;
    Collection returnValue = null;
    ThreadState state = ThreadState.getCurrentState();

    if(__ROLE86 == null)
    {
      __ROLE86 = super.home.getCallers(new String[] {"<<default>>"});
    }

    if(!__ROLE86.impliesAll() && !__ROLE86.impliesUser(state.getUser(), null))
    {
      throw new OrionRemoteException(
        new StringBuffer()
          .append(state.getUser().getName())
          .append(" is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).")
          .toString());
    }

    ApplicationServerTransaction tx = null;
    ApplicationServerTransactionSynchronization ll = null;
    ContextContainer oldContainer = state.contextContainer;
    state.contextContainer = super.home;

    StatelessSessionContext context = null;
    try
    {
      tx = state.transaction;
      if(state.transaction != null)
      {
        try
        {
          ll = (ApplicationServerTransactionSynchronization)state.transaction;
          ll.registerBean(this);
          ((AbstractEJBObject)this).transaction = state.transaction;
        }
        catch(RollbackException ex)
        {
        }
      }
      context = (StatelessSessionContext)((StatelessSessionEJBHome)super.home).getContextInstance();
      PlaceManagerBean object = (PlaceManagerBean)context.object;
      try
      {
        // The bean's collection is held locally; it reaches the caller only after the cleanup,
        // rethrow and clone steps below.
        returnValue = (Collection)object.getPlaces(
          (java.lang.String)description);
      }
      catch(Throwable f)
      {
        if(state.transaction != null)
          setRollbackOnly(state.transaction, f.toString(), f);
        ((AbstractEJBHome)super.home).log(f);
        e = EJBUtils.getUserException(f, state.transaction != null);
        try
        {
          context.object.ejbRemove();
        }
        catch(Throwable g)
        {
          ((AbstractEJBHome)context.home).log("Error in ejbRemove", g);
        }
        finally
        {
          // Clearing the bean reference keeps the failed instance out of later calls that borrow
          // this context.
          context.object = null;
        }
      }
    }
    finally
    {
      state.contextContainer = oldContainer;
    }

    if(context != null)
      context.home.releaseContextInstance(context);    

    if(e != null)
    {
      if(e instanceof java.rmi.RemoteException)
        throw (java.rmi.RemoteException)e;
      else
      if(e instanceof java.lang.RuntimeException)
        throw (java.lang.RuntimeException)e;
      else
        throw (java.lang.Error)(Object)e;
    }


    // At this point the container has been restored to the caller's own. A non-null value means
    // the caller was itself running under a container, and the result then goes through
    // cloneObject with this home. A null collection stays null, and callers with no container get
    // the bean's collection directly.
    if(state.contextContainer != null)
    {
      returnValue = (returnValue == null ? null : (Collection)EJBUtils.cloneObject(returnValue, super.home));
    }
    return returnValue;
  }
  /**
   * Void variant of the same sequence; success returns nothing, and failures surface only through
   * the rethrow at the end.
   */
  public void removePlace(java.lang.String symbolicName) throws RemoteException
  {
    java.lang.Exception e = null;
    ThreadState state = ThreadState.getCurrentState();

    if(__ROLE86 == null)
    {
      __ROLE86 = super.home.getCallers(new String[] {"<<default>>"});
    }

    if(!__ROLE86.impliesAll() && !__ROLE86.impliesUser(state.getUser(), null))
    {
      throw new OrionRemoteException(
        new StringBuffer()
          .append(state.getUser().getName())
          .append(" is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).")
          .toString());
    }

    ApplicationServerTransaction tx = null;
    ApplicationServerTransactionSynchronization ll = null;
    ContextContainer oldContainer = state.contextContainer;
    state.contextContainer = super.home;

    StatelessSessionContext context = null;
    try
    {
      tx = state.transaction;
      if(state.transaction != null)
      {
        try
        {
          ll = (ApplicationServerTransactionSynchronization)state.transaction;
          // Enlistment in the open transaction comes before the bean is borrowed, as in the other
          // methods.
          ll.registerBean(this);
          ((AbstractEJBObject)this).transaction = state.transaction;
        }
        catch(RollbackException ex)
        {
        }
      }
      context = (StatelessSessionContext)((StatelessSessionEJBHome)super.home).getContextInstance();
      PlaceManagerBean object = (PlaceManagerBean)context.object;
      try
      {
        // No result is kept. Success is signalled by reaching the end of the method without a
        // recorded exception.
        object.removePlace(
          (java.lang.String)symbolicName);
      }
      catch(Throwable f)
      {
        if(state.transaction != null)
          setRollbackOnly(state.transaction, f.toString(), f);
        ((AbstractEJBHome)super.home).log(f);
        e = EJBUtils.getUserException(f, state.transaction != null);
        try
        {
          context.object.ejbRemove();
        }
        catch(Throwable g)
        {
          ((AbstractEJBHome)context.home).log("Error in ejbRemove", g);
        }
        finally
        {
          // The discarded bean is detached here whether or not its ejbRemove succeeded.
          context.object = null;
        }
      }
    }
    finally
    {
      state.contextContainer = oldContainer;
    }

    if(context != null)
      context.home.releaseContextInstance(context);    

    // Rethrown after the context is released; the cast order is the same as in the other methods.
    if(e != null)
    {
      if(e instanceof java.rmi.RemoteException)
        throw (java.rmi.RemoteException)e;
      else
      if(e instanceof java.lang.RuntimeException)
        throw (java.lang.RuntimeException)e;
      else
        throw (java.lang.Error)(Object)e;
    }
  }
}
