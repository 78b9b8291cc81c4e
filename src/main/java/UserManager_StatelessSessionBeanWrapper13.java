import ants.move.ejb.User;
import ants.move.ejb.UserManager;
import ants.move.ejb.UserManagerBean;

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

/**
 * Remote object for the UserManager stateless session bean. Each method checks the caller's role
 * and joins the caller's transaction if there is one. It then borrows a bean instance from the
 * home's pool, calls the bean and returns the instance to the pool.
 */
public class UserManager_StatelessSessionBeanWrapper13 extends StatelessSessionEJBObject implements UserManager
{

  // Caller role shared by all methods, resolved lazily
  static RuntimeSecurityRole __ROLE103;

  /**
   * The bean instance the current call is delegated to
   */
  UserManagerBean object;
  
  /**
   * Constructor for the class
   */
  public UserManager_StatelessSessionBeanWrapper13(StatelessSessionEJBHome home) { super(home); }

  // Implementation of the remote methods
  public User createUser(java.lang.String  p0, java.lang.String  p1, java.lang.String  p2) throws RemoteException {
      // Acquire the thread state
      ThreadState ts = ThreadState.getCurrentState();

      // check caller permission for this method call
      if (__ROLE103 == null)
        __ROLE103 = ((AbstractEJBHome) this.home).getCallers( new String[] {"<<default>>"});
      // The caller role is resolved on the first call and cached in a static field. All methods
      // and all instances of this class share it. The caller is refused before any context switch
      // or pool access, so a refused call changes no state.
      if (!__ROLE103.impliesAll() && !__ROLE103.impliesUser( ts.getUser(), null))
        throw new OrionRemoteException(ts.getUser().getName()+" is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).");

    // First, a few local variable declarations
    StatelessSessionContext context = null;
    // This holds the exception to rethrow once cleanup is done. It stays null on success.
    Exception throwable = null;
    User result = null;
    Object ejbImplHome = null;

    // Change the current context of the thread
    ContextContainer oldCtx = ts.contextContainer;
    // The home is the thread's context container for the duration of the call. The finally block
    // below puts back the previous container even when pool acquisition or the bean throws.
    ts.contextContainer = this.home;
    try {
      ApplicationServerTransaction topTx = ts.transaction;
      try {
        // Only a call that arrives inside a transaction registers this object with it. A
        // transaction already marked for rollback raises RollbackException, which is ignored, so
        // the call still goes to the bean.
        if (ts.transaction != null)
        {
           ((ApplicationServerTransactionSynchronization) ts.transaction).registerBean(this);
           // This keeps the caller's transaction on this object, so later container work can find
           // it.
           super.transaction = ts.transaction;
        }
      }
      catch (RollbackException e) {
        // already marked for rollback...
      }
      // Get an instance from the bean's pool
      context = (StatelessSessionContext) this.home.getContextInstance();
      // The field is set again on every call. It refers to the pooled instance taken for the
      // current call only.
      this.object = (UserManagerBean) context.object;
      // Make the actual method call on the EJB object
      try {
        // Every Throwable is caught, including Errors, so the cleanup and context release below
        // always run.
        result = ((UserManagerBean) context.object).createUser(p0, p1, p2);
      } catch (Throwable th) {
          // If something went wrong, we set the rollback flag for the transaction
          if (ts.transaction != null)
          {
            ((AbstractEJBObject)this).setRollbackOnly(ts.transaction, th.toString(), th);
          }
          ((AbstractEJBHome)this.home).log(th);
          // The conversion is told whether a transaction was active, because that decides the form
          // of the exception the caller receives.
          throwable = EJBUtils.getUserException(th, ts.transaction != null);
        try
        {
          // A bean that threw is discarded. It gets ejbRemove and its context loses the instance,
          // so the failed instance is never handed out again.
          context.object.ejbRemove();
        }
        catch (Throwable th2)
        {
          ((AbstractEJBHome)context.home).log("Error in ejbRemove", th2);
        }
	finally
        {
          // This runs even when ejbRemove itself throws. That failure is only logged, so the
          // original exception is the one the caller sees.
          context.object = null;
        }
      }
    } finally {
      // Restore the previous context of the thread
      ts.contextContainer = oldCtx;

    }
    // Release the EJB context
    if (context != null)
    context.home.releaseContextInstance(context);
    // rethrow an exception if any
    if (throwable != null) {
      // Exceptions are rethrown only after the thread context is restored and the pooled context
      // is released, so the pool gets its context back on every path. RemoteException is tested
      // first because it is the checked type this method declares.
      if (throwable instanceof RemoteException)
         throw (RemoteException)throwable;
      if (throwable instanceof RuntimeException)
         throw (RuntimeException)throwable;
      throw (Error)(Object)throwable;
    }
    // The bean's User is returned as is, with no clone.
    return result;
  }

