/*
 * Lets a transaction manager drive a connector's local transaction through XAResource calls: start
 * begins it, commit and rollback end it, and prepare, end, recover and the timeout setter do no
 * real work. The LocalTransaction is taken once from the holder's ManagedConnection in the
 * constructor. Ending a transaction clears the holder's inTransaction flag. When closeWhenDone is
 * set, it also reports the connection as closed to the connection manager.
 */
package com.dorbevel;

import com.dorbevel.server.connector.ApplicationConnectionManager;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.LocalTransaction;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * XAResource implementation that provides a transaction facade for a
 * local JCA-connector.
 *
 */
public class LocalXAResource implements XAResource
{
  ApplicationConnectionManager connectionManager;

  /**
   * The specific ManagedConnection that we can control transactions with.
   */
  ManagedConnectionHolder      managedHandle;

  /**
   * Deriviative of the ManagedConnection that we can commit/rollback.
   */
  LocalTransaction localTransaction;

  public void forget(Xid xid) throws XAException
  {
    // Forgetting is handled as a rollback of the current local transaction.
    rollback(xid);
  }

  public int getTransactionTimeout()
  {
    // Returns 150000 regardless of setTransactionTimeout, which stores nothing and returns false.
    return 150*1000;
  }

  public boolean isSameRM(XAResource xares)
  {
    boolean result = false;

    // True only for this exact instance; another LocalXAResource, even one on the same connection
    // manager, reports false.
    if (xares == this)
      result = true;

    return result;
  }

  public void end(Xid xid, int flags)
  {
  }

  public Xid[] recover(int flags)
  {
    return new Xid[0];
  }

  /**
   * The xid is ignored. A start with TMJOIN or TMRESUME continues the current local transaction;
   * any other start begins a new local transaction on the connection.
   */
  public void start(Xid xid, int flags) throws XAException
  {
    if (flags == XAResource.TMJOIN || flags == XAResource.TMRESUME)
      return;
    try
    {
      localTransaction.begin();
      // Set only after begin succeeds; a failed begin leaves the flag as it was.
      managedHandle.inTransaction = true;
    }
    catch (ResourceException rx)
    {
      throw new XAException("Error starting local connector transaction: "+rx);
    }
  }

  public void rollback(Xid xid) throws XAException
  {
    try
    {
      localTransaction.rollback();
      // If rollback throws, this flag stays true and no close event is sent.
      managedHandle.inTransaction = false;
      if (managedHandle.closeWhenDone)
      {
        connectionManager.connectionClosed(new ConnectionEvent(managedHandle.managedConnection, 0));
      }
    }
    catch (ResourceException rx)
    {
      throw new XAException("Error rolling back local connector transaction: "+rx);
    }
  }

  public void commit(Xid xid, boolean onePhase) throws XAException
  {
    try
    {
      localTransaction.commit();
      managedHandle.inTransaction = false;
      if (managedHandle.closeWhenDone)
      {
        connectionManager.connectionClosed(new ConnectionEvent(managedHandle.managedConnection, 0));
      }
    }
    catch (ResourceException rx)
    {
      throw new XAException("Error committing local connector transaction: "+rx);
    }
  }

  public boolean setTransactionTimeout(int transactionTimeout)
  {
    return false;
  }

  public int prepare(Xid xid)
  {
    // Nothing is prepared; the vote is always XA_OK, and the local commit alone decides the
    // outcome.
    return XAResource.XA_OK;
  }

  public LocalXAResource(ApplicationConnectionManager cm, ManagedConnectionHolder conHolder)
  throws ResourceException
  {
    connectionManager = cm;
    managedHandle     = conHolder;
    localTransaction  = conHolder.managedConnection.getLocalTransaction();
  }
}
