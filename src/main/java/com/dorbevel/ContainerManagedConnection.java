/*
 * Routes JDBC calls to a delegate connection chosen from the calling thread's ThreadState. commit,
 * rollback and setAutoCommit first run checkOpen, which switches between a plain connection from
 * the data source's non-transactional source and a connection taken from a borrowed XA connection.
 * When the thread's transaction changes, checkOpen delists the XA resource from the old
 * transaction and enlists it in the new one. Outside a transaction, the thread's flagged state
 * turns autocommit off and records pending work, which commitOrRollback commits on a switch or in
 * close.
 */
package com.dorbevel;

import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.ThreadState;
import com.dorbevel.sql.OrionCMTDataSource;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.xa.XAResource;

public class ContainerManagedConnection extends DelegatingConnection
{
  /**
   * Taken once from the borrowed XA connection in selectConnection; non-null means txConnection
   * also exists.
   */
  protected XAResource xaResource;
  /**
   * The transaction last synchronised with, copied from ThreadState in checkOpen's finally block.
   */
  protected ApplicationServerTransaction transaction;
  /**
   * Set by checkOpen for flagged work done outside a container transaction; cleared by
   * commitOrRollback.
   */
  protected boolean commitPending;
  /**
   * The flagged value last applied; the delegate's autocommit is kept as its negation.
   */
  protected boolean transactional;
  /**
   * Created on first need and reused across switches until close.
   */
  protected Connection nonTxConnection;
  protected Connection txConnection;
  protected OrionCMTDataSource dataSource;
  protected String userName;
  protected String password;
  protected boolean closed;
  /**
   * Recorded only when LogicalConnection.DEBUG is set; printed by finalize for a leaked
   * connection.
   */
  public Throwable creationTrace;

  /**
   * Example: with no transaction and flagged true, the thread gets the non-transactional
   * connection (when the data source has one), autocommit off and commitPending set; a later call
   * under transaction T commits that work, selects the XA-backed connection and enlists its
   * resource in T.
   */
  protected void checkOpen() throws SQLException
  {
    if (this.closed) {
      throw new SQLException("The connection was closed");
    }
    ThreadState state = ThreadState.getCurrentState();

    if (state.transaction == null)
    {
      if ((this.delegate == null) || (this.transaction != null)) {
        // The connection for this state is chosen before autocommit is adjusted on it.
        selectConnection(state);
      }
      // Autocommit changes only when flagged changes, and only if the driver's current setting
      // differs.
      if (this.transactional != state.flagged) {
        this.transactional = state.flagged;
        if (this.delegate.getAutoCommit() != (!this.transactional)) {
          this.delegate.setAutoCommit(!this.transactional);
        }
      }
      if (this.transactional) {
        this.commitPending = true;
      }
    }
    // A change of transaction ends the old association first: delisting from the previous
    // transaction, or finishing pending local work when there was none.
    if (state.transaction != this.transaction)
    {
      try
      {
        if (this.transaction != null)
          this.transaction.delistResource(this.xaResource, 33554432);
        else {
          commitOrRollback(true);
        }
        selectConnection(state);
        if (state.transaction != null)
          state.transaction.enlistResource(this.xaResource);
      }
      catch (SystemException e)
      {
        // Transaction exceptions are turned into SQLException carrying only their message.
        throw new SQLException("SystemException: " + e.getMessage());
      } catch (RollbackException e) {
        throw new SQLException("RollbackException: " + e.getMessage());
      } finally {
        // Recorded even on failure, so the next call does not attempt the same switch again.
        this.transaction = state.transaction;
      }
    }
    else if (this.delegate == null)
    {
      // The constructor passes a null delegate, so a call without a transaction change picks one
      // here when none has been chosen yet.
      selectConnection(state);
    }
  }

