/*
 * Serves as the home for the User entity. Each public finder and create method first checks the
 * caller against a lazily cached role set, then points the thread's context container at this home
 * and restores it in a finally block. Creation and the finders turn primary keys into
 * User_EntityBeanWrapper4 objects kept in the inherited instances table, looking up a registered
 * wrapper for the key before making a new one, and bind each wrapper they return or register to
 * the thread's current transaction. Wrappers are entered with startCall before use and left with
 * endCall afterwards. Failures are stored in __returnValue and thrown by type only after the
 * container has been restored.
 */
import ants.move.ejb.User;
import ants.move.ejb.UserBean;
import ants.move.ejb.UserHome;

import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.ApplicationServerTransactionSynchronization;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.DeadlockException;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.ejb.AbstractEJBHome;
import com.dorbevel.server.ejb.AbstractEJBObject;
import com.dorbevel.server.ejb.EJBUtils;
import com.dorbevel.server.ejb.EntityContainer;
import com.dorbevel.server.ejb.EntityEJBHome;
import com.dorbevel.server.ejb.EntityEJBObject;
import com.dorbevel.server.ejb.DorbevelEntityContext;
import com.dorbevel.server.rmi.OrionRemoteException;
import com.dorbevel.util.ExternalComparator;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.CreateException;
import javax.ejb.DuplicateKeyException;
import javax.ejb.EJBException;
import javax.ejb.EJBObject;
import javax.ejb.EntityBean;
import javax.ejb.FinderException;
import javax.ejb.NoSuchEntityException;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.RemoveException;
import javax.transaction.RollbackException;

public class UserHome_EntityHomeWrapper19 extends EntityEJBHome implements UserHome, ExternalComparator, EntityContainer
{
  public UserHome_EntityHomeWrapper19() throws RemoteException
  {
  }

