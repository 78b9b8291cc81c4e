/*
 * Collects what one transaction touches, namely enlisted beans, one data-source connection per
 * connection container, and entity beans created or removed in it, and drives their ending as a
 * JTA Synchronization. While the transaction runs, registerBean, addCreatedEntity and
 * getLocalConnection add to this state. beforeCompletion runs prepare and then finishes removed
 * and created entities, and afterCompletion closes connections and ends each bean. setTransaction
 * must be called before any of these, and getLocalConnection and prepare cast this to
 * ApplicationServerTransaction, so they only work on that subclass.
 */
package com.dorbevel.server;

import com.dorbevel.server.ejb.AbstractEJBHome;
import com.dorbevel.server.ejb.AbstractEJBObject;
import com.dorbevel.server.ejb.DataSourceConnection;
import com.dorbevel.server.ejb.DataSourceConnectionContainer;
import com.dorbevel.server.ejb.EntityEJBObject;
import com.dorbevel.server.ejb.StatefulSessionEJBObject;
import com.dorbevel.server.rmi.OrionRemoteException;
import com.dorbevel.transaction.MarshallingXAException;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.EJBException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

public class ApplicationServerTransactionSynchronization
  implements Synchronization
{
  private Transaction transaction;
  // container and its connection stored in alternating slots
  private Object[] connectionPairs;
  /**
   * Counts pairs, not slots: pair i sits at 2i for the container and 2i+1 for the connection.
   */
  private int connectionCount;
  private int beanCount;
  /**
   * Beans 0 to beanCount-1 are live. Removals move the last bean into the gap, so order is not
   * kept.
   */
  private AbstractEJBObject[] beans;
  /**
   * The created and removed entity lists are made on first use and stay null otherwise.
   */
  private List createdEntities;
  private List removedEntities;
  protected ThreadState threadState;

  /**
   * Rebinds every registered bean and entity to this transaction, as resume requires. For an
   * instance that is not an ApplicationServerTransaction, it does nothing.
   */
  public void propagateTransaction()
  {
    if (!(this instanceof ApplicationServerTransaction)) {
      return;
    }
    ApplicationServerTransaction at = (ApplicationServerTransaction)this;

    for (int i = 0; i < this.beanCount; i++)
    {
      this.beans[i].transaction = at;
    }

    if (this.createdEntities != null)
    {
      for (int i = 0; i < this.createdEntities.size(); i++)
      {
        ((EntityEJBObject)this.createdEntities.get(i)).transaction = at;
      }

    }

    if (this.removedEntities != null)
    {
      for (int i = 0; i < this.removedEntities.size(); i++)
      {
        ((EntityEJBObject)this.removedEntities.get(i)).transaction = at;
      }
    }
  }

  /**
   * Must precede any call that reads the transaction's status or enlists resources.
   */
  public void setTransaction(Transaction tx)
  {
    this.transaction = tx;
  }

  /**
   * Closes every connection, then ends each bean's part, passing whether the status is
   * Status.STATUS_COMMITTED. A failure on one item is logged and the loop goes on, and the
   * counts are reset in every case.
   */
  protected void releaseResources()
  {
    try
    {
      for (int i = 0; i < this.connectionCount; i++)
      {
        try
        {
          ((DataSourceConnection)this.connectionPairs[(i * 2 + 1)]).close(false);
        }
        catch (Throwable t) {
          logError("Error freeing connection after TX", t);
        }
      }
      int i;
      for (i = 0; i < this.beanCount; i++)
      {
        try
        {
          if (this.beans[i] != null)
            this.beans[i].endTransaction(this.threadState, this.transaction.getStatus() == Status.STATUS_COMMITTED);
        }
        catch (Throwable t)
        {
          onError(t);
          // A bean failure is logged through the bean's home. If even getting the home fails,
          // logError is used instead.
          try {
            ((AbstractEJBHome)this.beans[i].getEJBHome()).log("Error while delisting bean from TX", t);
          }
          catch (RemoteException re)
          {
            logError("Error delisting bean from TX", re);
          }
        }
      }
      return;
    } finally {
      this.connectionCount = 0;
      this.beanCount = 0;
    }
  }

  /**
   * Only the first identical reference is removed, and the last bean fills its slot.
   */
  public synchronized void removeBean(AbstractEJBObject h) {
    for (int i = 0; i < this.beanCount; i++)
    {
      if (this.beans[i] == h)
      {
        this.beans[i] = this.beans[(--this.beanCount)];

        this.beans[this.beanCount] = null;

        return;
      }
    }
  }

  /**
   * Empty body: in this class it never throws, so every guarded call proceeds.
   */
  protected void checkActive(boolean skipStatusCheck)
    throws RollbackException
  {
  }

  /**
   * Like registerBean, but returns false instead of throwing on rollback. false also means a
   * duplicate or a failed afterBegin.
   */
  public synchronized boolean registerBeanUnchecked(AbstractEJBObject bean)
  {
    try
    {
      return registerBean(bean);
    }
    catch (RollbackException re)
    {
    }

    return false;
  }

  public synchronized boolean registerBean(AbstractEJBObject bean)
    throws RollbackException
  {
    checkActive(false);

    if (this.beans == null)
      this.beans = new AbstractEJBObject[2];
    if (bean == null) {
      throw new NullPointerException("Bean instance was null");
    }
    // Duplicates are found with equals, so a bean equal to one already present is not added twice.
    for (int i = 0; i < this.beanCount; i++)
    {
      if (this.beans[i].equals(bean)) {
        return false;
      }
    }
    logDebug("registered bean ", bean);
    // A stateful session bean gets afterBegin when it enlists. If that throws, the error is logged
    // via its home, the transaction is marked rollback-only and the bean stays unregistered.
    if ((bean instanceof StatefulSessionEJBObject)) {
      try
      {
        ((StatefulSessionEJBObject)bean).afterBegin();
      }
      catch (Throwable t)
      {
        onError(t);
        try {
          ((AbstractEJBHome)bean.getEJBHome()).log(t);
        }
        catch (RemoteException re) {
          onError(re);
        }
        try {
          this.transaction.setRollbackOnly();
        }
        catch (SystemException se) {
          onError(se);
        }
        return false;
      }
    }
    // Grows by doubling from 2: the third bean enlarges the array to 4.
    if (this.beanCount >= this.beans.length)
    {
      AbstractEJBObject[] tmp = this.beans;

      this.beans = new AbstractEJBObject[tmp.length * 2];

      System.arraycopy(tmp, 0, this.beans, 0, tmp.length);
    }

    this.beans[(this.beanCount++)] = bean;

    return true;
  }

  public void addCreatedEntity(EntityEJBObject bean)
    throws RollbackException
  {
    checkActive(false);

    logDebug("add created entity ", bean);

    if (this.createdEntities == null) {
      this.createdEntities = new ArrayList();
    }
    this.createdEntities.add(bean);

    // An entity created after being removed in the same transaction leaves the removed list, so
    // completion will not release it as a removed entity.
    if (this.removedEntities != null) {
      this.removedEntities.remove(bean);
    }
    registerBean(bean);
  }

  /**
   * Same as getLocalConnection, but failures surface as a RemoteException subtype carrying the
   * EJBException's message and cause.
   */
  public synchronized DataSourceConnection getConnection(DataSourceConnectionContainer fc)
    throws RemoteException
  {
    try {
      return getLocalConnection(fc);
    }
    catch (EJBException ejbe)
    {
      throw new OrionRemoteException(ejbe.getMessage(), ejbe.getCausedByException());
    }
  }

  public synchronized DataSourceConnection getLocalConnection(DataSourceConnectionContainer fc)
  {
    try
    {
      checkActive(false);
    }
    catch (RollbackException re)
    {
      throw new EJBException(new StringBuffer().append("Transaction was rolled back: ").append(re.getMessage()).toString(), re);
    }

    // Reuses the connection already made for this container in this transaction, matched by
    // reference, so each container gets at most one connection per transaction.
    if (this.connectionPairs != null)
      for (int i = 0; i < this.connectionCount; i++)
      {
        if (this.connectionPairs[(i * 2)] == fc)
        {
          return (DataSourceConnection)this.connectionPairs[(i * 2 + 1)];
        }
      }
    logDebug("db connection to ", fc);

    DataSourceConnection c;
    try
    {
      c = new DataSourceConnection(fc, (ApplicationServerTransaction)this);
    }
    catch (SQLException e)
    {
      logError("Error allocating db connection", e);
      throw new EJBException(new StringBuffer().append("Error allocating db connection: ").append(e).toString(), e);
    }

    // A new connection's statements are flushed and its XA resource enlisted. On failure it is
    // closed and never recorded, so a later call builds a fresh one.
    try
    {
      c.flushStatements();

      this.transaction.enlistResource(c.getXAResource2());
    }
    catch (RollbackException re)
    {
      c.close(false);
      throw new EJBException(new StringBuffer().append("Error enlisting connection resource: ").append(re).toString(), re);
    }
    catch (SystemException se)
    {
      c.close(false);
      throw new EJBException(new StringBuffer().append("Error enlisting connection resource, system error: ").append(se).toString(), se);
    }

    if (this.connectionPairs == null)
    {
      this.connectionPairs = new Object[4];
    }

    // Example: 4 slots hold 2 pairs. Adding a third (connectionCount 2, and 2*2 >= 4) doubles the
    // array to 8 and copies the 4 used slots.
    if (this.connectionCount * 2 >= this.connectionPairs.length)
    {
      Object[] tmp = this.connectionPairs;

      this.connectionPairs = new Object[tmp.length * 2];

      System.arraycopy(tmp, 0, this.connectionPairs, 0, this.connectionCount * 2);
    }

    this.connectionPairs[(this.connectionCount * 2)] = fc;
    this.connectionPairs[(this.connectionCount * 2 + 1)] = c;

    this.connectionCount += 1;

    return c;
  }

  /**
   * Returns true when created entities must be undone: the status cannot be read, or an entity
   * fails to save. Stateful session beans get beforeCompletion first, and a failure there only
   * marks rollback-only. If the transaction is then marked for rollback, it returns false and no
   * entity is saved.
   */
  protected boolean prepare()
  {
    boolean error = false;

    if (this.beans != null)
    {
      for (int i = 0; i < this.beanCount; i++)
      {
        if ((this.beans[i] instanceof StatefulSessionEJBObject))
        {
          try
          {
            ((StatefulSessionEJBObject)this.beans[i]).beforeCompletion();
          }
          catch (Throwable t)
          {
            onError(t);
            try {
              ((AbstractEJBHome)this.beans[i].getEJBHome()).log(t);
            }
            catch (RemoteException re) {
              onError(re);
            }
            try {
              this.transaction.setRollbackOnly();
            }
            catch (SystemException se) {
              onError(se);
            }
          }
        }
      }
    }

    try {
      if (this.transaction.getStatus() == Status.STATUS_MARKED_ROLLBACK)
        return false;
    }
    catch (SystemException se) {
      return true;
    }

    if (this.beans != null)
    {
      for (int i = 0; i < this.beanCount; i++)
      {
        try
        {
          if ((this.beans[i] instanceof EntityEJBObject))
          {
            ((EntityEJBObject)this.beans[i]).saveStateBeforeCommit((ApplicationServerTransaction)this);
          }

        }
        catch (Throwable t)
        {
          // Stops at the first failing entity, so entities after it are not saved. A
          // MarshallingXAException is unwrapped to its root cause for the warning and the rollback
          // reason.
          Throwable ee = t;

          if ((t instanceof MarshallingXAException))
          {
            if (((MarshallingXAException)t).rootCause != null)
            {
              ee = ((MarshallingXAException)t).rootCause;
            }

          }

          onError(ee);
          onWarning(new StringBuffer().append("Error preparing entity instance: ").append(ee).toString());
          try
          {
            setRollbackOnly(new StringBuffer().append("Error preparing entity instance: ").append(ee).toString(), ee);
          }
          catch (SystemException se)
          {
            onError(se);
          }

          return true;
        }

      }

    }

    return error;
  }

  /**
   * The finally block flushes connection statements on every path, including the early returns.
   */
  protected void completeTransaction()
  {
    try
    {
      boolean rb = prepare();
      try
      {
        // A transaction marked for rollback, including by prepare, returns here without removing
        // created entities.
        if (this.transaction.getStatus() == Status.STATUS_MARKED_ROLLBACK)
          return;
      }
      catch (SystemException se) {
        return;
      }

      if (rb)
      {
        removeCreatedEntities();
        return;
      }

      if (this.removedEntities != null)
      {
        // Each removed entity is released. A failure marks rollback-only and later triggers
        // removal of created entities, and the entity leaves beans either way.
        for (int i = 0; i < this.removedEntities.size(); i++)
        {
          EntityEJBObject eb = (EntityEJBObject)this.removedEntities.get(i);
          try
          {
            eb.releaseAfterTransaction(this.threadState);
          }
          catch (Throwable t)
          {
            onError(t);

            logError("Error when removing transactionally removed entity-bean", t);

            rb = true;
            try
            {
              setRollbackOnly("Error when removing transactionally removed entity-bean", t);
            }
            catch (SystemException se) {
              onError(se);
            }
          }

          logDebug("removed entity ", eb);

          for (int c = 0; c < this.beanCount; c++) {
            if (this.beans[c] == eb)
            {
              this.beans[c] = this.beans[(--this.beanCount)];

              this.beans[this.beanCount] = null;
            }
          }
        }
      }

      if (rb) {
        removeCreatedEntities();
      }
    }
    finally
    {
      releaseConnections();
    }
  }

  /**
   * explanation and t are not used here; only the wrapped transaction is marked.
   */
  public void setRollbackOnly(String explanation, Throwable t)
    throws SystemException
  {
    this.transaction.setRollbackOnly();
  }

  /**
   * Releases each created entity and drops it from beans. A failure is logged and the remaining
   * entities are still handled, then connection statements are flushed.
   */
  public void removeCreatedEntities()
  {
    if (this.createdEntities != null)
    {
      for (int i = 0; i < this.createdEntities.size(); i++)
      {
        EntityEJBObject eb = (EntityEJBObject)this.createdEntities.get(i);

        try {
          eb.releaseAfterTransaction(this.threadState);
        }
        catch (Throwable t)
        {
          onError(t);
          logError("Error when removing transactionally created entity-bean", t);
        }
        logDebug("removed created entity ", eb);
        for (int c = 0; c < this.beanCount; c++) {
          if (this.beans[c] == eb)
          {
            this.beans[c] = this.beans[(--this.beanCount)];

            this.beans[this.beanCount] = null;
          }
        }
      }
    }

    releaseConnections();
  }

  /**
   * Only flushes statements. The connections are closed later, in releaseResources.
   */
  protected void releaseConnections()
  {
    if (this.connectionPairs == null) return;
    for (int i = 0; i < this.connectionCount; i++)
    {
      DataSourceConnection dsc = (DataSourceConnection)this.connectionPairs[(i * 2 + 1)];

      dsc.flushStatements();
    }
  }

  /**
   * If the status cannot be read, go stays false and the created entities are undone instead of
   * completed.
   */
  public void beforeCompletion() {
    boolean go = false;
    try
    {
      go = this.transaction.getStatus() != Status.STATUS_MARKED_ROLLBACK;
    }
    catch (SystemException se)
    {
    }

    if (go)
      completeTransaction();
    else
      removeCreatedEntities();
  }

  /**
   * status is ignored; releaseResources reads the outcome from the transaction itself.
   */
  public void afterCompletion(int status)
  {
    releaseResources();
  }

  /**
   * A MarshallingXAException with a root cause is replaced by that cause, with its own message
   * appended to txt. The entry goes to the thread's transaction config log when there is one;
   * otherwise, or if that call throws, it goes to the server log.
   */
  protected void logError(String txt, Throwable t)
  {
    if ((t instanceof MarshallingXAException))
    {
      if (((MarshallingXAException)t).rootCause != null)
      {
        if (t.getMessage() != null)
          txt = new StringBuffer().append(txt).append(": ").append(t.getMessage()).toString();
        t = ((MarshallingXAException)t).rootCause;
      }

    }

    ThreadState ts = ThreadState.getCurrentState();
    try {
      if ((ts.contextContainer != null) && (ts.contextContainer.getTransactionConfig() != null)) {
        ts.contextContainer.getTransactionConfig().log(txt, t);
        return;
      }
    }
    catch (Throwable nt)
    {
    }
    logServerError(txt, t);
  }

  protected void logServerError(String message, Throwable t)
  {
    ApplicationServer.instance.log(message, t);
  }

  /**
   * onError, onWarning and logDebug have empty bodies, so their calls have no effect in this
   * class.
   */
  protected void onError(Throwable t)
  {
  }

  protected void onWarning(String explanation)
  {
  }

  protected void logDebug(String text, Object o)
  {
  }

  public ThreadState getThreadState()
  {
    return this.threadState;
  }

  /**
   * The wrapped transaction is not set here; setTransaction must follow.
   */
  public ApplicationServerTransactionSynchronization(ThreadState ts)
  {
    this.threadState = ts;
  }
}
