package com.dorbevel.sql;

import com.dorbevel.CredentialPrincipal;
import com.dorbevel.PooledConnectionHandle;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.PooledConnection;

public class OrionPooledDataSource
implements DataSource, Serializable, Runnable
{
  public static final long serialVersionUID = 564542765234321345L;

  private String name;
  private OrionPooledDataSource parent;
  public ConnectionPoolDataSource source;

  protected int loginTimeout;
  public transient PrintWriter logWriter;

  protected transient Map subPools;

  /**
   * Transient arrays are null after deserialization; addIdleEntry and addActiveEntry then recreate
   * them with length 4.
   */
  private transient PooledConnectionHandle[] idleEntries=new PooledConnectionHandle[4];
  private transient int idleCount=0;

  private transient PooledConnectionHandle[] activeEntries=new PooledConnectionHandle[4];
  private transient int activeCount=0;

  /**
   * Peak number of active connections since the last cache timeout, used to
   * decide how many idle connections to close.
   */
  protected int maxUsedConnections;

  /**
   * The minimum number of physical connections to maintain always
   */
  protected int minConnections;

  /**
   * Maximum number of connections
   */
  protected int maxConnections;

  /**
   * Cache TTL timeoutCount interval
   */
  protected int timeout=60;

  /**
   * Cache TTL time counter
   */
  protected int timeoutCount=0;

  /**
   * Max reconnects
   */
  protected int maxConnectionAttempts=3;

  /**
   * The number of milliseconds to wait between attempts at connecting to the
   * database. No waiting will be done if the value is zero
   */
  protected long connectionRetryInterval=1000;

  /**
   * Credentials
   */
  protected String username;
  protected String password;

  /**
   * Autocommitting?
   */
  protected boolean defaultAutoCommit=true;

  /**
   * Query used to check that a pooled connection is still alive
   */
  protected String alivePollQuery;

  protected String location;
  public int staleness;

  /**
   * Wait this long for a connection to unblock the pool.
   */
  protected long waitTimeout=60000;
  protected int waitingThreads;

  /***************************************************************************
   * Get login timeout
   ***************************************************************************/
  public int getLoginTimeout() { return loginTimeout; }

  /***************************************************************************
   * Set login timeout
   ***************************************************************************/
  public void setLoginTimeout(int seconds) { loginTimeout = seconds; }

  /***************************************************************************
   * Get log writer
   ***************************************************************************/
  public PrintWriter getLogWriter() { return logWriter; }

  /***************************************************************************
   * Get pooled connection with user/password
   ***************************************************************************/
  public Connection getConnection(String p1, String p2)
  throws SQLException
  {
    // Credentials equal to the pool's own use this pool. Anything else, including a null user or
    // password, gets a sub-pool per credential pair.
    if (username!=null &&
    username.equals(p1) &&
    password!=null &&
    password.equals(p2))
    {
      // This username/password credential has no need to have a sub-pool
      return getConnection();
    }
    else
      return getSubPool(p1, p2).getConnection();
  }

  /**
   * Get or create the sub-pool for the given credentials
   */
  public synchronized OrionPooledDataSource getSubPool(String username, String password)
  {
    // Synchronized, so two threads with the same credentials never create two sub-pools.
    CredentialPrincipal key=new CredentialPrincipal(this, username, password);
    if (subPools==null)
      subPools=new HashMap();

    OrionPooledDataSource result=(OrionPooledDataSource)subPools.get(key);
    if (result==null)
    {
      result=newSubPool();
      // With parent set, waitForCapacity defers to the root, so max-connections counts the active
      // connections of the root and all its sub-pools together.
      result.parent=this;

      // Same ConnectionPoolDataSource as its parent
      result.source=source;

      // Copy these from parent
      result.defaultAutoCommit=defaultAutoCommit;
      result.loginTimeout=loginTimeout;
      result.name=name;
      result.staleness=staleness;
      result.maxConnectionAttempts=maxConnectionAttempts;

      result.setDefaultAutoCommit(defaultAutoCommit);
      result.setMaxConnections(maxConnections);
      result.setTimeout(timeout);
      result.username=username;
      result.alivePollQuery=alivePollQuery;
      result.password=password;
      result.waitTimeout=waitTimeout;
      result.connectionRetryInterval=connectionRetryInterval;
      if (logWriter!=null)
        result.setLogWriter(logWriter);

      subPools.put(key, result);
    }

    return result;
  }

  /**
   * Factory for sub-pools
   */
  protected OrionPooledDataSource newSubPool()
  {
    return new OrionPooledDataSource();
  }

  /**
   * This method is used for obtaining a connection from the connection pool. If a cached
   * connection exists, use that, and if not, go create one.
   */
  public Connection getConnection()
  throws SQLException
  {
    int ntries=0;

    // Each pass uses one attempt. With maxConnectionAttempts 3, passes run at ntries 1, 2 and 3
    // and the third failure is rethrown. With 0 or less the body never runs.
    while (ntries++<maxConnectionAttempts || ntries==0)
    {
      Connection connection;
      try
      {
        PooledConnectionHandle entry=acquireEntry();
        connection=entry.getConnection().getConnection();
        if (!connection.isClosed() && (alivePollQuery==null || !entry.isBroken(alivePollQuery, connection)))
        {
          // Turn off autocommitting?
          try
          {
            if (!this.defaultAutoCommit && connection.getAutoCommit())
              connection.setAutoCommit(false);
          }
          catch (SQLException e)
          {
            entry.connectionErrorOccurred(null);
            throw e;
          }
          return connection;
        }
        else
          entry.connectionErrorOccurred(null);
      }
      catch (SQLException e)
      {
        if (DriverManagerDataSource.debugEnabled)
        {
          System.err.println("Error connecting to database:");
          if (ntries < maxConnectionAttempts)
            System.out.println("Retrying " + (maxConnectionAttempts - ntries) + " times" +
                               " more...");
        }
        if (ntries>=maxConnectionAttempts)
        {
          throw e;
        }

        // Wait before trying again
        if (ntries<maxConnectionAttempts && connectionRetryInterval>0)
        {
          try
          {
            Thread.sleep(connectionRetryInterval);
          }
          catch (InterruptedException ee)
          {
            // An interrupt ends retrying at once with the last SQLException.
            throw e;
          }
        }
      }
    }

    throw new SQLException("Unable to allocate a connection");
  }

  /**
   * Take an idle entry from the pool, or create a new one once the pool has
   * capacity for it. Stale idle entries are closed and skipped.
   */
  public PooledConnectionHandle acquireEntry() throws SQLException
  {
    PooledConnectionHandle result=null;

    synchronized (this)
    {
      if (idleCount>0)
      {
        // Takes the most recently returned entry. This path checks neither staleness nor
        // max-connections.
        result=idleEntries[--idleCount];
        idleEntries[idleCount]=null;
        addActiveEntry(result);

        if (activeCount>maxUsedConnections)
          maxUsedConnections=activeCount;

        return result;
      }
      else
      {
        boolean created=false;

        // Wait for available spot
        waitForCapacity(this);
        while (!created)
        {
          // Entries may have been returned while waiting, so the idle list is checked again before
          // a new connection is opened.
          if (idleCount>0)
          {
            // Try again
            result=idleEntries[--idleCount];
            idleEntries[idleCount]=null;

            // Closing stale entries?
            if (staleness > 0 &&
            (result.createdAt+(staleness*1000L)) < System.currentTimeMillis())
            {
              // Close the connection since it has expired, and try again.
              try
              {
                result.physicalConnection.close();
              }
              catch (SQLException e) { /* Ignore errors */ }
            }
            else
            {
              created=true;

              addActiveEntry(result);
              if (activeCount>maxUsedConnections)
                maxUsedConnections=activeCount;

              return result;
            }
          }
          else
          {
            // Make sure that max-used is calculated for the
            // new connection count
            if (activeCount>maxUsedConnections)
              maxUsedConnections=activeCount;

            // Create a new connection
            result=new PooledConnectionHandle(this);

            // Mark the new entry active
            addActiveEntry(result);

            // Mark the max used count for the new connection count
            // (It is probably equal to the one above)
            if (activeCount>maxUsedConnections)
              maxUsedConnections=activeCount;

            created=true;
          }
        }
      }
    }

    // Logged outside the lock; getPoolSize counts idle entries only.
    if (logWriter!=null)
      logWriter.println(new StringBuffer()
        .append(source)
        .append(": Connection ")
        .append(result.getConnection())
        .append(" allocated (Pool size: ")
        .append(getPoolSize())
        .append(")").toString());

    return result;
  }

  /**
   * This creates the actual physical connection
   */
  public PooledConnection getConnection_()
  throws SQLException
  {
    if (username==null)
      return source.getPooledConnection();
    else
      return source.getPooledConnection(username, password);
  }

  public void setLogWriter(PrintWriter out)
  {
    logWriter=out;
  }

  /**
   * Pool maintenance: keep min-connections open and expire idle connections
   */
  public void run()
  {
    // Is cleanup enabled?
    if (timeout<0 && minConnections==0)
      return;

    // Lock
    synchronized (this)
    {
      // Build up minimum number of connections
      if (minConnections>0 && (idleCount+activeCount)<minConnections)
      {
        List ephemeralConnections=new ArrayList();
        try
        {
          // Connections are taken through getConnection() so they count as active. Reusing an idle
          // one leaves the total unchanged; only newly opened ones raise it. The first
          // SQLException ends warm-up quietly.
          while ((idleCount+activeCount)<minConnections)
            ephemeralConnections.add(getConnection());
        }
        catch (SQLException e)
        {
          // Ignore any exception, just stop
        }
        finally
        {
          // The borrowed connections are closed once the minimum is reached or warm-up stops.
          Iterator ephs=ephemeralConnections.iterator();
          while (ephs.hasNext())
          {
            Connection connection=null;
            try
            {
              connection=(Connection)ephs.next();
              connection.close();
            }
            catch (SQLException e) { }
          }
        }
      }

    }

    // Cache expiration only if timeout is >= 0
    if (timeout>=0)
      expireIdleConnections();
  }

  /**
   * Clean out the connections
   *
   */
  public void expireIdleConnections()
  {
    List pools=null;
    synchronized (this)
    {
      if (subPools!=null)
        pools=new ArrayList(subPools.values());
    }

    // Expire idle connections in sub-pools too
    if (pools!=null)
    {
      Iterator iterator=pools.iterator();
      while (iterator.hasNext())
      {
        OrionPooledDataSource pool=(OrionPooledDataSource)iterator.next();
        pool.expireIdleConnections();
      }
    }

    synchronized (this)
    {
    // Cache timeout reached
    if (timeoutCount++>timeout)
    {
      // Closes down to the peak use since the last expiry. Example: 5 idle, 2 active and a peak of
      // 4 close 3 idle connections. Active ones are never closed here.
      int closeCount=idleCount+activeCount-maxUsedConnections;

      // Reset the clock
      timeoutCount=0;

      // Close the excess connections
      while (closeCount-->0 && idleCount>0)
      {
        PooledConnectionHandle handle=idleEntries[--idleCount];
        idleEntries[idleCount]=null;

        // Physically close the connection
        try
        {
          // The handle stops listening first, so it is not told about this close.
          handle.getConnection().removeConnectionEventListener(handle);
          handle.getConnection().close();

          if (logWriter!=null)
            logWriter.println(new StringBuffer()
              .append(this)
              .append(": Cache timeout, closing connection (Pool size: ")
              .append(getPoolSize())
              .append(")").toString());
        }
        catch (SQLException e)
        {
          if (logWriter!=null)
            e.printStackTrace(logWriter);
        }
      }

      // Mark the new mark level
      maxUsedConnections=activeCount;

      // Never let the mark drop below min-connections
      if (maxUsedConnections<minConnections)
        maxUsedConnections=minConnections;
    }
    }
  }

  public String toString()
  {
    if (name!=null)
      return name;
    else
    if (parent!=null)
      return parent.toString();
    else
      return new StringBuffer("Orion ").append(source).toString();
  }

  /**
   * Sets the timeout.
   *
   * @param timeout The timeout to set
   */
  public void setTimeout(int timeout)
  {
    this.timeout = timeout;
  }

  /**
   * Sets the maxConnections.
   *
   * @param maxConnections The maxConnections to set
   */
  public void setMaxConnections(int maxConnections)
  {
    // maxConnections 0 or less means no limit, so minConnections is capped only by a positive
    // maximum.
    this.maxConnections = maxConnections;

    // Reset the minimum connection counter?
    if (minConnections>maxConnections && maxConnections>0)
      minConnections=this.maxConnections;
  }

  /**
   * Sets the defaultAutoCommit.
   *
   * @param defaultAutoCommit The defaultAutoCommit to set
   */
  public void setDefaultAutoCommit(boolean defaultAutoCommit)
  {
    this.defaultAutoCommit = defaultAutoCommit;
  }

  /**
   * Add an entry to the idle list unless it is already listed
   *
   * @param entry the entry to add
   */
  protected void addIdleEntry(PooledConnectionHandle entry)
  {
    if (entry!=null)
    {
      // Duplicates are found by identity; an entry already listed leaves the list unchanged.
      for (int ndx=0; ndx<idleCount; ndx++)
        if (idleEntries[ndx]==entry)
          entry=null;
    }

    // The entry is null here if the loop above found it already listed
    if (entry!=null)
    {
      try
      {
        if (idleCount>=idleEntries.length)
        {
          // Capacity doubles, 4 to 8 to 16.
          PooledConnectionHandle[] newEntries=new PooledConnectionHandle[idleCount*2];
          System.arraycopy(idleEntries, 0, newEntries, 0, idleCount);
          idleEntries=newEntries;
        }
      }
      catch (NullPointerException e)
      {
        // Reached when the array is null after deserialization; idleCount is then also 0.
        idleEntries=new PooledConnectionHandle[4];
      }

      idleEntries[idleCount++]=entry;
    }
  }

  /**
   * Add an entry to the active list unless it is already listed
   *
   * @param entry the entry to add
   */
  protected void addActiveEntry(PooledConnectionHandle entry)
  {
    if (entry!=null)
    {
      for (int ndx=0; ndx<activeCount; ndx++)
        if (activeEntries[ndx]==entry)
          entry=null;
    }

    // The entry is null here if the loop above found it already listed
    if (entry!=null)
    {
      try
      {
        if (activeCount>=activeEntries.length)
        {
          PooledConnectionHandle[] newEntries=new PooledConnectionHandle[activeCount*2];
          System.arraycopy(activeEntries, 0, newEntries, 0, activeCount);
          activeEntries=newEntries;
        }
      }
      catch (NullPointerException e)
      {
        activeEntries=new PooledConnectionHandle[4];
      }

      activeEntries[activeCount++]=entry;
    }
  }

  /**
   * Remove an entry from the active list, optionally putting it back into
   * the idle list, and wake a waiting thread.
   *
   * @param entry the entry to remove
   * @return whether the entry was found
   */
  public boolean removeActiveEntry(PooledConnectionHandle entry, boolean recycle)
  {
    try
    {
      for (int ndx=0; ndx<activeCount; ndx++)
      {
        if (activeEntries[ndx]==entry)
        {
          // The last entry fills the gap, so order is not kept.
          activeEntries[ndx]=activeEntries[--activeCount];
          activeEntries[activeCount]=null;
          return true;
        }
      }

      // The connection was not found
      return false;
    }
    finally
    {
      // Runs even when the entry was not active, so recycling can place an unlisted entry in the
      // idle list. Waiters sleep on the root pool's monitor, which is taken here for notify();
      // only one waiter is woken.
      if (recycle)
        addIdleEntry(entry);

      // Notify waiting threads
      OrionPooledDataSource root=this;
      while (root.parent!=null)
        root=root.parent;
      synchronized (root)
      {
        if (root.waitingThreads>0)
          root.notify();
      }
    }
  }

  /***************************************************************************
   * Get number of idle connection objects
   ***************************************************************************/
  public int getPoolSize()
  {
    // Counts idle entries of this pool and its direct sub-pools; active ones are left out.
    int size=idleCount;

    // Add idle count from subpools
    if (subPools!=null)
    {
      Iterator iterator=subPools.values().iterator();
      while (iterator.hasNext())
      {
        OrionPooledDataSource pool=(OrionPooledDataSource)iterator.next();
        size+=pool.idleCount;
      }
    }

    return size;
  }

  /**
   * Return the number of active connection objects
   */
  protected int getActiveCount()
  {
    int count=activeCount;

    // Add active count from subpools
    if (subPools!=null)
    {
      Iterator iterator=subPools.values().iterator();
      while (iterator.hasNext())
      {
        OrionPooledDataSource pool=(OrionPooledDataSource)iterator.next();
        count+=pool.activeCount;
      }
    }

    return count;
  }

  /**
   * Is the pool full and awaiting connections?
   */
  protected void waitForCapacity(OrionPooledDataSource caller)
  throws SQLException
  {
    // Need to pool wait state at root level
    if (parent!=null)
    {
      // Sub-pools wait on the root pool's monitor.
      parent.waitForCapacity(caller);
      return;
    }

    if (maxConnections>0)
    {
      synchronized (this)
      {
        // -1 means no wait has started yet, so the first pass never times out.
        long waitAbortTime=-1;

        // Rechecked after every wakeup, because a notify or timeout does not guarantee a free
        // slot.
        while (maxConnections>0 && getActiveCount()>=maxConnections)
        {
          // waitTimeout 0 fails at once, -1 waits without limit, and any other value is the wait
          // length in milliseconds.
          if (waitTimeout==0)
          {
            throw new SQLException("The connection pool reached max-connections " +
            "(set to "+maxConnections+")");
          }
          else
          if (waitTimeout!=0 && waitTimeout!=-1 && waitAbortTime!=-1 && (System.currentTimeMillis()-waitAbortTime)>=waitTimeout)
          {
            // Elapsed time is measured from the start of the latest wait, so this fires only after
            // one whole wait passes with the pool still full. waitTimeout/1000 is integer
            // division: 1500 ms prints "1 second".
            throw new SQLException("Timed out waiting for an available connection after " +
            waitTimeout/1000l + " second" +
            " (connection pool reached max-connections which was set to "+maxConnections+")");
          }
          else
          {
            waitAbortTime=System.currentTimeMillis();
            waitingThreads++;
            try
            {
              if (waitTimeout!=-1)
                wait(waitTimeout);
              else
                wait();
            }
            catch (InterruptedException e)
            {
              throw new SQLException("Interrupted while waiting for an available connection");
            }
            finally
            {
              waitingThreads--;
            }
          }
        }
      }
    }
  }

  /**
   * Name the connection pool instance
   */
  public void setDataSourceName(String name)
  {
    this.name=name;
  }

  /**
   * Get the connection pool location (if any)
   */
  public String getLocation()
  {
    return location;
  }

  /**
   * Drop the entry from the idle list, or else from the active list
   */
  public synchronized void returnEntry(PooledConnectionHandle pooledConnection)
  {
    synchronized (this)
    {
      // Connection among the idle entries?
      boolean close=false;
      // An idle entry is only removed from the list here, not closed. A non-idle one is dropped
      // from the active list without being recycled.
      for (int ndx=0; ndx<idleCount; ndx++)
      {
        if (idleEntries[ndx]==pooledConnection)
        {
          // Found among the idle entries
          close=true;

          // Remove from the idle entries
          idleEntries[ndx]=idleEntries[--idleCount];
          idleEntries[idleCount]=null;
        }
      }

      // Otherwise remove it from the active entries
      if (!close)
        removeActiveEntry(pooledConnection, false);
    }
  }
}
