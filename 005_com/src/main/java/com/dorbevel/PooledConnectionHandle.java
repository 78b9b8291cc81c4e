/*
 * Holds one pooled physical connection for an OrionPooledDataSource, created lazily on the first
 * getConnection call. The handle registers itself as that connection's event listener. A close
 * event hands the handle back to the data source through releaseHandle, while an error event
 * detaches the listener and removes the handle from the data source altogether. Calls to
 * releaseHandle are made while holding the data source's monitor.
 */
package com.dorbevel;

import com.dorbevel.sql.DriverManagerDataSource;
import com.dorbevel.sql.OrionPooledDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

public class PooledConnectionHandle implements ConnectionEventListener
{
  public PooledConnectionHandle(OrionPooledDataSource ds)
  {
    dataSource = ds;
    // The creation time is recorded only when a positive staleness is configured; otherwise
    // createdAt stays 0.
    if(dataSource.staleness > 0)
      createdAt = System.currentTimeMillis();
  }

  public PooledConnection getConnection()
    throws SQLException
  {
    // Later calls return the same connection without creating another.
    if(physicalConnection == null)
    {
      try
      {
        physicalConnection = dataSource.createPooledConnection();
        physicalConnection.addConnectionEventListener(this);
        if(dataSource.logWriter != null)
          dataSource.logWriter.println("Created new physical connection: " + physicalConnection);
        else
        if(DriverManagerDataSource.debugEnabled)
          System.out.println("Created new physical connection: " + physicalConnection);

      } finally
      {
        // Reached with a null connection only when createPooledConnection threw. The handle is
        // released with false, and the exception still propagates to the caller.
        if(physicalConnection == null)
          synchronized(dataSource)
          {
            dataSource.releaseHandle(this, false);
          }
      }
    }

    return physicalConnection;
  }

  public void connectionClosed(ConnectionEvent evt)
  {
    synchronized(dataSource)
    {
      dataSource.releaseHandle(this, true);
    }

    if(dataSource.logWriter != null)
      dataSource.logWriter.println(dataSource.source + ": Releasing connection " + evt.getSource() + " to pool (Pool size: " + dataSource.getPoolSize() + ")");
    else
    if(DriverManagerDataSource.debugEnabled)
      System.out.println(dataSource.source + ": Releasing connection " + evt.getSource() + " to pool (Pool size: " + dataSource.getPoolSize() + ")");
  }

  public void connectionErrorOccurred(ConnectionEvent evt)
  {
    if(dataSource.logWriter != null)
    {
      dataSource.logWriter.println("Error in connection:");
      evt.getSQLException().printStackTrace(dataSource.logWriter);
    }
    else
    if(DriverManagerDataSource.debugEnabled)
    {
      evt.getSQLException().printStackTrace();
    }

    // A failed connection is not returned to the pool. The handle stops listening and is dropped
    // from the data source.
    physicalConnection.removeConnectionEventListener(this);
    dataSource.removeHandle(this);
  }

  /**
   * Runs testStmt on the given connection and returns true if any SQLException occurs, false
   * otherwise. The statement is closed on both paths, and a failure while closing after an error
   * is ignored.
   */
  public boolean isBroken(String testStmt, Connection connection)
  {
    Statement st = null;
    try
    {
      st = connection.createStatement();
      st.execute(testStmt);
      st.close();
    } catch(SQLException e)
    {
      if(st != null)
        try
        {
          st.close();
        } catch(SQLException ignored)
        {
        }
      return true;
    }

    return false;
  }


  private OrionPooledDataSource dataSource;
  public PooledConnection physicalConnection;
  public long createdAt;
}
