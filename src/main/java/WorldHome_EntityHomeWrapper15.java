/*
 * Serves as the home for World entities. It creates new ones, runs the bean's finders, and maps
 * each String primary key to one registered World_EntityBeanWrapper0 held in the inherited
 * instances map. Each public method that does bean work first checks the caller against a role set
 * cached in World_EntityBeanWrapper0.role. It then points the thread's context container at this
 * home and restores it in a finally block before rethrowing any saved failure with its own type.
 * Wrappers are locked with startCall and released with endCall. A wrapper found in the map is used
 * only after a recheck under the instances lock shows it is still the registered one, and it joins
 * the caller's transaction when there is one.
 */
import ants.move.ejb.World;
import ants.move.ejb.WorldBean;
import ants.move.ejb.WorldHome;

import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.ApplicationServerTransactionSynchronization;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.DeadlockException;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.ejb.EJBUtils;
import com.dorbevel.server.ejb.EntityContainer;
import com.dorbevel.server.ejb.EntityEJBHome;
import com.dorbevel.server.ejb.DorbevelEntityContext;
import com.dorbevel.server.rmi.OrionRemoteException;
import com.dorbevel.util.ExternalComparator;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;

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

/**
 * Implements the World home interface and the ExternalComparator key matching; create, both
 * finders and getLazyInstance all share the inherited instances map.
 */