  /**
   * Creates a new User. The bean's ejbCreate supplies the key, and the wrapper is registered under
   * that key unless a live wrapper already holds it. On success the wrapper is added to the
   * current transaction as a created entity. Every failure, including a duplicate key, is stored
   * in __returnValue and thrown at the end.
   */
  public User create(String id)
    throws RemoteException, CreateException
  {
    ThreadState __ts = ThreadState.getCurrentState();

    // The role set is built once and cached in a static field on the wrapper class, which the
    // finders in this class also read and fill. "<<default>>" is the single entry of the array
    // passed in.
    if (User_EntityBeanWrapper4.callerRole == null)
    {
      User_EntityBeanWrapper4.callerRole = ((AbstractEJBHome)this).getCallers(new String[] { "<<default>>" });
    }

    // A caller passes if the role set admits everyone or admits the thread's user; otherwise the
    // call fails before any context or wrapper is taken.
    if ((!User_EntityBeanWrapper4.callerRole.impliesAll()) && (!User_EntityBeanWrapper4.callerRole.impliesUser(__ts.getUser(), null)))
    {
      throw new OrionRemoteException(__ts.getUser().getName() + " is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).");
    }

    Object __returnValue = null;
    DorbevelEntityContext __ctx = null;
    long __timeout = 90000L;
    boolean __fromPool = true;
    User_EntityBeanWrapper4 instance = null;

    // The previous container is kept so the outer finally can put it back, even when create
    // throws.
    ContextContainer __cc = __ts.contextContainer;
    __ts.contextContainer = this;

    try
    {
      ApplicationServerTransaction __ontx = __ts.transaction;
      try
      {
        // The wrapper is entered with startCall and bound to the thread's transaction before
        // ejbCreate runs. ejbCreate's result becomes the key the wrapper is registered under.
        __ctx = ((EntityEJBHome)this).getContextInstance(__ts);
        instance = new User_EntityBeanWrapper4(__ctx, __fromPool);
        ((AbstractEJBObject)instance).startCall(__ts, __timeout, __fromPool);
        ((AbstractEJBObject)instance).transaction = __ts.transaction;
        instance.primaryKey = instance.object.ejbCreate(id);

        boolean lockAquired = false;
        boolean putterCommits = false;
        AbstractEJBObject putter = null;

        // A null key cannot be registered. It is reported as an EJBException, which the outer
        // catch records and the end of the method rethrows as a RuntimeException.
        if (instance.primaryKey == null)
        {
          throw new EJBException("ejbCreate() returned null");
        }

        try
        {
          // Register the new instance unless another live instance already holds the same key
          while (!lockAquired)
          {
            synchronized (super.instances)
            {
              // The new wrapper itself is used as the lookup key; equals and hashCode below
              // compare wrappers by primaryKey.
              putter = (User_EntityBeanWrapper4)super.instances.get(instance);

              if (putter == null)
              {
                ((EntityEJBHome)this).addInstance(instance);
                lockAquired = true;
                break;
              }
            }

            // When a wrapper with the same key exists, it is entered and then re-checked under the
            // lock. If it is still the registered one, the key is taken: the new context is
            // released and a DuplicateKeyException is stored rather than thrown, so the finally
            // blocks still run. If it was removed meanwhile, its call is ended and the loop tries
            // again.
            if (putter != null)
            {
              boolean __inInstancePool = putter.startCall(__ts, __timeout, __fromPool);
              try
              {
                synchronized (super.instances)
                {
                  if (super.instances.get(putter) == putter)
                  {
                    ((EntityEJBObject)instance).releaseContext(false);
                    __returnValue = new DuplicateKeyException("Entity already exists");
                    break;
                  }

                  putter.endCall(__inInstancePool);
                  putter = null;
                }
              }
              finally {
                // Ends the call whenever putter is still set, which covers the duplicate path and
                // any exception; the retry path has already ended it and cleared putter.
                if (putter != null) {
                  putter.endCall(__inInstancePool);
                }

              }

            }

          }

          // putterCommits becomes true only when registration succeeded without a duplicate, which
          // tells the finally below to leave the wrapper registered.
          if (__returnValue == null) {
            putterCommits = __returnValue == null;
          }

        }
        finally
        {
          // Runs only when this call registered the wrapper but did not reach putterCommits. The
          // wrapper is then taken back out of the table, and its transaction and context are
          // dropped.
          if ((!putterCommits) && (lockAquired))
          {
            synchronized (super.instances)
            {
              ((EntityEJBHome)this).removeInstance(instance);
            }

            ((AbstractEJBObject)instance).transaction = null;
            ((EntityEJBObject)instance).releaseContext(false);
          }
        }
      }
      catch (Throwable __e)
      {
        // Any throwable from ejbCreate or registration marks the current transaction rollback-only
        // and becomes the result, so a CreateException from the bean reaches the caller unchanged.
        if (__ts.transaction != null)
        {
          ((AbstractEJBHome)this).setRollbackOnly(__ts.transaction, "Error in ejbCreate: " + __e, __e);
        }

        __returnValue = __e;
      }

      // Only a successful create is handed to the transaction. If the transaction has already
      // rolled back, the wrapper is unregistered, its context is released and the failure is
      // reported as a remote exception.
      if (__returnValue == null)
      {
        try
        {
          if (__ts.transaction != null)
          {
            try
            {
              ((AbstractEJBObject)instance).transaction = __ts.transaction;
              ((ApplicationServerTransactionSynchronization)__ts.transaction).addCreatedEntity(instance);
            }
            catch (RollbackException __re) {
              __returnValue = new OrionRemoteException("Transaction was rolled back: " + __re.getMessage());
              synchronized (super.instances)
              {
                ((EntityEJBHome)this).removeInstance(instance);
              }
              ((EntityEJBObject)instance).releaseContext(false);
            }

          }

        }
        finally
        {
          // Any failure here leaves the wrapper unbound from the transaction.
          if (__returnValue != null)
          {
            ((AbstractEJBObject)instance).transaction = null;
          }
        }
      }
    }
    finally
    {
      // endCall(false) balances the startCall above on every path where a wrapper was built,
      // including the duplicate and error paths.
      if (instance != null) {
        ((AbstractEJBObject)instance).endCall(false);
      }

      __ts.contextContainer = __cc;
    }

    // Results are rethrown by type: RemoteException and CreateException as declared, a
    // RuntimeException unchecked, and anything else cast to Error.
    if (__returnValue != null)
    {
      if ((__returnValue instanceof RemoteException)) {
        throw ((RemoteException)__returnValue);
      }

      if ((__returnValue instanceof CreateException)) {
        throw ((CreateException)__returnValue);
      }

      if ((__returnValue instanceof RuntimeException)) {
        throw ((RuntimeException)__returnValue);
      }

      throw ((Error)__returnValue);
    }

    // On success the wrapper itself is returned as the User remote object.
    return instance;
  }

