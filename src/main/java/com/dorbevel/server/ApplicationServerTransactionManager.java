/*
 * Tracks the server's in-flight transactions in a growable array guarded by one lock object, and
 * serves the JTA TransactionManager and UserTransaction calls by acting on the transaction stored
 * in the calling thread's ThreadState. When a TransactionAccess container is set, each new
 * transaction is begun in, or looked up from, the container's own manager and wrapped in a
 * DelegatingTransaction; otherwise a local ApplicationServerTransaction is made.
 * rollbackTransactions sweeps a snapshot of the table, rolling back expired transactions, or all
 * of them on shutdown, and freeing their slots. Each freed slot increments counters that
 * rotateWindows shifts through minute and hour buckets for collectStatistics.
 */
package com.dorbevel.server;

import com.dorbevel.DelegatingTransaction;
import com.dorbevel.TransactionAccess;
import com.dorbevel.XAResourceCoordinator;
import com.dorbevel.util.Logger;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.jts.TransactionService;
import javax.naming.NamingException;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;

public class ApplicationServerTransactionManager
  implements TransactionManager, UserTransaction, TransactionService
{
  public Logger logger;
  public TransactionAccess container;
  protected XAResourceCoordinator serviceContext;
  private List transactionList;
  /**
   * Monitor for transactions, activeCount, nextId, the handled counters and the window start
   * times; each of these is updated only while holding it.
   */
  private Object lock;
  private long nextId;
  /**
   * Handled counts are split by age: current minute, previous minute, the rest of this hour, the
   * previous hour, and everything before. rotateWindows moves counts down this chain, and their
   * sum is the all-time total.
   */
  private long handledBeforeHour;
  private long handledCurrentMinute;
  private long handledPreviousMinute;
  private long handledThisHour;
  private long handledPreviousHour;
  byte[] bytes;
  protected ApplicationServer server;
  /**
   * Live entries fill slots 0 to activeCount-1. removeTransaction relies on each entry's index
   * field matching its slot, and keeps it matching when it moves the last entry into a gap.
   */
  protected ApplicationServerTransaction[] transactions;
  protected int activeCount;
  public long hourWindowStart;
  public long previousHourStart;
  public long minuteWindowStart;
  public long previousMinuteStart;
  protected String name;
  protected OutputStream output;
  protected byte[] data;
  /**
   * Counts sweeps since the last rotation. Starting at 30 makes the first sweep rotate the
   * windows.
   */
  private int sweepCountdown;

  public void begin()
    throws NotSupportedException, SystemException
  {
    ThreadState threadState = ThreadState.getCurrentState();

    // Only an active transaction on the thread blocks begin; one that is marked for rollback or
    // finished is simply replaced.
    if ((threadState.transaction != null) && (threadState.transaction.getStatus() == Status.STATUS_ACTIVE))
    {
      throw new NotSupportedException("Sub-transactions are not supported");
    }

    threadState.transaction = createTransaction(threadState);
  }

  public ApplicationServerTransaction createTransaction(ThreadState threadState)
    throws NotSupportedException, SystemException
  {
    // Transactions begun this way take the server's node id as their server id and carry no xid.
    return startTransaction(threadState, this.server.getNodeId(), null);
  }

  public ApplicationServerTransaction startTransaction(ThreadState threadState, long id, byte[] xid)
    throws NotSupportedException, SystemException
  {
    return startTransaction(threadState, id, xid, null);
  }

  public ApplicationServerTransaction startTransaction(ThreadState threadState, long id, byte[] xid, Transaction tx)
    throws NotSupportedException, SystemException
  {
    // With no container every transaction is local, so any tx passed in is dropped. With a
    // container and no tx, a new transaction is begun on the container's manager, which binds it
    // to the calling thread, and is then fetched.
    if (this.container == null)
    {
      tx = null;
    }
    else if (tx == null)
    {
      this.container.getTransactionManager().begin();
      tx = this.container.getTransactionManager().getTransaction();
    }

    synchronized (this.lock)
    {
      // The default timeout is the server's version field. A non-zero version in the thread's
      // transaction config replaces it, multiplied by 1000: 30 becomes 30000, the millisecond unit
      // the sweep compares against currentTimeMillis. A NamingException while reading the config
      // keeps the default.
      long timeout = this.server.version;
      try
      {
        if ((threadState != null) && (threadState.contextContainer != null)
          && (threadState.contextContainer.getTransactionConfig() != null)
          && (threadState.contextContainer.getTransactionConfig().version != 0))
        {
          timeout = threadState.contextContainer.getTransactionConfig().version * 1000L;
        }
      }
      catch (NamingException ne)
      {
      }
      ApplicationServerTransaction ast;
      // The DelegatingTransaction keeps the container transaction, which resume later hands back
      // to the container's manager. Both kinds get the next sequential id and the current
      // activeCount.
      if (tx != null)
        ast = new DelegatingTransaction(this.nextId++, this, this.activeCount, timeout, threadState, id, xid, tx);
      else
      {
        ast = new ApplicationServerTransaction(this.nextId++, this, this.activeCount, timeout, threadState, id, xid);
      }

      // A full table doubles: 10 slots become 20 when the 11th transaction starts.
      if (this.activeCount == this.transactions.length)
      {
        ApplicationServerTransaction[] tmp = new ApplicationServerTransaction[this.transactions.length * 2];

        System.arraycopy(this.transactions, 0, tmp, 0, this.transactions.length);

        this.transactions = tmp;
      }

      this.transactions[(this.activeCount++)] = ast;

      return ast;
    }
  }

  /**
   * Linear search for an entry with the same serverId and an xid equal byte for byte. The xid
   * argument must be non-null for the length comparison.
   */
  public ApplicationServerTransaction findTransaction(long id, byte[] xid, boolean start)
    throws NotSupportedException, SystemException
  {
    synchronized (this.lock)
    {
      for (int i = 0; i < this.activeCount; i++)
      {
        ApplicationServerTransaction t = this.transactions[i];

        if (id != t.serverId) {
          continue;
        }
        byte[] txid = t.xid;

        if (txid.length != xid.length) {
          continue;
        }
        int j = 0;
        while ((j < xid.length) && (xid[j] == txid[j])) {
          j++;
        }
        if (j == xid.length) {
          return t;
        }
      }
      // With no local match and a container present, an xid the container does not know yields
      // null even when start is true. A known xid is wrapped by startTransaction without beginning
      // a new container transaction. Without a container, start alone decides whether a fresh
      // local transaction is created.
      Transaction tx = null;
      if (this.container != null)
      {
        tx = this.container.findTransaction(xid);
        if (tx == null) {
          return null;
        }

      }

      if (start) {
        // lock is still held here. startTransaction takes it again, which a Java monitor allows
        // from the same thread.
        return startTransaction(ThreadState.getCurrentState(), id, xid, tx);
      }

      return null;
    }
  }

  /**
   * force true is the timeout sweep: only expired transactions that have a timeout context are
   * touched, with the reason "timed out". force false treats every remaining transaction as ended
   * by shutdown.
   */
  public void rollbackTransactions(boolean force)
  {
    // Only local transactions are swept. With a container, the method does nothing.
    if (this.container != null) {
      return;
    }
    ApplicationServerTransaction[] ts = null;

    // Iterate over a copy, so slots freed or added during the loop do not change which entries are
    // visited.
    synchronized (this.lock)
    {
      ts = new ApplicationServerTransaction[this.activeCount];
      System.arraycopy(this.transactions, 0, ts, 0, this.activeCount);
    }

    long now = System.currentTimeMillis();

    // The countdown is compared before it is incremented and then restarts at 0, so rotation runs
    // on the first call and on every 31st call after that. rotateWindows itself still skips if
    // under a minute has passed.
    if (this.sweepCountdown++ >= 30)
    {
      rotateWindows(now);

      this.sweepCountdown = 0;
    }

    for (int i = 0; i < ts.length; i++)
    {
      ApplicationServerTransaction t = ts[i];

      // Example: startTime 1000, timeout 30000 and now 20000 give 31000 >= 20000, so a timeout
      // sweep skips the transaction as not yet expired.
      if ((force) && (
        (t.startTime + t.timeout >= now) || (t.getTimeoutContext() == null)))
      {
        continue;
      }

      if (t.status == Status.STATUS_ROLLEDBACK)
      {
        continue;
      }
      try
      {
        // A thread that is blocked waiting gets the reason in its label and is interrupted, so it
        // stops waiting.
        if (t.getThreadState().waitingOn != null)
        {
          t.getThreadState().label = 
            new StringBuffer()
            .append("Transaction was rolled back: ")
            .append(force ? "timed out" : "shutdown")
            .append(", while waiting for ")
            .append(t.getThreadState().waitingOn)
            .append(" (started at ")
            .append(new Date(t.startTime))
            .append(", terminated at ")
            .append(new Date(now))
            .append(')')
            .toString();
          t.getThreadState().javaThread.interrupt();
        }

        // While the transaction is still its thread's current one, it is only marked
        // rollback-only, and its slot is not freed here.
        if (t.getThreadState().transaction == t) {
          t.setRollbackOnly(force ? "timed out" : "shutdown", null);
        }
        else
        {
          synchronized (t)
          {
            // Ownership and status (active or marked rollback) are checked again under t's
            // monitor because they may have changed since the snapshot. The slot is freed even if
            // the rollback throws.
            if ((t.getThreadState().transaction != t) && ((t
              .getStatus() == Status.STATUS_ACTIVE) || (t
              .getStatus() == Status.STATUS_MARKED_ROLLBACK)))
            {
              try
              {
                t.doRollback(true, force ? "timed out" : "shutdown");
              }
              finally
              {
                removeTransaction(t.index);
              }
            }
          }
        }
      }
      catch (Throwable t2)
      {
        // A failure on one transaction is logged, and the loop moves on to the next.
        this.server.log("Error rolling back transaction", t2);
      }
    }
  }

  /**
   * A negative index means no slot and nothing is done. Example with activeCount 3: removing index
   * 0 moves slot 2 into slot 0, sets its index to 0, clears slot 2 and leaves activeCount at 2.
   */
  void removeTransaction(int index)
  {
    if (index < 0) {
      return;
    }
    synchronized (this.lock)
    {
      this.transactions[index] = this.transactions[(--this.activeCount)];
      this.transactions[index].index = index;
      this.transactions[this.activeCount] = null;

      // Each freed slot counts as one handled transaction in the current minute.
      this.handledCurrentMinute += 1L;
    }
  }

  public Transaction getTransaction()
  {
    ThreadState threadState = ThreadState.getCurrentState();

    return threadState.transaction;
  }

  public void rollback() throws IllegalStateException, SecurityException, SystemException
  {
    ThreadState threadState = ThreadState.getCurrentState();

    if (threadState.transaction == null)
    {
      throw new IllegalStateException("No active Transaction");
    }
    try
    {
      threadState.transaction.rollback();
    }
    finally
    {
      // Cleared in finally, so the thread is detached even when the rollback throws and can begin
      // again.
      threadState.transaction = null;
    }
  }

  public void commit()
    throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SecurityException, IllegalStateException, SystemException
  {
    ThreadState threadState = ThreadState.getCurrentState();

    if (threadState.transaction == null) {
      throw new IllegalStateException("No active Transaction");
    }
    Object t = null;
    try
    {
      threadState.transaction.commit();
    }
    finally
    {
      // As with rollback, the thread is detached even if commit throws.
      threadState.transaction = null;
    }
  }

  /**
   * Applies n to the current transaction, if any. It also writes n into the thread's config
   * version, which startTransaction reads (times 1000) as the timeout for later transactions. A
   * NamingException there is ignored.
   */
  public void setTransactionTimeout(int n)
  {
    ThreadState threadState = ThreadState.getCurrentState();
    if (threadState.transaction != null) {
      threadState.transaction.setTransactionTimeout(n);
    }
    try
    {
      if ((threadState.contextContainer != null) && (threadState.contextContainer.getTransactionConfig() != null))
        threadState.contextContainer.getTransactionConfig().setVersion(n);
    }
    catch (NamingException ne)
    {
    }
  }

  public void setRollbackOnly() throws SystemException
  {
    ThreadState threadState = ThreadState.getCurrentState();

    if (threadState.transaction == null) {
      throw new IllegalStateException("No active Transaction");
    }
    threadState.transaction.setRollbackOnly();
  }

  public int getStatus()
    throws SystemException
  {
    Transaction tx = getTransaction();

    if (tx == null) {
      // No transaction on the thread reports STATUS_NO_TRANSACTION instead of throwing.
      return Status.STATUS_NO_TRANSACTION;
    }
    return tx.getStatus();
  }

  public void resume(Transaction tx)
    throws InvalidTransactionException, SystemException
  {
    // Only ApplicationServerTransaction instances are accepted. With a container the argument must
    // also be a DelegatingTransaction, because its container transaction is resumed first.
    if (!(tx instanceof ApplicationServerTransaction)) {
      throw new InvalidTransactionException();
    }
    ThreadState threadState = ThreadState.getCurrentState();

    if (threadState.transaction != null) {
      throw new IllegalStateException("A Transaction is already active");
    }
    if (this.container != null)
      this.container.getTransactionManager().resume(((DelegatingTransaction)tx).transaction);
    threadState.transaction = (ApplicationServerTransaction)tx;
    // Points the transaction's registered beans and entities back at it after the resume.
    threadState.transaction.propagateTransaction();
  }

  public Transaction suspend()
    throws SystemException
  {
    ThreadState threadState = ThreadState.getCurrentState();
    // Suspends the container's transaction as well, so both managers detach together. The returned
    // value is null when the thread had no transaction.
    if (this.container != null) this.container.getTransactionManager().suspend();

    ApplicationServerTransaction tmp = threadState.transaction;

    threadState.transaction = null;

    return tmp;
  }

  public void collectStatistics(Map results)
  {
    long now = System.currentTimeMillis();

    synchronized (this.lock)
    {
      results.put("transactionsInProgress", new Long(this.activeCount));

      results.put("transactionsHandled", 
        new Long(this.handledBeforeHour + this.handledPreviousHour + this.handledThisHour + this.handledCurrentMinute + this.handledPreviousMinute));

      // Rates scale recent counts by elapsed time. Example: 300 transactions over 90 minutes since
      // previousHourStart give a ratio of 1.5 and a reported 200 per hour. The minute rate works
      // the same way with 60000 ms.
      double hourlyRatio = (now - this.previousHourStart) / 3600000.0D;

      results.put("transactionsHandledLastHour", 
        new Long((long)((this.handledThisHour + this.handledPreviousHour + this.handledCurrentMinute + this.handledPreviousMinute) / hourlyRatio)));

      double minuteRatio = (now - this.previousMinuteStart) / 60000.0D;

      results.put("transactionsHandledLastMinute", new Long((long)((this.handledCurrentMinute + this.handledPreviousMinute) / minuteRatio)));
    }
  }

  /**
   * Shifts only when more than 60000 ms have passed since minuteWindowStart. Example: current 5,
   * previous 3 and this-hour 10 become 0, 5 and 13, so no count is lost. The hour shift is checked
   * only after a minute shift and needs more than 3600000 ms since hourWindowStart.
   */
  public void rotateWindows(long now)
  {
    if (this.minuteWindowStart + 60000L >= now) {
      return;
    }
    synchronized (this.lock)
    {
      this.previousMinuteStart = this.minuteWindowStart;
      this.minuteWindowStart = now;

      this.handledThisHour += this.handledPreviousMinute;
      this.handledPreviousMinute = this.handledCurrentMinute;
      this.handledCurrentMinute = 0L;
    }

    if (this.hourWindowStart + 3600000L >= now) {
      return;
    }
    synchronized (this.lock)
    {
      this.previousHourStart = this.hourWindowStart;
      this.hourWindowStart = now;

      this.handledBeforeHour += this.handledPreviousHour;
      this.handledPreviousHour = this.handledThisHour;
      this.handledThisHour = 0L;
    }
  }

  private final void initialize()
  {
    this.transactionList = new ArrayList();
    this.lock = new Object();

    this.transactions = new ApplicationServerTransaction[10];

    // All window starts share the construction time, so the first rates are measured from startup.
    this.hourWindowStart = System.currentTimeMillis();
    this.previousHourStart = this.hourWindowStart;
    this.minuteWindowStart = this.hourWindowStart;
    this.previousMinuteStart = this.hourWindowStart;

    this.data = new byte[0];

    this.sweepCountdown = 30;
  }

  public ApplicationServerTransactionManager(ApplicationServer server)
  {
    initialize();

    // server supplies the node id, the default timeout and the error log used above.
    this.server = server;
  }
}
