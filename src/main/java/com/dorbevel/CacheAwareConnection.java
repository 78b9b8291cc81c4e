/*
 * Hands out a connection handle over a pooled physical connection, stamped with the pool's active
 * handle id at the moment it was created. The handle only affects the pool while that id still
 * matches: close, finalize and toString check it, and isClosed treats a mismatch as closed. SQL
 * errors raised here go through handleException, which marks the pool failed before rethrowing.
 */
package com.dorbevel;

import java.sql.SQLException;

public class CacheAwareConnection extends DelegatingConnection
{
  private PooledConnectionImpl pool;
  private int generation;

  public void close() throws SQLException
  {
    // A stale handle, whose generation no longer equals the pool's active id, closes without
    // touching the pool.
    if (pool.activeHandleId == generation)
      pool.releaseHandle();
  }

  protected void finalize()
  {
    // The warning and release happen only for a handle still active when it is collected.
    if (pool.activeHandleId == generation)
    {
      System.err
          .println("DriverManagerConnectionPoolConnection not closed, check your code!");
      try
      {
        close();
      }
      catch (SQLException ignore)
      {
      }
    }
  }

  public void handleException(SQLException e) throws SQLException
  {
    // The pool is marked failed only while a physical connection is wrapped; the exception is
    // rethrown in every case.
    if (delegate != null)
      pool.markFailed(e);

    throw e;
  }

  public boolean isClosed() throws SQLException
  {
    try
    {
      boolean isClosed = false;

      // A stale generation reports closed even when the physical connection is still open.
      if (pool == null || generation != pool.activeHandleId
          || delegate == null || delegate.isClosed())
        isClosed = true;
      return isClosed;
    }
    catch (SQLException e)
    {
      handleException(e);
      throw e;
    }
  }

  public String toString()
  {
    try
    {
      return "["
          + delegate
          + " - "
          + generation
          + ", autoCommit: "
          + ((delegate == null) ? true : delegate.getAutoCommit()) + " ("
          + (pool.activeHandleId == generation) + ")]";
    }
    catch (SQLException e)
    {
      return "[" + delegate + " - " + generation + " ("
          + (pool.activeHandleId == generation) + ")]";
    }
  }

  public CacheAwareConnection(PooledConnectionImpl pool, int activeHandleId)
  {
    // The generation is fixed here and never changes afterwards.
    super(pool.physicalConnection);

    this.generation = activeHandleId;
    this.pool = pool;
  }
}