public class WorldHome_EntityHomeWrapper15
  extends EntityEJBHome
  implements WorldHome, ExternalComparator, EntityContainer
{
  public WorldHome_EntityHomeWrapper15()
    throws RemoteException
  {}
  
  public World create(String name)
    throws RemoteException, CreateException
  {
    ThreadState currentState = ThreadState.getCurrentState();
    if (World_EntityBeanWrapper0.role == null) {
      // The permitted caller set is resolved on first use and cached in a static field that
      // findByAll and findByPrimaryKey read as well, so later calls reuse it.
      World_EntityBeanWrapper0.role = getCallers(new String[] { "<<default>>" });
    }
    int allowed = 1;
    if (allowed != 0) {
      // A caller passes when the role set admits everyone or admits the thread's current user;
      // otherwise the call ends before any state changes.
      allowed = (World_EntityBeanWrapper0.role.impliesAll()) || (World_EntityBeanWrapper0.role.impliesUser(currentState.getUser(), null)) ? 1 : 0;
    }
    if (allowed == 0) {
      throw new OrionRemoteException(currentState.getUser().getName() + " is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).");
    }
    Object failure = null;
    World_EntityBeanWrapper0 wrapper = null;
    ContextContainer previousContainer = currentState.contextContainer;
    // Marks this home as the thread's active container for the call; the previous value is put
    // back in the outer finally, even on failure.
    currentState.contextContainer = this;
    try
    {
      ApplicationServerTransaction transaction = currentState.transaction;
      try
      {
        DorbevelEntityContext context = getContextInstance(currentState);
        wrapper = new World_EntityBeanWrapper0(context, true);
        wrapper.startCall(currentState, 90000L, true);
        wrapper.transaction = currentState.transaction;
        // ejbCreate returns the new primary key, which becomes the wrapper's identity in the
        // instances map; a null key is rejected and reaches the catch below, which marks the
        // transaction rollback-only.
        wrapper.primaryKey = wrapper.object.ejbCreate(name);
        int created = 0;
        int added = 0;
        if (wrapper.primaryKey == null) {
          throw new EJBException("ejbCreate() returned null");
        }
        try
        {
          // Registers the new wrapper unless an entry with an equal key exists. Example: creating
          // "earth" while "earth" is registered locks that entry with startCall; if the map still
          // holds it the result is a DuplicateKeyException, and if it was removed while waiting
          // the lock is dropped and registration is tried again.
          while (added == 0)
          {
            World_EntityBeanWrapper0 existing;
            synchronized (this.instances)
            {
              existing = (World_EntityBeanWrapper0)this.instances.get(wrapper);
              if (existing == null)
              {
                addInstance(wrapper);
                added = 1;
                break;
              }
            }
            if (existing == null) {
              continue;
            }
            // The wait on the existing wrapper happens outside the instances lock, so other
            // threads can still use the map meanwhile.
            boolean started = existing.startCall(currentState, 90000L, true);
            try
            {
              synchronized (this.instances)
              {
                // Identity check, not equality: only the very wrapper seen earlier counts as a
                // live duplicate.
                if (this.instances.get(existing) == existing)
                {
                  // The unused new wrapper's context is released before the duplicate is reported.
                  wrapper.releaseContext(false);
                  failure = new DuplicateKeyException("Entity already exists");
                  break;
                }
                existing.endCall(started);
                existing = null;
              }
            }
            finally
            {
              if (existing != null) {
                existing.endCall(started);
              }
            }
          }
          created = failure != null ? 0 : 1;
        }
        finally
        {
          // Undoes the map registration when the block is left after the wrapper was added but
          // before it was marked created, so no half-created entity stays visible.
          if ((created == 0) && (added != 0)) {
            synchronized (this.instances)
            {
              removeInstance(wrapper);
            }
            wrapper.transaction = null;
            wrapper.releaseContext(false);
          }
        }
      }
      catch (Throwable e)
      {
        // Any failure in the create steps, including the null-key check, dooms an active
        // transaction and is saved to be rethrown after cleanup.
        if (currentState.transaction != null) {
          setRollbackOnly(currentState.transaction, "Error in ejbCreate: " + e, e);
        }
        failure = e;
      }
      if (failure == null) {
        try
        {
          if (currentState.transaction != null) {
            try
            {
              // The new entity joins the caller's transaction. A transaction that has already
              // rolled back undoes the new entry and surfaces as a remote exception.
              wrapper.transaction = currentState.transaction;
              ((ApplicationServerTransactionSynchronization)currentState.transaction).addCreatedEntity(wrapper);
            }
            catch (RollbackException e)
            {
              synchronized (this.instances)
              {
                removeInstance(wrapper);
              }
              wrapper.releaseContext(false);
              failure = new OrionRemoteException("Transaction was rolled back: " + e.getMessage());
            }
          }
        }
        finally
        {
          // Clears the wrapper's link to the caller's transaction whenever enlistment failed.
          if (failure != null) {
            wrapper.transaction = null;
          }
        }
      }
    }
    finally
    {
      if (wrapper != null) {
        // Ends the call started on the new wrapper whether or not creation succeeded.
        wrapper.endCall(false);
      }
      currentState.contextContainer = previousContainer;
    }
    // The saved failure is rethrown only after the context container is restored; RemoteException
    // and CreateException pass through with their own type.
    if (failure != null)
    {
      if ((failure instanceof RemoteException)) {
        throw ((RemoteException)failure);
      }
      if ((failure instanceof CreateException)) {
        throw ((CreateException)failure);
      }
      if ((failure instanceof RuntimeException)) {
        throw ((RuntimeException)failure);
      }
      throw ((Error)failure);
    }
    // The wrapper itself is the World object handed to the caller.
    return wrapper;
  }
  
  public EntityBean createInstance()
  {
    return new WorldBean();
  }
  
  /**
   * The first argument may be a String key or a wrapper, while the second is always treated as a
   * wrapper. Example: equals("earth", w) is true when w.primaryKey is "earth", and two wrappers
   * match when their keys are equal.
   */
  public boolean equals(Object first, Object second)
  {
    if ((first instanceof String)) {
      return ((String)first).equals(((World_EntityBeanWrapper0)second).primaryKey);
    }
    World_EntityBeanWrapper0 firstWrapper = (World_EntityBeanWrapper0)first;
    World_EntityBeanWrapper0 secondWrapper = (World_EntityBeanWrapper0)second;
    return firstWrapper.primaryKey.equals(secondWrapper.primaryKey);
  }
  
  public Collection findByAll()
    throws RemoteException, FinderException
  {
    ThreadState currentState = ThreadState.getCurrentState();
    if (World_EntityBeanWrapper0.role == null) {
      World_EntityBeanWrapper0.role = getCallers(new String[] { "<<default>>" });
    }
    int allowed = 1;
    if (allowed != 0) {
      allowed = (World_EntityBeanWrapper0.role.impliesAll()) || (World_EntityBeanWrapper0.role.impliesUser(currentState.getUser(), null)) ? 1 : 0;
    }
    if (allowed == 0) {
      throw new OrionRemoteException(currentState.getUser().getName() + " is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).");
    }
    Object failure = null;
    Collection keys = null;
    ContextContainer previousContainer = currentState.contextContainer;
    currentState.contextContainer = this;
    Collection result;
    try
    {
      ApplicationServerTransaction transaction = currentState.transaction;
      DorbevelEntityContext context = getContextInstance(currentState);
      try
      {
        // The bean's finder returns the matching primary keys, each expected to be a String; a
        // pooled context instance runs it.
        keys = ((WorldBean)context.object).ejbFindByAll();
      }
      catch (Throwable e)
      {
        if (currentState.transaction != null) {
          setRollbackOnly(currentState.transaction, e.toString(), e);
        }
        log(e);
        // The error is logged, an active transaction is marked rollback-only, and
        // EJBUtils.getUserException picks the exception to report.
        failure = EJBUtils.getUserException(e, currentState.transaction != null);
      }
      if ((failure != null) || (!(failure instanceof RuntimeException))) {
        // The context used for the finder is handed back to the pool here; each new wrapper below
        // takes its own context.
        releaseContextInstance(context);
      }
      Collection entities = new ArrayList();
      if (failure == null) {
        // Builds one wrapper per returned key, reusing a registered wrapper when there is one;
        // once a failure is recorded, no remaining key is processed.
        for (String key : (Collection<String>)keys)
        {
          // Retry until the wrapper found for the key is still the registered one.
          while (failure == null)
          {
            boolean started = false;
            World_EntityBeanWrapper0 called = null;
            try
            {
              World_EntityBeanWrapper0 wrapper;
              int isNew;
              synchronized (this.instances)
              {
                // A missing key gets a fresh wrapper that is locked, registered and enlisted while
                // the instances lock is held, so no other thread can register a second wrapper for
                // the same key.
                wrapper = (World_EntityBeanWrapper0)this.instances.get(key);
                if (wrapper == null)
                {
                  isNew = 1;
                  DorbevelEntityContext newContext = getContextInstance(currentState);
                  wrapper = new World_EntityBeanWrapper0(newContext, true);
                  wrapper.primaryKey = key;
                  started = wrapper.startCall(currentState, 90000L, true);
                  addInstance(wrapper);
                  called = wrapper;
                  wrapper.transaction = currentState.transaction;
                  if (currentState.transaction != null)
                  {
                    try
                    {
                      ((ApplicationServerTransactionSynchronization)currentState.transaction).registerBean(wrapper);
                    }
                    catch (Throwable e)
                    {
                      // An enlistment failure is only recorded here; loading still runs below, and
                      // the saved failure then ends the loop.
                      failure = e;
                    }
                  }
                }
                else
                {
                  isNew = 0;
                }
              }
              if (isNew == 0)
              {
                // An existing wrapper is locked outside the instances lock; if another thread
                // removed or replaced it meanwhile, continue retries the lookup, and the finally
                // still ends the call on the stale wrapper.
                started = wrapper.startCall(currentState, 90000L, true);
                called = wrapper;
                synchronized (this.instances)
                {
                  if (this.instances.get(key) != wrapper) {
                    continue;
                  }
                }
                wrapper.transaction = currentState.transaction;
                if (currentState.transaction != null)
                {
                  try
                  {
                    ((ApplicationServerTransactionSynchronization)currentState.transaction).registerBean(wrapper);
                  }
                  catch (Throwable e)
                  {
                    failure = e;
                  }
                }
                if (failure != null) {
                  break;
                }
                // A reused wrapper skips findExistingEntity and goes straight into the result.
                entities.add(wrapper);
                break;
              }
              try
              {
                // Only a newly created wrapper is activated and loaded; a missing entity becomes
                // an ObjectNotFoundException naming the key.
                findExistingEntity(wrapper, currentState.transaction);
              }
              catch (NoSuchObjectException e)
              {
                failure = new ObjectNotFoundException("No such entity: " + key);
              }
              catch (NoSuchEntityException e)
              {
                failure = new ObjectNotFoundException("No such entity: " + key);
              }
              if (failure != null)
              {
                // A wrapper that failed to load is detached from the transaction it was registered
                // with above.
                if (currentState.transaction != null)
                {
                  wrapper.transaction = null;
                  ((ApplicationServerTransactionSynchronization)currentState.transaction).removeBean(wrapper);
                }
                break;
              }
              entities.add(wrapper);
              break;
            }
            finally
            {
              if (called != null) {
                // Runs on every exit from the retry loop, including continue and break, so each
                // startCall is matched by one endCall.
                called.endCall(started);
              }
            }
          }
        }
      }
      result = entities;
    }
    finally
    {
      currentState.contextContainer = previousContainer;
    }
    if (failure != null)
    {
      if ((failure instanceof RemoteException)) {
        throw ((RemoteException)failure);
      }
      if ((failure instanceof FinderException)) {
        throw ((FinderException)failure);
      }
      if ((failure instanceof RuntimeException)) {
        throw ((RuntimeException)failure);
      }
      throw ((Error)failure);
    }
    if (currentState.contextContainer != null) {
      // When the restored container is non-null, the collection is passed through
      // EJBUtils.cloneObject with this home before it is returned.
      result = result == null ? null : (Collection)EJBUtils.cloneObject(result, this);
    }
    return result;
  }
  
  public World findByPrimaryKey(String key)
    throws RemoteException, FinderException
  {
    ThreadState currentState = ThreadState.getCurrentState();
    if (World_EntityBeanWrapper0.role == null) {
      World_EntityBeanWrapper0.role = getCallers(new String[] { "<<default>>" });
    }
    int allowed = 1;
    if (allowed != 0) {
      allowed = (World_EntityBeanWrapper0.role.impliesAll()) || (World_EntityBeanWrapper0.role.impliesUser(currentState.getUser(), null)) ? 1 : 0;
    }
    if (allowed == 0) {
      throw new OrionRemoteException(currentState.getUser().getName() + " is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).");
    }
    Object failure = null;
    World_EntityBeanWrapper0 result = null;
    ContextContainer previousContainer = currentState.contextContainer;
    currentState.contextContainer = this;
    try
    {
      ApplicationServerTransaction transaction = currentState.transaction;
      String foundKey = null;
      DorbevelEntityContext context = getContextInstance(currentState);
      try
      {
        // The finder may return a key different from the one passed in; all later lookups and
        // messages use the returned key.
        foundKey = ((WorldBean)context.object).ejbFindByPrimaryKey(key);
      }
      catch (Throwable e)
      {
        if (currentState.transaction != null) {
          setRollbackOnly(currentState.transaction, e.toString(), e);
        }
        log(e);
        failure = EJBUtils.getUserException(e, currentState.transaction != null);
      }
      if ((failure != null) || (!(failure instanceof RuntimeException))) {
        releaseContextInstance(context);
      }
      // Same get-or-create, recheck and enlist sequence as for each key in findByAll, applied to
      // the single found key.
      if (failure == null)
      {
        // Retry until the wrapper found for the key is still the registered one.
        while (failure == null)
        {
          boolean started = false;
          World_EntityBeanWrapper0 called = null;
          try
          {
            World_EntityBeanWrapper0 wrapper;
            int isNew;
            synchronized (this.instances)
            {
              wrapper = (World_EntityBeanWrapper0)this.instances.get(foundKey);
              if (wrapper == null)
              {
                isNew = 1;
                DorbevelEntityContext newContext = getContextInstance(currentState);
                wrapper = new World_EntityBeanWrapper0(newContext, true);
                wrapper.primaryKey = foundKey;
                started = wrapper.startCall(currentState, 90000L, true);
                addInstance(wrapper);
                called = wrapper;
                wrapper.transaction = currentState.transaction;
                if (currentState.transaction != null)
                {
                  try
                  {
                    ((ApplicationServerTransactionSynchronization)currentState.transaction).registerBean(wrapper);
                  }
                  catch (Throwable e)
                  {
                    failure = e;
                  }
                }
              }
              else
              {
                isNew = 0;
              }
            }
            if (isNew == 0)
            {
              started = wrapper.startCall(currentState, 90000L, true);
              called = wrapper;
              synchronized (this.instances)
              {
                if (this.instances.get(foundKey) != wrapper) {
                  continue;
                }
              }
              wrapper.transaction = currentState.transaction;
              if (currentState.transaction != null)
              {
                try
                {
                  ((ApplicationServerTransactionSynchronization)currentState.transaction).registerBean(wrapper);
                }
                catch (Throwable e)
                {
                  failure = e;
                }
              }
              // For a reused wrapper, an enlistment failure stays in failure and is rethrown below
              // even though result has been set.
              result = wrapper;
              break;
            }
            try
            {
              findExistingEntity(wrapper, currentState.transaction);
            }
            catch (NoSuchObjectException e)
            {
              failure = new ObjectNotFoundException("No such entity: " + foundKey);
            }
            catch (NoSuchEntityException e)
            {
              failure = new ObjectNotFoundException("No such entity: " + foundKey);
            }
            if (failure != null)
            {
              if (currentState.transaction != null)
              {
                wrapper.transaction = null;
                ((ApplicationServerTransactionSynchronization)currentState.transaction).removeBean(wrapper);
              }
              break;
            }
            result = wrapper;
            break;
          }
          finally
          {
            if (called != null) {
              called.endCall(started);
            }
          }
        }
      }
    }
    finally
    {
      currentState.contextContainer = previousContainer;
    }
    if (failure != null)
    {
      if ((failure instanceof RemoteException)) {
        throw ((RemoteException)failure);
      }
      if ((failure instanceof FinderException)) {
        throw ((FinderException)failure);
      }
      if ((failure instanceof RuntimeException)) {
        throw ((RuntimeException)failure);
      }
      throw ((Error)failure);
    }
    return result;
  }
  
  /**
   * Activates the bean before loading its state for the given transaction. An error in either step
   * unregisters the wrapper, drops its bean, logs it, marks the current transaction rollback-only
   * and is rethrown as a remote exception.
   */
  protected void findExistingEntity(World_EntityBeanWrapper0 wrapper, ApplicationServerTransaction transaction)
    throws FinderException, RemoteException
  {
    try
    {
      wrapper.object.ejbActivate();
      wrapper.loadState(transaction);
    }
    catch (Throwable e)
    {
      synchronized (this.instances)
      {
        removeInstance(wrapper);
      }
      wrapper.object = null;
      log("Error in ejbLoad()", e);
      if (ThreadState.getCurrentState().transaction != null) {
        setRollbackOnly(ThreadState.getCurrentState().transaction, "Error in ejbLoad: " + e, e);
      }
      throw new OrionRemoteException("Error in ejbLoad: " + e, e);
    }
  }
  
  public EJBObject getEJBObject(Object key)
    throws EJBException, FinderException, RemoteException
  {
    // Resolves the key through findByPrimaryKey, so the same permission check and wrapper reuse
    // apply; the key must be a String.
    return findByPrimaryKey((String)key);
  }
  
  /**
   * Returns the registered wrapper for the key if it is still registered after being locked.
   * Otherwise it returns a new wrapper built with false as its second argument, whose context goes
   * straight back to the pool. A DeadlockException while waiting also leads to the new wrapper.
   */
  public EJBObject getLazyInstance(Object key)
    throws RemoteException
  {
    String primaryKey = (String)key;
    Object found = null;
    ThreadState currentState = ThreadState.getCurrentState();
    // Reuse a live registered instance if there is one, otherwise hand out an unloaded wrapper.
    try
    {
      while (found == null)
      {
        World_EntityBeanWrapper0 existing;
        synchronized (this.instances)
        {
          existing = (World_EntityBeanWrapper0)this.instances.get(primaryKey);
        }
        if (existing == null) {
          break;
        }
        boolean started = existing.startCall(currentState, 90000L, true);
        try
        {
          synchronized (this.instances)
          {
            if (this.instances.get(existing) != existing) {
              continue;
            }
            // Returning from inside the try still runs the finally, so the lock taken by startCall
            // is released before the caller gets the wrapper.
            return existing;
          }
        }
        finally
        {
          existing.endCall(started);
        }
      }
    }
    catch (DeadlockException e) {}
    DorbevelEntityContext context = getContextInstance(currentState);
    World_EntityBeanWrapper0 wrapper = new World_EntityBeanWrapper0(context, false);
    wrapper.primaryKey = primaryKey;
    releaseContextInstance(context);
    return wrapper;
  }
  
  /**
   * Hashes a String key directly and a wrapper by its primary key, so a wrapper and its key string
   * get the same hash. A null key and a wrapper whose primaryKey is null both become a
   * NullPointerException, with messages that tell the two apart.
   */
  public int hashCode(Object key)
  {
    try
    {
      if ((key instanceof String)) {
        return ((String)key).hashCode();
      }
      return ((World_EntityBeanWrapper0)key).primaryKey.hashCode();
    }
    catch (NullPointerException e)
    {
      if (key == null) {
        throw new NullPointerException("Primary key was null, make sure you are not passing a null primary key or a composite primary key with null fields");
      }
      throw new NullPointerException("Primary key was null");
    }
  }
  
  /**
   * Removal goes through findByPrimaryKey, so it needs the same permission; an unknown key is
   * reported as a RemoveException rather than a FinderException.
   */
  public void remove(Object key)
    throws RemoteException, RemoveException
  {
    try
    {
      World_EntityBeanWrapper0 wrapper = (World_EntityBeanWrapper0)findByPrimaryKey((String)key);
      wrapper.remove();
    }
    catch (FinderException e)
    {
      throw new RemoveException("Object not found");
    }
    catch (NoSuchEntityException e)
    {
      throw new RemoveException("No such entity: " + key);
    }
  }
  
  public void resetState(EntityBean bean)
  {
    WorldBean worldBean = (WorldBean)bean;
  }
}
