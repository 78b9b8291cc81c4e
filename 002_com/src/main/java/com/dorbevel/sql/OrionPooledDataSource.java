/*
 * Pools physical JDBC connections from a ConnectionPoolDataSource and hands out their logical
 * connections through the DataSource interface. Connections sit in two arrays: an idle stack and
 * an unordered active set. acquireConnection pops an idle entry or creates a new listener, and
 * releaseConnection and removeFromActive take entries out again and wake threads blocked in
 * awaitCapacity. Requests made with credentials other than the pool's own go to child pools, one
 * per user/password principal; all of them share the root pool's maxConnections and wait on the
 * root's monitor. run tops the pool up to minConnections and then calls evictIdleConnections,
 * which closes idle connections above the recent high-water mark once its call counter passes
 * timeout.
 */
package com.dorbevel.sql;

import com.dorbevel.PooledConnectionListener;
import com.dorbevel.LoggerAware;
import com.dorbevel.DataSourcePrincipal;
import com.dorbevel.server.DataSourceConfig;
import com.dorbevel.server.administration.DataSourceRuntimeInfo;
import com.dorbevel.util.LogEvent;
import com.dorbevel.util.Logger;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.PooledConnection;

/**
 * Instances are Serializable, but transient fields come back null or zero after deserialization.
 * That is why the count methods check childPools for null and the add methods recreate a missing
 * array.
 */
public class OrionPooledDataSource implements DataSource, Serializable, Runnable, LoggerAware
{
    public static final long serialVersionUID = 564542765234321345L;

    /**
     * Returned by toString when set, and copied unchanged to every child pool, so children print
     * like their parent.
     */
    public String name;

    /**
     * Null for a root pool. getChildPool sets it on children, whose capacity checks and waits then
     * run against this parent.
     */
    public OrionPooledDataSource parent = null;

    /**
     * Shared by reference with every child pool created by getChildPool.
     */
    public javax.sql.ConnectionPoolDataSource source;

    public int loginTimeout;

    public transient java.io.PrintWriter logWriter;

    /**
     * Maps a DataSourcePrincipal, built from this pool and a user/password pair, to that pair's
     * child pool. Only getChildPool adds entries and only setLogger clears them.
     */
    public transient java.util.Map childPools = new java.util.HashMap();

    /**
     * Used as a stack with idleCount: entries below idleCount are valid, pushes and pops happen at
     * the top, and the array doubles when full.
     */
    public transient PooledConnectionListener[] idleConnections = new PooledConnectionListener[4];

    public transient int idleCount = 0;

    /**
     * Holds the connections handed out. Order does not matter, since a removal moves the last
     * entry into the freed slot.
     */
    public transient PooledConnectionListener[] activeConnections = new PooledConnectionListener[4];

    public transient int activeCount = 0;

    /**
     * High-water mark of activeCount since the last eviction, raised to at least minConnections by
     * setMinConnections and by eviction; eviction keeps this many connections in the pool.
     */
    public int maxUsedConnections;

    /**
     * Number of connections run tries to keep open; setMaxConnections and setMinConnections keep
     * it no larger than a positive maxConnections.
     */
    public int minConnections;

    /**
     * Limit on active connections summed over this pool and its direct children; zero or less
     * means no limit.
     */
    public int maxConnections;

    /**
     * Not a time span: evictIdleConnections compares it with timeoutCount, so eviction happens
     * once every timeout + 2 calls. A negative value stops run from evicting.
     */
    public int timeout = 60;

    public int timeoutCount = 0;

    /**
     * Number of tries getConnection makes before it rethrows the last SQLException.
     */
    public int maxConnectionAttempts = 3;

    /**
     * Milliseconds getConnection sleeps between failed tries; zero or less retries at once.
     */
    public long connectionRetryInterval = 1000;

    public String username;

    public String password;

    public boolean defaultAutoCommit = true;

    /**
     * SQL handed to the listener's executeTest for each connection getConnection returns; null
     * skips that check.
     */
    public String alivePollQuery;

