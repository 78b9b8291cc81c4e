/*
 * Acts as both a pooled XA connection and its own XAResource, mapping each transaction branch Xid
 * to a physical connection created by the data source. That mapping lives in
 * dataSource.sharedTransactions, which every instance over the same data source shares and locks
 * before reading or writing, so one resource can join a branch another started. start creates or
 * joins the branch connection and points activeConnection at it; end, commit and rollback point it
 * back to baseConnection, and commit or rollback also remove the entry and close the branch
 * connection. prepare only checks that the connection is still open.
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

public class DriverManagerXAConnection extends PooledConnectionImpl implements XAConnection, XAResource
{
  protected int transactionTimeout;
  protected DriverManagerXADataSource dataSource;
  protected String password;
  protected String user;
  protected Connection baseConnection;
  protected Connection activeConnection;
  /**
   * Read once at class load from the jdbc.nontx.autocommit property, with true as the given
   * default.
   */
  public static final boolean autoCommitNonTx = SystemProperties.getBoolean("jdbc.nontx.autocommit", true);

  public DriverManagerXAConnection(DriverManagerXADataSource drivermanagerxadatasource, boolean flag)
      throws SQLException
  {
    this(drivermanagerxadatasource, null, null, flag);
  }

  public DriverManagerXAConnection(DriverManagerXADataSource drivermanagerxadatasource, String s, String s1, boolean flag)
      throws SQLException
  {
    // No physical connection is made here; branch connections are created on demand in start with
    // the stored user and password, both null from the two-argument constructor.
    super(null);
    dataSource = drivermanagerxadatasource;
    user = s;
    password = s1;
  }

  public boolean isSameRM(XAResource xaresource)
  {
    // Equal data sources mean a shared sharedTransactions map, which is what lets a transaction
    // manager join a branch through another instance.
    if(!(xaresource instanceof DriverManagerXAConnection))
      return false;
    else
      return ((DriverManagerXAConnection)xaresource).dataSource.equals(dataSource);
  }

  /**
   * No in-doubt branches are reported; the branch map only holds connections in memory.
   */
  public Xid[] recover(int i)
  {
    return new Xid[0];
  }

  protected Connection newHandle(int i)
  {
    return new com.dorbevel.LogicalConnection(this, i);
  }

  public void start(Xid xid, int i)
      throws XAException
  {
      // Cases: a known Xid with TMJOIN reuses its connection; a known Xid with any other flag is
      // an error; an unknown Xid with TMJOIN is an error; otherwise a new connection is created
      // and registered.
      synchronized(dataSource.sharedTransactions) {
          Connection connection = (Connection)dataSource.sharedTransactions.get(xid);
          if (connection != null) {
              if (i == XAResource.TMJOIN) {
                  activeConnection = connection;
                  return;
              }
              throw new XAException("Was already aware of the transaction and did not get a TMJOIN flag in the .start(...) call");
          }
      }

      if (i == XAResource.TMJOIN) {
          throw new XAException("Attempt to join unknown (unesistant for this resource) transaction: " + xid);
      }

      // The connection is created outside the lock so a slow connect does not block other
      // branches; only the put is synchronized.
      try {
          activeConnection = dataSource.createConnection(user, password);
          synchronized(dataSource.sharedTransactions) {
              dataSource.sharedTransactions.put(xid, activeConnection);
          }
      } catch (SQLException sqlexception) {
          throw new MarshallingXAException("SQL Error: " + sqlexception.getMessage(), sqlexception);
      }
  }

  public void end(Xid xid, int i)
      throws XAException
  {
      synchronized(dataSource.sharedTransactions) {
          transactionConnection = (Connection)dataSource.sharedTransactions.get(xid);
          if(transactionConnection == null)
              throw new XAException("Unknown Xid: " + xid);
      }

      // Only switches back when this resource was using that branch's connection; the branch stays
      // registered for prepare, commit or rollback.
      if(activeConnection == transactionConnection)
          activeConnection = baseConnection;
  }

  public int prepare(Xid xid)
      throws XAException
  {
      synchronized(dataSource.sharedTransactions) {
          Connection connection = (Connection)dataSource.sharedTransactions.get(xid);
          if(connection == null)
              throw new XAException(XAException.XAER_INVAL);

          try
          {

              if(connection.isClosed())
              {
                  // A DebugConnection keeps the stack trace of its close call, printed to help
                  // find who closed the branch early.
                  if(connection instanceof DebugConnection)
                  {
                      System.err.println("Accessing closed XA-sub connection, closed at:");
                      if(((DebugConnection)connection).closeTrace != null)
                          ((DebugConnection)connection).closeTrace.printStackTrace();
                  }
                  throw new XAException("The connection was closed: " + connection);
              }

          }
          catch(SQLException sqlexception)
          {
              throw new MarshallingXAException("SQL Error: " + sqlexception.getMessage(), sqlexception);
          }
      }
      // Returning 0 (XA_OK) tells the manager the branch can commit; the entry stays in the map
      // for commit.
      return 0;
  }

  public void commit(Xid xid, boolean flag)
      throws XAException
  {
      Connection connection;
      synchronized(dataSource.sharedTransactions) {
          // The entry is removed before committing, so after any failure a repeated call with the
          // same Xid reports Unknown Xid.
          connection = (Connection)dataSource.sharedTransactions.remove(xid);
          if(connection == null)
              throw new XAException("Unknown Xid: " + xid);
      }

      if(activeConnection == connection)
          activeConnection = baseConnection;

      try
      {
          connection.commit();
      }
      catch(SQLException sqlexception)
      {
          throw new XAException(XAException.XAER_RMFAIL);
      }
      finally
      {
          // An exception thrown while closing replaces any exception from commit, because it is
          // thrown from finally.
          try
          {
              connection.close();
          }
          catch(SQLException sqlexception1)
          {
              throw new MarshallingXAException("Error closing connection for this TX: " + sqlexception1.getMessage(), sqlexception1);
          }
      }
  }

  public void forget(Xid xid)
  {
  }

  public void rollback(Xid xid)
      throws XAException
  {
      Connection connection;
      synchronized(dataSource.sharedTransactions) {
          connection = (Connection)dataSource.sharedTransactions.remove(xid);
      }

      if (connection == null)
          throw new XAException(XAException.XAER_INVAL);

      try
      {
          connection.rollback();
          connection.close();
      }
      catch(SQLException sqlexception)
      {
          // On a failed rollback the connection is closed quietly and the failure is reported as
          // XAER_RMFAIL with the SQL error attached.
          try
          {
              connection.close();
          }
          catch(SQLException sqlexception2)
          {
          }
          throw new MarshallingXAException(XAException.XAER_RMFAIL, sqlexception);
      }

      if(activeConnection == connection)
          activeConnection = baseConnection;

      try
      {
          connection.close();
      }
      catch(SQLException sqlexception3)
      {
          throw new MarshallingXAException("Error closing connection for this TX: " + sqlexception3.getMessage(), sqlexception3);
      }

  }

  public int getTransactionTimeout()
  {
    return transactionTimeout;
  }

  public boolean setTransactionTimeout(int i)
  {
    transactionTimeout = i;
    return true;
  }

  public XAResource getXAResource()
  {
    return this;
  }

  public String toString()
  {
    return "XA " + dataSource;
  }

  public void close()
      throws SQLException
  {
    // Repeated calls return at once; baseConnection is closed and cleared even when super.close
    // throws.
    if(closed)
    {
      return;
    } else
    {
      try
      {
        super.close();
      }
      finally
      {
        closed = true;
        if(baseConnection != null)
          try
          {
            baseConnection.close();
          }
          finally
          {
            baseConnection = null;
          }
      }
      return;
    }
  }

  synchronized void notifyHandleClosed()
      throws SQLException
  {
    try
    {
      // Clears activeConnection and baseConnection, and runs super.notifyHandleClosed even when
      // closing baseConnection throws.
      activeConnection = null;
      if(baseConnection != null)
        try
        {
          baseConnection.close();
        }
        finally
        {
          baseConnection = null;
        }
    }
    finally
    {
      super.notifyHandleClosed();
    }
  }

}
