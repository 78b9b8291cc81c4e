package com.dorbevel.server.ejb;

import com.dorbevel.ReplacingObjectOutputStream;
import com.dorbevel.HomeObjectInputStream;
import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.ApplicationServerTransactionSynchronization;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.http.HttpDateFormat;
import com.dorbevel.transaction.MarshallingXAException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBObject;
import javax.ejb.EntityBean;
import javax.ejb.Handle;
import javax.ejb.NoSuchEntityException;
import javax.ejb.NoSuchObjectLocalException;
import javax.ejb.RemoveException;
import javax.jms.JMSException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.xa.XAException;

/**
 * Base for entity EJB objects. Calls on the bean are bracketed by startCall/endCall or their local
 * forms, and every start here is matched by an end in a finally block.
 */
public abstract class EntityEJBObject extends AbstractEJBObject {
  public DorbevelEntityContext context;

  /**
   * Starts at 5, and resetUsed sets it back to the same value.
   */
  public byte used = 5;

  public static final long getCurrentTime() {
    return HttpDateFormat.getCurrentTime();
  }

  public void log(String m, Throwable e) {
    ((AbstractEJBHome) context.home).log(m, e);
  }

  /**
   * Releases the instance and removes it from the home's cache, optionally
   * wrapping the work in a local call on this object.
   */
  public final void removeFromCacheLocal(boolean isRemove,
      boolean performEndTransaction) {
    boolean posted = false;

    // The posted flag is only meaningful when a call was actually started, so the end call is
    // guarded by the same condition.
    if (performEndTransaction) {
      posted = startCallLocal(ThreadState.getCurrentState(), 90000, true);
    }

    try {
      releaseAndRemoveInstance(isRemove);
    } finally {
      if (performEndTransaction) {
        endCallLocal(posted);
      }
    }
  }

  // The hash code is based on the primary key only.
  public int hashCode() {
    // Equal primary keys give equal hash codes. A null key or a failed key lookup both give 0.
    try {
      Object key = getPrimaryKey();

      if (key == null) {
        // A new entity without a key yet
        return 0;
      }

      return key.hashCode();
    } catch (java.rmi.RemoteException e) {
      // Fall through to the default value
    }

    return 0;
  }

  /**
   * Returns the handle for this entity ejb object.
   * 
   * @return the handle
   * @throws RemoteException if the primary key cannot be obtained
   */
  @Override
  public Handle getHandle() throws RemoteException {
    // The handle keeps this object as well as the key and home path, so resolving it in this VM
    // needs no lookup.
    EntityHandle h = new EntityHandle(this, this.context.home instanceof LocalEntityEJBHome);
    h.key = getPrimaryKey();
    h.homePath = ((AbstractEJBHome) context.home).getBindingPath();
    h.ejbObject = this;
    return h;
  }

  /**
   * Loads the state of the entity.
   * 
   * @param transaction
   *          the transaction to load in, may be null
   */
  public abstract void loadState(ApplicationServerTransaction transaction)
      throws SQLException, ClassNotFoundException, IOException,
      RemoteException;

  /**
   * Passivates the instance at the end of a transaction and releases this
   * object's transaction. The given state is not used; the current thread's
   * state is.
   */
  public void finishTransaction(ThreadState state) {
    ThreadState currentState = ThreadState.getCurrentState();
    ContextContainer savedHome = currentState.contextContainer;
    // The home is the context container while the instance is passivated, and the finally block
    // restores the previous one.
    currentState.contextContainer = context.home;

    if (currentState.contextContainer == null) {
      throw new InternalError("Context's home was null");
    }

    try {
      removeFromCache(false, true);
    } catch (RemoteException e) {
      ((AbstractEJBHome) context.home).log("Error in ejbPassivate", e);
    } finally {
      currentState.contextContainer = savedHome;

      // The transaction is cleared under this object's monitor. The next waiting caller is woken
      // only when no call is active on this object.
      synchronized (this) {
        if (super.transaction == null) {
          throw new InternalError("TX was null");
        }

        super.transaction = null;

        if (super.currentCaller == null) {
          this.notifyNextCaller();
        }
      }
    }
  }

