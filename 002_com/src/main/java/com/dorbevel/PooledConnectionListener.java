/*
 * Wraps one physical connection of an OrionPooledDataSource and handles its events. getConnection
 * creates the connection lazily from the pool and registers this object as its listener. A close
 * event removes the entry from the pool's active set, while an error event unregisters the
 * listener and has the pool release the entry. Messages go to the pool's log writer when one is
 * set; otherwise they go to standard output or error, and only in debug mode.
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

/**
 * A ConnectionEventListener which is responsible for the pooling of ordinary
 * connections.
 */
public class PooledConnectionListener
              implements ConnectionEventListener
{
  private OrionPooledDataSource pool;

  public PooledConnection connection;
  /**
   * Set only when the pool's staleness is positive; otherwise it stays 0.
   */
  public long createdTime;

  public PooledConnectionListener(OrionPooledDataSource pool)
  {
    this.pool = pool;

    if (pool.staleness > 0)
    {
      createdTime = System.currentTimeMillis();
    }
  }

  public void connectionErrorOccurred(ConnectionEvent event)
  {
    if (pool.logWriter != null)
    {
      pool.logWriter.println("Error in connection:");
      event.getSQLException().printStackTrace(pool.logWriter);
    }
    else if (DriverManagerDataSource.DEBUG)
    {
      event.getSQLException().printStackTrace();
    }
    // The listener is detached before release, so no further events from this broken connection
    // reach this entry.
    connection.removeConnectionEventListener(this);
    pool.releaseConnection(this);
  }

  /**
   * Executes a test sql, and returns false on success, or true on failure.
   *
   * @param testString the test string to execute
   * @param c          the connection to execute the test on
   * @return true on error, false on success.
   */
  public boolean executeTest(String testString, Connection c)
  {
    // Any SQLException from creating, executing or closing the statement counts as failure. The
    // finally block closes the statement even when execute throws.
    try
    {
      Statement smt = c.createStatement();
      try
      {
        smt.execute(testString);
      }
      finally
      {
        smt.close();
      }
    }
    catch (SQLException e)
    {
      return true;
    }
    return false;
  }

  public void connectionClosed(ConnectionEvent event)
  {
    synchronized (pool)
    {
      // The pool's active set is changed only while holding the pool's lock, as in getConnection.
      pool.removeFromActive(this, true);
    }

    if (pool.logWriter != null)
    {
      pool.logWriter.println(pool.source + ": Releasing connection " + event.getSource() +
                             " to pool (Pool size: " +
                             pool.countIdleConnections() + ")");
    }
    else if (DriverManagerDataSource.DEBUG)
    {
      System.out.println(pool.source + ": Releasing connection " + event.getSource() +
                         " to pool (Pool size: " +
                         pool.countIdleConnections() + ")");
    }
  }

  public PooledConnection getConnection()
                   throws SQLException
  {
    if (connection == null)
    {
      try
      {
        connection = pool.getPooledConnection();
        connection.addConnectionEventListener(this);

        if (pool.logWriter != null)
        {
          pool.logWriter.println("Created new physical connection: " + connection);
        }
        else if (DriverManagerDataSource.DEBUG)
        {
          System.out.println("Created new physical connection: " + connection);
        }
      }
      finally
      {
        // The connection is still null here only when getPooledConnection threw or returned null.
        // A failed creation thus leaves this entry out of the active set, and the exception still
        // reaches the caller.
        if (connection == null)
        { // Creation failed: remove from the active set
          synchronized (pool)
          {
            pool.removeFromActive(this, false);
          }
        }
      }

    }

    return connection;
  }
}