    public String location;

    /**
     * Maximum age in seconds of an idle connection, measured from its createdTime in milliseconds;
     * zero or less turns the check off.
     */
    public int staleness;

    /**
     * Milliseconds awaitCapacity passes to each wait call: 0 fails at once when the pool is full,
     * and -1 waits without limit.
     */
    public long waitTimeout = 60000;

    /**
     * Number of threads currently inside wait in awaitCapacity; removeFromActive calls notify only
     * when it is positive.
     */
    public int waitingThreads;

    /**
     * Uses this pool's credentials when a username is set, so each child pool opens connections as
     * its own user.
     */
    public PooledConnection getPooledConnection() throws SQLException
    {
        return username == null ? source.getPooledConnection()
                : source.getPooledConnection(username, password);
    }

    /**
     * Removes the given pooled connection from the active collection.
     * If returnToPool is set, the connection is added to the idle
     * collection afterwards. Waiting threads are notified in any case.
     * 
     * @param con
     * @param returnToPool
     * @return true if the connection was active, otherwise false
     * @see #addToIdle(PooledConnectionListener)
     */
    public boolean removeFromActive(PooledConnectionListener con,
                                    boolean returnToPool)
    {
        try
        {
            // Linear search by identity. Removal moves the last active entry into the freed slot,
            // so it costs one move.
            for (int i = 0; i < activeCount; i++)
            {
                if (activeConnections[i] == con)
                {
                    // Example: with active [a, b, c] and con b, c moves to index 1 and activeCount
                    // becomes 2. Index 2 is cleared so it holds no leftover reference.
                    activeConnections[i] = activeConnections[--activeCount];
                    activeConnections[activeCount] = null;
                    return true;
                }
            }
            return false;
        }
        finally
        {
            // Runs even when con was not found among the active connections, so such a connection
            // is still pushed onto the idle stack if returnToPool is set.
            if (returnToPool)
            {
               addToIdle(con);
            }
            // notify requires this pool's monitor, which the caller must hold; releaseConnection
            // does. One removal frees one unit of capacity, so waking a single waiter suffices.
            if (waitingThreads > 0)
            {
               notify();
            }
            // Threads of child pools wait on the parent's monitor for shared capacity.
            if (parent != null)
            {
               synchronized (parent)
               {
                  if (parent.waitingThreads > 0)
                     parent.notify();
               }
            }
        }
    }

    /**
     * Sets the location of this data source.
     * 
     * @param location
     */
    public void setLocation(String location)
    {
        this.location = location;
    }

    /**
     * Besides storing the factory, logs a start message if a log writer is already set. The
     * constructors call it while logWriter is still null, so they never log.
     */
    public void setConnectionPoolDataSource(
        javax.sql.ConnectionPoolDataSource source)
    {
        this.source = source;
        if (logWriter != null)
            logWriter.println(this + ": Started");
    }

    /**
     * Synchronized so that two threads cannot create two children for the same principal. Equal
     * principals get back the same child.
     */
    public synchronized OrionPooledDataSource getChildPool(String user,
                                                           String password)
    {
        DataSourcePrincipal pr = new DataSourcePrincipal(this, user, password);
        OrionPooledDataSource pool = (OrionPooledDataSource) childPools
            .get(pr);
        if (pool == null)
        {
            // The child gets the parent's settings as they are now; later changes to the parent
            // are not copied. minConnections and timeoutCount start at their defaults.
            pool = createChildPool();
            pool.parent = this;
            pool.source = this.source;
            pool.defaultAutoCommit = this.defaultAutoCommit;
            pool.loginTimeout = this.loginTimeout;
            pool.name = this.name;
            pool.staleness = this.staleness;
            pool.maxConnectionAttempts = this.maxConnectionAttempts;
            pool.setDefaultAutoCommit(this.defaultAutoCommit);
            // The child keeps its own maxConnections for setMinConnections clamping, but its
            // capacity check and waiting delegate to this pool.
            pool.setMaxConnections(this.maxConnections);
            pool.setTimeout(this.timeout);
            pool.username = user;
            pool.alivePollQuery = this.alivePollQuery;
            pool.password = password;
            pool.waitTimeout = this.waitTimeout;
            pool.connectionRetryInterval = this.connectionRetryInterval;
            if (logWriter != null)
                pool.setLogWriter(logWriter);
            childPools.put(pr, pool);
        }
        return pool;
    }