  /**
   * Runs with this object's monitor held for the whole method, including the nested synchronized
   * block in finally.
   */
  public synchronized void endTransaction(ThreadState state, boolean codeException)
      throws XAException {
    ContextContainer savedHome = state.contextContainer;

    try {
      state.contextContainer = context.home;

      // Reload the state of cached instances unless the transaction ended
      // with an application exception
      if (!codeException) {
        try {
          if (getEntityBean() != null) {
            if (context.home.isCachingInstances()) {
              // loadState receives null, so the object's own transaction is passed through the
              // thread state for the reload and then put back.
              ApplicationServerTransaction savedTransaction = state.transaction;
              try {
                // Use the transaction this object is associated with
                state.transaction = super.transaction;

                loadState(null);
              } finally {
                // Restore the transaction
                state.transaction = savedTransaction;
              }
            }
          }
        } catch (NoSuchEntityException e) {
          // The entity no longer exists - remove the instance from the cache
          ApplicationServerTransaction savedTransaction = state.transaction;
          try {
            // Use the transaction this object is associated with
            state.transaction = super.transaction;

            removeFromCache(false, true);
          } catch (RemoteException ex) {
            log("Error in ejbPassivate", ex);
          } finally {
            // Restore the transaction
            state.transaction = savedTransaction;
          }
        } catch (Throwable e) {
          ((AbstractEJBHome) context.home).log("Error loading state", e);

          ApplicationServerTransaction savedTransaction = state.transaction;
          try {
            // Use the transaction this object is associated with
            state.transaction = super.transaction;

            removeFromCache(false, true);
          } catch (RemoteException ex) {
            log("Error in ejbPassivate", ex);
          } finally {
            // Restore the transaction
            state.transaction = savedTransaction;
          }

          // The cache eviction has already been attempted, and the finally below still clears the
          // transaction before this exception leaves.
          throw new MarshallingXAException(XAException.XAER_RMERR,
              e);
        }
      }

      // Instances that are not kept cached are released when the
      // transaction ends, if this object owns the context
      if (!context.home.isCachingInstances()) {
        // Only the wrapper that owns the context releases it, so other wrappers sharing the
        // context leave the instance alone.
        if (context.wrapper == this) {
          ApplicationServerTransaction savedTransaction = state.transaction;
          try {
            // Use the transaction this object is associated with
            state.transaction = super.transaction;

            removeFromCache(false, true);
          } catch (RemoteException ex) {
            log("Error in ejbPassivate", ex);
          } finally {
            // Restore the transaction
            state.transaction = savedTransaction;
          }
        }
      }
    } finally {
      // Always runs, so every end of a transaction clears it. InternalError signals that the
      // transaction had already been cleared.
      synchronized (this) {
        if (super.transaction == null) {
          throw new InternalError("TX was null");
        }

        super.transaction = null;

        if (super.currentCaller == null) {
          this.notifyNextCaller();
        }
      }

      state.contextContainer = savedHome;
    }
  }

