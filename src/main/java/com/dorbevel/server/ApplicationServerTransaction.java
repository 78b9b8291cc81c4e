/*
 * Tracks one transaction's status and the XA resources, synchronizations and remote servers it
 * touches, and drives them all to one outcome. Resources join through enlistResource, while
 * synchronizations and remote connections are added as the work runs. prepare ends and prepares
 * each enlistment and then each remote connection. commit and doRollback walk the same lists and
 * finish in complete, which notifies the synchronizations and the superclass and frees the
 * manager's slot. The transaction serves as its own Xid. Status moves from active through
 * preparing, prepared and committing or rolling back to committed or rolled back.
 */
package com.dorbevel.server;

import com.dorbevel.RmiConnection;
import com.dorbevel.XAResourceEnlistment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * A transaction of the server's transaction manager. Its beans and connections are kept by the
 * superclass; this class keeps its state, its XA resources, its synchronizations and the remote
 * servers that took part, and commits them in two phases.
 */
public class ApplicationServerTransaction extends ApplicationServerTransactionSynchronization
  implements Transaction, Xid
{
  /**
   * Transaction number within its origin server; together with serverId it forms the default xid
   * bytes.
   */
  public long id;
  public ApplicationServerTransactionManager transactionManager;
  /** The slot in the manager's array of active transactions. */
  public int index;
  public long timeout;
  public long startTime;
  /** The server the transaction began on, and its id there. */
  public long serverId;
  /**
   * Sixteen bytes built in the constructor when none is given, otherwise the caller's array as
   * passed.
   */
  public byte[] xid;
  public byte[] globalTransactionId;
  /**
   * Holds a javax.transaction.Status code and is read by getStatus, commit, prepare and end to
   * pick their path.
   */
  public int status = Status.STATUS_ACTIVE;

  /**
   * Null when the transaction was created without a thread state.
   */
  protected ContextContainer timeoutContext;
  /**
   * Parallel to identifiers: entry i of one belongs with entry i of the other, so both lists must
   * be added to together.
   */
  protected List enlistments = new ArrayList();
  protected List synchronizations = new ArrayList();
  /**
   * Holds no duplicates, so each remote server is prepared, committed or rolled back once.
   */
  protected List remoteConnections = new ArrayList();
  /**
   * Only connections whose prepareTransaction returned normally are added; isPrepared answers from
   * this list.
   */
  protected List preparedConnections = new ArrayList();
  /**
   * First rollback reason kept; later reasons never overwrite it.
   */
  protected String rollbackMessage;
  protected Throwable firstThrowable;

  public ApplicationServerTransaction(long id, ApplicationServerTransactionManager transactionManager, int index, long timeout, ThreadState threadState, long serverId, byte[] xid)
  {
    super(threadState);
    // Hands this transaction to the superclass before any other field is set.
    setTransaction(this);
    this.id = id;
    this.transactionManager = transactionManager;
    this.index = index;
    this.timeout = timeout;
    this.serverId = serverId;
    this.startTime = System.currentTimeMillis();
    this.timeoutContext = threadState == null ? null : threadState.contextContainer;
    // With no xid given, the id is derived: the first eight bytes are serverId big-endian and the
    // last eight are id. For example, serverId 1 and id 2 give zeros except xid[7] = 1 and xid[15]
    // = 2.
    if (xid == null)
    {
      xid = new byte[16];
      for (int i = 0; i < 8; i++)
      {
        xid[i] = (byte) (serverId >>> (56 - i * 8));
        xid[8 + i] = (byte) (id >>> (56 - i * 8));
      }
    }
    this.xid = xid;
    // The global transaction id is the same array as xid, not a copy.
    this.globalTransactionId = xid;
  }

  public int getStatus() throws SystemException
  {
    return status;
  }

  public long getTransactionId()
  {
    return id;
  }

  public long getOriginServerId()
  {
    return serverId;
  }

  public byte[] getIdBytes()
  {
    return xid;
  }

  public boolean matches(long serverId, byte[] xid)
  {
    // Compares array contents, so a separately built array with equal bytes matches.
    return this.serverId == serverId && Arrays.equals(this.xid, xid);
  }

  /**
   * The context the transaction began in; only such transactions time out.
   */
  public ContextContainer getTimeoutContext()
  {
    return timeoutContext;
  }

  public ThreadState getOwnerState()
  {
    return getThreadState();
  }

  public String getRollbackMessage()
  {
    return rollbackMessage;
  }

  public Throwable getFirstThrowable()
  {
    return firstThrowable;
  }

  public void setTransactionTimeout(int seconds)
  {
    // Converts seconds to milliseconds in long arithmetic, so 30 gives 30000 and large values
    // cannot overflow int.
    timeout = seconds * 1000L;
  }

  public int getFormatId()
  {
    return 0x4f52;
  }

  public byte[] getGlobalTransactionId()
  {
    return globalTransactionId;
  }

  public byte[] getBranchQualifier()
  {
    // Returns a new one-byte array on each call, with the same content for every transaction.
    return new byte[] {(byte) 1};
  }

  /**
   * The Xid the resources of this transaction are started under.
   */
  public Xid createXid()
  {
    return this;
  }

  public void log(String message)
  {
    transactionManager.logger.log(new com.dorbevel.util.LogEvent(message));
  }

  protected void checkActive(boolean skipStatusCheck) throws RollbackException
  {
    // With skipStatusCheck true nothing is checked; otherwise any non-active status throws, using
    // the recorded rollback reason when there is one.
    if (!skipStatusCheck && status != Status.STATUS_ACTIVE)
      throw new RollbackException(rollbackMessage == null ? "Transaction is not active" : rollbackMessage);
  }

  public void setRollbackOnly() throws SystemException
  {
    setRollbackOnly("setRollbackOnly() called", null);
  }

  /**
   * Marks the transaction for rollback, keeping the first reason and cause given.
   */
  public synchronized void setRollbackOnly(String reason, Throwable cause) throws SystemException
  {
    if (rollbackMessage == null)
      rollbackMessage = reason;
    if (firstThrowable == null)
      firstThrowable = cause;
    // Only an active or preparing transaction becomes marked; a committed, rolled back or already
    // prepared one keeps its status.
    if (status == Status.STATUS_ACTIVE || status == Status.STATUS_PREPARING)
      status = Status.STATUS_MARKED_ROLLBACK;
  }

  public boolean enlistResource(XAResource resource) throws RollbackException, SystemException
  {
    return enlistResource(resource, null);
  }

  /**
   * Starts the resource in this transaction, joining the branch of an equal identifier.
   */
  public synchronized boolean enlistResource(XAResource resource, XAResourceIdentifier identifier) throws RollbackException, SystemException
  {
    // Enlisting after the transaction left the active status throws RollbackException.
    checkActive(false);
    try
    {
      for (int i = 0; i < enlistments.size(); i++)
      {
        XAResourceEnlistment enlistment = (XAResourceEnlistment) enlistments.get(i);
        // An enlistment matches if it holds the same resource object or its identifier equals the
        // given non-null one; the resource then joins that enlistment instead of creating a new
        // branch.
        if (enlistment.getResource() == resource || (identifier != null && identifier.equals(identifiers.get(i))))
        {
          enlistment.enlistResource(resource);
          return true;
        }
      }
      enlistments.add(new XAResourceEnlistment(this, resource, identifier));
      identifiers.add(identifier);
      return true;
    }
    catch (XAException e)
    {
      throw new SystemException("Error enlisting resource " + resource + ": " + e);
    }
  }

  protected List identifiers = new ArrayList();

  public synchronized boolean delistResource(XAResource resource, int flags) throws SystemException
  {
    try
    {
      // Every enlistment is asked to delist the resource, and true is returned unless one throws.
      for (int i = 0; i < enlistments.size(); i++)
        ((XAResourceEnlistment) enlistments.get(i)).delistResource(resource, flags);
      return true;
    }
    catch (XAException e)
    {
      throw new SystemException("Error delisting resource " + resource + ": " + e);
    }
  }

  public synchronized void registerSynchronization(Synchronization synchronization) throws RollbackException, SystemException
  {
    checkActive(false);
    synchronizations.add(synchronization);
  }

  public synchronized void addRemoteConnection(RmiConnection connection)
  {
    if (!remoteConnections.contains(connection))
      remoteConnections.add(connection);
  }

  public synchronized boolean isPrepared(RmiConnection connection)
  {
    return preparedConnections.contains(connection);
  }

  /**
   * The first phase: the beans save their state, then each resource and remote server is
   * prepared. True if that failed.
   */
  public boolean prepare()
  {
    // If the superclass reports an error or the transaction is already marked for rollback, no
    // resource is touched and that error flag is returned.
    boolean error = super.prepare();
    if (error || status == Status.STATUS_MARKED_ROLLBACK)
      return error;
    status = Status.STATUS_PREPARING;
    try
    {
      for (int i = 0; i < enlistments.size(); i++)
      {
        XAResourceEnlistment enlistment = (XAResourceEnlistment) enlistments.get(i);
        // Each enlistment's work is ended before it is asked to prepare.
        enlistment.endAll(true);
        // A false answer stops at once with true, leaving the status as preparing and the later
        // enlistments and remote servers unprepared.
        if (!enlistment.prepareResource())
          return true;
      }
      for (int i = 0; i < remoteConnections.size(); i++)
      {
        RmiConnection connection = (RmiConnection) remoteConnections.get(i);
        connection.prepareTransaction(this, false);
        preparedConnections.add(connection);
      }
    }
    catch (Throwable t)
    {
      // Any failure marks the transaction for rollback; a SystemException from that marking is
      // ignored so the result is still true.
      try
      {
        setRollbackOnly("Error preparing transaction: " + t, t);
      }
      catch (SystemException se)
      {
      }
      return true;
    }
    // The status is promoted only if nothing marked the transaction during the first phase.
    if (status == Status.STATUS_PREPARING)
      status = Status.STATUS_PREPARED;
    return false;
  }

  public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SystemException
  {
    commit(false);
  }

  /**
   * Runs the synchronizations and the first phase, then commits every resource and remote server.
   * A transaction marked for rollback is rolled back and RollbackException thrown.
   */
  public synchronized void commit(boolean onePhase) throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SystemException
  {
    // Synchronizations and the superclass's beforeCompletion run only from the active status; a
    // transaction already prepared skips them.
    if (status == Status.STATUS_ACTIVE)
    {
      for (int i = 0; i < synchronizations.size(); i++)
      {
        try
        {
          ((Synchronization) synchronizations.get(i)).beforeCompletion();
        }
        catch (Throwable t)
        {
          // A failing synchronization marks the transaction for rollback, but the remaining
          // synchronizations still run.
          setRollbackOnly("Error in beforeCompletion: " + t, t);
        }
      }
      beforeCompletion();
    }
    // For example, a transaction marked for rollback (status 1) is rolled back here and the caller
    // gets RollbackException with the recorded reason.
    if (status != Status.STATUS_PREPARED && status != Status.STATUS_ACTIVE)
    {
      doRollback(true, rollbackMessage);
      throw new RollbackException("Transaction was rolled back: " + rollbackMessage);
    }
    status = Status.STATUS_COMMITTING;
    // Failures do not stop the loop: every resource and remote server is still committed, the
    // status still becomes committed and complete runs before HeuristicMixedException is thrown.
    boolean mixed = false;
    for (int i = 0; i < enlistments.size(); i++)
    {
      try
      {
        ((XAResourceEnlistment) enlistments.get(i)).commitResource(onePhase);
      }
      catch (XAException e)
      {
        mixed = true;
        logError("Error committing resource", e);
      }
    }
    for (int i = 0; i < remoteConnections.size(); i++)
    {
      try
      {
        ((RmiConnection) remoteConnections.get(i)).commitTransaction(this, false);
      }
      catch (Throwable t)
      {
        mixed = true;
        logError("Error committing remote transaction", t);
      }
    }
    status = Status.STATUS_COMMITTED;
    complete();
    if (mixed)
      throw new HeuristicMixedException("Some resources failed to commit");
  }

  public void rollback() throws SystemException
  {
    rollback(true, "rollback() called");
  }

  public void rollback(boolean force, String reason) throws SystemException
  {
    doRollback(force, reason);
  }

  /**
   * Rolls back every resource and remote server and ends the transaction.
   */
  public synchronized void doRollback(boolean force, String reason) throws SystemException
  {
    // Repeated calls after an outcome do nothing, so end and commit can both reach here safely.
    if (status == Status.STATUS_ROLLEDBACK || status == Status.STATUS_COMMITTED)
      return;
    if (rollbackMessage == null)
      rollbackMessage = reason == null ? "rolled back" : reason;
    status = Status.STATUS_ROLLING_BACK;
    // The superclass's cleanup of created entities runs before any resource is rolled back.
    removeCreatedEntities();
    for (int i = 0; i < enlistments.size(); i++)
    {
      XAResourceEnlistment enlistment = (XAResourceEnlistment) enlistments.get(i);
      try
      {
        // Work is ended before rollback; an XAException on either step is logged and the next
        // enlistment is still handled.
        enlistment.endAll(false);
        enlistment.rollbackResource();
      }
      catch (XAException e)
      {
        logError("Error rolling back resource", e);
      }
    }
    for (int i = 0; i < remoteConnections.size(); i++)
    {
      try
      {
        ((RmiConnection) remoteConnections.get(i)).rollbackTransaction(this, force);
      }
      catch (Throwable t)
      {
        logError("Error rolling back remote transaction", t);
      }
    }
    status = Status.STATUS_ROLLEDBACK;
    complete();
  }

  /**
   * Ends a container-managed transaction: commits it, or rolls it back if it was marked so. It
   * throws nothing; getRollbackMessage tells whether it was rolled back.
   */
  public void end()
  {
    try
    {
      // Only an active transaction is committed; a prepared or marked one is rolled back here.
      if (status == Status.STATUS_ACTIVE)
        commit(false);
      else
        doRollback(true, rollbackMessage);
    }
    catch (Throwable t)
    {
      // Failures are kept only as the rollback reason and cause, and only if none was recorded
      // earlier.
      if (rollbackMessage == null)
        rollbackMessage = t.toString();
      if (firstThrowable == null)
        firstThrowable = t;
    }
  }

  /**
   * Tells the synchronizations and beans the outcome and frees the manager's slot.
   */
  protected void complete()
  {
    for (int i = 0; i < synchronizations.size(); i++)
    {
      try
      {
        ((Synchronization) synchronizations.get(i)).afterCompletion(status);
      }
      catch (Throwable t)
      {
        logError("Error in afterCompletion", t);
      }
    }
    afterCompletion(status);
    // The slot is freed and index set to -1, marking the transaction as no longer held by the
    // manager.
    transactionManager.removeTransaction(index);
    index = -1;
  }

  private static final String[] statusNames = {"active", "marked rollback", "prepared", "committed", "rolled back", "unknown", "no transaction", "preparing", "committing", "rolling back"};

  /**
   * The name of a javax.transaction.Status code.
   */
  public static String getStatusName(int status)
  {
    // Index matches the Status constants, so 4 gives "rolled back" and out-of-range values such as
    // 10 give "status 10".
    return status >= 0 && status < statusNames.length ? statusNames[status] : "status " + status;
  }

  public String toString()
  {
    return "Transaction " + id;
  }
}