    public String getLocation()
    {
        return location;
    }

    /**
     * Applies the given configuration and looks up the underlying data
     * source at its source location in the given naming context.
     */
    public void configure(DataSourceConfig config, Context context,
                          PrintWriter writer) throws InstantiationException
    {
        setLocation(config.getLocation());
        if (writer != null)
            setLogWriter(writer);
        // Each optional setting is applied only when the configuration holds a non-default value:
        // a non-null query, or a positive count or timeout. Otherwise the pool keeps its current
        // value.
        if (config.getAlivePollQuery() != null)
            setAlivePollQuery(config.getAlivePollQuery());
        if (config.getMaxConnections() > 0)
            setMaxConnections(config.getMaxConnections());
        if (config.getMinConnections() > 0)
            setMinConnections(config.getMinConnections());
        // A configured wait timeout of exactly 60000 equals this pool's default and is skipped, so
        // a pool whose waitTimeout was already changed keeps that value.
        if (config.getWaitTimeout() != 60000)
            setWaitTimeout(config.getWaitTimeout());
        if (config.getTimeout() > 0)
            setTimeout(config.getTimeout());
        String sourceLocation = config.getSourceLocation();
        if (sourceLocation == null)
            throw new InstantiationException("No sourceLocation specified for "
                    + config.getName());
        try
        {
            // A ConnectionPoolDataSource becomes the factory directly, and a plain DataSource is
            // wrapped in DriverManagerConnectionPoolDataSource. Anything else, including null,
            // ends configuration with an InstantiationException.
            Object o = context.lookup(sourceLocation);
            if (o instanceof ConnectionPoolDataSource)
            {
                setConnectionPoolDataSource((ConnectionPoolDataSource) o);
            }
            else
            {
                if (!(o instanceof DataSource))
                    throw new InstantiationException(
                        "source-location for connection-pool datasource ("
                                + sourceLocation
                                + ") did not contain a javax.sql.DataSource or javax.sql.ConnectionPoolDataSource");
                setConnectionPoolDataSource(new DriverManagerConnectionPoolDataSource(
                    (DataSource) o));
            }
        }
        catch (NamingException e)
        {
            // Only the message of the naming failure is kept.
            throw new InstantiationException(e.getMessage());
        }
    }

    public java.io.PrintWriter getLogWriter()
    {
        return logWriter;
    }

    public void setLogWriter(java.io.PrintWriter pw)
    {
        logWriter = pw;
    }

    public void setLoginTimeout(int timeout)
    {
        this.loginTimeout = timeout;
    }

    public int getLoginTimeout()
    {
        return loginTimeout;
    }

    /**
     * Sums this pool and its direct children only. The null check covers a deserialized instance,
     * whose transient childPools is null.
     */
    protected int countActiveConnections()
    {
        int activeConnectionsInChilds = activeCount;
        if (childPools != null)
            for (Iterator i = childPools.values().iterator(); i.hasNext();)
            {
                activeConnectionsInChilds += ((OrionPooledDataSource) i
                    .next()).activeCount;
            }
        return activeConnectionsInChilds;
    }

    public synchronized int getActiveConnectionCount()
    {
        return countActiveConnections();
    }

    /**
     * Always answers for the root pool: a child asks its parent, and the root compares the
     * combined active count of itself and its children with maxConnections. Example: with max 10,
     * a root with 4 active and two children with 3 each gives 10 >= 10, so the pool is at
     * capacity.
     */
    private boolean isAtCapacity()
    {
        if (parent != null)
            return parent.isAtCapacity();
        return maxConnections > 0 && countActiveConnections() >= maxConnections;
    }