  /**
   * Serializes the object into memory and binds it as a binary stream whose length is exactly the
   * byte count. An IOException becomes an SQLException that carries only the message.
   */
  public static void storeObject(PreparedStatement ps, int index, Object object)
      throws SQLException {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ObjectOutputStream oos = new ReplacingObjectOutputStream(
          baos);
      oos.writeObject(object);
      // Closing flushes the object stream's buffered data into baos before the bytes are taken.
      oos.close();

      byte[] array = baos.toByteArray();
      ps.setBinaryStream(index, new ByteArrayInputStream(array),
          array.length);
    } catch (IOException e) {
      throw new SQLException("Serialization error: " + e.getMessage());
    }
  }

  /**
   * Starts a local call on the core instance of this object, reactivating the
   * instance if needed. When the call is handed over to the end of the trail,
   * the call on this object is ended.
   */
  public boolean __allocateCoreInstance(ThreadState state, long timeout, boolean blocking) {
    // When the bean is loaded, the call started here is kept and the caller must end it. When a
    // trail exists, this object's call is ended in finally and the returned flag belongs to the
    // core instance, which the caller ends through __getCoreInstance().
    boolean posted = startCallLocal(state, timeout, blocking);
    boolean releaseOwnCall = false;

    try {
      if (getEntityBean() != null) {
        return posted;
      }

      releaseOwnCall = true;

      try {
        // If reactivation throws, releaseOwnCall is already true, so the call on this object is
        // still ended.
        reActivate();
      } catch (RemoteException e) {
        throw new EJBException(e);
      }

      if (__getTrail() != null) {
        EntityEJBObject coreEntity;
        // The empty loop only walks to the last element of the trail.
        for (coreEntity = __getTrail(); coreEntity.__getTrail() != null; coreEntity = coreEntity.__getTrail()) {
        }
        return coreEntity.startCallLocal(state, timeout, blocking);
      }

      releaseOwnCall = false;
      return posted;
    } finally {
      if (releaseOwnCall) {
        endCallLocal(posted);
      }
    }
  }

  /**
   * Saves the state within the given transaction. On failure the instance is
   * removed from the cache and a MarshallingXAException is thrown.
   */
  public void saveStateForTransaction(ApplicationServerTransaction transaction)
      throws XAException {
    // Uses the thread state recorded with the transaction rather than the current thread's state.
    ThreadState state = ((ApplicationServerTransactionSynchronization)transaction).getThreadState();
    ContextContainer savedHome = state.contextContainer;
    try {
      state.contextContainer = context.home;
      boolean postedCall = startCall(state, 90000, true);

      try {
        saveState(transaction);
      } catch (Throwable e) {
        ((AbstractEJBHome) context.home).log(e);

        ThreadState currentState = com.dorbevel.server.ThreadState.getCurrentState();
        ContextContainer savedHome2 = currentState.contextContainer;
        try {
          currentState.contextContainer = (AbstractEJBHome) getEJBHome();

          // The identity check and the removal happen under the instances lock, so only the
          // instance actually cached for this object is evicted. releaseAndRemoveInstance takes
          // the same lock again, which is allowed because Java monitors are reentrant.
          synchronized (context.home.instances) {
            // Only do something if it is in the cache
            if (context.home.instances.get(this) == this) {
              removeFromCache(false, true);
            }
          }
        } catch (RemoteException e2) {
          log("Error in ejbPassivate", e2);
        } finally {
          currentState.contextContainer = savedHome2;
        }

        // A failure while evicting is only logged. The save failure is always reported as
        // XAER_RMERR.
        throw new MarshallingXAException(XAException.XAER_RMERR,
            e);
      } finally {
        endCall(postedCall);
      }
    } catch (RemoteException e) {
      throw new MarshallingXAException(XAException.XAER_RMERR,
          e);
    } finally {
      state.contextContainer = savedHome;
    }
  }

  public void saveStateLocal(ApplicationServerTransaction transaction) {
    try {
      saveState(transaction);
    } catch (RemoteException e) {
      throw new EJBException(e);
    } catch (SQLException e) {
      throw new EJBException(e);
    }
  }

  public abstract void saveState(ApplicationServerTransaction transaction)
      throws SQLException, RemoteException;

  /**
   * Broadcasts the update to the cluster when the home uses caching mode 2.
   */
  protected void stateChanged(ApplicationServerTransaction transaction) {
    // Only mode 2 broadcasts, and only when a cluster notifier exists. Any other mode does
    // nothing.
    switch (context.home.cachingMode) {
    case 1:
      break;
    case 2:
      if (((AbstractEJBHome) context.home).serverContext.clusterNotifier != null) {
        try {
          // Broadcast a distributed notification
          ((AbstractEJBHome) context.home).serverContext.clusterNotifier.broadcastEntityUpdate(
              ((AbstractEJBHome) context.home).ejbName,
              getPrimaryKey());
        } catch (JMSException e) {
          // Log the exception and ignore it
          ((AbstractEJBHome) context.home).log(
              "Error broadcasting entity update to cluster", e);
        } catch (java.rmi.RemoteException e) {
          // Ignored
        }
      }
      break;
    }
  }

  public abstract Throwable __removeCore(ThreadState state,
      Throwable codeException, boolean forceAllCalleeLocks)
      throws RemoveException, RemoteException;

  public EJBObject getEJBObjectView() {
    return null;
  }

  /**
   * Removes the entity, ignoring the case that it has already been removed.
   */
  public void __removeIfAlive() throws RemoteException, RemoveException {
    ThreadState state = ThreadState.getCurrentState();
    try {
      // The call is started on the core instance, and the finally ends it on that same core
      // instance.
      boolean postedCall = __allocateCoreInstance(state, 90000, true);

      EntityEJBObject coreEntity = __getCoreInstance();

      try {
        Throwable codeException = coreEntity.__removeCore(state, null, false);

        // Only a RuntimeException or an Error is rethrown. Any other returned throwable lets the
        // method end normally.
        if (codeException != null) {
          if (codeException instanceof RuntimeException) {
            RuntimeException re = (RuntimeException) codeException;
            throw re;
          }

          if (codeException instanceof Error) {
            Error e = (Error) codeException;

            throw e;
          }
        }

      } finally {
        coreEntity.endCallLocal(postedCall);
      }
    } catch (NoSuchObjectException e) {
      // The instance has been removed already
    } catch (NoSuchObjectLocalException e) {
      // The instance has been removed already
    }
  }

  public static Object deSerialize(AbstractEJBHome home, InputStream in)
      throws IOException, ClassNotFoundException {
    HomeObjectInputStream stream = new HomeObjectInputStream(in, home);

    return stream.readObject();
  }

  /**
   * Returns normally when the entity exists and throws IllegalArgumentException when it is gone.
   * NoSuchObjectException must be caught before RemoteException, its superclass.
   */
  public void __confirmAlive() {
    try {
      EntityBean theBean = getEntityBean();
      if (theBean == null) {
        com.dorbevel.server.ThreadState state = com.dorbevel.server.ThreadState.getCurrentState();
        boolean call = startCallLocal(state, 90000, true);
        try {
          reActivate();
        } finally {
          endCallLocal(call);
        }
      }
      return;
    } catch (NoSuchObjectLocalException e) {
      // Raised when the entity does not exist
    } catch (NoSuchObjectException e) {// Raised when the entity does not exist
    } catch (RemoteException e) {
      throw new EJBException(e.toString(), e);
    } catch (NoSuchEntityException e) {
      // Raised when the entity does not exist
    }

    // The entity has been found to be removed
    throw new IllegalArgumentException("Entity '" + this
        + "' has been removed, only valid/live entities can be added");
  }

  protected void resetUsed() {
    used = 5;
  }

  protected abstract void reActivate() throws RemoteException;

  public abstract EntityBean getEntityBean();

  public abstract void setEntityBean(EntityBean bean);

  protected abstract EntityEJBObject __getTrail();

  /**
   * Same as removeFromCacheLocal, but uses the remote call bracket and lets a RemoteException
   * propagate.
   */
  public final void removeFromCache(boolean isRemove,
      boolean performEndTransaction) throws RemoteException {
    boolean posted = false;

    if (performEndTransaction) {
      posted = startCall(ThreadState.getCurrentState(), 90000, true);
    }

    try {
      releaseAndRemoveInstance(isRemove);
    } finally {
      if (performEndTransaction) {
        endCall(posted);
      }
    }
  }

  /**
   * Returns the last object of the trail, or this object if there is no trail.
   */
  public EntityEJBObject __getCoreInstance() {
    if (__getTrail() == null) {
      return this;
    }

    EntityEJBObject coreEntity;
    for (coreEntity = __getTrail(); coreEntity.__getTrail() != null; coreEntity = coreEntity.__getTrail()) {
    }
    return coreEntity;
  }

  /**
   * Reactivates the instance if needed and registers it with the given
   * transaction; returns true if the entity no longer exists.
   */
  public boolean __isRemoved(ApplicationServerTransaction transaction) {
    // The bean is registered with the transaction only when it is reactivated here. An already
    // loaded bean returns false without registering.
    try {
      if (getEntityBean() == null) {
        boolean posted = startCallLocal(ThreadState.getCurrentState(), 90000, true);
        try {
          reActivate();

          if (transaction != null) {
            try {
              ((ApplicationServerTransactionSynchronization) transaction).registerBean(this);
            } catch (RollbackException e) {
              throw new EJBException(e.toString(), e);
            }

            // Set only after registerBean succeeds, so a rollback failure leaves the transaction
            // field unchanged.
            super.transaction = transaction;
          }
        } finally {
          endCallLocal(posted);
        }
      }
      return false;
    } catch (NoSuchObjectLocalException e) {
      return true;
    } catch (NoSuchObjectException e) {
      return true;
    } catch (RemoteException e) {
      throw new EJBException(e.toString(), e);
    } catch (NoSuchEntityException e) {
      return true;
    }
  }

  /**
   * Both the release and the map removal happen under the instances lock. A failed release marks
   * any current transaction rollback-only and is then logged.
   */
  private void releaseAndRemoveInstance(boolean isRemove) {
    synchronized (context.home.instances) {
      try {
        releaseContext(isRemove);
      } catch (Throwable throwable) {
        ThreadState state = ThreadState.getCurrentState();
        if (state.transaction != null) {
          try {
            state.transaction.setRollbackOnly("Error in " + (isRemove ? "ejbRemove" : "ejbPassivate") + ": "
                + throwable, throwable);
          } catch (SystemException e) {
            ((AbstractEJBHome) context.home).log(e);
          }
        }

        ((AbstractEJBHome) context.home).log(throwable);
      }

      // Runs even when releasing the context failed, so the instance never stays cached after this
      // call.
      context.home.removeInstance(this);
    }
  }

  public void releaseContext(boolean isRemove) {
    if (getEntityBean() == null) {
      return;
    }

    // The bean reference is cleared after the context is released, so a second call returns early.
    context.home.releaseEntityContext(context, isRemove);
    setEntityBean(null);
  }

  public EJBHome getEJBHome() {
    return (EJBHome) context.home;
  }

  public EJBLocalHome getEJBLocalHome() {
    return (EJBLocalHome) context.getEJBLocalHome();
  }

  protected void finalize() {
    if (getEntityBean() != null) {
      releaseContext(false);
    }
  }

  public String toString() {
    String name = "";
    if (context != null && context.home != null) {
      name = ((AbstractEJBHome) context.home).ejbName;
    }

    try {
      if (getPrimaryKey() != null) {
        // Calls getPrimaryKey a second time. A RemoteException from either call falls back to the
        // superclass representation.
        return name + " " + getPrimaryKey().toString();
      }

      return "[New " + name + " entity]";
    } catch (java.rmi.RemoteException e) {
      // Fall back to the default representation
    }

    return super.toString();
  }

  public void __updateOneToOneCore(String fieldName, Object newKey,
      ThreadState state) {
    // Every field is rejected unless a subclass overrides this method.
    throw new EJBException("Unknown cmr-field: '" + fieldName + "'");
  }

  public void __updateOneToOne(String fieldName, Object newKey) {
    ThreadState state = ThreadState.getCurrentState();
    boolean posted = __allocateCoreInstance(state, 90000, true);

    AbstractEJBObject coreEntity = __getCoreInstance();

    try {
      // The core instance, not this object, is registered with the transaction and bound to it.
      if (state.transaction != null) {
        ((ApplicationServerTransactionSynchronization)state.transaction).registerBeanUnchecked(coreEntity);
        coreEntity.transaction = state.transaction;
      }

      __updateOneToOneCore(fieldName, newKey, state);

      if (state.transaction == null) {
        try {
          // With no transaction the change is saved at once instead of at commit.
          saveState(null);
        } catch (SQLException ex) {
          throw new EJBException(ex);
        } catch (RemoteException ex) {
          throw new EJBException(ex);
        }
      }
    } finally {
      coreEntity.endCallLocal(posted);
    }
  }
}
