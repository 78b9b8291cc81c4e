/*
 * Manages one physical JDBC connection for a pool, handing out a single logical handle at a time
 * and reporting handle closes and errors to ConnectionEventListeners. getConnection moves
 * handleState from new, or from handle-closed, to a fresh positive id. notifyHandleClosed sets the
 * state to -1 and fires connectionClosed. close and closeOnError mark the whole object closed with
 * state -2. Listeners are kept as one primary plus an optional list.
 */
package com.dorbevel;

import com.dorbevel.sql.DriverManagerDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

public class PooledConnectionImpl implements PooledConnection
{
  protected List listeners;
  protected ConnectionEventListener primaryListener;
  protected Connection connection;
  protected boolean closed;
  /**
   * In the code, -1 means the handle was returned and -2 means the physical connection is closed
   * or failed.
   */
  protected int handleState; // 0 = new, >0 = active, < 0 = closed
  /**
   * Incremented for every handle so that ids differ: the first getConnection gives 1, and after
   * that handle closes the next gives 2.
   */
  protected int handleCounter;

  /**
   * Adding the primary again is ignored by identity, and the list ignores entries it already
   * contains by equals.
   */
  public synchronized void addConnectionEventListener(ConnectionEventListener l)
  {
    if (primaryListener == null)
    {
      primaryListener = l;
    } else
    {
      if (primaryListener == l)
        return;
      if (listeners == null)
        listeners = new java.util.ArrayList();
      else if (listeners.contains(l))
        return;
      listeners.add(l);
    }
  }

  public synchronized void close() throws java.sql.SQLException
  {
    if (closed)
      return;

    try
    {
      // closed and handleState are set before the driver connection is closed, and finally drops
      // the reference even if close throws, so a failed close still leaves this object closed.
      closed = true;
      handleState = -2;
      if (connection != null)
        connection.close();
    } finally
    {
      connection = null;
    }
  }

  synchronized void notifyHandleClosed() throws SQLException
  {
    // Only the first close of an active handle fires an event; repeat calls, and calls after close
    // or an error, do nothing.
    if (handleState < 0)
      return;

    handleState = -1;
    fireCloseEvent();
  }

  public String toString()
  {
    if (connection == null)
      return "Closed pooled connection";
    else
      return "Pooled " + connection;
  }

  public PooledConnectionImpl(Connection connection)
  {
    this.connection = connection;
  }

  protected Connection newHandle(int handleId)
  {
    return new ConnectionHandle(this, handleId);
  }

  public synchronized void fireCloseEvent()
  {
    if (primaryListener != null)
    {
      primaryListener.connectionClosed(new ConnectionEvent(this));
    }
    if (listeners != null)
    {
      // Iterates over a copy so that a listener may remove itself or others during its callback.
      Iterator it = new ArrayList(listeners).iterator();
      while (it.hasNext())
      {
        ((ConnectionEventListener) it.next())
            .connectionClosed(new ConnectionEvent(this));
      }
    }
  }

  synchronized void closeOnError(SQLException e) throws SQLException
  {
    closed = true;
    // An error event fires only while a handle is active; otherwise the state simply becomes
    // closed.
    if (handleState > 0)
    {
      handleState = -2;
      fireErrorEvent(e);
    } else
    {
      handleState = -2;
    }
  }

  public synchronized Connection getConnection() throws SQLException
  {
    // A call while a handle is active is treated as a misuse and throws InternalError rather than
    // SQLException.
    if (handleState > 0) // active
      throw new InternalError("getConnection() called twice");

    if (closed)
      throw new SQLException("Connection was closed");

    handleState = ++handleCounter;
    Connection c = newHandle(handleState);
    // In debug mode, the handle is returned inside a DebugConnection.
    if (DriverManagerDataSource.DEBUG)
    {
      return new DebugConnection(c, true);
    } else
    {
      return c;
    }
  }

  public synchronized void removeConnectionEventListener(ConnectionEventListener l)
  {
    // When the primary listener is removed, the first list entry is promoted, so the primary slot
    // stays filled while any listener remains.
    if (primaryListener != null && primaryListener.equals(l))
    {
      if (listeners != null && !listeners.isEmpty())
      {
        primaryListener = (ConnectionEventListener) listeners.remove(0);
      } else
      {
        primaryListener = null;
      }
    }
    if (listeners == null)
      return;

    listeners.remove(l);
  }

  public void fireErrorEvent(SQLException e)
  {
    if (primaryListener != null)
    {
      primaryListener.connectionErrorOccurred(new ConnectionEvent(this, e));
    }
    if (listeners != null)
    {
      Iterator it = new ArrayList(listeners).iterator();
      while (it.hasNext())
      {
        ((ConnectionEventListener) it.next())
            .connectionErrorOccurred(new ConnectionEvent(this, e));
      }
    }
  }
}