    protected boolean allowsAlivePollQuery()
    {
        return false;
    }

    /**
     * Factory hook for getChildPool, letting a subclass return children of its own type.
     */
    protected OrionPooledDataSource createChildPool()
    {
        return new OrionPooledDataSource();
    }

    public int countIdleConnections()
    {
        int idleConnectionsInChilds = idleCount;
        if (childPools != null)
            for (Iterator i = childPools.values().iterator(); i.hasNext();)
            {
                idleConnectionsInChilds += ((OrionPooledDataSource) i
                    .next()).idleCount;
            }
        return idleConnectionsInChilds;
    }

    public synchronized int getIdleConnectionCount()
    {
        return countIdleConnections();
    }

    /**
     * Closes idle connections beyond what recent demand needed. Example with timeout 60: the first
     * 61 calls only count, and the 62nd compares 61 > 60 and evicts. With 5 idle, 2 active and
     * maxUsedConnections 4, toRemove is 3, so three idle connections are popped and closed and two
     * stay.
     */
    public void evictIdleConnections()
    {
        int toRemove;
        Collection children = null;
        // Child pools are evicted first, each with its own counter and high-water mark. They are
        // evicted outside this pool's lock, because a child takes its own lock before this one.
        synchronized (this)
        {
            if (childPools != null)
                children = new ArrayList(childPools.values());
        }
        if (children != null)
            for (Iterator i = children.iterator(); i.hasNext(); ((OrionPooledDataSource) i
                .next()).evictIdleConnections())
                ;
        synchronized (this)
        {
            if (timeoutCount++ > timeout)
            {
                toRemove = (idleCount + activeCount) - maxUsedConnections;
                timeoutCount = 0;
                for (; toRemove > 0 && idleCount > 0; toRemove--)
                {
                    PooledConnectionListener con = idleConnections[--idleCount];
                    idleConnections[idleCount] = null;
                    try
                    {
                        con.getConnection().removeConnectionEventListener(con);
                        con.getConnection().close();
                        if (logWriter != null)
                            logWriter
                                .println((new StringBuilder()).append(this)
                                    .append(
                                        ": Cache timeout, closing connection (Pool size: ")
                                    .append(countIdleConnections()).append(")")
                                    .toString());
                    }
                    catch (SQLException e)
                    {
                        if (logWriter != null)
                            e.printStackTrace(logWriter);
                    }
                }
                // The high-water mark restarts from the connections in use now, raised to
                // minConnections, so the next eviction measures only demand seen after this one.
                maxUsedConnections = activeCount;
                if (maxUsedConnections < minConnections)
                    maxUsedConnections = minConnections;
            }
        }
        return;
    }

    public void setDefaultAutoCommit(boolean v)
    {
        defaultAutoCommit = v;
    }

    /**
     * Reads the idle and active totals in two separately locked calls, so the two numbers may come
     * from different moments; both totals include direct child pools.
     */
    public com.dorbevel.server.administration.DataSourceRuntimeInfo getRuntimeInfo()
    {
        return new DataSourceRuntimeInfo(name, getIdleConnectionCount(),
            getActiveConnectionCount(), true);
    }

    /**
     * A positive maximum below minConnections pulls minConnections down to it; a maximum of zero
     * or less leaves minConnections alone.
     */
    public void setMaxConnections(int maxConnections)
    {
        this.maxConnections = maxConnections;
        if (minConnections > maxConnections && maxConnections > 0)
            minConnections = this.maxConnections;
    }

    public void setTimeout(int timeout)
    {
        this.timeout = timeout;
    }

    public void setStaleness(int stale)
    {
        this.staleness = stale;
    }

    /**
     * This pool is used only when its username and password are both non-null and equal to the
     * given ones. Any other pair, including a null username, goes to a child pool.
     */
    public PooledConnectionListener acquireConnection(String username,
                                                      String userpass)
            throws SQLException
    {
        if (this.username != null && this.username.equals(username)
                && this.password != null && this.password.equals(userpass))
        {
            return acquireConnection();
        }
        else
        {
            OrionPooledDataSource child = getChildPool(username, userpass);
            return child.acquireConnection();
        }

    }