  /**
   * Supplies a new UserBean; the finders reach a bean through a context's object field.
   */
  public EntityBean createInstance()
  {
    return new UserBean();
  }

  /**
   * Compares a String key with a wrapper, or two wrappers, by primaryKey. For example,
   * equals("u1", w) is true when w.primaryKey is "u1". When the first argument is a String, the
   * second must be a wrapper.
   */
  public boolean equals(Object primaryKey1, Object primaryKey2)
  {
    if ((primaryKey1 instanceof String))
    {
      return ((String)primaryKey1).equals(((User_EntityBeanWrapper4)primaryKey2).primaryKey);
    }

    User_EntityBeanWrapper4 p1 = (User_EntityBeanWrapper4)primaryKey1;
    User_EntityBeanWrapper4 p2 = (User_EntityBeanWrapper4)primaryKey2;
    return p1.primaryKey.equals(p2.primaryKey);
  }

  /**
   * Runs the bean's ejbFindByAll on a pooled context, then maps each returned key to a wrapper. An
   * already registered wrapper is reused as is; a missing one is created, registered, bound to the
   * transaction and loaded from storage. Once a failure is stored, no later key is mapped, and the
   * failure is thrown after the context container is restored.
   */
  public Collection findByAll()
    throws RemoteException, FinderException
  {
    ThreadState __ts = ThreadState.getCurrentState();

    if (User_EntityBeanWrapper4.callerRole == null)
    {
      User_EntityBeanWrapper4.callerRole = ((AbstractEJBHome)this).getCallers(new String[] { "<<default>>" });
    }

    if ((!User_EntityBeanWrapper4.callerRole.impliesAll()) && (!User_EntityBeanWrapper4.callerRole.impliesUser(__ts.getUser(), null)))
    {
      throw new OrionRemoteException(__ts.getUser().getName() + " is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).");
    }

    Object __loopException = null;
    Object __returnValue = null;
    Collection list = null;

    ContextContainer __cc = __ts.contextContainer;
    __ts.contextContainer = this;

    try
    {
      ApplicationServerTransaction __ontx = __ts.transaction;
      ApplicationServerTransaction __tx = null;
      DorbevelEntityContext __ctx = null;
      __ctx = ((EntityEJBHome)this).getContextInstance(__ts);

      try
      {
        // The collection holds primary keys, which the loop below casts to String.
        list = ((UserBean)__ctx.object).ejbFindByAll();
      }
      catch (Throwable __e) {
        if (__ts.transaction != null)
        {
          ((AbstractEJBHome)this).setRollbackOnly(__ts.transaction, __e.toString(), __e);
        }

        ((AbstractEJBHome)this).log(__e);
        // getUserException turns the throwable into what the caller sees, taking into account
        // whether a transaction is active.
        __returnValue = EJBUtils.getUserException(__e, __ts.transaction != null);
      }
      // __loopException is never assigned, so this test holds on every path and the finder's
      // context is released before the keys are mapped.
      if ((__loopException != null) || (!(__loopException instanceof RuntimeException))) {
        ((EntityEJBHome)this).releaseContextInstance(__ctx);
      }

      Collection result = new ArrayList();

      if (__returnValue == null)
      {
        for (Iterator it = list.iterator(); it.hasNext(); )
        {
          String primaryKey = (String)it.next();

          boolean lockAquired = false;
          User_EntityBeanWrapper4 instance = null;
          // Each pass either settles one key or retries it; the loop stops as soon as
          // __returnValue holds a failure.
          while (__returnValue == null)
          {
            AbstractEJBObject acquiredLock = null;
            boolean __inInstancePool = false;
            try {
              synchronized (super.instances)
              {
                instance = (User_EntityBeanWrapper4)super.instances.get(primaryKey);

                // No wrapper is registered for the key. A new one is built, entered, registered
                // and enlisted while the table lock is held, so no other call in this class can
                // register the same key in between.
                if (instance == null)
                {
                  lockAquired = true;

                  DorbevelEntityContext ctx = ((EntityEJBHome)this).getContextInstance(__ts);
                  instance = new User_EntityBeanWrapper4(ctx, true);
                  instance.primaryKey = primaryKey;
                  __inInstancePool = ((AbstractEJBObject)instance).startCall(__ts, 90000L, true);
                  ((EntityEJBHome)this).addInstance(instance);
                  acquiredLock = (AbstractEJBObject)instance;
                  ((AbstractEJBObject)instance).transaction = __ts.transaction;
                  if (__ts.transaction != null) {
                    try {
                      ((ApplicationServerTransactionSynchronization)__ts.transaction).registerBean(instance);
                    } catch (Throwable e) {
                      __returnValue = e;
                    }
                  }
                }

              }

              // An existing wrapper is entered outside the lock, so it may have been removed by
              // the time startCall returns. The re-check then retries through continue, and the
              // finally ends the call on the way round.
              if (!lockAquired)
              {
                __inInstancePool = ((AbstractEJBObject)instance).startCall(__ts, 90000L, true);
                acquiredLock = (AbstractEJBObject)instance;

                synchronized (super.instances)
                {
                  if (super.instances.get(primaryKey) != instance) {
                    continue;
                  }
                }
                ((AbstractEJBObject)instance).transaction = __ts.transaction;
                if (__ts.transaction != null) {
                  try {
                    ((ApplicationServerTransactionSynchronization)__ts.transaction).registerBean(instance);
                  } catch (Throwable e) {
                    __returnValue = e;
                  }
                }

                // A reused wrapper is added to the result without reloading its state.
                if (__returnValue != null) break;
                result.add(instance); break;
              }
              // Only a newly registered wrapper reaches this point. findExistingEntity activates
              // its bean and loads its state; a missing entity becomes an ObjectNotFoundException,
              // and on failure the wrapper is taken back out of the transaction.
              try
              {
                findExistingEntity(instance, __ts.transaction);
              } catch (NoSuchObjectException e) {
                __returnValue = new ObjectNotFoundException("No such entity: " + primaryKey);
              } catch (NoSuchEntityException e) {
                __returnValue = new ObjectNotFoundException("No such entity: " + primaryKey);
              }

              if (__returnValue != null)
              {
                if (__ts.transaction == null) break;
                ((AbstractEJBObject)instance).transaction = null;
                ((ApplicationServerTransactionSynchronization)__ts.transaction).removeBean(instance); break;
              }

              if (__returnValue == null)
              {
                result.add(instance);
              }
              break;
            }
            finally
            {
              // endCall pairs with whichever startCall this pass made, including passes left
              // through continue or break.
              if (acquiredLock != null)
                acquiredLock.endCall(__inInstancePool);
            }
          }
        }
      }
      // The collection returned holds the mapped wrappers, not the bean's keys.
      list = result;
    }
    finally
    {
      __ts.contextContainer = __cc;
    }

    if (__returnValue != null)
    {
      if ((__returnValue instanceof RemoteException)) {
        throw ((RemoteException)__returnValue);
      }

      if ((__returnValue instanceof FinderException)) {
        throw ((FinderException)__returnValue);
      }

      if ((__returnValue instanceof RuntimeException)) {
        throw ((RuntimeException)__returnValue);
      }

      throw ((Error)__returnValue);
    }

    // After the finally, __ts.contextContainer is the caller's saved container again. When it is
    // set, the list is passed through EJBUtils.cloneObject with this home; when the caller had
    // none, the list is returned as is.
    if (__ts.contextContainer != null)
    {
      list = list == null ? null : (Collection)EJBUtils.cloneObject(list, this);
    }

    return list;
  }

