/*
 * Provides a pooled connection that is also its own XA resource, keeping one database connection
 * per transaction branch. Branches are kept by Xid in the data source's sharedTransactions map,
 * which all instances on that data source share and which is always locked during access. start
 * gets a new transactional connection or joins a known one with TMJOIN, making it
 * currentConnection. end, commit and rollback switch currentConnection back to baseConnection.
 * commit and rollback also remove the branch from the map and close its connection, so each Xid
 * can be completed only once.
 */
package com.dorbevel;

import com.dorbevel.sql.DriverManagerXADataSource;
import com.dorbevel.transaction.MarshallingXAException;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 *	Pooled JDBC connection that also acts as its own XA resource.
 *	Each transaction gets its own connection from the data source.
 */
public class XaConnection
    extends PooledConnectionImpl
    implements javax.sql.XAConnection, javax.transaction.xa.XAResource
{

  // value of the jdbc.nontx.autocommit property, defaults to true
  public static final boolean nonTxAutoCommit;

  static
  { 
    // Read once when the class loads, defaulting to true.
    nonTxAutoCommit = SystemProperties.getBooleanProperty("jdbc.nontx.autocommit", true);
  }

  /**
   * Recorded and reported only; nothing here enforces the timeout.
   */
  protected int                  transactionTimeout;

  protected DriverManagerXADataSource dataSource;
  protected String               userName;
  protected String               password;

  protected Connection           currentConnection;
  protected Connection           baseConnection;

  public int prepare(Xid xid)
      throws XAException
  {
    // Locked because other instances on the same data source share this map.
    synchronized (dataSource.sharedTransactions)
    {
      Connection c = (Connection) dataSource.sharedTransactions.get(xid);

      // An Xid without a branch is rejected as invalid.
      if (c==null)
        throw new XAException(XAException.XAER_INVAL);

      try
      {
        if (c.isClosed())
        {
          // For a debug connection, the stack trace of where it was closed is printed to help
          // trace the closing call.
          if (c instanceof DebugConnection)
          {
            System.err.println("Accessing closed XA-sub connection, closed at:");
            if (((DebugConnection) c).closedTrace!=null)
              ((DebugConnection) c).closedTrace.printStackTrace();
          }
          throw new XAException ("The connection was closed: "+c);
        }
      } catch (SQLException se) { throw new MarshallingXAException ("SQL Error: "+se.getMessage(), se); }
    }

    // Every open branch votes to commit and none reports read-only.
    return XAResource.XA_OK;
  }

  public Xid[] recover(int flags)
  {
    // No branches are ever reported for recovery.
    return new Xid[0];
  }

  public void rollback(Xid xid)
      throws XAException
  {
    Connection c;
    synchronized (dataSource.sharedTransactions)
    {
      // Removed under the lock, so a second rollback or commit for the same Xid fails as unknown.
      c = (Connection) dataSource.sharedTransactions.remove(xid);
    }
    
    if (c==null)
      throw new XAException (XAException.XAER_INVAL);

    if (currentConnection==c)
      currentConnection = baseConnection;

    try
    {
      c.rollback();
      c.close();
    } catch (SQLException se)
    {
      try
      {
        c.close();
      } catch (SQLException ignored) {}
      // On a rollback failure the connection is still closed, and the SQL error is reported as
      // XAER_RMFAIL.
      throw new MarshallingXAException (XAException.XAER_RMFAIL, se);
    }
    

    try {
      c.close();
    } catch (java.sql.SQLException se) { throw new MarshallingXAException ("Error closing connection for this TX: "+se.getMessage(), se); }
  }

  public void start(Xid xid, int flags)
      throws XAException
  {
    // Looks for it in an outstanding transaction list
        
    synchronized (dataSource.sharedTransactions)
    {
        
      Connection c = 
        (Connection) dataSource.sharedTransactions.get(xid);
      if (c!=null)
      {
        // A known Xid may be reused only through a join, which just makes its connection current
        // again.
        if (flags!=XAResource.TMJOIN)
          throw new XAException ("Was already aware of the transaction and did not get a TMJOIN flag in the .start(...) call");

        currentConnection = c;
        return;
      }
    }

    // A join needs an existing branch; an unknown Xid with TMJOIN is refused.
    if (flags==XAResource.TMJOIN)
      throw new XAException ("Attempt to join unknown (unesistant for this resource) transaction: "+xid);

    try
    {
      // The connection is obtained outside the lock and registered afterwards.
      currentConnection  = dataSource.getTransactionalConnection(userName, password);

    } catch (SQLException se) { throw new MarshallingXAException  ("SQL Error: "+se.getMessage(), se); }
        
    synchronized (dataSource.sharedTransactions)
    {
      dataSource.sharedTransactions.put(xid, currentConnection);
    }

  }

  public boolean setTransactionTimeout(int seconds)
  {
    this.transactionTimeout = seconds;

    // Always accepted.
    return true;
  }

  public boolean isSameRM(javax.transaction.xa.XAResource x)
  {
    if (!(x instanceof XaConnection))
      return false;

    XaConnection xa = (XaConnection) x;

    // Two resources share a resource manager when their data sources are equal.
    return xa.dataSource.equals(dataSource);
  }

  public int getTransactionTimeout()  
  {
    return transactionTimeout;
  }

  public void commit(Xid xid, boolean onePhase)
      throws XAException
  {
    Connection c;
    synchronized (dataSource.sharedTransactions)
    {
      c = (Connection) dataSource.sharedTransactions.remove(xid);
      if (c==null)
        throw new XAException ("Unknown Xid: "+xid);
    }

    // If this was the current connection, the current transaction is *over*, so just
    // set the current transaction connection to the base connection.
    if (currentConnection==c)
      currentConnection = baseConnection;

    try {
      try
      {
        // onePhase is not consulted; a commit failure becomes XAER_RMFAIL.
        c.commit();
      }
      catch (java.sql.SQLException se) { throw new XAException (XAException.XAER_RMFAIL); }
    } finally {
      try {
        // The branch connection is closed whether or not the commit worked; a close error replaces
        // any earlier one.
        c.close();
      } catch (java.sql.SQLException se) { throw new MarshallingXAException ("Error closing connection for this TX: "+se.getMessage(), se);}
    }
  }

  public void end(Xid xid, int flng)
      throws XAException
  {
    synchronized (dataSource.sharedTransactions)
    {
      // The branch connection goes into the inherited physicalConnection field and stays in the
      // map so commit or rollback can still find it; the flags are ignored.
      physicalConnection = (Connection) dataSource.sharedTransactions.get(xid);
      if (physicalConnection==null)
        throw new XAException ("Unknown Xid: "+xid);
    }

    // If we are ending the current transaction, fall back to the base connection
    if (currentConnection == physicalConnection)
      currentConnection = baseConnection;
  }

  public void forget(Xid xid)
  {
      // Ignore.
  }

  public javax.transaction.xa.XAResource getXAResource()
  {
    return this;
  }

  public void close() throws SQLException
  {
    // Repeated calls do nothing once the connection is closed.
    if (closed)
      return;
    try
    {
        super.close();
    } finally
    {
        // The closed flag is set and the base connection closed even if the superclass close
        // throws.
        closed = true;
        if (baseConnection!=null)
        {
            try
            {
                baseConnection.close();
            }
            finally
            {
                baseConnection = null;
            }
        }
    }
  }

  public String toString()
  {
    return "XA "+dataSource;
  }

  synchronized void releaseHandle() throws java.sql.SQLException
  {
    try
    {
        // Drops the current connection and closes the base one before the superclass releases the
        // handle in the finally block.
        currentConnection = null;
        if (baseConnection!=null)
        {
            try
            {
                baseConnection.close();
            }
            finally
            {
                baseConnection = null;
            }
        }
    }
    finally
    {
        super.releaseHandle();
    }
  }
  
  protected Connection createHandle (int streamingMode)
  {
    // Each handle is a LogicalConnection tied to this pooled connection and the given streaming
    // mode.
    return new LogicalConnection (this, streamingMode);
  }

  public XaConnection(DriverManagerXADataSource dataSource, boolean streaming)
    throws SQLException
  {
    // No credentials are given, so branch connections are requested with null user and password.
    this (dataSource, null, null, streaming);
  }
  
  public XaConnection(DriverManagerXADataSource dataSource,
			String userName, String password, 
			boolean streaming)
    throws SQLException
  {
    // No physical connection is passed to the superclass; branch connections come from the data
    // source when start runs.
    super (null);
    this.dataSource = dataSource;

    this.userName = userName;
    this.password = password;
  }
}