    /**
     * Returns a listener already recorded as active. Reused connections return inside the locks,
     * while a new one is created and recorded inside them and logged after they are released. A
     * child that finds the shared maximum reached leaves d null and waits.
     */
    public PooledConnectionListener acquireConnection() throws SQLException
    {
        PooledConnectionListener d = null;

        synchronized (this)
        {
            // A child pool also holds its parent's lock here, so the shared capacity check and the
            // rise of its active count happen together.
            synchronized (parent != null ? parent : this)
            {
                // Idle connections older than staleness seconds are closed and dropped from the top
                // of the stack first, so neither branch below hands one out.
                while (staleness > 0 && idleCount > 0
                        && idleConnections[idleCount - 1].createdTime + staleness * 1000l < System
                            .currentTimeMillis())
                {
                    PooledConnectionListener stale = idleConnections[--idleCount];
                    idleConnections[idleCount] = null;
                    try
                    {
                        stale.connection.close();
                    }
                    catch(SQLException ignore) {}
                }
                // Entered when nothing is idle and this is either a root pool or a child still
                // below the shared maximum. A child with nothing idle at capacity skips both
                // branches and leaves d null.
                if (idleCount <= 0 && (parent == null || !isAtCapacity()))
                {
                    // This branch is reached only when no connection is idle. The wait inside can
                    // release this monitor, so idle connections may come back meanwhile, and the
                    // loop below rechecks before creating a new one. A child pool only gets here
                    // with capacity left, so it does not wait.
                    awaitCapacity(this);
                    do
                    {
                        if (idleCount > 0)
                        {
                            d = idleConnections[--idleCount];
                            idleConnections[idleCount] = null;
                            // The popped connection is checked for age again, because connections
                            // may have come back during the wait. A stale one is closed, and the
                            // loop tries the next idle entry or creates a new one.
                            if (staleness > 0
                                    && d.createdTime + staleness * 1000l < System
                                        .currentTimeMillis())
                            {
                                try
                                {
                                    d.connection.close();
                                }
                                catch(SQLException ignore) {}
                                continue;
                            }
                            else
                            {
                                addToActive(d);
                                if (activeCount > maxUsedConnections)
                                    maxUsedConnections = activeCount;
                                return d;
                            }
                        }
                        else
                        {
                            if (activeCount > maxUsedConnections)
                                maxUsedConnections = activeCount;
                            // The new listener is registered under this pool, so a child's
                            // connections count against the shared maximum through the child's
                            // activeCount.
                            d = new PooledConnectionListener(this);
                            addToActive(d);
                            if (activeCount > maxUsedConnections)
                                maxUsedConnections = activeCount;
                        }
                        break;
                    }
                    while (true);
                }
                else if (idleCount > 0)
                {
                    // This fast path reuses an idle connection without waiting for capacity.
                    d = idleConnections[--idleCount];
                    idleConnections[idleCount] = null;
                    addToActive(d);
                    if (activeCount > maxUsedConnections)
                        maxUsedConnections = activeCount;
                    return d;
                }
            }
        }

        // A child pool that found the shared maximum reached waits for capacity without holding
        // its own lock and then tries again.
        if (d == null)
        {
            awaitCapacity(this);
            // The retry runs the whole selection again, so a connection returned during the wait
            // is reused rather than a new one created.
            return acquireConnection();
        }

        // Only a newly created connection reaches this log line, because both reuse paths return
        // inside the locks.
        if (this.logWriter != null)
        {
            logWriter.println(this.source + ": Connection " + d.getConnection()
                    + " allocated" + " (Pool size: " + countIdleConnections()
                    + ")");

        }
        return d;
    }