  /**
   * Performs the same lookup as findByAll for a single key. The difference is that the bean's
   * ejbFindByPrimaryKey may return a different key, and that returned key (realPrimaryKey) is the
   * one searched for and stored. An existing wrapper is returned without reloading; a new one is
   * loaded through findExistingEntity.
   */
  public User findByPrimaryKey(String primaryKey) throws RemoteException, FinderException
  {
    ThreadState __ts = ThreadState.getCurrentState();

    if (User_EntityBeanWrapper4.callerRole == null)
    {
      User_EntityBeanWrapper4.callerRole = ((AbstractEJBHome)this).getCallers(new String[] { "<<default>>" });
    }

    if ((!User_EntityBeanWrapper4.callerRole.impliesAll()) && (!User_EntityBeanWrapper4.callerRole.impliesUser(__ts.getUser(), null)))
    {
      throw new OrionRemoteException(__ts.getUser().getName() + " is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).");
    }

    Object __loopException = null;
    Object __returnValue = null;
    String realPrimaryKey = null;
    User_EntityBeanWrapper4 instance = null;

    ContextContainer __cc = __ts.contextContainer;
    __ts.contextContainer = this;

    try
    {
      ApplicationServerTransaction __ontx = __ts.transaction;
      ApplicationServerTransaction __tx = null;
      DorbevelEntityContext __ctx = null;
      __ctx = ((EntityEJBHome)this).getContextInstance(__ts);

      try
      {
        realPrimaryKey = ((UserBean)__ctx.object).ejbFindByPrimaryKey(primaryKey);
      }
      catch (Throwable __e) {
        if (__ts.transaction != null)
        {
          ((AbstractEJBHome)this).setRollbackOnly(__ts.transaction, __e.toString(), __e);
        }

        ((AbstractEJBHome)this).log(__e);
        __returnValue = EJBUtils.getUserException(__e, __ts.transaction != null);
      }
      if ((__loopException != null) || (!(__loopException instanceof RuntimeException))) {
        ((EntityEJBHome)this).releaseContextInstance(__ctx);
      }

      if (__returnValue == null)
      {
        boolean lockAquired = false;
        while (__returnValue == null)
        {
          AbstractEJBObject acquiredLock = null;
          boolean __inInstancePool = false;
          try {
            synchronized (super.instances)
            {
              // The key from the bean, not the method argument, is used as the table key.
              instance = (User_EntityBeanWrapper4)super.instances.get(realPrimaryKey);

              if (instance == null)
              {
                lockAquired = true;

                DorbevelEntityContext ctx = ((EntityEJBHome)this).getContextInstance(__ts);
                instance = new User_EntityBeanWrapper4(ctx, true);
                instance.primaryKey = realPrimaryKey;
                __inInstancePool = ((AbstractEJBObject)instance).startCall(__ts, 90000L, true);
                ((EntityEJBHome)this).addInstance(instance);
                acquiredLock = (AbstractEJBObject)instance;
                ((AbstractEJBObject)instance).transaction = __ts.transaction;
                if (__ts.transaction != null) {
                  try {
                    ((ApplicationServerTransactionSynchronization)__ts.transaction).registerBean(instance);
                  } catch (Throwable e) {
                    __returnValue = e;
                  }
                }
              }

            }

            if (!lockAquired)
            {
              // As in findByAll, the existing wrapper is re-checked after startCall, and the loop
              // retries if it has been replaced.
              __inInstancePool = ((AbstractEJBObject)instance).startCall(__ts, 90000L, true);
              acquiredLock = (AbstractEJBObject)instance;

              synchronized (super.instances)
              {
                if (super.instances.get(realPrimaryKey) != instance) {
                  continue;
                }
              }
              ((AbstractEJBObject)instance).transaction = __ts.transaction;
              if (__ts.transaction != null) {
                try {
                  ((ApplicationServerTransactionSynchronization)__ts.transaction).registerBean(instance);
                } catch (Throwable e) {
                  __returnValue = e;
                }
              }

              break;
            }
            try
            {
              findExistingEntity(instance, __ts.transaction);
            } catch (NoSuchObjectException e) {
              __returnValue = new ObjectNotFoundException("No such entity: " + realPrimaryKey);
            } catch (NoSuchEntityException e) {
              __returnValue = new ObjectNotFoundException("No such entity: " + realPrimaryKey);
            }

            if (__returnValue != null)
            {
              if (__ts.transaction == null) break;
              ((AbstractEJBObject)instance).transaction = null;
              ((ApplicationServerTransactionSynchronization)__ts.transaction).removeBean(instance); break;
            }

            break;
          }
          finally
          {
            if (acquiredLock != null)
              acquiredLock.endCall(__inInstancePool);
          }
        }
      }
    }
    finally
    {
      __ts.contextContainer = __cc;
    }

    if (__returnValue != null)
    {
      if ((__returnValue instanceof RemoteException)) {
        throw ((RemoteException)__returnValue);
      }

      if ((__returnValue instanceof FinderException)) {
        throw ((FinderException)__returnValue);
      }

      if ((__returnValue instanceof RuntimeException)) {
        throw ((RuntimeException)__returnValue);
      }

      throw ((Error)__returnValue);
    }

    return instance;
  }

