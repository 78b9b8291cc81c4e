package com.dorbevel;

import javax.transaction.RollbackException;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.UserTransaction;
import javax.transaction.xa.XAResource;

/**
 * A Transaction implementation that does nothing.
 */
public class LocalTransaction extends EmptySynchronization
  implements Transaction, UserTransaction,
    Synchronization
{
  ///////////////////////// Implementation of Transaction interface
  /**
   * Does nothing. Returns false.
   */
  public boolean enlistXAResource(XAResource resource)
    throws RollbackException, SystemException
  {
    return false;
  }

  /** Does nothing. */
  public synchronized void finishWith(boolean isRollbackNeeded, String exceptionInfo)
    throws SystemException
  {
  }

  /** Returns STATUS_ACTIVE. */
  public int statusCode() throws SystemException
  {
    // Always STATUS_ACTIVE, even after finishWith, because nothing here keeps any state.
    return javax.transaction.Status.STATUS_ACTIVE;
  }

  /** Does nothing. Returns false. */
  public boolean recoverWith(long timeoutMillis, byte[] transactionType)
  {
    return false;
  }

  /**
   * Returns false.
   */
  public boolean delistSession(RMIConnection session)
    throws RollbackException
  {
    return false;
  }

  /** Returns 0. */
  public long timeoutMillis()
  {
    // Zero timeout, whatever was requested.
    return 0;
  }

  /** Returns null. */
  public byte[] getTransactionId()
  {
    // Callers that key on the transaction id must handle null.
    return null;
  }
}