    /**
     * Ignores null and any connection already present, so a listener is never counted twice; the
     * check is a linear scan over activeCount entries.
     */
    protected void addToActive(PooledConnectionListener con)
    {
        if (con != null)
        {
            for (int i = 0; i < activeCount; i++)
                if (activeConnections[i] == con)
                    con = null;

        }
        if (con != null)
        {
            try
            {
                // Doubles the array when it is full, for example from 4 to 8 slots when the fifth
                // connection arrives.
                if (activeCount >= activeConnections.length)
                {
                    PooledConnectionListener copyTo[] = new PooledConnectionListener[activeCount * 2];
                    System.arraycopy(activeConnections, 0, copyTo, 0,
                        activeCount);
                    activeConnections = copyTo;
                }
            }
            catch (NullPointerException e)
            {
                // activeConnections is null only on a deserialized instance, whose transient
                // arrays are not reinitialized; a fresh 4-slot array replaces it.
                activeConnections = new PooledConnectionListener[4];
            }
            activeConnections[activeCount++] = con;
        }
    }

    /**
     * Follows the same rules as addToActive, for the idle stack. The pushed connection becomes the
     * top, which acquireConnection pops first, so the most recently returned connection is reused
     * first.
     */
    protected void addToIdle(PooledConnectionListener con)
    {
        if (con != null)
        {
            for (int i = 0; i < idleCount; i++)
                if (idleConnections[i] == con)
                    con = null;

        }
        if (con != null)
        {
            try
            {
                if (idleCount >= idleConnections.length)
                {
                    PooledConnectionListener copyTo[] = new PooledConnectionListener[idleCount * 2];
                    System.arraycopy(idleConnections, 0, copyTo, 0,
                        idleCount);
                    idleConnections = copyTo;
                }
            }
            catch (NullPointerException e)
            {
                idleConnections = new PooledConnectionListener[4];
            }
            idleConnections[idleCount++] = con;
        }
    }

    /**
     * Tries to allocate capacity within the pool, waiting for the given waitTimeout, if
     * it is defined.
     * 
     * @param poolSource
     * @throws SQLException
     */
    protected void awaitCapacity(OrionPooledDataSource poolSource) throws SQLException
    {
        // Child pools forward to the root, so a whole family of pools waits on one monitor and
        // counts against one maximum. poolSource is passed along but not used in the wait.
        if (parent != null)
        {
           parent.awaitCapacity(poolSource);
        }
        else if (maxConnections > 0)
        {
           synchronized (this)
           {
               // start stays -1 until the first wait, so the first pass never times out. It is
               // then reset before each wait, so elapsed time counts from the latest wait only.
               // Example with waitTimeout 60000: a thread woken after 10 s that still finds the
               // pool full sees 10 s and waits again.
               long start = -1;
               while (maxConnections > 0 && countActiveConnections() >= maxConnections)
               {
                  // A zero waitTimeout refuses at once instead of waiting.
                  if (waitTimeout == 0)
                  {
                     String msg = "The connection pool reached max-connections (set to " + maxConnections + ")";
                     throw new SQLException(msg);
                  }
                  else if ( waitTimeout > 0 && start != -1 && (System.currentTimeMillis() - start) >= waitTimeout) 
                  {
                     // The message gives the timeout in whole seconds; 90000 ms shows as 90.
                     String msg = "Timed out waiting for an available connection after " + (waitTimeout/1000) + " second (connection pool reached max-connections which was set to " + maxConnections + ")";
                     throw new SQLException(msg);
                  }
                  start = System.currentTimeMillis();
                  try 
                  {
                     waitingThreads ++;
                     // Any value other than -1 is passed to wait as milliseconds; -1 waits until
                     // notify.
                     if (waitTimeout != -1)
                     {
                        wait(waitTimeout);
                     }
                     else
                     {
                        wait();
                     }
                  }
                  catch (InterruptedException ex)
                  {
                     // Catching the interrupt clears the thread's interrupted status, and the
                     // caller sees only this SQLException.
                     throw new SQLException("Interrupted while waiting for an available connection");
                  }
                  finally 
                  {
                     // Decremented in finally, so a timeout, an interrupt and a normal wake-up all
                     // leave the count correct for removeFromActive.
                     waitingThreads --;
                  }
               }
           }
        }
    }
    