  /**
   * Activates the bean and loads its state for the given transaction. Any throwable unregisters
   * the wrapper, detaches its bean and is logged. It also marks the current transaction
   * rollback-only and is rethrown wrapped in an OrionRemoteException that carries the cause.
   */
  protected void findExistingEntity(User_EntityBeanWrapper4 instance, ApplicationServerTransaction tx)
    throws FinderException, RemoteException
  {
    try
    {
      instance.object.ejbActivate();
      instance.loadState(tx);
    }
    catch (Throwable e)
    {
      synchronized (super.instances)
      {
        ((EntityEJBHome)this).removeInstance(instance);
      }

      instance.object = null;
      ((AbstractEJBHome)this).log("Error in ejbLoad()", e);

      if (ThreadState.getCurrentState().transaction != null)
      {
        ((AbstractEJBHome)this).setRollbackOnly(ThreadState.getCurrentState().transaction, "Error in ejbLoad: " + e, e);
      }

      throw new OrionRemoteException("Error in ejbLoad: " + e, e);
    }
  }

  /**
   * Looks the key up through findByPrimaryKey, so the role check and loading apply; the key must
   * be a String.
   */
  public EJBObject getEJBObject(Object key)
    throws EJBException, FinderException, RemoteException
  {
    return findByPrimaryKey((String)key);
  }