  /**
   * Same call sequence as createUser: role check, context switch, transaction registration, pooled
   * call, cleanup.
   */
  public User getUser(java.lang.String  p0) throws RemoteException {
      // Acquire the thread state
      ThreadState ts = ThreadState.getCurrentState();

      // check caller permission for this method call
      if (__ROLE103 == null)
        __ROLE103 = ((AbstractEJBHome) this.home).getCallers( new String[] {"<<default>>"});
      if (!__ROLE103.impliesAll() && !__ROLE103.impliesUser( ts.getUser(), null))
        throw new OrionRemoteException(ts.getUser().getName()+" is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).");

    // First, a few local variable declarations
    StatelessSessionContext context = null;
    Exception throwable = null;
    User result = null;
    Object ejbImplHome = null;

    // Change the current context of the thread
    ContextContainer oldCtx = ts.contextContainer;
    ts.contextContainer = this.home;
    try {
      ApplicationServerTransaction topTx = ts.transaction;
      try {
        if (ts.transaction != null)
        {
           ((ApplicationServerTransactionSynchronization) ts.transaction).registerBean(this);
           super.transaction = ts.transaction;
        }
      }
      catch (RollbackException e) {
        // already marked for rollback...
      }
      // Get an instance from the bean's pool
      context = (StatelessSessionContext) this.home.getContextInstance();
      this.object = (UserManagerBean) context.object;
      // Make the actual method call on the EJB object
      try {
        result = ((UserManagerBean) context.object).getUser(p0);
      } catch (Throwable th) {
          // If something went wrong, we set the rollback flag for the transaction
          if (ts.transaction != null)
          {
            ((AbstractEJBObject)this).setRollbackOnly(ts.transaction, th.toString(), th);
          }
          ((AbstractEJBHome)this.home).log(th);
          throwable = EJBUtils.getUserException(th, ts.transaction != null);
        try
        {
          context.object.ejbRemove();
        }
        catch (Throwable th2)
        {
          ((AbstractEJBHome)context.home).log("Error in ejbRemove", th2);
        }
	finally
        {
          context.object = null;
        }
      }
    } finally {
      // Restore the previous context of the thread
      ts.contextContainer = oldCtx;

    }
    // Release the EJB context
    if (context != null)
    context.home.releaseContextInstance(context);
    // rethrow an exception if any
    if (throwable != null) {
      if (throwable instanceof RemoteException)
         throw (RemoteException)throwable;
      if (throwable instanceof RuntimeException)
         throw (RuntimeException)throwable;
      throw (Error)(Object)throwable;
    }
    return result;
  }

