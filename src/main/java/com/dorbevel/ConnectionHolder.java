/*
 * Holds one slot of a pooled data source: it lazily obtains a physical PooledConnection, listens
 * for its close and error events, and reports back to the pool. A close returns the slot through
 * releaseConnection; an error deregisters the listener and removes the holder through
 * removeConnection. Both releaseConnection calls synchronize on the pool object. Log lines go to
 * the pool's logWriter, or to standard output when no writer is set and
 * DriverManagerDataSource.debug is on.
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

public class ConnectionHolder
  implements ConnectionEventListener
{
  private OrionPooledDataSource pool;
  public PooledConnection       connection;
  public long                   lastUsed;

  public PooledConnection getConnection()
    throws SQLException
  {
    // The connection is created only on first use and reused on later calls.
    if ( this.connection == null )
      try
      {
        this.connection = this.pool.getPooledConnection();
        this.connection.addConnectionEventListener(this);

        if ( this.pool.logWriter != null )
        {
          this.pool.logWriter.println("Created new physical connection: " + this.connection);
        }
        else if ( DriverManagerDataSource.debug )
        {
          System.out.println("Created new physical connection: " + this.connection);
        }
      }
      finally
      {
        // give the slot back to the pool if no physical connection could be created
        if ( this.connection == null ) {
          synchronized ( this.pool )
          {
            // Passes false here, unlike the true passed when a working connection is closed.
            this.pool.releaseConnection(this, false);
          }
        }
      }
    return this.connection;
  }

  public void connectionClosed(ConnectionEvent event)
  {
    synchronized ( this.pool )
    {
      this.pool.releaseConnection(this, true);
    }

    if ( this.pool.logWriter != null )
    {
    	this.pool.logWriter.println("" + this.pool.source + ": Releasing connection " + event.getSource() + " to pool (Pool size: " + this.pool.countIdleConnections() + ')');
    }
    else if ( DriverManagerDataSource.debug )
    {
      System.out.println("" + this.pool.source + ": Releasing connection " + event.getSource() + " to pool (Pool size: " + this.pool.countIdleConnections() + ')');
    }
  }

  public void connectionErrorOccurred(ConnectionEvent event)
  {
    if ( this.pool.logWriter != null )
    {
      this.pool.logWriter.println("Error in connection:");
      event.getSQLException().printStackTrace(this.pool.logWriter);
    }
    else if ( DriverManagerDataSource.debug )
    {
      event.getSQLException().printStackTrace();
    }

    // The connection field stays set after the holder is removed.
    this.connection.removeConnectionEventListener(this);
    this.pool.removeConnection(this);
  }

  /**
   * Runs the given query on a fresh statement; any SQLException, from creating, running or closing
   * it, reports the connection as broken, otherwise false.
   */
  public boolean isBroken(String query, Connection sqlConnection)
  {
    try
    {
      Statement statement = sqlConnection.createStatement();
      try
      {
        statement.execute(query);
      }
      finally
      {
        statement.close();
      }

      return false;
    }
    catch (SQLException e)
    {
    }return true;
  }

  public ConnectionHolder(OrionPooledDataSource pool)
  {
    this.pool = pool;

    // lastUsed starts at creation time only when the pool has a positive staleness; otherwise it
    // stays 0.
    if ( this.pool.staleness > 0 )
      this.lastUsed = System.currentTimeMillis();
  }
}