  /**
   * Without a transaction, the non-transactional source is used if the data source has one;
   * otherwise the XA path is taken, even with no transaction. The stored user name and password
   * are used only when a user name was given.
   */
  protected void selectConnection(ThreadState state) throws SQLException {
    if ((state.transaction == null) && (this.dataSource.nonTXSource != null))
    {
      if (this.nonTxConnection == null)
      {
        if (this.userName != null)
          this.nonTxConnection = this.dataSource.nonTXSource.getConnection(this.userName, this.password);
        else {
          this.nonTxConnection = this.dataSource.nonTXSource.getConnection();
        }
      }
      this.delegate = this.nonTxConnection;
    }
    else
    {
      // One XA connection is borrowed per wrapper, and its resource and connection are kept
      // together.
      if (this.xaResource == null)
      {
        XAConnection xaConnection;
        if (this.userName != null)
          xaConnection = (XAConnection)this.dataSource.borrowConnection(this.userName, this.password).getConnection();
        else {
          xaConnection = (XAConnection)this.dataSource.borrowConnection().getConnection();
        }

        this.xaResource = xaConnection.getXAResource();
        this.txConnection = xaConnection.getConnection();
      }
      this.delegate = this.txConnection;
    }
  }

  /**
   * Reports a wrapper that was collected while still open, showing the creation stack when
   * debugging was on, then closes it and discards any SQLException.
   */
  protected void finalize() {
    if (!this.closed) {
      System.err.println("OrionCMTConnection not closed, check your code!");
      System.err.println("LogicalDriverManagerXAConnection not closed, check your code!");

      if (this.creationTrace == null) {
        System.err.println("(Use -Djdbc.connection.debug=true to find out where the leaked connection was created)");
      }
      else
      {
        System.err.println("Created at: ");
        this.creationTrace.printStackTrace();
      }
      try
      {
        close();
      } catch (SQLException ignored) {
      }
    } }

  /**
   * A second call returns at once. The finally blocks close the non-transactional connection and
   * then the XA-backed one even when the commit or the delisting throws, and they null the fields.
   */
  public void close() throws SQLException {
    if (this.closed)
      return;
    // Set first so checkOpen refuses further use even if the rest of close fails.
    this.closed = true;

    try {
    commitOrRollback(true);

    if (this.transaction != null) {
      try {
        this.transaction.delistResource(this.xaResource, 33554432);
      } catch (SystemException e) {
        throw new SQLException("Error delisting XAResource: " + e);
      }

    }
    } finally {

    try
    {
      if (this.nonTxConnection != null) {
        try {
          this.nonTxConnection.close();
        } finally {
          this.nonTxConnection = null;
          this.delegate = null;
        }
      }
    } finally {
      if (this.txConnection != null) {
        try {
          this.txConnection.close();
        } finally {
          this.txConnection = null;
        }
      }
    }
    }
  }

  /**
   * Called with true by checkOpen on a transaction change and by close.
   */
  public void commitOrRollback(boolean commit) throws SQLException
  {
    if (!this.commitPending) {
      return;
    }
    // Cleared before committing, so a failed commit or rollback is not attempted again. The
    // delegate is called directly: checkOpen would switch it first, and refuses after close.
    this.commitPending = false;
    if (commit)
      this.delegate.commit();
    else
      this.delegate.rollback();
  }

  public boolean isClosed() {
    return this.closed;
  }

  /**
   * Outside a container transaction this goes to the delegate; inside one it is refused with
   * SQLException.
   */
  public void commit()
    throws SQLException
  {
    checkOpen();
    if (this.transaction != null) {
      throw new SQLException("calling commit() is not allowed on a container-managed transactions Connection");
    }

    this.delegate.commit();
  }

  public void rollback()
    throws SQLException
  {
    checkOpen();
    if (this.transaction != null) {
      throw new SQLException("calling rollback() is not allowed on a container-managed transactions Connection");
    }

    this.delegate.rollback();
  }

  /**
   * Inside a container transaction, turning autocommit off still passes through; only true is
   * refused.
   */
  public void setAutoCommit(boolean autoCommit)
    throws SQLException
  {
    checkOpen();
    if ((autoCommit) && (this.transaction != null)) {
      throw new SQLException("calling setAutoCommit(true) is not allowed on a container-managed transactions Connection");
    }
    this.delegate.setAutoCommit(autoCommit);
  }

  public String toString() {
    return this.dataSource + " connection";
  }

  /**
   * Starts with no delegate, so the first checked call selects one.
   */
  public ContainerManagedConnection(OrionCMTDataSource dataSource, String userName, String password)
    throws SQLException
  {
    super(null);
    this.dataSource = dataSource;

    this.userName = userName;
    this.password = password;
    if (LogicalConnection.DEBUG)
      this.creationTrace = new Throwable("OrionCMTConnection created");
  }

}