  /**
   * Same call sequence as createUser. The result may also be cloned before it is returned.
   */
  public java.util.Collection getUsers() throws RemoteException {
      // Acquire the thread state
      ThreadState ts = ThreadState.getCurrentState();

      // check caller permission for this method call
      if (__ROLE103 == null)
        __ROLE103 = ((AbstractEJBHome) this.home).getCallers( new String[] {"<<default>>"});
      if (!__ROLE103.impliesAll() && !__ROLE103.impliesUser( ts.getUser(), null))
        throw new OrionRemoteException(ts.getUser().getName()+" is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).");

    // First, a few local variable declarations
    StatelessSessionContext context = null;
    Exception throwable = null;
    java.util.Collection result = null;
    Object ejbImplHome = null;

    // Change the current context of the thread
    ContextContainer oldCtx = ts.contextContainer;
    ts.contextContainer = this.home;
    try {
      ApplicationServerTransaction topTx = ts.transaction;
      try {
        if (ts.transaction != null)
        {
           ((ApplicationServerTransactionSynchronization) ts.transaction).registerBean(this);
           super.transaction = ts.transaction;
        }
      }
      catch (RollbackException e) {
        // already marked for rollback...
      }
      // Get an instance from the bean's pool
      context = (StatelessSessionContext) this.home.getContextInstance();
      this.object = (UserManagerBean) context.object;
      // Make the actual method call on the EJB object
      try {
        result = ((UserManagerBean) context.object).getUsers();
      } catch (Throwable th) {
          // If something went wrong, we set the rollback flag for the transaction
          if (ts.transaction != null)
          {
            ((AbstractEJBObject)this).setRollbackOnly(ts.transaction, th.toString(), th);
          }
          ((AbstractEJBHome)this.home).log(th);
          throwable = EJBUtils.getUserException(th, ts.transaction != null);
        try
        {
          context.object.ejbRemove();
        }
        catch (Throwable th2)
        {
          ((AbstractEJBHome)context.home).log("Error in ejbRemove", th2);
        }
	finally
        {
          context.object = null;
        }
      }
    } finally {
      // Restore the previous context of the thread
      ts.contextContainer = oldCtx;

    }
    // Release the EJB context
    if (context != null)
    context.home.releaseContextInstance(context);
    // rethrow an exception if any
    if (throwable != null) {
      if (throwable instanceof RemoteException)
         throw (RemoteException)throwable;
      if (throwable instanceof RuntimeException)
         throw (RuntimeException)throwable;
      throw (Error)(Object)throwable;
    }
    // Clone the return value when the caller runs inside a container context
    if (ts.contextContainer != null)
    {
      // The caller's context was restored above, so a non-null container here means the caller
      // runs inside the server. In that case it gets a clone of the collection, made through this
      // home, rather than the instance the bean returned. A null result passes through without
      // cloning. This is the only method here that clones its result.
      result = (result == null) ? null : (Collection) EJBUtils.cloneObject(result,this.home);
    }
    return result;
  }

  /**
   * Same call sequence as createUser. There is no result to return.
   */
  public void removeUser(java.lang.String  p0) throws RemoteException {
      // Acquire the thread state
      ThreadState ts = ThreadState.getCurrentState();

      // check caller permission for this method call
      if (__ROLE103 == null)
        __ROLE103 = ((AbstractEJBHome) this.home).getCallers( new String[] {"<<default>>"});
      if (!__ROLE103.impliesAll() && !__ROLE103.impliesUser( ts.getUser(), null))
        throw new OrionRemoteException(ts.getUser().getName()+" is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).");

    // First, a few local variable declarations
    StatelessSessionContext context = null;
    Exception throwable = null;
    Object ejbImplHome = null;

    // Change the current context of the thread
    ContextContainer oldCtx = ts.contextContainer;
    ts.contextContainer = this.home;
    try {
      ApplicationServerTransaction topTx = ts.transaction;
      try {
        if (ts.transaction != null)
        {
           ((ApplicationServerTransactionSynchronization) ts.transaction).registerBean(this);
           super.transaction = ts.transaction;
        }
      }
      catch (RollbackException e) {
        // already marked for rollback...
      }
      // Get an instance from the bean's pool
      context = (StatelessSessionContext) this.home.getContextInstance();
      this.object = (UserManagerBean) context.object;
      // Make the actual method call on the EJB object
      try {
        ((UserManagerBean) context.object).removeUser(p0);
      } catch (Throwable th) {
          // If something went wrong, we set the rollback flag for the transaction
          if (ts.transaction != null)
          {
            ((AbstractEJBObject)this).setRollbackOnly(ts.transaction, th.toString(), th);
          }
          ((AbstractEJBHome)this.home).log(th);
          throwable = EJBUtils.getUserException(th, ts.transaction != null);
        try
        {
          context.object.ejbRemove();
        }
        catch (Throwable th2)
        {
          ((AbstractEJBHome)context.home).log("Error in ejbRemove", th2);
        }
	finally
        {
          context.object = null;
        }
      }
    } finally {
      // Restore the previous context of the thread
      ts.contextContainer = oldCtx;

    }
    // Release the EJB context
    if (context != null)
    context.home.releaseContextInstance(context);
    // rethrow an exception if any
    if (throwable != null) {
      if (throwable instanceof RemoteException)
         throw (RemoteException)throwable;
      if (throwable instanceof RuntimeException)
         throw (RuntimeException)throwable;
      throw (Error)(Object)throwable;
    }
  }

}