  /**
   * Returns the registered wrapper for the key if it is still registered after startCall; the call
   * is ended in the finally before the wrapper is handed back. If no wrapper is registered, or
   * startCall throws DeadlockException, a new wrapper is built with false and the key. That
   * wrapper is neither registered nor loaded, and its context is released right away.
   */
  public EJBObject getLazyInstance(Object key)
    throws RemoteException
  {
    String p1 = (String)key;

    Object __loopException = null;
    ThreadState ts = ThreadState.getCurrentState();

    try
    {
      while (__loopException == null)
      {
        User_EntityBeanWrapper4 tempInstance = null;
        synchronized (super.instances)
        {
          tempInstance = (User_EntityBeanWrapper4)super.instances.get(p1);
        }

        if (tempInstance != null)
        {
          boolean inInstancePool = tempInstance.startCall(ts, 90000L, true);
          try
          {
            synchronized (super.instances)
            {
              // A wrapper removed in the meantime sends the loop round for another lookup.
              if (super.instances.get(tempInstance) == tempInstance) {
                return tempInstance;
              }
            }
          }
          finally
          {
            tempInstance.endCall(inInstancePool);
          }
        }
        else
        {
          break;
        }
      }
    }
    catch (DeadlockException e)
    {
      // fall back to a fresh lazy instance below
    }

    DorbevelEntityContext ctx = ((EntityEJBHome)this).getContextInstance(ts);
    User_EntityBeanWrapper4 newInstance = new User_EntityBeanWrapper4(ctx, false);
    newInstance.primaryKey = p1;
    ((EntityEJBHome)this).releaseContextInstance(ctx);

    return newInstance;
  }

  /**
   * Hashes a String key or a wrapper's primaryKey to match equals, so "u1" and a wrapper keyed
   * "u1" give the same value.
   */
  public int hashCode(Object primaryKey1)
  {
    try
    {
      if ((primaryKey1 instanceof String)) {
        return ((String)primaryKey1).hashCode();
      }

      User_EntityBeanWrapper4 p1 = (User_EntityBeanWrapper4)primaryKey1;
      return p1.primaryKey.hashCode();
    }
    catch (NullPointerException e) {
      // A null argument gets the message about null or composite keys; a wrapper whose own key is
      // null gets the shorter message.
      throw new NullPointerException(primaryKey1 == null ? "Primary key was null, make sure you are not passing a null primary key or a composite primary key with null fields" : "Primary key was null");
    }
  }

  /**
   * Removes by finding the entity first, so a missing entity is reported as a RemoveException
   * rather than a finder error.
   */
  public void remove(Object primaryKey) throws RemoteException, RemoveException
  {
    try
    {
      EJBObject eo = findByPrimaryKey((String)primaryKey);
      ((User_EntityBeanWrapper4)eo).remove();
    }
    catch (FinderException e)
    {
      throw new RemoveException("Object not found");
    }
    catch (NoSuchEntityException e) {
      throw new RemoveException("No such entity: " + primaryKey);
    }
  }

  /**
   * Only casts the bean, so a bean of another type fails with ClassCastException; no fields are
   * reset.
   */
  public void resetState(EntityBean __bean)
  {
    UserBean __subclass = (UserBean)__bean;
  }
}
