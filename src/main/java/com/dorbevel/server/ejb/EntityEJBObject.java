/*
 * Implements an entity object that wraps an entity bean and ties it to transactions and to its
 * home's instance cache. At commit, saveStateBeforeCommit stores the state. At transaction end,
 * endTransaction or releaseAfterTransaction either reloads the bean or removes it from the cache,
 * then clears the transaction field and wakes the next queued caller. Work that touches the home
 * points the thread's context container, and sometimes its transaction, at this entity and
 * restores both in finally blocks. The transaction and current-caller fields are changed under
 * this object's monitor, and cache removal runs under the lock of the home's instances map. The __
 * methods follow the trail links to the last instance and operate on it while holding its call
 * open.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.EjbCorbaReferences;
import com.dorbevel.EjbObjectInputStream;
import com.dorbevel.ReplacingObjectOutputStream;
import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.rmi.EmptyRemote;
import com.dorbevel.transaction.MarshallingXAException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.sql.SQLException;

import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EntityBean;
import javax.ejb.Handle;
import javax.ejb.NoSuchEntityException;
import javax.ejb.NoSuchObjectLocalException;
import javax.ejb.RemoveException;
import javax.jms.JMSException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.xa.XAException;

/*** The core implementation of entity objects. This should be used as the
     base class for entity object implementations.
*/
public abstract class EntityEJBObject
 extends AbstractEJBObject
 implements EmptyRemote {

 // Fields
 public DorbevelEntityContext context;

 /**
  * Set to 5 at construction and again in onCallEnd; no other value is assigned in this class.
  */
 protected byte used;

 private final void markUsedInternal () {
  used = 5;
 }

 // Constructors
 public EntityEJBObject () {
  markUsedInternal ();
 }

 public EJBHome getEJBHome () {
  return context.home;
 }

 public EJBLocalHome getEJBLocalHome () {
  return context.getEJBLocalHome();
 }

 /** Saves the state of the bean within the given transaction; if saving
  *  fails the instance is dropped from the cache.
  */
 public void saveStateBeforeCommit (ApplicationServerTransaction transaction) throws XAException {
  // The thread's context container is switched to the entity's home for the duration and restored
  // in the outer finally on every exit path.
  ThreadState cs = transaction.getThreadState();
  ContextContainer cc = cs.contextContainer;
  try {
   cs.contextContainer = context.home;
   // The flag returned by startCall is handed to endCall in the inner finally, so every started
   // call is ended.
   boolean success = startCall(cs, 90000L, true);
   try {
    saveState( transaction );
   } catch (Throwable t) {
    context.home.log(t);

    // Cache might be invalid.
    ThreadState current = ThreadState.getCurrentState();
    ContextContainer currentCc = current.contextContainer;
    try {
     current.contextContainer = (AbstractEJBHome)getEJBHome();

     // Holding the instances lock makes the identity check and the removal one step with respect
     // to other users of that map.
     synchronized (context.home.instances) {
      if (context.home.instances.get(this) == this) {
       removeFromCache(false, true);
      }
      setEntityBean( null );
     }

    }
    catch (RemoteException e) {
     log("Error in ejbPassivate",t);
    }
    finally {
     current.contextContainer = currentCc;
    }

    throw new MarshallingXAException (XAException.XAER_RMERR, t);

   } finally {
    endCall(success);
   }
  }
  catch (RemoteException e) {
   throw new MarshallingXAException (XAException.XAER_RMERR, e);
  }
  finally {
   cs.contextContainer = cc;
  }
 }

 /**
  * With caching on and the bean present, state is reloaded outside any transaction. A missing
  * entity or a failed load destroys the context, and with caching off the context is destroyed
  * when this object is its wrapper. The finally block requires a non-null transaction (otherwise
  * InternalError), clears it and wakes the next queued caller if none is active.
  */
 public synchronized void endTransaction (ThreadState cs, boolean isBeanRemoved)
  throws XAException {

  ContextContainer cc = cs.contextContainer;
  try {
   cs.contextContainer = context.home;

   if (isBeanRemoved == false) {
    try {
     if (getEntityBean() != null
         && context.home.getCacheEnabled()) {
      // Reload the state with no transaction set, as the given caller.
      ApplicationServerTransaction tx = this.transaction;
      ThreadState cCaller = currentCaller;

      synchronized(this) {
       this.transaction = null;
       currentCaller = cs;
      }

      try {
       loadState(null);
      }
      finally {
       synchronized(this) {
        this.transaction = tx;
        this.currentCaller = cCaller;
       }
      }
     }
    }
    catch (NoSuchEntityException e) {
     // Cache removal reads the thread's transaction, for example to mark it rollback-only in
     // removeFromCacheInternal, so the thread state is pointed at this object's transaction around
     // the removal.
     ApplicationServerTransaction tx = cs.transaction;
     try {
      cs.transaction = this.transaction;
      removeFromCache(false, true); // Destroy context
     }
     catch (RemoteException f) {
      log("Error in ejbPassivate",f);
     }
     finally {
      cs.transaction = tx;
     }
    }
    catch (Throwable e) {
     context.home.log("Error loading state", e);

     ApplicationServerTransaction tx = cs.transaction;
     try {
      cs.transaction = this.transaction;
      removeFromCache(false, true); // Destroy context
     }
     catch (RemoteException f) {
      log("Error in ejbPassivate",f);
     }
     finally {
      cs.transaction = tx;
     }

     // Unlike a missing entity, any other load error is rethrown after removal as a
     // resource-manager XA error.
     throw new MarshallingXAException (XAException.XAER_RMERR, e);
    }
   }

   // Without caching the instance is not kept past the transaction; the wrapper check limits this
   // to the object that owns the context.
   if (context.home.getCacheEnabled() == false && context.wrapper == this) {
    ApplicationServerTransaction tx = cs.transaction;
    try {
     cs.transaction = this.transaction;
     removeFromCache(false, true); // Destroy context
    }
    catch (RemoteException e) {
     log("Error in ejbPassivate",e);
    }
    finally {
     cs.transaction = tx;
    }
   }
  }

  // The transaction is cleared only after the cache removal above.
  finally {
   synchronized (this) {
    if (transaction == null)
     throw new InternalError ("TX was null");

    transaction = null;

    // Wake the next queued caller if no caller is active.
    if (currentCaller == null) notifyNextCaller();
   }

   cs.contextContainer = cc;
  }
 }

 /**
  * Reads a single object from in through a stream created with the given home.
  */
 public static Object deSerialize (AbstractEJBHome home, InputStream in)
  throws IOException, ClassNotFoundException {
  return new EjbObjectInputStream(in, home).readObject();
 }

 /**
  * Serializes obj into memory first so the exact byte length can be passed to setBinaryStream; an
  * IOException becomes an SQLException carrying only its message.
  */
 public static void storeObject (java.sql.PreparedStatement stmt, int pos, Object obj) throws java.sql.SQLException {
  try {
   ByteArrayOutputStream bos = new ByteArrayOutputStream();
   ReplacingObjectOutputStream oos = new ReplacingObjectOutputStream(bos);
   oos.writeObject(obj);
   oos.close();
   byte[] ba = bos.toByteArray();
   stmt.setBinaryStream(pos, new ByteArrayInputStream(ba), ba.length);
  }
  catch (java.io.IOException e) {
   throw new java.sql.SQLException ("Serialization error: " + e.getMessage());
  }

 }

 /* Returns a string for the information, containing the home
    path and object key.
 */
 public String toString() {
  // For a home bound at path p and key 42 the result is "p 42"; with no key it is "[New p
  // entity]"; if the key lookup throws, the superclass form is used.
  String path = "";
  if (context != null && context.home != null)
   path = context.home.bindingPath;

  try {
   if (getPrimaryKey() != null)
    return path + ' ' + getPrimaryKey().toString();
   else
    return "[New " + path + " entity]";
  }
  catch (RemoteException e) {}
  return super.toString();
 }

 /** Releases this context container and entity bean
  *  after the transaction has finished.
  */
 public void releaseAfterTransaction (ThreadState e) {

  // Unlike endTransaction, the context is always destroyed here. The transaction is cleared and
  // the next caller notified in finally even if passivation failed.
  ThreadState state = ThreadState.getCurrentState();
  ContextContainer cc = state.contextContainer;

  state.contextContainer = context.home;
  if (state.contextContainer == null) {
   throw new InternalError ("Context's home was null");
  }

  try {
   // Forces swap-out (no cache)
   removeFromCache(false, true);
  }
  catch (RemoteException f) {
   context.home.log("Error in ejbPassivate",f);
  }
  finally {
   state.contextContainer = cc;

   synchronized (this) {
    if (transaction == null)
     throw new InternalError ("TX was null");

    transaction = null;

    if (currentCaller == null) notifyNextCaller();
   }
  }
 }

 /** Logs through the home of this entity.
  */
 public void log (String message, Throwable t) {
  context.home.log(message, t);
 }

 protected void onCallEnd () {
  used = 5;
 }

 public static final long getCurrentTime () {
  return com.dorbevel.server.http.HttpDateFormat.getCurrentTimeLong();
 }

 /**
  * Same removal as removeFromCache, but wrapped in the local start/end call methods, and it
  * declares no RemoteException.
  */
 public final void removeFromCacheLocal (boolean estimated, boolean warn) {
  boolean success = false;
  if (warn) {
   success = startCallLocal(ThreadState.getCurrentState (), 90000L, true);
  }

  try {
   removeFromCacheInternal(estimated);
  }
  finally {
   if (warn)
    endCallLocal(success);
  }
 }

 /** Removes this instance from the cache of its home; if warn is set,
  *  this is done within a call on this object.
  */
 public final void removeFromCache (boolean estimated, boolean warn)
  throws RemoteException {
  boolean success = false;

  if (warn) {
   // With warn false no call is started or ended around the removal.
   success = startCall(ThreadState.getCurrentState (), 90000L, true);
  }

  try {
   removeFromCacheInternal(estimated);
  }
  finally {
   if (warn)
    endCall(success);
  }
 }

 /**
  * Runs under the home's instances lock. A failure in releasing marks the thread's transaction
  * rollback-only, naming ejbRemove when estimated is true and ejbPassivate otherwise, and is
  * logged; the instance is still removed from the home.
  */
 private final void removeFromCacheInternal (boolean estimated) {
  synchronized (context.home.instances) {
   try {
    releaseContext(estimated);
   }
   catch (Throwable e) {
    ThreadState state = ThreadState.getCurrentState();
    if (state.transaction != null) {
     try {
      state.transaction.setRollbackOnly("Error in " + (estimated ? "ejbRemove" : "ejbPassivate") + ": " + e, e);
     }
     catch (SystemException f) {
      context.home.log(f);
     }
    }

    // Still unregister
    context.home.log(e);
   }
   context.home.removeInstance(this);
  }
 }

 /**
  * Returns at once when no bean is attached, so repeated calls do nothing. Otherwise the home
  * passivates or destroys the context, with estimated passed through, and the bean is detached.
  */
 public void releaseContext (boolean estimated) {
  if (getEntityBean() == null) return;
  context.home.passivateOrDestroyContext(context, estimated);
  // all operations are now impossible...
  setEntityBean( null );
 }

 /**
  * Releases a still-attached bean when the object is collected, using estimated false.
  */
 protected void finalize () {
  if (getEntityBean() != null)
   releaseContext (false);
 }
 public abstract EntityBean getEntityBean ();
 public abstract void setEntityBean (EntityBean b);

 /** Return a handle that can be used by a client to resolve this EJB object.
  */
 public Handle getHandle () throws RemoteException {
  // The local flag follows the home's type. Key and home path let EntityHandle resolve the object
  // again after serialization, because its ejbObject field is transient.
  EntityHandle handle = new EntityHandle (this, context.home instanceof LocalEntityEJBHome);
  handle.key = getPrimaryKey ();
  handle.homePath = context.home.getBindingPath ();
  handle.ejbObject = this;
  return handle;
 }

 protected abstract void reActivate()
  throws RemoteException;

 /**
  * Wraps the checked exceptions of saveState in EJBException for local callers.
  */
 public void saveStateLocal (ApplicationServerTransaction tx) {
  try {
   saveState (tx);
  }
  catch (RemoteException e) {
   throw new EJBException (e);
  }
  catch (SQLException e) {
   throw new EJBException (e);
  }
 }

 /** Called if the state of this entity changes in the current tx.
  */
 protected void stateChanged (ApplicationServerTransaction tx) {
  // Notify the cluster of the update
  if (context.home.minInstances != 1) {
   // Only a home whose minInstances is exactly 2 broadcasts the key, and only when a cluster
   // registration exists. JMS failures are logged; a RemoteException from getPrimaryKey is
   // ignored.
   if (context.home.minInstances == 2) {
    try {
     if (context.home.container.clusterRegistration != null) {
      context.home.container.clusterRegistration.sendEntityKey(context.home.bindingPath, getPrimaryKey ());
     }
    }
    catch (JMSException e) {
     context.home.log("Error broadcasting entity update to cluster", e);
    }
    catch (RemoteException e) {
     // ignored
    }
   }
  }
 }

 /**
  * Objects with equal primary keys hash alike; with no key or a failed lookup the hash is 0.
  */
 public int hashCode () {
  try {
   Object pk = getPrimaryKey ();
   return pk != null ? pk.hashCode () : 0;
  }
  catch (RemoteException e) {
   return 0;
  }
 }

 /**
  * Allocates the core instance at the end of the trail and enlists it in the thread's transaction,
  * if any, before applying the update. Without a transaction the state is saved immediately. The
  * core's call is ended with the flag returned by allocation.
  */
 public void __updateOneToOne (String fieldName, Object newValue) {
  ThreadState state = ThreadState.getCurrentState();

  boolean success = __allocateCoreInstance (state, 90000L, true);

  EntityEJBObject core = __getCoreInstance();

  try {
   if (state.transaction != null) {
    state.transaction.registerBeanUnchecked(core);
    core.transaction = state.transaction;
   }

   core.__updateOneToOneCore (fieldName, newValue, state);

   // Without a transaction the state is saved at once
   if (state.transaction == null) {
    try {
     core.saveState(null);
    } catch (java.sql.SQLException e) {
     throw new EJBException (e);
    } catch (RemoteException e) {
     throw new EJBException (e);
    }
   }

  }
  finally {
   // Immediately release lock when done
   core.endCallLocal(success);
  }
 }

 // This method is called from __updateOneToOne in the locked context of
 // one-to-one update.
 public void __updateOneToOneCore (String fieldName, Object newValue, ThreadState state) {
  // Any field name that reaches this implementation is rejected.
  throw new EJBException ("Unknown cmr-field: '"+fieldName+'\'');
 }

 /**
  * Returns normally if the entity exists, reactivating a passivated instance first. If
  * reactivation finds the entity gone, IllegalArgumentException is thrown; other remote failures
  * become EJBException.
  */
 public void __confirmAlive () {
  try {
   if (getEntityBean() == null) {
    boolean success = startCallLocal(ThreadState.getCurrentState(), 90000L, true);
    try {
     reActivate();
     return;
    } finally {
     endCallLocal(success);
    }
   }

   return;

  } catch (NoSuchObjectLocalException e) {
   // We're dead, it seems
  } catch (NoSuchObjectException e) {
   // We're dead, it seems
  } catch (RemoteException e) {
   throw new EJBException (e.toString(), e);
  } catch (NoSuchEntityException e) {
   // we're dead...
  }

  throw new IllegalArgumentException ("Entity '"+this+"' has been removed, only valid/live entities can be added");
 }

 /**
  * __removeCore returns its throwable instead of throwing it, so runtime exceptions and errors it
  * returns are rethrown here. A missing object is treated as already removed.
  */
 public void __removeIfAlive ()
  throws RemoteException, RemoveException {

  ThreadState state = ThreadState.getCurrentState();

  try {
   boolean success = __allocateCoreInstance (state, 90000L, true);

   EntityEJBObject core = __getCoreInstance();

   try {
    Throwable t = core.__removeCore (state, null, false);
    if (t instanceof RuntimeException) {
     throw (RuntimeException)t;
    } else if (t instanceof Error) {
     throw (Error)t;
    }

   } finally {
    core.endCallLocal(success);
   }

  } catch (NoSuchObjectException e) {
   // Okay... maybe it's gone already ?
  } catch (NoSuchObjectLocalException e) {
   // Okay... maybe it's gone already ?
  }
 }

 /**
  * Returns false for a live entity; a passivated one is reactivated and, when a transaction is
  * given, registered in it. Any no-such-object or no-such-entity outcome returns true.
  */
 public boolean __isRemoved (ApplicationServerTransaction transaction) {
  try {
   if (getEntityBean() == null) {
    ThreadState state = ThreadState.getCurrentState();
    boolean success = startCallLocal(state, 90000L, true);
    try {
     reActivate();
     if (transaction != null) {
      try {
       transaction.registerBean(this);
      } catch (RollbackException e) {
       throw new EJBException (e.toString (), e);
      }
      this.transaction = transaction;
     }

    } finally {
     endCallLocal(success);
    }
   }

   return false;

  } catch (NoSuchObjectLocalException e) {
   // We're dead, it seems
   return true;
  } catch (NoSuchObjectException e) {
   // We're dead, it seems
   return true;
  } catch (RemoteException e) {
   throw new EJBException (e.toString(), e);
  } catch (NoSuchEntityException e) {
   // we're dead...
   return true;
  }
 }

 /**
  * Returns the flag for endCallLocal on whichever instance keeps its call open. When this object
  * had no bean and has trail links, that instance is the last object on the trail, and this
  * object's own call is ended in finally. Otherwise it is this object. success is false only on
  * the trail path or when reactivation throws.
  */
 public boolean __allocateCoreInstance (ThreadState state, long timeout, boolean start) {
  boolean passivationEnhanced = startCallLocal (state, timeout, start);

  boolean success = true;
  // Activate ourselves if needed; the own call is ended unless it is returned.
  try {
   if (getEntityBean() == null) {
    success = false;
    try {
     reActivate();
    } catch (RemoteException e) {
     throw new EJBException (e);
    }

    // Follow the trail to the core instance
    if (__getTrail () != null) {
     EntityEJBObject core = __getTrail ();
     while (core.__getTrail () != null) {
      core = core.__getTrail ();
     }
     return core.startCallLocal (state, timeout, start);
    }

    success = true;
    return passivationEnhanced;
   }

   return passivationEnhanced;

  } finally {
   if (!success)
    endCallLocal(passivationEnhanced);
  }
 }

 /**
  * Follows trail links until an object with no trail; with no trail this object is returned.
  */
 public EntityEJBObject __getCoreInstance () {
  if (__getTrail () == null) {
   return this;
  }
  EntityEJBObject core = __getTrail ();
  while (core.__getTrail () != null) {
   core = core.__getTrail ();
  }
  return core;
 }

 public javax.ejb.EJBObject getWrappedEJBObject () {
  return null;
 }

 public Object _getCORBAReference () throws RemoteException {
  return EjbCorbaReferences.getCorbaReference (this);
 }

 /**
  * endTransaction calls loadState(null) to refresh outside a transaction, and __updateOneToOne
  * calls saveState(null) to persist immediately.
  */
 public abstract void loadState (ApplicationServerTransaction tx)
  throws java.sql.SQLException, ClassNotFoundException, java.io.IOException, RemoteException;
 public abstract void saveState (ApplicationServerTransaction tx)
  throws java.sql.SQLException, RemoteException;

 public abstract Throwable __removeCore (ThreadState state, Throwable t, boolean warn)
  throws RemoveException, RemoteException;

 protected abstract EntityEJBObject __getTrail ();
}
