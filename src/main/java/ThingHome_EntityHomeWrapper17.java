/*
 * Manages Thing entities from outside the bean: it checks the caller's role, runs ThingBean's
 * ejbCreate and finder methods on pooled contexts, and maps each primary key to a
 * Thing_EntityBeanWrapper2 kept in the shared instances table. The create and finder methods each
 * make this home the thread's contextContainer and restore the previous one in a finally block.
 * Reads and writes of instances happen under synchronized (this.instances); for a wrapper that is
 * already cached, startCall runs outside that lock and the entry is checked again afterwards, with
 * a retry if it changed. Wrappers used inside a transaction are bound to it and registered, and
 * failures in creation, finding or loading mark that transaction rollback-only.
 */
import ants.move.ejb.Thing;
import ants.move.ejb.ThingBean;
import ants.move.ejb.ThingHome;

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

/**
 * Besides the home interface, this class supplies the key comparison used for wrappers (equals and
 * hashCode below) and is the ContextContainer placed on the thread while its calls run.
 */
public class ThingHome_EntityHomeWrapper17
  extends EntityEJBHome
  implements ThingHome, ExternalComparator, EntityContainer
{
  public ThingHome_EntityHomeWrapper17()  throws RemoteException{}

  /**
   * Runs ejbCreate on a fresh wrapper, inserts that wrapper into instances unless a live entry
   * with the same primary key exists, then enrolls it in the current transaction as a created
   * entity. Failures are collected in error instead of being thrown at once, so the finally blocks
   * can undo partial work and restore the container before error is rethrown.
   */
  public Thing create(String key)
    throws RemoteException, CreateException
  {
    ThreadState threadState = ThreadState.getCurrentState();

    // The permitted-caller role is computed on first use and kept in a static field of the wrapper
    // class, so create and every finder share one value.
    if (Thing_EntityBeanWrapper2.role == null)
      Thing_EntityBeanWrapper2.role = getCallers(new String[] { "<<default>>" });
    // A caller passes if the role implies everyone or implies the current user; otherwise the call
    // is refused before any context is borrowed or any state changes.
    if ((!Thing_EntityBeanWrapper2.role.impliesAll()) && (!Thing_EntityBeanWrapper2.role.impliesUser(threadState.getUser(), null)))
      throw new OrionRemoteException(threadState.getUser().getName() + " is not allowed to call this EJB method, " + "check your security settings (method-permission in ejb-jar.xml " + "and security-role-mapping in orion-application.xml).");

    Throwable error = null;

    Thing_EntityBeanWrapper2 wrapper = null;
    // The previous container is saved so the outer finally can put it back even when creation
    // throws.
    ContextContainer previousContainer = threadState.contextContainer;
    threadState.contextContainer = this;
    try
    {
      ApplicationServerTransaction transaction = threadState.transaction;
      try {
        DorbevelEntityContext context = getContextInstance(threadState);
        wrapper = new Thing_EntityBeanWrapper2(context, true);
        // The call on the new wrapper stays open until the outer finally ends it with
        // endCall(false), whatever path creation takes.
        wrapper.startCall(threadState, 90000L, true);
        wrapper.transaction = threadState.transaction;
        // The key returned by ejbCreate becomes the wrapper's identity for equals and hashCode; a
        // null key is rejected at once, since hashCode would throw on it later.
        wrapper.primaryKey = wrapper.object.ejbCreate(key);
        int succeeded = 0;
        boolean added = false;
        if (wrapper.primaryKey == null) {
          throw new EJBException("ejbCreate() returned null");
        }
        try
        {
          // Loops until the new wrapper is inserted or a live entry for the same key is confirmed.
          // When another wrapper holds the key, the table lock is released before startCall on it,
          // so waiting for that wrapper does not hold up other threads using the table.
          while (!added) {
            Thing_EntityBeanWrapper2 existing;
            synchronized (this.instances)
            {
              existing = (Thing_EntityBeanWrapper2)this.instances.get(wrapper);
              if (existing == null) {
                addInstance(wrapper);
                added = true;
                break;
              }
            }

            // Once the call on the cached wrapper has started, the table is checked again: if the
            // same wrapper is still stored, the key is a real duplicate; if it was removed or
            // replaced meanwhile, the loop tries the insert again.
            boolean started = existing.startCall(threadState, 90000L, true);
            try
            {
              synchronized (this.instances) {
                if (this.instances.get(existing) == existing) {
                  // The new wrapper never entered the table, so only its context is released; the
                  // break leaves error set, which keeps succeeded at 0.
                  wrapper.releaseContext(false);
                  error = new DuplicateKeyException("Entity already exists");
                  break;
                }
                // The cached instance went away meanwhile; try again
                existing.endCall(started);
                existing = null;
              }
            }
            finally
            {
              // On the retry path existing is already ended and set to null, so this ends the call
              // only on the duplicate or exception paths, and never twice.
              if (existing != null)
                existing.endCall(started);
            }
          }
          // succeeded is 1 only when the loop ended with no error recorded.
          succeeded = (error == null) ? 1 : 0;
        }
        finally
        {
          // If the wrapper was inserted but the attempt did not finish successfully, it is taken
          // out of the table, unbound and its context released, so no half-created entity stays
          // cached.
          if ((succeeded == 0) && (added)) {
            synchronized (this.instances) {
              removeInstance(wrapper);
            }
            wrapper.transaction = null;
            wrapper.releaseContext(false);
          }
        }
      }
      catch (Throwable createError) {
        if (threadState.transaction != null) {
          setRollbackOnly(threadState.transaction, "Error in ejbCreate: " + createError, createError);
        }
        error = createError;
      }

      // Only a wrapper created without error is handed to the transaction synchronization; with no
      // transaction the wrapper stays cached with no transaction bound.
      if (error == null) {
        try {
          if (threadState.transaction != null) {
            try {
              wrapper.transaction = threadState.transaction;
              ((ApplicationServerTransactionSynchronization)threadState.transaction).addCreatedEntity(wrapper);
            }
            catch (RollbackException rollbackException) {
              // The transaction is already rolled back, so the new wrapper is pulled from the
              // table and its context released, and the caller gets a remote exception carrying
              // the rollback message.
              synchronized (this.instances) {
                removeInstance(wrapper);
              }
              wrapper.releaseContext(false);
              error = new OrionRemoteException("Transaction was rolled back: " + rollbackException.getMessage());
            }
          }
        } finally {
          // Unbinds the transaction whenever enrolment failed, so the wrapper is not left pointing
          // at that transaction.
          if (error != null) {
            wrapper.transaction = null;
          }
        }
      }
    } finally {
      // wrapper is still null if getContextInstance or the wrapper constructor threw, in which
      // case there is no call to end.
      if (wrapper != null) {
        wrapper.endCall(false);
      }
      threadState.contextContainer = previousContainer;
    }

    // Rethrows error as the first matching declared type; anything that is none of the first three
    // is cast to Error.
    if (error != null) {
      if ((error instanceof RemoteException))
        throw ((RemoteException)error);
      if ((error instanceof CreateException))
        throw ((CreateException)error);
      if ((error instanceof RuntimeException))
        throw ((RuntimeException)error);
      throw ((Error)error);
    }
    // The wrapper itself serves as the Thing reference returned to the caller.
    return (Thing)wrapper;
  }

  public EntityBean createInstance()
  {
    // Each call yields a new ThingBean with no state of its own.
    return new ThingBean();
  }

  /**
   * Matches a lookup key against a cached wrapper: a String first argument is compared with the
   * second wrapper's primaryKey, otherwise both arguments must be wrappers and their keys are
   * compared. The second argument is always cast to a wrapper. For example, equals("a1", w) is
   * true when w.primaryKey is "a1".
   */
  public boolean equals(Object first, Object second)
  {
    if ((first instanceof String)) {
      return ((String)first).equals(((Thing_EntityBeanWrapper2)second).primaryKey);
    }

    Thing_EntityBeanWrapper2 firstWrapper = (Thing_EntityBeanWrapper2)first;
    Thing_EntityBeanWrapper2 secondWrapper = (Thing_EntityBeanWrapper2)second;
    return firstWrapper.primaryKey.equals(secondWrapper.primaryKey);
  }

  /**
   * Runs ejbFindByAll to get primary keys, then maps each key to a cached or newly loaded wrapper
   * bound to the current transaction, and returns those wrappers in the order the finder gave the
   * keys.
   */
  public Collection findByAll()
    throws RemoteException, FinderException
  {
    ThreadState threadState = ThreadState.getCurrentState();

    if (Thing_EntityBeanWrapper2.role == null)
      Thing_EntityBeanWrapper2.role = getCallers(new String[] { "<<default>>" });
    if ((!Thing_EntityBeanWrapper2.role.impliesAll()) && (!Thing_EntityBeanWrapper2.role.impliesUser(threadState.getUser(), null)))
      throw new OrionRemoteException(threadState.getUser().getName() + " is not allowed to call this EJB method, " + "check your security settings (method-permission in ejb-jar.xml " + "and security-role-mapping in orion-application.xml).");


    Throwable error = null;

    Collection found = null;
    ContextContainer previousContainer = threadState.contextContainer;
    threadState.contextContainer = this;
    try
    {
      ApplicationServerTransaction transaction = threadState.transaction;
      Object heldContext = null;
      // One context is borrowed only to run the finder; it is released right after unless the
      // finder failed with a runtime exception.
      DorbevelEntityContext context = getContextInstance(threadState);
      try {
        found = ((ThingBean)context.object).ejbFindByAll();
      } catch (Throwable findError) {
        if (threadState.transaction != null) {
          // A failing finder dooms the surrounding transaction, and the throwable is logged before
          // EJBUtils.getUserException, told whether a transaction is active, turns it into the
          // stored error.
          setRollbackOnly(threadState.transaction, findError.toString(), findError);
        }
        log(findError);
        error = EJBUtils.getUserException(findError, threadState.transaction != null);
      }
      if ((error != null) && ((error instanceof RuntimeException))) {
        heldContext = context;
      }
      else {
        releaseContextInstance(context);
      }

      // An empty key collection gives an empty list, not null.
      Collection result = new ArrayList();

      if (error == null) {
        Iterator iterator = found.iterator();
        while (iterator.hasNext())
        {
          // Each key must be a String; any other element type fails this cast.
          String key = (String)iterator.next();

          // Per-key loop: it repeats only when a cached wrapper is replaced between the lookup and
          // startCall (the continue below); every other path breaks out, and once error is set no
          // later key gets a wrapper.
          while (error == null)
          {
            Thing_EntityBeanWrapper2 callTarget = null;
            boolean started = false;
            try {
              Thing_EntityBeanWrapper2 wrapper;
              boolean isNew;
              synchronized (this.instances)
              {
                wrapper = (Thing_EntityBeanWrapper2)this.instances.get(key);

                // For a key with no cached wrapper, a new one is built, started and inserted while
                // the table lock is still held, so no other thread can insert a second wrapper for
                // the same key in between.
                if (wrapper == null) {
                  isNew = true;

                  DorbevelEntityContext wrapperContext = getContextInstance(threadState);
                  wrapper = new Thing_EntityBeanWrapper2(wrapperContext, true);
                  wrapper.primaryKey = key;

                  started = wrapper.startCall(threadState, 90000L, true);
                  addInstance(wrapper);
                  callTarget = wrapper;
                  wrapper.transaction = threadState.transaction;
                  // A registration failure is recorded, yet the new wrapper still goes through
                  // findExistingEntity below, after which the error path unregisters it and stops.
                  if (threadState.transaction != null)
                  {
                    try
                    {
                      ((ApplicationServerTransactionSynchronization)threadState.transaction).registerBean(wrapper);
                    }
                    catch (Throwable registerError) {
                      error = registerError;
                    }
                  }
                }
                else {
                  isNew = false;
                }
              }
              // A cached wrapper is not reloaded here; it is only started, checked again under the
              // lock, bound to the transaction and added to the result.
              if (!isNew) {
                started = wrapper.startCall(threadState, 90000L, true);
                callTarget = wrapper;
                synchronized (this.instances) {
                  // The cached instance was replaced meanwhile; look it up again
                  if (this.instances.get(key) != wrapper)
                    continue;
                }
                wrapper.transaction = threadState.transaction;
                if (threadState.transaction != null)
                {
                  try
                  {
                    ((ApplicationServerTransactionSynchronization)threadState.transaction).registerBean(wrapper);
                  }
                  catch (Throwable registerError) {
                    error = registerError;
                  }
                }
                if (error != null) {
                  break;
                }
                result.add(wrapper);
                break;
              }
              try
              {
                // A new wrapper is activated and its state loaded; either of the two not-found
                // exceptions is reported as ObjectNotFoundException naming the key, while other
                // failures propagate out of the finder.
                findExistingEntity(wrapper, threadState.transaction);
              }
              catch (NoSuchObjectException noSuchObjectException)
              {
                error = new ObjectNotFoundException("No such entity: " + key);
              }
              catch (NoSuchEntityException noSuchEntityException)
              {
                error = new ObjectNotFoundException("No such entity: " + key);
              }

              // On failure the wrapper is unbound from the transaction and removed from it; if
              // loading failed, findExistingEntity has already taken the wrapper out of the table.
              if (error != null) {
                if (threadState.transaction != null) {
                  wrapper.transaction = null;
                  ((ApplicationServerTransactionSynchronization)threadState.transaction).removeBean(wrapper);
                }
                break;
              }
              if (error != null) {
                break;
              }
              result.add(wrapper);
              break;
            } finally {
              // endCall is passed the flag returned by startCall, for whichever wrapper this pass
              // started; the finally also runs when the continue above retries.
              if (callTarget != null) {
                callTarget.endCall(started);
              }
            }
          }
        }
      }
      found = result;
    } finally {
      threadState.contextContainer = previousContainer;
    }

    if (error != null) {
      if ((error instanceof RemoteException))
        throw ((RemoteException)error);
      if ((error instanceof FinderException))
        throw ((FinderException)error);
      if ((error instanceof RuntimeException))
        throw ((RuntimeException)error);
      throw ((Error)error);
    }
    // contextContainer holds the caller's container again by now, so the result is cloned through
    // EJBUtils.cloneObject only when a container was already current before this finder ran.
    if (threadState.contextContainer != null) {
      found = found == null ? null : (Collection)EJBUtils.cloneObject(found, this);
    }
    return found;
  }

  /**
   * Follows the same steps as findByAll, with ejbFindByPlace(place) supplying the keys.
   */
  public Collection findByPlace(String place)
    throws RemoteException, FinderException
  {
    ThreadState threadState = ThreadState.getCurrentState();

    if (Thing_EntityBeanWrapper2.role == null)
      Thing_EntityBeanWrapper2.role = getCallers(new String[] { "<<default>>" });
    if ((!Thing_EntityBeanWrapper2.role.impliesAll()) && (!Thing_EntityBeanWrapper2.role.impliesUser(threadState.getUser(), null)))
      throw new OrionRemoteException(threadState.getUser().getName() + " is not allowed to call this EJB method, " + "check your security settings (method-permission in ejb-jar.xml " + "and security-role-mapping in orion-application.xml).");


    Throwable error = null;

    Collection found = null;
    ContextContainer previousContainer = threadState.contextContainer;
    threadState.contextContainer = this;
    try
    {
      ApplicationServerTransaction transaction = threadState.transaction;
      Object heldContext = null;
      DorbevelEntityContext context = getContextInstance(threadState);
      try {
        // place is passed to the bean as given; this home does no checks on it.
        found = ((ThingBean)context.object).ejbFindByPlace(place);
      } catch (Throwable findError) {
        if (threadState.transaction != null) {
          setRollbackOnly(threadState.transaction, findError.toString(), findError);
        }
        log(findError);
        error = EJBUtils.getUserException(findError, threadState.transaction != null);
      }
      if ((error != null) && ((error instanceof RuntimeException))) {
        heldContext = context;
      }
      else {
        releaseContextInstance(context);
      }

      // Example: if the finder returns keys "a" and "b", with "a" cached and "b" not, "a" is
      // started, checked again and registered, "b" gets a new wrapper that is loaded, and the list
      // holds the wrapper for "a" then the one for "b".
      Collection result = new ArrayList();

      if (error == null) {
        Iterator iterator = found.iterator();
        while (iterator.hasNext())
        {
          String key = (String)iterator.next();

          while (error == null)
          {
            Thing_EntityBeanWrapper2 callTarget = null;
            boolean started = false;
            try {
              Thing_EntityBeanWrapper2 wrapper;
              boolean isNew;
              synchronized (this.instances)
              {
                wrapper = (Thing_EntityBeanWrapper2)this.instances.get(key);

                if (wrapper == null) {
                  isNew = true;

                  DorbevelEntityContext wrapperContext = getContextInstance(threadState);
                  wrapper = new Thing_EntityBeanWrapper2(wrapperContext, true);
                  wrapper.primaryKey = key;

                  // The new wrapper's call is started before addInstance, so a thread that finds
                  // it in the table and calls startCall on it presumably waits until this finder
                  // ends the call.
                  started = wrapper.startCall(threadState, 90000L, true);
                  addInstance(wrapper);
                  callTarget = wrapper;
                  wrapper.transaction = threadState.transaction;
                  if (threadState.transaction != null)
                  {
                    try
                    {
                      ((ApplicationServerTransactionSynchronization)threadState.transaction).registerBean(wrapper);
                    }
                    catch (Throwable registerError) {
                      error = registerError;
                    }
                  }
                }
                else {
                  isNew = false;
                }
              }
              if (!isNew) {
                // The started flag from this call is what the finally passes to endCall, including
                // on the retry path.
                started = wrapper.startCall(threadState, 90000L, true);
                callTarget = wrapper;
                synchronized (this.instances) {
                  // The cached instance was replaced meanwhile; look it up again
                  if (this.instances.get(key) != wrapper)
                    continue;
                }
                wrapper.transaction = threadState.transaction;
                if (threadState.transaction != null)
                {
                  try
                  {
                    ((ApplicationServerTransactionSynchronization)threadState.transaction).registerBean(wrapper);
                  }
                  catch (Throwable registerError) {
                    error = registerError;
                  }
                }
                if (error != null) {
                  break;
                }
                result.add(wrapper);
                break;
              }
              try
              {
                findExistingEntity(wrapper, threadState.transaction);
              }
              catch (NoSuchObjectException noSuchObjectException)
              {
                error = new ObjectNotFoundException("No such entity: " + key);
              }
              catch (NoSuchEntityException noSuchEntityException)
              {
                error = new ObjectNotFoundException("No such entity: " + key);
              }

              // The error breaks only the per-key loop, but since error is now set, the remaining
              // keys are skipped and the whole finder throws.
              if (error != null) {
                if (threadState.transaction != null) {
                  wrapper.transaction = null;
                  ((ApplicationServerTransactionSynchronization)threadState.transaction).removeBean(wrapper);
                }
                break;
              }
              if (error != null) {
                break;
              }
              result.add(wrapper);
              break;
            } finally {
              if (callTarget != null) {
                callTarget.endCall(started);
              }
            }
          }
        }
      }
      found = result;
    } finally {
      threadState.contextContainer = previousContainer;
    }

    if (error != null) {
      if ((error instanceof RemoteException))
        throw ((RemoteException)error);
      if ((error instanceof FinderException))
        throw ((FinderException)error);
      if ((error instanceof RuntimeException))
        throw ((RuntimeException)error);
      throw ((Error)error);
    }
    // The clone covers the list of wrappers that was built here, not the bean's own key
    // collection.
    if (threadState.contextContainer != null) {
      found = found == null ? null : (Collection)EJBUtils.cloneObject(found, this);
    }
    return found;
  }

  /**
   * Follows the same steps as findByAll, with ejbFindByPlaceAndTool(place, tool) supplying the
   * keys.
   */
  public Collection findByPlaceAndTool(String place, String tool)
  	throws RemoteException, FinderException
  {
    ThreadState threadState = ThreadState.getCurrentState();

    if (Thing_EntityBeanWrapper2.role == null)
      Thing_EntityBeanWrapper2.role = getCallers(new String[] { "<<default>>" });
    if ((!Thing_EntityBeanWrapper2.role.impliesAll()) && (!Thing_EntityBeanWrapper2.role.impliesUser(threadState.getUser(), null)))
      throw new OrionRemoteException(threadState.getUser().getName() + " is not allowed to call this EJB method, " + "check your security settings (method-permission in ejb-jar.xml " + "and security-role-mapping in orion-application.xml).");


    Throwable error = null;

    Collection found = null;
    ContextContainer previousContainer = threadState.contextContainer;
    threadState.contextContainer = this;
    try
    {
      ApplicationServerTransaction transaction = threadState.transaction;
      Object heldContext = null;
      DorbevelEntityContext context = getContextInstance(threadState);
      try {
        found = ((ThingBean)context.object).ejbFindByPlaceAndTool(place, tool);
      } catch (Throwable findError) {
        if (threadState.transaction != null) {
          setRollbackOnly(threadState.transaction, findError.toString(), findError);
        }
        log(findError);
        error = EJBUtils.getUserException(findError, threadState.transaction != null);
      }
      if ((error != null) && ((error instanceof RuntimeException))) {
        heldContext = context;
      }
      else {
        releaseContextInstance(context);
      }

      Collection result = new ArrayList();

      if (error == null) {
        Iterator iterator = found.iterator();
        while (iterator.hasNext())
        {
          String key = (String)iterator.next();

          // Retry example: key "k" is cached as W1; after startCall on W1, another thread has
          // replaced the entry with W2, so the check sees W2, not W1, the finally ends W1's call,
          // and the next pass finds and starts W2.
          while (error == null)
          {
            Thing_EntityBeanWrapper2 callTarget = null;
            boolean started = false;
            try {
              Thing_EntityBeanWrapper2 wrapper;
              boolean isNew;
              synchronized (this.instances)
              {
                wrapper = (Thing_EntityBeanWrapper2)this.instances.get(key);

                if (wrapper == null) {
                  isNew = true;

                  DorbevelEntityContext wrapperContext = getContextInstance(threadState);
                  wrapper = new Thing_EntityBeanWrapper2(wrapperContext, true);
                  wrapper.primaryKey = key;

                  // Both the new-wrapper and cached branches start calls with the same 90000L
                  // argument used everywhere in this home.
                  started = wrapper.startCall(threadState, 90000L, true);
                  addInstance(wrapper);
                  callTarget = wrapper;
                  wrapper.transaction = threadState.transaction;
                  if (threadState.transaction != null)
                  {
                    try
                    {
                      ((ApplicationServerTransactionSynchronization)threadState.transaction).registerBean(wrapper);
                    }
                    catch (Throwable registerError) {
                      error = registerError;
                    }
                  }
                }
                else {
                  isNew = false;
                }
              }
              if (!isNew) {
                started = wrapper.startCall(threadState, 90000L, true);
                callTarget = wrapper;
                synchronized (this.instances) {
                  // The cached instance was replaced meanwhile; look it up again
                  if (this.instances.get(key) != wrapper)
                    continue;
                }
                wrapper.transaction = threadState.transaction;
                if (threadState.transaction != null)
                {
                  try
                  {
                    ((ApplicationServerTransactionSynchronization)threadState.transaction).registerBean(wrapper);
                  }
                  catch (Throwable registerError) {
                    error = registerError;
                  }
                }
                if (error != null) {
                  break;
                }
                result.add(wrapper);
                break;
              }
              try
              {
                // Loading uses the thread's current transaction, which may be null outside a
                // transaction.
                findExistingEntity(wrapper, threadState.transaction);
              }
              catch (NoSuchObjectException noSuchObjectException)
              {
                error = new ObjectNotFoundException("No such entity: " + key);
              }
              catch (NoSuchEntityException noSuchEntityException)
              {
                error = new ObjectNotFoundException("No such entity: " + key);
              }

              if (error != null) {
                if (threadState.transaction != null) {
                  wrapper.transaction = null;
                  ((ApplicationServerTransactionSynchronization)threadState.transaction).removeBean(wrapper);
                }
                break;
              }
              if (error != null) {
                break;
              }
              result.add(wrapper);
              break;
            } finally {
              if (callTarget != null) {
                callTarget.endCall(started);
              }
            }
          }
        }
      }
      found = result;
    } finally {
      threadState.contextContainer = previousContainer;
    }

    if (error != null) {
      if ((error instanceof RemoteException))
        throw ((RemoteException)error);
      if ((error instanceof FinderException))
        throw ((FinderException)error);
      if ((error instanceof RuntimeException))
        throw ((RuntimeException)error);
      throw ((Error)error);
    }
    // With no container current before the call, the ArrayList built above is returned as it is.
    if (threadState.contextContainer != null) {
      found = found == null ? null : (Collection)EJBUtils.cloneObject(found, this);
    }
    return found;
  }




  /**
   * Looks up a single entity; the key returned by ejbFindByPrimaryKey, not the argument, selects
   * the cached wrapper, and the result is never cloned, unlike the collection finders.
   */
  public Thing findByPrimaryKey(String primaryKey)
    throws RemoteException, FinderException
  {
    ThreadState threadState = ThreadState.getCurrentState();
    if (Thing_EntityBeanWrapper2.role == null)
      Thing_EntityBeanWrapper2.role = getCallers(new String[] { "<<default>>" });
    if ((!Thing_EntityBeanWrapper2.role.impliesAll()) && (!Thing_EntityBeanWrapper2.role.impliesUser(threadState.getUser(), null)))
      throw new OrionRemoteException(threadState.getUser().getName() + " is not allowed to call this EJB method, " + "check your security settings (method-permission in ejb-jar.xml " + "and security-role-mapping in orion-application.xml).");

    Throwable error = null;

    Thing_EntityBeanWrapper2 result = null;
    ContextContainer previousContainer = threadState.contextContainer;
    threadState.contextContainer = this;
    try {
      ApplicationServerTransaction transaction = threadState.transaction;
      String foundKey = null;
      Object heldContext = null;
      DorbevelEntityContext context = getContextInstance(threadState);
      try {
        foundKey = ((ThingBean)context.object).ejbFindByPrimaryKey(primaryKey);
      } catch (Throwable findError) {
        if (threadState.transaction != null) {
          setRollbackOnly(threadState.transaction, findError.toString(), findError);
        }
        log(findError);
        error = EJBUtils.getUserException(findError, threadState.transaction != null);
      }
      if ((error != null) && ((error instanceof RuntimeException))) {
        heldContext = context;
      }
      else {
        releaseContextInstance(context);
      }
      if (error == null)
      {
        // Same cached-or-new lookup as the collection finders, run for one key; the loop ends by
        // break once a result or error is set, or repeats on the continue below.
        while (error == null) {
          Thing_EntityBeanWrapper2 callTarget = null;
          boolean started = false;
          try {
            Thing_EntityBeanWrapper2 wrapper;
            boolean isNew;
            synchronized (this.instances)
            {
              wrapper = (Thing_EntityBeanWrapper2)this.instances.get(foundKey);

              if (wrapper == null) {
                isNew = true;

                DorbevelEntityContext wrapperContext = getContextInstance(threadState);
                wrapper = new Thing_EntityBeanWrapper2(wrapperContext, true);
                wrapper.primaryKey = foundKey;

                started = wrapper.startCall(threadState, 90000L, true);
                addInstance(wrapper);
                callTarget = wrapper;
                wrapper.transaction = threadState.transaction;
                if (threadState.transaction != null)
                {
                  try
                  {
                    ((ApplicationServerTransactionSynchronization)threadState.transaction).registerBean(wrapper);
                  }
                  catch (Throwable registerError) {
                    error = registerError;
                  }
                }
              }
              else {
                isNew = false;
              }
            }
            if (!isNew) {
              started = wrapper.startCall(threadState, 90000L, true);
              callTarget = wrapper;
              synchronized (this.instances) {
                // The cached instance was replaced meanwhile; look it up again
                if (this.instances.get(foundKey) != wrapper)
                  continue;
              }
              wrapper.transaction = threadState.transaction;
              if (threadState.transaction != null)
              {
                try
                {
                  ((ApplicationServerTransactionSynchronization)threadState.transaction).registerBean(wrapper);
                }
                catch (Throwable registerError) {
                  error = registerError;
                }
              }
              // In the cached branch result is set even after a registration error; error is
              // checked first below, so the caller gets the exception.
              result = wrapper; break;
            }
            try
            {
              findExistingEntity(wrapper, threadState.transaction);
            }
            catch (NoSuchObjectException noSuchObjectException)
            {
              error = new ObjectNotFoundException("No such entity: " + foundKey);
            }
            catch (NoSuchEntityException noSuchEntityException)
            {
              error = new ObjectNotFoundException("No such entity: " + foundKey);
            }

            if (error != null) {
              if (threadState.transaction != null) {
                wrapper.transaction = null;
                ((ApplicationServerTransactionSynchronization)threadState.transaction).removeBean(wrapper);
              }
              break;
            }
            // A newly loaded wrapper stays in the table and stays bound to the transaction as the
            // found entity.
            result = wrapper; break;
          } finally {
            if (callTarget != null)
              callTarget.endCall(started);
          }
        }
      }
    }
    finally {
      threadState.contextContainer = previousContainer;
    }

    // An ObjectNotFoundException from the load step reaches the caller as a FinderException.
    if (error != null) {
      if ((error instanceof RemoteException))
        throw ((RemoteException)error);
      if ((error instanceof FinderException))
        throw ((FinderException)error);
      if ((error instanceof RuntimeException))
        throw ((RuntimeException)error);
      throw ((Error)error);
    }
    return (Thing)result;
  }

  /**
   * Activates the wrapper's bean and loads its state for the given transaction. Any failure evicts
   * the wrapper from the table, drops its bean object, logs, marks the thread's transaction
   * rollback-only and throws a remote exception wrapping the cause, so every load failure reaches
   * callers as that type.
   */
  protected void findExistingEntity(Thing_EntityBeanWrapper2 wrapper, ApplicationServerTransaction transaction)
		throws FinderException, RemoteException {
	try {
		wrapper.object.ejbActivate();
		wrapper.loadState(transaction);
	} catch (Throwable loadError) {
		synchronized (this.instances) {
			removeInstance(wrapper);
		}
		wrapper.object = null;
		log("Error in ejbLoad()", loadError);
		if (ThreadState.getCurrentState().transaction != null) {
			setRollbackOnly(ThreadState.getCurrentState().transaction, new StringBuilder().append("Error in ejbLoad: ").append(loadError).toString(), loadError);
		}
		throw new OrionRemoteException(new StringBuilder().append("Error in ejbLoad: ").append(loadError).toString(), loadError);
	}
  }

  /**
   * Resolving a key takes the full findByPrimaryKey path, including the role check; the key must
   * be a String.
   */
  public EJBObject getEJBObject(Object primaryKey)
    throws EJBException, FinderException, RemoteException
  {
    return findByPrimaryKey((String)primaryKey);
  }

  /**
   * Returns the live cached wrapper for the key if there is one, otherwise a new wrapper built
   * with false as its second argument that is neither added to the table nor loaded; the context
   * used to build it is released at once.
   */
  public EJBObject getLazyInstance(Object primaryKey)
    throws RemoteException
  {
    String key = (String)primaryKey;
    ThreadState threadState = ThreadState.getCurrentState();
    try {
      // Reuse a cached instance as long as it is still registered under this key
      while (true)
      {
        Thing_EntityBeanWrapper2 existing;
        synchronized (this.instances)
        {
          existing = (Thing_EntityBeanWrapper2)this.instances.get(key);
        }
        if (existing == null) {
          break;
        }
        // startCall runs outside the table lock; if the entry is still this wrapper afterwards it
        // is returned, and the finally still runs endCall before that return completes.
        boolean started = existing.startCall(threadState, 90000L, true);
        try
        {
          synchronized (this.instances) {
            if (this.instances.get(existing) == existing) {
              return existing;
            }
          }
        }
        finally
        {
          existing.endCall(started);
        }
      }
    }
    catch (DeadlockException deadlockException) {
    }
    // Reached when no live entry exists, or when startCall threw DeadlockException, which ends the
    // search without an error and falls through to an uncached wrapper.
    DorbevelEntityContext context = getContextInstance(threadState);
    Thing_EntityBeanWrapper2 wrapper = new Thing_EntityBeanWrapper2(context, false);
    wrapper.primaryKey = key;
    releaseContextInstance(context);

    return wrapper;
  }

  /**
   * Hashes a String key or a wrapper to the key's String.hashCode, so a key and the wrapper
   * holding it give the same value, as equals requires; e.g. "a1" and a wrapper whose primaryKey
   * is "a1" hash alike.
   */
  public int hashCode(Object key)
  {
    try
    {
      if ((key instanceof String)) {
        return ((String)key).hashCode();
      }
      return ((Thing_EntityBeanWrapper2)key).primaryKey.hashCode();
    }
    catch (NullPointerException nullPointerException)
    {
      // A null argument and a wrapper with a null primaryKey both raise NullPointerException; only
      // the null argument gets the longer message.
      if (key == null) {
        throw new NullPointerException("Primary key was null, make sure you are not passing a null primary key or a composite primary key with null fields");
      }

      throw new NullPointerException("Primary key was null");
    }
  }

  /**
   * Finds the entity through findByPrimaryKey, so the role check and loading apply, then removes
   * it through its wrapper; any FinderException, including not found, becomes RemoveException.
   */
  public void remove(Object primaryKey)
    throws RemoteException, RemoveException
  {
    try
    {
      ((Thing_EntityBeanWrapper2)findByPrimaryKey((String)primaryKey)).remove();
    } catch (FinderException finderException) {
      throw new RemoveException("Object not found");
    }
    catch (NoSuchEntityException noSuchEntityException) {
      // A NoSuchEntityException raised while finding or removing is reported with the key that was
      // asked for.
      throw new RemoveException("No such entity: " + primaryKey);
    }
  }

  public void resetState(EntityBean bean)
  {
    ThingBean thingBean = (ThingBean)bean;
  }
}
