/*
 * Wraps one WorldBean entity instance so that each remote World call runs inside the server's call
 * protocol. Each business method checks the caller against a role that is looked up once and
 * cached, brackets the work with startCall/endCall, and points the thread's context container at
 * the home. It then enlists in any current transaction and delegates to the bean, recording
 * failures for rethrow once cleanup is done. A wrapper with no bean attached either reactivates
 * itself through the home or follows its trail chain to the wrapper registered for the same
 * primary key and forwards the call there. Outside a transaction, state may be stored right after
 * the call, and connections are committed after every delegated call.
 */
import ants.move.ejb.World;
import ants.move.ejb.WorldBean;

import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.ApplicationServerTransactionSynchronization;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.RuntimeSecurityRole;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.ejb.AbstractEJBHome;
import com.dorbevel.server.ejb.AbstractEJBObject;
import com.dorbevel.server.ejb.EJBUtils;
import com.dorbevel.server.ejb.EntityEJBObject;
import com.dorbevel.server.ejb.DorbevelEntityContext;
import com.dorbevel.server.rmi.OrionRemoteException;

import java.io.IOException;
import java.rmi.RemoteException;
import java.sql.SQLException;

import javax.ejb.EJBObject;
import javax.ejb.EntityBean;
import javax.ejb.FinderException;
import javax.ejb.NoSuchEntityException;
import javax.ejb.RemoveException;
import javax.transaction.RollbackException;