    /**
     * An unnamed child prints as its parent, and an unnamed root as the word Orion followed by its
     * source.
     */
    public String toString()
    {
        if (name != null)
            return name;
        if (parent != null)
            return parent.toString();
        else
            return "Orion " + source;
    }

    public OrionPooledDataSource()
    {
    }

    public OrionPooledDataSource(javax.sql.DataSource source)
    {
        this.setConnectionPoolDataSource(new DriverManagerConnectionPoolDataSource(
            source));
    }

    public OrionPooledDataSource(javax.sql.ConnectionPoolDataSource source)
    {
        this.setConnectionPoolDataSource(source);
    }

    /**
     * Shuts the pool down: it closes every idle and active connection, empties both stacks, and
     * does the same for each child pool before dropping them all. The logger receives only errors
     * from close.
     */
    public void setLogger(Logger logger)
    {
        synchronized (this)
        {
            try
            {
                for (int i = 0; i < idleCount; i++)
                    try
                    {
                        idleConnections[i].getConnection().close();
                    }
                    catch (SQLException e)
                    {
                        if (logger != null)
                            logger
                                .log(new LogEvent(
                                    (new StringBuilder())
                                        .append(
                                            "Error closing JDBC PooledConnection for '")
                                        .append(name).append("'").toString(),
                                    e));
                    }

            }
            finally
            {
                // The count is reset in finally, so the stack is empty even if a close throws
                // something other than SQLException. The array slots keep their old references
                // until overwritten.
                idleCount = 0;
            }
            try
            {
                for (int i = 0; i < activeCount; i++)
                    try
                    {
                        activeConnections[i].getConnection().close();
                    }
                    catch (SQLException e)
                    {
                        if (logger != null)
                            logger
                                .log(new LogEvent(
                                    (new StringBuilder())
                                        .append(
                                            "Error closing JDBC PooledConnection for '")
                                        .append(name).append("'").toString(),
                                    e));
                    }

            }
            finally
            {
                activeCount = 0;
            }
            // Children are shut down with the same logger before the map is cleared, so a later
            // request with their credentials gets a new child pool.
            if (childPools != null && !childPools.isEmpty())
            {
                Iterator i = childPools.values().iterator();
                do
                {
                    if (!i.hasNext())
                        break;
                    LoggerAware pool = (LoggerAware) i.next();
                    pool.setLogger(logger);
                }
                while (true);
                childPools.clear();
            }
        }
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public void setDataSourceName(String name)
    {
        this.name = name;
    }

    public void setWaitTimeout(long waitTimeout)
    {
        this.waitTimeout = waitTimeout;
    }

    /**
     * Clamps min to a positive maxConnections; min 20 with max 10 stores 10. It also raises
     * maxUsedConnections to the minimum, so the next eviction keeps at least that many
     * connections.
     */
    public void setMinConnections(int min)
    {
        if (maxConnections > 0 && min > maxConnections)
            min = maxConnections;
        minConnections = min;
        synchronized (this)
        {
            if (maxUsedConnections < min)
                maxUsedConnections = minConnections;
        }
    }

    /**
     * Trace with maxConnectionAttempts 3: the loop compares 0, 1 and 2 before incrementing, so the
     * body runs with i = 1, 2 and 3, and only the third SQLException is rethrown. With zero or
     * fewer attempts the body never runs and the final SQLException is thrown.
     */
    public java.sql.Connection getConnection() throws java.sql.SQLException
    {
        for (int i = 0; i++ < maxConnectionAttempts || i == 0;)
        {
            try
            {
                PooledConnectionListener listener = acquireConnection();
                java.sql.Connection c = listener.getConnection()
                    .getConnection();
                // A closed connection, or one for which executeTest returns true, is reported to
                // its listener as an error and the loop tries again. This uses up an attempt
                // without an exception, so if every attempt ends this way the final exception is
                // thrown.
                if (c.isClosed()
                        || (alivePollQuery != null && listener.executeTest(
                            alivePollQuery, c)))
                {
                    listener.connectionErrorOccurred(null);
                }
                else
                {
                    // Autocommit is switched off only when the pool's default says so and the
                    // connection still has it on; a connection with autocommit off is never
                    // switched on here.
                    if (!defaultAutoCommit && c.getAutoCommit())
                        c.setAutoCommit(false);
                    return c;
                }
            }
            catch (SQLException e)
            {
                if (DriverManagerDataSource.DEBUG)
                {
                    System.err.println("Error connecting to database:");
                    if (i < maxConnectionAttempts)
                        System.out.println((new StringBuilder())
                            .append("Retrying ")
                            .append(maxConnectionAttempts - i)
                            .append(" times more...").toString());
                }
                if (i >= maxConnectionAttempts)
                    throw e;
                // Sleeps only between tries, never after the last one. An interrupt during the
                // sleep rethrows the connection error instead of trying again.
                if (i < maxConnectionAttempts && connectionRetryInterval > 0)
                    try
                    {
                        Thread.sleep(connectionRetryInterval);
                    }
                    catch (InterruptedException ie)
                    {
                        throw e;
                    }
            }
        }

        throw new SQLException("Unable to allocate a connection");
    }

    /**
     * Uses the same credential routing as acquireConnection(String, String), but the chosen pool's
     * getConnection adds its retry loop and liveness test.
     */
    public java.sql.Connection getConnection(String username, String userpass)
            throws java.sql.SQLException
    {
        if (this.username != null && this.username.equals(username)
                && this.password != null && this.password.equals(userpass))
        {
            return getConnection();
        }
        else
        {
            OrionPooledDataSource child = getChildPool(username, userpass);
            return child.getConnection();
        }
    }

    public void run()
    {
        // Does nothing when eviction is off (negative timeout) and no minimum is set.
        if (timeout < 0 && minConnections == 0)
            return;
        synchronized (this)
        {
            // Fills the pool by borrowing connections until idle plus active reaches
            // minConnections and then closing them all; the first SQLException just stops the
            // filling. This runs under this pool's lock, and acquireConnection's locking of the
            // same monitor re-enters it.
            if (minConnections > 0 && idleCount + activeCount < minConnections)
            {
                Collection c = new ArrayList();
                try
                {
                    try
                    {
                        while (idleCount + activeCount < minConnections)
                            c.add(getConnection());
                    }
                    catch (SQLException e)
                    {
                    }
                }
                finally
                {
                    // Every borrowed connection is closed in finally, even when filling stopped
                    // early, and close errors are ignored.
                    for (Iterator i = c.iterator(); i.hasNext();)
                    {
                        Connection conn = (Connection) i.next();
                        try
                        {
                            conn.close();
                        }
                        catch (SQLException e1)
                        {
                        }
                    }

                }
            }
        }
        // Eviction runs after this pool's lock is released, since it takes the child pools' locks.
        if (timeout >= 0)
            evictIdleConnections();
    }

    public void setAlivePollQuery(String query)
    {
        if (!allowsAlivePollQuery())
            alivePollQuery = query;
    }

    /**
     * Drops the listener from the pool: it is removed from the idle stack if found there, and
     * otherwise from the active connections with returnToPool false, which still wakes waiting
     * threads. The inner synchronized block re-enters the monitor the method already holds.
     */
    public synchronized void releaseConnection(PooledConnectionListener listener)
    {
        synchronized (this)
        {
            boolean wasIdle = false;
            for (int i = 0; i < idleCount; i++)
            {
                if (idleConnections[i] != listener)
                    continue;
                wasIdle = true;
                // As in removeFromActive, the last idle entry fills the freed slot. The scan
                // continues afterwards, but addToIdle keeps entries unique, so at most one match
                // is found.
                idleConnections[i] = idleConnections[--idleCount];
                idleConnections[idleCount] = null;
            }
            if (!wasIdle)
            {
                removeFromActive(listener, false);
            }            
        }
    }

}