public class World_EntityBeanWrapper0 extends EntityEJBObject
  implements World
{
  /**
   * Bean instance that calls are delegated to; null means no bean is attached, so business methods
   * first reactivate or forward through trail.
   */
  WorldBean object;
  /**
   * Returned by getPrimaryKey and used in reActivate as the key into the home's instances map.
   */
  String primaryKey;
  /**
   * Another wrapper for the same entity that this one forwards calls to; it can itself have a
   * trail, so forwarding walks the chain to its last link.
   */
  World_EntityBeanWrapper0 trail;
  /**
   * Static, so one cached role is shared by all instances of this class; it is filled on the first
   * guarded call and reused afterwards.
   */
  static RuntimeSecurityRole role;

  /**
   * Stores the context; with attach set it also links the context back to this wrapper and takes
   * the context's bean, otherwise object stays null and the first business call goes through
   * reActivate.
   */
  public World_EntityBeanWrapper0(DorbevelEntityContext context, boolean attach)
  {
    super.context = context;

    if (attach)
    {
      context.wrapper = this;
      this.object = ((WorldBean)context.object);
    }
  }

  public String getDescription() throws RemoteException {
    ThreadState currentState = ThreadState.getCurrentState();
    // The role is looked up only while the cache is empty; later calls on any instance reuse it.
    if (role == null)
      role = ((AbstractEJBHome)super.context.home).getCallers(new String[] { "<<default>>" });
    // Access passes if the role implies everyone or implies the current user; the check sits
    // before startCall, so a rejected caller never needs a matching endCall.
    if ((!(role.impliesAll())) && (!(role.impliesUser(currentState.getUser(), null)))) {
      throw new OrionRemoteException(currentState.getUser().getName() + " is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).");
    }
    try
    {
      // Failures are held here rather than thrown, so the finally block can restore the context
      // container and call endCall before the error leaves the method.
      Throwable error = null;
      String result = null;
      // The returned flag is passed back to endCall and also decides below whether state is stored
      // right away.
      boolean startCall = super.startCall(currentState, 90000L, false);
      ContextContainer contextContainer = currentState.contextContainer;
      // The home becomes the thread's context container for the call, and the previous value is
      // restored in finally even when the call is forwarded or fails.
      currentState.contextContainer = super.context.home; try { if (this.object == null) {
          if (trail == null) {
            // Reactivation leaves either a bean attached to this wrapper or a trail pointing at
            // the wrapper that holds the entity.
            reActivate();
          }
          // delegate to the wrapper that currently holds this entity
          if (trail != null) {
            // The loop moves this wrapper's own trail field forward, so the chain gets shorter:
            // with A.trail = B and B.trail = C, A.trail becomes C and later calls go straight to
            // C.
            while (trail.trail != null)
              trail = trail.trail;
            // The forwarded call runs the whole protocol on the target wrapper; the return still
            // passes through this method's finally block.
            return trail.getDescription();
          }
        }
        ApplicationServerTransaction transaction = currentState.transaction; try {
          // When a transaction is active, the wrapper registers with its synchronization and
          // records the transaction on itself; a RollbackException from this step is swallowed and
          // the call goes on.
          if (currentState.transaction != null) {
            ((ApplicationServerTransactionSynchronization)currentState.transaction).registerBean(this);
            ((AbstractEJBObject)this).transaction = currentState.transaction; }  } catch (RollbackException rollbackException) {
        }
        // A local reference is taken so the call uses the bean attached at this point.
        WorldBean bean = this.object;
        try {
          result = bean.getDescription();
        } catch (Throwable thrown) {
          if (currentState.transaction != null)
          {
            super.setRollbackOnly(currentState.transaction, thrown.toString(), thrown);
          }

          ((AbstractEJBHome)super.context.home).log(thrown);

          error = EJBUtils.getUserException(thrown, currentState.transaction != null);
        }

        // With no transaction and a false startCall result, state is stored at once through
        // ejbStore, since no transaction will store it later.
        if ((currentState.transaction == null) && (!(startCall))) {
          saveState(null);
        }
        try
        {
          // Runs whether or not the bean call failed; a SQLException here replaces any earlier
          // error with a remote exception that wraps it.
          currentState.commitConnections(true);
        } catch (SQLException sqlException) {
          ((AbstractEJBHome)super.context.home).log("Database error", sqlException);

          error = new OrionRemoteException("Database error: " + sqlException, sqlException); }
      }
      finally { currentState.contextContainer = contextContainer;
        super.endCall(startCall);
      }
      // The held error is rethrown by type: RemoteException and RuntimeException keep their own
      // type, and anything else is cast to Error.
      if (error != null) {
        if (error instanceof RemoteException) {
          throw ((RemoteException)error);
        }if (error instanceof RuntimeException) {
          throw ((RuntimeException)error);
        }throw ((Error)error);
      }
      return result;
    } catch (Throwable thrown) {
      // Every throwable from the body, including the access failure's remote exception, leaves
      // through rethrow unchanged and without wrapping.
      throw rethrow(thrown);
    }
  }

  /**
   * Gives the attached bean, or null while none is attached.
   */
  public EntityBean getEntityBean()
  {
    return this.object;
  }

  /**
   * Same protocol as getDescription, delegating to the bean's getId.
   */
  public String getId() throws RemoteException {
    ThreadState currentState = ThreadState.getCurrentState();
    if (role == null)
      role = ((AbstractEJBHome)super.context.home).getCallers(new String[] { "<<default>>" });
    if ((!(role.impliesAll())) && (!(role.impliesUser(currentState.getUser(), null)))) {
      throw new OrionRemoteException(currentState.getUser().getName() + " is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).");
    }
    try
    {
      Throwable error = null;
      String result = null;
      boolean startCall = super.startCall(currentState, 90000L, false);
      ContextContainer contextContainer = currentState.contextContainer;
      currentState.contextContainer = super.context.home; try { if (this.object == null) {
          if (trail == null) {
            reActivate();
          }
          if (trail != null) {
            while (trail.trail != null)
              trail = trail.trail;
            return trail.getId();
          }
        }
        ApplicationServerTransaction transaction = currentState.transaction; try {
          if (currentState.transaction != null) {
            ((ApplicationServerTransactionSynchronization)currentState.transaction).registerBean(this);
            ((AbstractEJBObject)this).transaction = currentState.transaction; }  } catch (RollbackException rollbackException) {
        }
        WorldBean bean = this.object;
        try {
          result = bean.getId();
        } catch (Throwable thrown) {
          if (currentState.transaction != null)
          {
            super.setRollbackOnly(currentState.transaction, thrown.toString(), thrown);
          }

          ((AbstractEJBHome)super.context.home).log(thrown);

          error = EJBUtils.getUserException(thrown, currentState.transaction != null);
        }

        if ((currentState.transaction == null) && (!(startCall))) {
          saveState(null);
        }
        try
        {
          currentState.commitConnections(true);
        } catch (SQLException sqlException) {
          ((AbstractEJBHome)super.context.home).log("Database error", sqlException);

          error = new OrionRemoteException("Database error: " + sqlException, sqlException); }
      }
      finally { currentState.contextContainer = contextContainer;
        super.endCall(startCall);
      }
      if (error != null) {
        if (error instanceof RemoteException) {
          throw ((RemoteException)error);
        }if (error instanceof RuntimeException) {
          throw ((RuntimeException)error);
        }throw ((Error)error);
      }
      return result;
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  /**
   * Unlike the other getters, a checked Exception from the bean passes through to the caller as it
   * is.
   */
  public String getIndexedProperty(String key, int index) throws Exception, RemoteException
  {
    ThreadState currentState = ThreadState.getCurrentState();
    if (role == null)
      role = ((AbstractEJBHome)super.context.home).getCallers(new String[] { "<<default>>" });
    if ((!(role.impliesAll())) && (!(role.impliesUser(currentState.getUser(), null)))) {
      throw new OrionRemoteException(currentState.getUser().getName() + " is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).");
    }
    try
    {
      Throwable error = null;
      String result = null;
      boolean startCall = super.startCall(currentState, 90000L, false);
      ContextContainer contextContainer = currentState.contextContainer;
      currentState.contextContainer = super.context.home; try { if (this.object == null) {
          if (trail == null) {
            reActivate();
          }
          if (trail != null) {
            while (trail.trail != null)
              trail = trail.trail;
            return trail.getIndexedProperty(key, index);
          }
        }
        ApplicationServerTransaction transaction = currentState.transaction; try {
          if (currentState.transaction != null) {
            ((ApplicationServerTransactionSynchronization)currentState.transaction).registerBean(this);
            ((AbstractEJBObject)this).transaction = currentState.transaction; }  } catch (RollbackException rollbackException) {
        }
        WorldBean bean = this.object;
        try {
          result = bean.getIndexedProperty(key, index);
        } catch (Exception exception) {
          // Exception is caught before Throwable, so any Exception from the bean, runtime ones
          // included, is kept as is without marking the transaction or logging; only other
          // throwables take the rollback path.
          error = exception; } catch (Throwable thrown) {
          if (currentState.transaction != null)
          {
            super.setRollbackOnly(currentState.transaction, thrown.toString(), thrown);
          }

          ((AbstractEJBHome)super.context.home).log(thrown);

          error = EJBUtils.getUserException(thrown, currentState.transaction != null);
        }

        if ((currentState.transaction == null) && (!(startCall))) {
          saveState(null);
        }
        try
        {
          currentState.commitConnections(true);
        } catch (SQLException sqlException) {
          ((AbstractEJBHome)super.context.home).log("Database error", sqlException);

          error = new OrionRemoteException("Database error: " + sqlException, sqlException); }
      }
      finally { currentState.contextContainer = contextContainer;
        super.endCall(startCall);
      }
      if (error != null) {
        // RemoteException and RuntimeException are both Exception subclasses, so this first test
        // rethrows them too; only throwables that are not Exceptions reach the later tests.
        if (error instanceof Exception) {
          throw ((Exception)error);
        }if (error instanceof RemoteException) {
          throw ((RemoteException)error);
        }if (error instanceof RuntimeException) {
          throw ((RuntimeException)error);
        }throw ((Error)error);
      }
      return result;
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  /**
   * Same protocol as getDescription, delegating to the bean's getName.
   */
  public String getName() throws RemoteException {
    ThreadState currentState = ThreadState.getCurrentState();
    if (role == null)
      role = ((AbstractEJBHome)super.context.home).getCallers(new String[] { "<<default>>" });
    if ((!(role.impliesAll())) && (!(role.impliesUser(currentState.getUser(), null)))) {
      throw new OrionRemoteException(currentState.getUser().getName() + " is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).");
    }
    try
    {
      Throwable error = null;
      String result = null;
      boolean startCall = super.startCall(currentState, 90000L, false);
      ContextContainer contextContainer = currentState.contextContainer;
      currentState.contextContainer = super.context.home; try { if (this.object == null) {
          if (trail == null) {
            reActivate();
          }
          if (trail != null) {
            while (trail.trail != null)
              trail = trail.trail;
            return trail.getName();
          }
        }
        ApplicationServerTransaction transaction = currentState.transaction; try {
          if (currentState.transaction != null) {
            ((ApplicationServerTransactionSynchronization)currentState.transaction).registerBean(this);
            ((AbstractEJBObject)this).transaction = currentState.transaction; }  } catch (RollbackException rollbackException) {
        }
        WorldBean bean = this.object;
        try {
          result = bean.getName();
        } catch (Throwable thrown) {
          if (currentState.transaction != null)
          {
            super.setRollbackOnly(currentState.transaction, thrown.toString(), thrown);
          }

          ((AbstractEJBHome)super.context.home).log(thrown);

          error = EJBUtils.getUserException(thrown, currentState.transaction != null);
        }

        if ((currentState.transaction == null) && (!(startCall))) {
          saveState(null);
        }
        try
        {
          currentState.commitConnections(true);
        } catch (SQLException sqlException) {
          ((AbstractEJBHome)super.context.home).log("Database error", sqlException);

          error = new OrionRemoteException("Database error: " + sqlException, sqlException); }
      }
      finally { currentState.contextContainer = contextContainer;
        super.endCall(startCall);
      }
      if (error != null) {
        if (error instanceof RemoteException) {
          throw ((RemoteException)error);
        }if (error instanceof RuntimeException) {
          throw ((RuntimeException)error);
        }throw ((Error)error);
      }
      return result;
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  /**
   * Reads the stored field directly, with no access check and no bean needed.
   */
  public Object getPrimaryKey()
  {
    return this.primaryKey;
  }

  /**
   * Follows the getIndexedProperty pattern, so checked exceptions from the bean's getProperty
   * reach the caller unchanged.
   */
  public String getProperty(String key) throws Exception, RemoteException
  {
    ThreadState currentState = ThreadState.getCurrentState();
    if (role == null)
      role = ((AbstractEJBHome)super.context.home).getCallers(new String[] { "<<default>>" });
    if ((!(role.impliesAll())) && (!(role.impliesUser(currentState.getUser(), null)))) {
      throw new OrionRemoteException(currentState.getUser().getName() + " is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).");
    }
    try
    {
      Throwable error = null;
      String result = null;
      boolean startCall = super.startCall(currentState, 90000L, false);
      ContextContainer contextContainer = currentState.contextContainer;
      currentState.contextContainer = super.context.home; try { if (this.object == null) {
          if (trail == null) {
            reActivate();
          }
          if (trail != null) {
            while (trail.trail != null)
              trail = trail.trail;
            return trail.getProperty(key);
          }
        }
        ApplicationServerTransaction transaction = currentState.transaction; try {
          if (currentState.transaction != null) {
            ((ApplicationServerTransactionSynchronization)currentState.transaction).registerBean(this);
            ((AbstractEJBObject)this).transaction = currentState.transaction; }  } catch (RollbackException rollbackException) {
        }
        WorldBean bean = this.object;
        try {
          result = bean.getProperty(key);
        } catch (Exception exception) {
          // As in getIndexedProperty, an Exception skips setRollbackOnly and logging and is
          // rethrown as it is.
          error = exception; } catch (Throwable thrown) {
          if (currentState.transaction != null)
          {
            super.setRollbackOnly(currentState.transaction, thrown.toString(), thrown);
          }

          ((AbstractEJBHome)super.context.home).log(thrown);

          error = EJBUtils.getUserException(thrown, currentState.transaction != null);
        }

        if ((currentState.transaction == null) && (!(startCall))) {
          saveState(null);
        }
        try
        {
          currentState.commitConnections(true);
        } catch (SQLException sqlException) {
          ((AbstractEJBHome)super.context.home).log("Database error", sqlException);

          error = new OrionRemoteException("Database error: " + sqlException, sqlException); }
      }
      finally { currentState.contextContainer = contextContainer;
        super.endCall(startCall);
      }
      if (error != null) {
        if (error instanceof Exception) {
          throw ((Exception)error);
        }if (error instanceof RemoteException) {
          throw ((RemoteException)error);
        }if (error instanceof RuntimeException) {
          throw ((RuntimeException)error);
        }throw ((Error)error);
      }
      return result;
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  /**
   * Same protocol as getDescription, delegating to the bean's getType.
   */
  public String getType() throws RemoteException {
    ThreadState currentState = ThreadState.getCurrentState();
    if (role == null)
      role = ((AbstractEJBHome)super.context.home).getCallers(new String[] { "<<default>>" });
    if ((!(role.impliesAll())) && (!(role.impliesUser(currentState.getUser(), null)))) {
      throw new OrionRemoteException(currentState.getUser().getName() + " is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).");
    }
    try
    {
      Throwable error = null;
      String result = null;
      boolean startCall = super.startCall(currentState, 90000L, false);
      ContextContainer contextContainer = currentState.contextContainer;
      currentState.contextContainer = super.context.home; try { if (this.object == null) {
          if (trail == null) {
            reActivate();
          }
          if (trail != null) {
            while (trail.trail != null)
              trail = trail.trail;
            return trail.getType();
          }
        }
        ApplicationServerTransaction transaction = currentState.transaction; try {
          if (currentState.transaction != null) {
            ((ApplicationServerTransactionSynchronization)currentState.transaction).registerBean(this);
            ((AbstractEJBObject)this).transaction = currentState.transaction; }  } catch (RollbackException rollbackException) {
        }
        WorldBean bean = this.object;
        try {
          result = bean.getType();
        } catch (Throwable thrown) {
          if (currentState.transaction != null)
          {
            super.setRollbackOnly(currentState.transaction, thrown.toString(), thrown);
          }

          ((AbstractEJBHome)super.context.home).log(thrown);

          error = EJBUtils.getUserException(thrown, currentState.transaction != null);
        }

        if ((currentState.transaction == null) && (!(startCall))) {
          saveState(null);
        }
        try
        {
          currentState.commitConnections(true);
        } catch (SQLException sqlException) {
          ((AbstractEJBHome)super.context.home).log("Database error", sqlException);

          error = new OrionRemoteException("Database error: " + sqlException, sqlException); }
      }
      finally { currentState.contextContainer = contextContainer;
        super.endCall(startCall);
      }
      if (error != null) {
        if (error instanceof RemoteException) {
          throw ((RemoteException)error);
        }if (error instanceof RuntimeException) {
          throw ((RuntimeException)error);
        }throw ((Error)error);
      }
      return result;
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  public boolean isIdentical(EJBObject other) throws RemoteException
  {
    // Two wrappers are identical only when their classes match and this wrapper's home says the
    // other one's primary key equals this wrapper; a null argument fails with a
    // NullPointerException at getClass.
    return ((this.getClass() == other.getClass()) && (super.context.home.equals(other.getPrimaryKey(), this)));
  }

  public boolean isRecursive()
  {
    // Always reports false for this wrapper.
    return false;
  }

  public void loadState(ApplicationServerTransaction transaction)
    throws SQLException, ClassNotFoundException, IOException
  {
    // Reloads the bean's state through ejbLoad and ignores the transaction argument; a bean must
    // be attached, since object is dereferenced directly.
    this.object.ejbLoad();
  }

  /**
   * Attaches this wrapper to its entity: it either finds another live wrapper for the primary key
   * and sets trail to it, or registers itself and loads a fresh bean instance from the home.
   */
  protected void reActivate() throws RemoteException
  {
    ThreadState currentState = ThreadState.getCurrentState();
    ContextContainer contextContainer = currentState.contextContainer;
    try {
      boolean startCall;
      currentState.contextContainer = super.context.home;
      // Loops until one of the two outcomes holds, so a trail that turns out to be stale is
      // dropped and the lookup runs again.
      while ((this.trail == null) && (this.object == null)) {
        // The instances map is locked while it is checked and updated, so two threads cannot both
        // register a wrapper for the same key in this step.
        synchronized (super.context.home.instances) {
          World_EntityBeanWrapper0 wrapper = (World_EntityBeanWrapper0)super.context.home.instances.get(getPrimaryKey());
          // Another wrapper already registered for the key becomes the trail; if there is none, or
          // the entry is this wrapper, trail is cleared and this wrapper registers itself.
          if ((wrapper != null) && (wrapper != this)) {
            this.trail = wrapper;
          } else {
            this.trail = null;
            super.context.home.addInstance(this);
          }
        }
        if (this.trail != null)
        {
          // Calls startCall with true on the trail before it is checked again; each branch below
          // pairs this with an endCall on the same trail.
          startCall = this.trail.startCall(currentState, 90000L, true);
          synchronized (super.context.home.instances) {
            // The trail is compared with the map entry fetched using the trail itself as the key;
            // if they differ, the trail is dropped and the loop searches again, otherwise it is
            // kept and the loop ends.
            if (this.trail != super.context.home.instances.get(this.trail)) {
              this.trail.endCall(startCall);
              this.trail = null;
            }
            else {
              this.trail.endCall(startCall); } } continue;
        }
        try
        {
          // No other wrapper holds the entity, so the home supplies a context for this thread and
          // this wrapper becomes that context's owner.
          DorbevelEntityContext contextInstance = ((WorldHome_EntityHomeWrapper15)super.context.home).getContextInstance(currentState);

          contextInstance.wrapper = this;
          this.object = ((WorldBean)contextInstance.object);
          // Replacing the context here means later calls to home and to endCall go through the new
          // context.
          super.context = contextInstance;
          ((WorldHome_EntityHomeWrapper15)contextInstance.home).findExistingEntity(this, ThreadState.getCurrentState().transaction);
        } catch (FinderException finderException) {
          // A failed lookup becomes a NoSuchEntityException whose message is the primary key's
          // string form.
          throw new NoSuchEntityException(String.valueOf(getPrimaryKey()));
        } catch (RemoteException remoteException) {
          throw remoteException;
        }
      }
    }
    finally
    {
      // Restores the caller's context container whether reactivation worked or threw.
      currentState.contextContainer = contextContainer;
    }
  }

  /**
   * Removes the entity through the bean's ejbRemove and then detaches this wrapper from its
   * context and from the home's registry; unlike the business methods it neither stores state nor
   * commits connections.
   */
  public void remove() throws RemoteException, RemoveException
  {
    ThreadState currentState = ThreadState.getCurrentState();
    if (role == null)
      role = ((AbstractEJBHome)super.context.home).getCallers(new String[] { "<<default>>" });
    if ((!(role.impliesAll())) && (!(role.impliesUser(currentState.getUser(), null)))) {
      throw new OrionRemoteException(currentState.getUser().getName() + " is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).");
    }
    try
    {
      Exception error = null;
      boolean startCall = super.startCall(currentState, 90000L, false);
      ContextContainer contextContainer = currentState.contextContainer;

      currentState.contextContainer = super.context.home; try { if (this.object == null) {
          if (trail == null) {
            reActivate();
          }
          if (trail != null) {
            while (trail.trail != null)
              trail = trail.trail;
            // Removal goes to the wrapper that holds the entity, and this wrapper returns without
            // detaching itself.
            trail.remove();
            return;
          }
        }
        ApplicationServerTransaction transaction = currentState.transaction; try {
          if (currentState.transaction != null) {
            ((ApplicationServerTransactionSynchronization)currentState.transaction).registerBean(this);
            ((AbstractEJBObject)this).transaction = currentState.transaction; }  } catch (RollbackException rollbackException) {
        }
        try {
          // A failure here is handled like a business-method failure: rollback mark, log and
          // conversion by getUserException.
          this.object.ejbRemove();
        } catch (Throwable thrown) {
          if (currentState.transaction != null)
          {
            super.setRollbackOnly(currentState.transaction, thrown.toString(), thrown);
          }

          ((AbstractEJBHome)super.context.home).log(thrown);

          error = EJBUtils.getUserException(thrown, currentState.transaction != null);
        }

        // If ejbRemove failed, the context is unbound and released, and the wrapper drops its bean
        // and leaves the registry, so a later call reactivates it.
        if (error != null) {
          synchronized (super.context.home.instances) {
            this.context.wrapper = null;
            super.context.home.releaseContextInstance(this.context);
            this.object = null;
            super.context.home.removeInstance(this);
          }
        }
        else {
          // On success the wrapper also unbinds the context, gives the context back to the home
          // while a bean is attached, drops its bean and leaves the instances map, all under the
          // map's lock.
          synchronized (super.context.home.instances) {
            this.context.wrapper = null;
            if ((error == null) && (this.object != null))
              super.context.home.releaseContextInstance(this.context);
            this.object = null;
            super.context.home.removeInstance(this);
          }
        }
      }
      finally
      {
        currentState.contextContainer = contextContainer;
        super.endCall(startCall);
      }
      // RemoveException joins the types rethrown as they are, so a removal refused by the bean
      // reaches the caller with its own type.
      if (error != null) {
        if (error instanceof RemoteException) {
          throw ((RemoteException)error);
        }if (error instanceof RemoveException) {
          throw ((RemoveException)error);
        }if (error instanceof RuntimeException) {
          throw ((RuntimeException)error);
        }throw ((Error)(Object)error);
      }
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  /**
   * Stores the bean's state through ejbStore and then reports the change for the given
   * transaction, which is null when called from a non-transactional business call.
   */
  public void saveState(ApplicationServerTransaction transaction) throws RemoteException {
    // A wrapper with no bean has nothing to store, so the call does nothing.
    if (this.object == null)
      return;
    this.object.ejbStore();
    // Runs only after ejbStore returns, so a store that throws reports no change.
    super.stateChanged(transaction);
  }

  /**
   * Same protocol as getDescription, delegating to the bean's setDescription; a forwarded call
   * returns with no value.
   */
  public void setDescription(String description) throws RemoteException
  {
    ThreadState currentState = ThreadState.getCurrentState();
    if (role == null)
      role = ((AbstractEJBHome)super.context.home).getCallers(new String[] { "<<default>>" });
    if ((!(role.impliesAll())) && (!(role.impliesUser(currentState.getUser(), null)))) {
      throw new OrionRemoteException(currentState.getUser().getName() + " is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).");
    }
    try
    {
      Throwable error = null;
      boolean startCall = super.startCall(currentState, 90000L, false);
      ContextContainer contextContainer = currentState.contextContainer;

      currentState.contextContainer = super.context.home; try { if (this.object == null) {
          if (trail == null) {
            reActivate();
          }
          if (trail != null) {
            while (trail.trail != null)
              trail = trail.trail;
            trail.setDescription(description);
            return;
          }
        }
        ApplicationServerTransaction transaction = currentState.transaction; try {
          if (currentState.transaction != null) {
            ((ApplicationServerTransactionSynchronization)currentState.transaction).registerBean(this);
            ((AbstractEJBObject)this).transaction = currentState.transaction; }  } catch (RollbackException rollbackException) {
        }
        WorldBean bean = this.object;
        try {
          bean.setDescription(description);
        } catch (Throwable thrown) {
          if (currentState.transaction != null)
          {
            super.setRollbackOnly(currentState.transaction, thrown.toString(), thrown);
          }

          ((AbstractEJBHome)super.context.home).log(thrown);

          error = EJBUtils.getUserException(thrown, currentState.transaction != null);
        }

        if ((currentState.transaction == null) && (!(startCall))) {
          saveState(null);
        }
        try
        {
          currentState.commitConnections(true);
        } catch (SQLException sqlException) {
          ((AbstractEJBHome)super.context.home).log("Database error", sqlException);

          error = new OrionRemoteException("Database error: " + sqlException, sqlException); }
      }
      finally { currentState.contextContainer = contextContainer;
        super.endCall(startCall);
      }
      if (error != null) {
        if (error instanceof RemoteException) {
          throw ((RemoteException)error);
        }if (error instanceof RuntimeException) {
          throw ((RuntimeException)error);
        }throw ((Error)error);
      }
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  /**
   * Attaches or detaches the bean; clearing an attached bean is allowed only from the thread
   * recorded as the current caller.
   */
  public void setEntityBean(EntityBean bean) {
    // The guard trips only when all four conditions hold, and starting the server with the system
    // property ejb.assert set to false turns it off.
    if ((bean == null) && (this.object != null) && (ThreadState.getCurrentState() != super.currentCaller) && (!("false".equals(System.getProperty("ejb.assert")))))
    {
      throw new InternalError(new StringBuilder().append("Werent current caller, server stacktrace (to disable this message, use -Dejb.assert=false at startup): ").append(EJBUtils.toString(new Throwable("Werent current caller"))).toString());
    }

    // Anything that is not a WorldBean fails here with a ClassCastException.
    this.object = ((WorldBean)bean);
  }

  /**
   * Same protocol as getDescription, delegating to the bean's setIndexedProperty; unlike
   * getIndexedProperty, failures go through the rollback path.
   */
  public void setIndexedProperty(String key, String value, int index) throws RemoteException
  {
    ThreadState currentState = ThreadState.getCurrentState();
    if (role == null)
      role = ((AbstractEJBHome)super.context.home).getCallers(new String[] { "<<default>>" });
    if ((!(role.impliesAll())) && (!(role.impliesUser(currentState.getUser(), null)))) {
      throw new OrionRemoteException(currentState.getUser().getName() + " is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).");
    }
    try
    {
      Throwable error = null;
      boolean startCall = super.startCall(currentState, 90000L, false);
      ContextContainer contextContainer = currentState.contextContainer;

      currentState.contextContainer = super.context.home; try { if (this.object == null) {
          if (trail == null) {
            reActivate();
          }
          if (trail != null) {
            while (trail.trail != null)
              trail = trail.trail;
            trail.setIndexedProperty(key, value, index);
            return;
          }
        }
        ApplicationServerTransaction transaction = currentState.transaction; try {
          if (currentState.transaction != null) {
            ((ApplicationServerTransactionSynchronization)currentState.transaction).registerBean(this);
            ((AbstractEJBObject)this).transaction = currentState.transaction; }  } catch (RollbackException rollbackException) {
        }
        WorldBean bean = this.object;
        try {
          bean.setIndexedProperty(key, value, index);
        } catch (Throwable thrown) {
          if (currentState.transaction != null)
          {
            super.setRollbackOnly(currentState.transaction, thrown.toString(), thrown);
          }

          ((AbstractEJBHome)super.context.home).log(thrown);

          error = EJBUtils.getUserException(thrown, currentState.transaction != null);
        }

        if ((currentState.transaction == null) && (!(startCall))) {
          saveState(null);
        }
        try
        {
          currentState.commitConnections(true);
        } catch (SQLException sqlException) {
          ((AbstractEJBHome)super.context.home).log("Database error", sqlException);

          error = new OrionRemoteException("Database error: " + sqlException, sqlException); }
      }
      finally { currentState.contextContainer = contextContainer;
        super.endCall(startCall);
      }
      if (error != null) {
        if (error instanceof RemoteException) {
          throw ((RemoteException)error);
        }if (error instanceof RuntimeException) {
          throw ((RuntimeException)error);
        }throw ((Error)error);
      }
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  /**
   * Same protocol as getDescription, delegating to the bean's setName.
   */
  public void setName(String name) throws RemoteException
  {
    ThreadState currentState = ThreadState.getCurrentState();
    if (role == null)
      role = ((AbstractEJBHome)super.context.home).getCallers(new String[] { "<<default>>" });
    if ((!(role.impliesAll())) && (!(role.impliesUser(currentState.getUser(), null)))) {
      throw new OrionRemoteException(currentState.getUser().getName() + " is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).");
    }
    try
    {
      Throwable error = null;
      boolean startCall = super.startCall(currentState, 90000L, false);
      ContextContainer contextContainer = currentState.contextContainer;

      currentState.contextContainer = super.context.home; try { if (this.object == null) {
          if (trail == null) {
            reActivate();
          }
          if (trail != null) {
            while (trail.trail != null)
              trail = trail.trail;
            trail.setName(name);
            return;
          }
        }
        ApplicationServerTransaction transaction = currentState.transaction; try {
          if (currentState.transaction != null) {
            ((ApplicationServerTransactionSynchronization)currentState.transaction).registerBean(this);
            ((AbstractEJBObject)this).transaction = currentState.transaction; }  } catch (RollbackException rollbackException) {
        }
        WorldBean bean = this.object;
        try {
          bean.setName(name);
        } catch (Throwable thrown) {
          if (currentState.transaction != null)
          {
            super.setRollbackOnly(currentState.transaction, thrown.toString(), thrown);
          }

          ((AbstractEJBHome)super.context.home).log(thrown);

          error = EJBUtils.getUserException(thrown, currentState.transaction != null);
        }

        if ((currentState.transaction == null) && (!(startCall))) {
          saveState(null);
        }
        try
        {
          currentState.commitConnections(true);
        } catch (SQLException sqlException) {
          ((AbstractEJBHome)super.context.home).log("Database error", sqlException);

          error = new OrionRemoteException("Database error: " + sqlException, sqlException); }
      }
      finally { currentState.contextContainer = contextContainer;
        super.endCall(startCall);
      }
      if (error != null) {
        if (error instanceof RemoteException) {
          throw ((RemoteException)error);
        }if (error instanceof RuntimeException) {
          throw ((RuntimeException)error);
        }throw ((Error)error);
      }
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  /**
   * Same protocol as getDescription; unlike getProperty, an Exception from the bean takes the
   * rollback and conversion path.
   */
  public void setProperty(String key, String value) throws RemoteException
  {
    ThreadState currentState = ThreadState.getCurrentState();
    if (role == null)
      role = ((AbstractEJBHome)super.context.home).getCallers(new String[] { "<<default>>" });
    if ((!(role.impliesAll())) && (!(role.impliesUser(currentState.getUser(), null)))) {
      throw new OrionRemoteException(currentState.getUser().getName() + " is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).");
    }
    try
    {
      Throwable error = null;
      boolean startCall = super.startCall(currentState, 90000L, false);
      ContextContainer contextContainer = currentState.contextContainer;

      currentState.contextContainer = super.context.home; try { if (this.object == null) {
          if (trail == null) {
            reActivate();
          }
          if (trail != null) {
            while (trail.trail != null)
              trail = trail.trail;
            trail.setProperty(key, value);
            return;
          }
        }
        ApplicationServerTransaction transaction = currentState.transaction; try {
          if (currentState.transaction != null) {
            ((ApplicationServerTransactionSynchronization)currentState.transaction).registerBean(this);
            ((AbstractEJBObject)this).transaction = currentState.transaction; }  } catch (RollbackException rollbackException) {
        }
        WorldBean bean = this.object;
        try {
          bean.setProperty(key, value);
        } catch (Throwable thrown) {
          if (currentState.transaction != null)
          {
            super.setRollbackOnly(currentState.transaction, thrown.toString(), thrown);
          }

          ((AbstractEJBHome)super.context.home).log(thrown);

          error = EJBUtils.getUserException(thrown, currentState.transaction != null);
        }

        if ((currentState.transaction == null) && (!(startCall))) {
          saveState(null);
        }
        try
        {
          currentState.commitConnections(true);
        } catch (SQLException sqlException) {
          ((AbstractEJBHome)super.context.home).log("Database error", sqlException);

          error = new OrionRemoteException("Database error: " + sqlException, sqlException); }
      }
      finally { currentState.contextContainer = contextContainer;
        super.endCall(startCall);
      }
      if (error != null) {
        if (error instanceof RemoteException) {
          throw ((RemoteException)error);
        }if (error instanceof RuntimeException) {
          throw ((RuntimeException)error);
        }throw ((Error)error);
      }
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  /**
   * Same protocol as getDescription, delegating to the bean's setType.
   */
  public void setType(String type) throws RemoteException
  {
    ThreadState currentState = ThreadState.getCurrentState();
    if (role == null)
      role = ((AbstractEJBHome)super.context.home).getCallers(new String[] { "<<default>>" });
    if ((!(role.impliesAll())) && (!(role.impliesUser(currentState.getUser(), null)))) {
      throw new OrionRemoteException(currentState.getUser().getName() + " is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).");
    }
    try
    {
      Throwable error = null;
      boolean startCall = super.startCall(currentState, 90000L, false);
      ContextContainer contextContainer = currentState.contextContainer;

      currentState.contextContainer = super.context.home; try { if (this.object == null) {
          if (trail == null) {
            reActivate();
          }
          if (trail != null) {
            while (trail.trail != null)
              trail = trail.trail;
            trail.setType(type);
            return;
          }
        }
        ApplicationServerTransaction transaction = currentState.transaction; try {
          if (currentState.transaction != null) {
            ((ApplicationServerTransactionSynchronization)currentState.transaction).registerBean(this);
            ((AbstractEJBObject)this).transaction = currentState.transaction; }  } catch (RollbackException rollbackException) {
        }
        WorldBean bean = this.object;
        try {
          bean.setType(type);
        } catch (Throwable thrown) {
          if (currentState.transaction != null)
          {
            super.setRollbackOnly(currentState.transaction, thrown.toString(), thrown);
          }

          ((AbstractEJBHome)super.context.home).log(thrown);

          error = EJBUtils.getUserException(thrown, currentState.transaction != null);
        }

        if ((currentState.transaction == null) && (!(startCall))) {
          saveState(null);
        }
        try
        {
          currentState.commitConnections(true);
        } catch (SQLException sqlException) {
          ((AbstractEJBHome)super.context.home).log("Database error", sqlException);

          error = new OrionRemoteException("Database error: " + sqlException, sqlException); }
      }
      finally { currentState.contextContainer = contextContainer;
        super.endCall(startCall);
      }
      if (error != null) {
        if (error instanceof RemoteException) {
          throw ((RemoteException)error);
        }if (error instanceof RuntimeException) {
          throw ((RuntimeException)error);
        }throw ((Error)error);
      }
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  // rethrows any throwable without it having to be declared
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
    throws T
  {
    // The cast to T is unchecked and has no effect when the code runs, so the original throwable
    // is thrown with its own type; the declared return type lets callers write throw rethrow(x)
    // and need no return after it.
    throw (T) thrown;
  }

  /**
   * The removal a cascade delete makes: the failure is returned, not thrown.
   */
  public Throwable __removeCore(com.dorbevel.server.ThreadState state, Throwable t, boolean warn)
  {
    try
    {
      // A normal return means the removal succeeded, which the caller sees as null.
      remove();
      return null;
    }
    catch (Throwable e)
    {
      // Any failure, access refusal included, is returned as a value for the caller to act on.
      return e;
    }
  }

  /**
   * Gives the current trail, or null when none is set; this is the first link only and can be an
   * earlier wrapper in the chain, not the last one.
   */
  public com.dorbevel.server.ejb.EntityEJBObject __getTrail()
  {
    return this.trail;
  }
}
