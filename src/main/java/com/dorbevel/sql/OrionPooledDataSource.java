package com.dorbevel.sql;

import com.dorbevel.ConnectionHolder;
import com.dorbevel.UserPrincipal;
import com.dorbevel.LoggerInitializer;
import com.dorbevel.server.DataSourceConfig;
import com.dorbevel.server.administration.DataSourceRuntimeInfo;
import com.dorbevel.util.LogEvent;
import com.dorbevel.util.Logger;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.PooledConnection;

/**
 * <code>OrionPooledDataSource</code> is an implementation of the javax.sql.DataSource interface
 * which pools the connections created by a ConnectionPoolDataSource.
 * Requests for credentials other than the configured ones are served by a
 * separate sub pool for each user name and password.
 * @see com.dorbevel.sql.DriverManagerDataSource
 */
public class OrionPooledDataSource implements DataSource, Serializable, Runnable, LoggerInitializer
{
    /**
     * Standard serial version UID.
     */
    public static final long serialVersionUID = 564542765234321345l;
    
    private String name;
    
    private OrionPooledDataSource parent;
    
    /**
    * The {@link javax.sql.ConnectionPoolDataSource} used to create the pooled 
    * connections.
    */
    
    public ConnectionPoolDataSource source;
    
    /**
    * The login timeout in seconds. 
    */
    
    protected int loginTimeout;
    
    /**
    * The {@link java.io.PrintWriter} that pool events and errors are logged to, or null.
    */
    
    public transient PrintWriter logWriter; 
    
    protected transient Map subPools;
    
    /**
    * The idle connections, ready to be handed out again. 
    */
    private transient ConnectionHolder[] idleConnections;
    
    private transient int idleCount;
    
    private transient ConnectionHolder[] busyConnections;
    
    private transient int busyCount;
    
    protected int maxUsedConnections;
    
    protected int minConnections;
    
    protected int maxConnections;
    
    protected int timeout;
    
    protected int timeoutCount;
    
    /**
    * The number of attempts made to get a connection.
    */
    
    protected int maxConnectionAttempts;
    
    /** 
     * The milliseconds between each connection attempt, relavent only when 
     * maxConnectionAttempts is greater then 1. 
     */
    
    protected long connectionRetryInterval; 
    
    /**
    * The user name of the account to connect to the database; requests for
    * other credentials are served by a sub pool.
    */
   
    protected String username;
    
    /**
    * The password of the account to connect to the database.
    */
    
    protected String password;
    
    protected boolean defaultAutoCommit;
    
    /**
    * Query used to check that a connection handed out is still alive, or null.
    */
    
    protected String alivePollQuery;
    
    /**
    * The location this data source is bound to.
    */
    protected String location;
	
    /**
     * Seconds an idle connection may stay in the pool before it is considered
     * stale; 0 disables the check.
     */
    public int staleness;
    
    /**
     * Milliseconds to wait for a free connection once max-connections is reached.
     */
    protected long waitTimeout;
    
    /**
     * Number of threads waiting for a connection to become free
     */
    protected int waitingThreads;
    
    /**
     * Set timeout for when all connections have been allocated.
     * 
     * @param ms the millisecond timeout in milliseconds
     */
    public void setWaitTimeout(long ms)
    {
        this.waitTimeout = ms;
    }
    
    /**
    * Sets the query to be used for when checking if a connection is alive or not.
    * @param pQuery The query/sql statement to use.
    */
    
    public void setAlivePollQuery(String pQuery)
    {
        // While the query is locked, new values are ignored without any error.
        if (!isAlivePollLocked())
        {
            alivePollQuery = pQuery;
        }
    }
    
    
    /**
     * Check if the alive poll query field is locked.
     * 
     * Subclasses may return true to keep the alive poll query from being changed.
     */
    protected boolean isAlivePollLocked()
    {
        return false;
    }
    
    /**
    * Sets the ConnectionPoolDataSource which generates the pooled connections.
    * @param pSource the connection pool datasource factory
    */
    
    public void setSource(ConnectionPoolDataSource pSource)
    {
        source = pSource;
        
        if (logWriter != null)
        {
            logWriter.println(this + ": Started");
        }
        
    }
    
    /**
    * Gets the current login timeout value.
    */
    
    public int getLoginTimeout()
    {
        return loginTimeout;
    }
    
    /**
     * Set maximum connection lifetime, in seconds. 
     * 
     * This is the maximum number of seconds a Connection
     * should stay in the pool for reuse. Should any Connection in the pool exceed this limit, 
     * it will be closed when rechecked.
     *  
     * @param staleness number of seconds before the Connection becomes stale
     */
    public void setStaleness(int staleness)
    {
        this.staleness = staleness;
    }
    
    /**
    * Sets the login timeout value.
    */
    
    public void setLoginTimeout(int pLoginTimeout)
    {
        loginTimeout = pLoginTimeout;
    }
    
    /**
    * Gets the printwriter log writer used to record pool events and errors, can be null.
    */
    
    public PrintWriter getLogWriter()
    {
        return logWriter;
    }
    
    /**
     * Get a database connection.
     *
     * @param pUsername the username for the database
     * @param pPassword the password for the database
     *
     * @return the connection requested
     *
     * @exception SQLException if the connection cannot be acquired
     */
    public Connection getConnection(String pUsername, String pPassword) throws SQLException
    {
        // A null configured user name or password never matches, so such requests always go to a
        // sub pool, even with null arguments.
        if (username != null && username.equals(pUsername) && password != null && password.equals(pPassword))
            return getConnection();
        else
        {
            return getSubPool(pUsername, pPassword).getConnection();
        }
    }
    
    /**
     * Get a sub pool for this connection pool, ensures that each user+password combo has its own sub pool
     * @see #getConnection(String, String)
     */
    public synchronized OrionPooledDataSource getSubPool(String pUsername, String pPassword)
    {
        // Sub pools are keyed by this pool together with the exact user name and password, so
        // every distinct pair gets its own pool and its own idle list.
        UserPrincipal lPrincipal = new UserPrincipal(this, pUsername, pPassword);
        
        if (subPools == null)
            subPools = new HashMap();
        
        OrionPooledDataSource lSource = (OrionPooledDataSource) subPools.get(lPrincipal);
        if (lSource == null)
        {
            lSource = createSubPool();
            // Setting parent makes waitForConnection and toString go to the root. Sub pools are
            // never given a minConnections, so they keep the default of 0.
            lSource.parent = this; // the root that we started from
            lSource.source = this.source;
            lSource.defaultAutoCommit = this.defaultAutoCommit;
            lSource.loginTimeout = this.loginTimeout;
            lSource.name = this.name;
            lSource.staleness = this.staleness;
            
            lSource.maxConnectionAttempts = maxConnectionAttempts;
            lSource.setDefaultAutoCommit(defaultAutoCommit);
            // The copied maximum only clamps the sub pool's minimum. The wait itself is done by
            // the root, using the root's maximum.
            lSource.setMaxConnections(maxConnections);
            lSource.setTimeout(timeout);
            lSource.username = pUsername;
            lSource.alivePollQuery = this.alivePollQuery;
            lSource.password = pPassword;
            lSource.waitTimeout = this.waitTimeout;
            lSource.connectionRetryInterval = this.connectionRetryInterval;
            
            if (logWriter != null)
                lSource.setLogWriter(logWriter);
            
            
            subPools.put(lPrincipal, lSource);
        }
        
        
        return lSource;
    }
    
    /**
     * Get a database connection.
     *
     * @return the connection requested
     *
     * @exception SQLException if the connection cannot be acquired.
     */
    public Connection getConnection() throws SQLException
    {
        int count = 0;
        // Each pass, including one that finds a broken connection, uses up one attempt; with the
        // default of 3 attempts the body runs at most three times. When maxConnectionAttempts is 0
        // or less the body never runs and the exception after the loop is thrown.
        while (count++ < maxConnectionAttempts || count == 0)
        {
            ConnectionHolder lHolder = null;
            try
            {
                lHolder = borrowConnection();
                Connection lConn = lHolder.getConnection().getConnection();
                
                if (lConn.isClosed() || (alivePollQuery != null && lHolder.isBroken(alivePollQuery, lConn)))
                {
                    // error occurred, we discard of any connection which seems to be broken in any access way.
                    lHolder.connectionErrorOccurred(null);
                    continue;
                }
                
                
                boolean auto = defaultAutoCommit;
                
                // A connection that an earlier borrower left in the other mode is set back to the
                // default.
                if (lConn.getAutoCommit() != auto)
                    lConn.setAutoCommit(auto);
                
                return lConn;
            }
            
            // retry until the attempts are used up
            catch (SQLException e)
            {
                // A holder whose physical connection failed after it was borrowed is discarded.
                if (lHolder != null && lHolder.connection != null)
                    lHolder.connectionErrorOccurred(null);
                
                if (DriverManagerDataSource.debug)
                {
                    System.err.println("Error connecting to database:");
                    if (count < maxConnectionAttempts)
                        System.out.println("Retrying " + (maxConnectionAttempts - count) + " times more...");
                }
                
                if (count < maxConnectionAttempts)
                {
                    // On failure the pool sleeps only between attempts, never after the last one.
                    // With 3 attempts and 1000 ms it sleeps at most twice, about 2 seconds in all,
                    // before the third error is thrown.
                    if (connectionRetryInterval > 0)
                    {
                        try
                        {
                            Thread.sleep(connectionRetryInterval);
                        }
                        catch (InterruptedException ie)
                        {
                            // An interrupt during the pause ends the retries and throws the last
                            // connection error, not an interruption error.
                            throw e;
                        }
                    }
                }
                else
                    throw e; // exception was thrown during last retry, throw the error on
            }
        }
        throw new SQLException("Unable to allocate a connection");
    }
    
    
    /* Creates the sub pool instance; subclasses may override this
    * to return their own type.
    */
    protected OrionPooledDataSource createSubPool()
    {
        return new OrionPooledDataSource();
    }
    
    
    /**
    * Gets a ConnectionHolder the holder can be used to get access to Connection and
    * PooledConnection objects.
    */
    
    public ConnectionHolder borrowConnection(String pUsername, String pPassword) throws SQLException
    {
        if (username != null && username.equals(pUsername) && password != null && password.equals(pPassword))
            return borrowConnection();
        else
        {
            return getSubPool(pUsername, pPassword).borrowConnection();
        }
    }
    
    /** With a positive staleness, an idle connection unused for longer than that many seconds is stale. */
    private boolean isStale(ConnectionHolder holder)
    {
        return staleness > 0 && holder.lastUsed + (staleness * 1000L) < System.currentTimeMillis();
    }
    
    /**
     * Takes idle connections from the top, closing the stale ones, and marks the first fresh one
     * busy. Returns null when no fresh idle connection is left. The caller holds this pool's lock.
     */
    private ConnectionHolder takeIdleConnection()
    {
        while (idleCount > 0)
        {
            ConnectionHolder holder = idleConnections[--idleCount];
            idleConnections[idleCount] = null;
            
            // check is connection stale? If so don't return it
            if (isStale(holder))
            {
                try
                {
                    holder.connection.close();
                }
                catch (SQLException e)
                {
                    // o.k.
                }
            }
            else
            {
                addBusyConnection(holder);
                if (busyCount > maxUsedConnections)
                    maxUsedConnections = busyCount;
                return holder;
            }
        }
        return null;
    }
    
    /**
    * Gets a ConnectionHolder for the pooled connection, 
    * the holder can be used to get access to the Connection and
    * PooledConnection objects.
    */
    
    public ConnectionHolder borrowConnection() throws SQLException
    {
        ConnectionHolder holder = null;
        
        synchronized (this)
        {
            // A sub pool also holds the root's lock, so the shared capacity check and the rise of
            // its busy count happen together.
            synchronized (parent != null ? parent : this)
            {
            // The fast path takes the most recently returned idle connection that is not stale.
            holder = takeIdleConnection();
            if (holder != null)
                return holder;
            
            // A sub pool at the shared maximum waits below, without its own lock, so that its
            // releases can go on.
            if (parent == null || parent.maxConnections <= 0 || parent.countBusyConnections() < parent.maxConnections)
            {
            // max-connections is counted over the root and all its sub pools together.
            waitForConnection(this);
            
            holder = takeIdleConnection();
            if (holder != null)
                return holder;
            
            // A new holder is created only when no idle connection is left that is fresh. It
            // counts as busy at once, so the high-water mark includes it.
            if (busyCount > maxUsedConnections)
                maxUsedConnections = busyCount;
            holder = new ConnectionHolder(this);
            addBusyConnection(holder);
            if (busyCount > maxUsedConnections)
                maxUsedConnections = busyCount;
            }
            }
        }
        
        if (holder == null)
        {
            waitForConnection(this);
            return borrowConnection();
        }
        
        // The log line is written after the lock is released, so logging does not hold up other
        // borrowers.
        if (logWriter != null)
            logWriter.println(source + ": Connection " + holder.getConnection() + " allocated" + " (Pool size: " + countIdleConnections() + ')');
        
        return holder;
    }
    
    /**
    * Gets the {@link javax.sql.PooledConnection} from the {@link javax.sql.ConnectionPoolDataSource}.
    * @exception SQLException indicates an error occurred trying to retrieve the PooledConnection.
    */
    
    public PooledConnection getPooledConnection() throws SQLException
    {
        // Without a configured user name, the source's default credentials are used.
        if (username == null)
            return source.getPooledConnection();
        else
            return source.getPooledConnection(username, password);
    }
    
    /**
    * Sets the {@link java.io.PrintWriter} which will log pool events and errors.
    * @param pLogWriter The print writer to use
    */
    public void setLogWriter(PrintWriter pLogWriter)
    {
        logWriter = pLogWriter;
    }
    
    /**
    * Fills the pool up to the minimum number of connections and closes
    * idle connections that are no longer needed.
    */
    
    public void run()
    {
        // A negative timeout turns off idle closing, and with no minimum there is nothing left for
        // this task to do.
        if (timeout < 0 && minConnections == 0)
        {
            return;
        }
        
        synchronized (this)
        {
            if (minConnections > 0 && idleCount + busyCount < minConnections)
            {
                List lConns = new ArrayList();
                
                try
                {
                    // Each getConnection raises busyCount, so the loop ends once busy plus idle
                    // reaches the minimum. The first failure stops the filling and keeps what was
                    // obtained so far.
                    while (idleCount + busyCount < minConnections)
                    {
                        lConns.add(getConnection());
                    }
                }
                catch (SQLException e)
                {
                }
                finally
                {
                    // closing hands the connections back to the idle cache
                    for (Iterator it = lConns.iterator(); it.hasNext(); )
                    {
                        try
                        {
                            Connection lConnection = (Connection) it.next();
                            lConnection.close();
                        }
                        catch (SQLException e)
                        {
                            // o.k.
                        }
                    }
                }
            }
        }
        
        // Closing runs after this pool's lock is released, since it takes the sub pools' locks.
        if (timeout >= 0)
            closeTimedOutConnections();
    }
    
    /**
     * Counts the calls, and once more than <code>timeout</code> calls have been made,
     * closes the idle connections above the highest number used since the last time.
     */
    public void closeTimedOutConnections()
    {
    	// Sub pools are checked first, each under its own lock and with its own counter, so every
    	// call here also advances their counters. They are checked outside this pool's lock,
    	// because a sub pool takes its own lock before this one.
    	List subs = null;
    	synchronized (this)
    	{
    		if (subPools != null)
    			subs = new ArrayList(subPools.values());
    	}
    	if (subs != null)
    	{
    		for (Iterator i = subs.iterator(); i.hasNext(); )
    		{
    			OrionPooledDataSource o = (OrionPooledDataSource)i.next();
    			o.closeTimedOutConnections();
    		}
    	}
    	
    	synchronized (this)
    	{
    	// The counter is compared before it is incremented. With timeout 60 the first 61 calls
    	// only count, and the 62nd call closes connections and resets the count.
    	if (timeoutCount++ > timeout)
    	{
    		// Only the excess over the high-water mark since the last reset is closed, and only
    		// from idle connections. With 5 idle, 2 busy and maxUsedConnections 4, the surplus is
    		// 3 and 2 idle remain.
    		int surplus = idleCount + busyCount - maxUsedConnections;
    		
    		timeoutCount = 0;
    		while (surplus > 0 && idleCount > 0)
    		{
    			ConnectionHolder holder = idleConnections[--idleCount];
    			idleConnections[idleCount] = null;
    			
    			try
    			{
    				// The listener is removed first so that this close does not run the holder's
    				// event handling, which could hand the connection back or remove it again.
    				holder.getConnection().removeConnectionEventListener(holder);
    				holder.getConnection().close();
    				if (logWriter != null)
    					logWriter.println(this + ": Cache timeout, closing connection (Pool size: " + countIdleConnections() + ')');
    			}
    			catch (SQLException e)
    			{
    				if (logWriter != null)
    					e.printStackTrace(logWriter);
    			}
    			--surplus;
    		}
    		
    		// This starts a new measuring period from the current busy count. It never drops below
    		// minConnections, so a later pass never shrinks the pool under the minimum.
    		maxUsedConnections = busyCount;
    		if (maxUsedConnections < minConnections) maxUsedConnections = minConnections;
    	}
    	}
    }
    
    
    /**
    * Returns the data source's name, the parent's name for a sub pool,
    * or "Orion" followed by the {@link javax.sql.ConnectionPoolDataSource} used.
    */
    
    public String toString()
    {
        if (name != null)
            return name;
        
        // A sub pool without a name of its own reports its parent's name.
        if (parent != null)
            return parent.toString();
        
        return ("Orion " + source);
    }
    
    /**
    * Sets the number of timeout checks after which idle pooled connections 
    * that are not needed are closed.
    * @param pMinutesToTimeout Number of checks to wait before the connections are 
    * closed.
    */
    
    public void setTimeout(int pMinutesToTimeout)
    {
        timeout = pMinutesToTimeout;
    }
    
    
    /**
    * Sets the maximum number of connections ({@link javax.sql.PooledConnection}) to place in the 
    * cache.
    * Min connections cannot be set above this maximum
    * @param pMaxCon Maximum number connections
    */
    
    public void setMaxConnections(int pMaxCon)
    {
        maxConnections = pMaxCon;
        // A maximum of 0 or less means no limit and leaves the minimum unchanged.
        if (minConnections > maxConnections && maxConnections > 0)
            minConnections = maxConnections;
    }
    
    
    /**
    * Sets the minimum number of connections to be in the cache. The cache will always aim
    * to keep the number of connections stored in the cache as the minimum when there are free connections. Setting
    * this parameter to zero (0) (default) is the same as not setting it at all.
    * Min connections cannot be set above max connections
    * @param pMinCon Minimum number of connections
    */
    
    public void setMinConnections(int pMinCon)
    {
        // The minimum is clamped to a positive maximum.
        if(maxConnections > 0 && pMinCon > maxConnections) pMinCon = maxConnections; 
        minConnections = pMinCon;
        synchronized (this)
        {
            // Raising the high-water mark keeps the next timeout pass from closing connections
            // below the new minimum.
            if (maxUsedConnections < minConnections)
                maxUsedConnections = minConnections;
        }
    }
    
    /* Sets whether connections handed out keep auto commit on.
     */
    public void setDefaultAutoCommit(boolean pDefaultAutoCommit)
    {
        defaultAutoCommit = pDefaultAutoCommit;
    }
    
    protected void addIdleConnection(ConnectionHolder pHolder)
    {
        // check if it already exists
        if (pHolder != null)
        {
            // Holders are compared by identity, and one already idle is not added a second time.
            for (int i = 0; i < idleCount; i++)
                if (idleConnections[i] == pHolder)
                    pHolder = null;
        }
        
        if (pHolder != null)
        {
            try
            {
                // The array doubles when full, 4 to 8 to 16 and so on.
                if (idleCount >= idleConnections.length)
                {
                    ConnectionHolder newArray[] = new ConnectionHolder[idleCount * 2];
                    System.arraycopy(idleConnections, 0, newArray, 0, idleCount);
                    idleConnections = newArray;
                }
            }
            catch (NullPointerException e)
            {
                idleConnections = new ConnectionHolder[4];
            }
            idleConnections[idleCount++] = pHolder;
        }
    }
    
    protected void addBusyConnection(ConnectionHolder pHolder)
    {
        // check if it already exists
        if (pHolder != null)
        {
            for (int i = 0; i < busyCount; i++)
                if (busyConnections[i] == pHolder)
                    pHolder = null;
        }
        
        if (pHolder != null)
        {
            try
            {
                if (busyCount >= busyConnections.length)
                {
                    ConnectionHolder newArray[] = new ConnectionHolder[busyCount * 2];
                    System.arraycopy(busyConnections, 0, newArray, 0, busyCount);
                    busyConnections = newArray;
                }
            }
            catch (NullPointerException e)
            {
                busyConnections = new ConnectionHolder[4];
            }
            busyConnections[busyCount++] = pHolder;
        }
    }
    
    /**
    * Release a pooled connection back into the cache.
    * @param pConHolder - The {@link com.dorbevel.ConnectionHolder} to release.
    * @param pCheck - flag indicating whether to put the connection back into the idle cache
    */
    public boolean releaseConnection(ConnectionHolder pConHolder, boolean pCheck)
    {
        
        try
        {
            for (int i = 0; i < busyCount; i++)
                if (busyConnections[i] == pConHolder)
                {
                    // Removal swaps in the last busy entry, so the order of busy holders is not
                    // kept.
                    busyConnections[i] = busyConnections[--busyCount];
                    busyConnections[busyCount] = null;
                    return true;
                }
            // connection not found
            return false;
        }
        
        finally
        {
            // This runs even when the holder was not busy, so with pCheck set an unknown holder is
            // still added to the idle list.
            if (pCheck)
            {
                addIdleConnection(pConHolder);
            }
            
            // notify needs this object's monitor. Callers must hold the lock whenever a thread may
            // be waiting.
            if (waitingThreads > 0)
                notify();
            
            // Sub pools wait on the root's monitor for shared capacity.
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
     * Sets the username which will be used to get a connection from the 
     * {@link javax.sql.ConnectionPoolDataSource}.
     * @param pUsername The username to be used for retrieving the pooled connection
     */
    
    public void setUsername(String pUsername)
    {
        username = pUsername;
    }
    
    /**
     * Sets the password which will be used to get a connection from the 
     * {@link javax.sql.ConnectionPoolDataSource}.
     * @param pPassword The password to be used for retrieving the pooled connection
     */
    
    public void setPassword(String pPassword)
    {
        password = pPassword;
    }
    
    
    /**
     * Returns the number of Connections currently stored in the idle cache.
     */
    
    public synchronized int getIdleConnectionCount()
    {
        return countIdleConnections();
    }
    
    public int countIdleConnections()
    {
        int count = idleCount;
        
        if (subPools != null)
        {
            for (Iterator i = subPools.values().iterator(); i.hasNext();)
            {
                OrionPooledDataSource o = (OrionPooledDataSource) i.next();
                count += o.idleCount;
            }
        }
        
        return count;
    }
    
    public synchronized int getBusyConnectionCount()
    {
        return countBusyConnections();
    }
    
    protected int countBusyConnections()
    {
        int count = busyCount;
        
        if (subPools != null)
        {
            for (Iterator i = subPools.values().iterator(); i.hasNext();)
            {
                OrionPooledDataSource o = (OrionPooledDataSource) i.next();
                count += o.busyCount;
            }
        }
        
        return count;
    }
    
    /**
     * Pause if there are no more connections available.
     */
    protected void waitForConnection(OrionPooledDataSource pSource) throws SQLException
    {
        if (parent != null)
        {
            parent.waitForConnection(pSource);
        }
        else
        {
            if (maxConnections > 0)
            {
                synchronized (this)
                {
                    long start = -1;
                    
                    // Zero maxConnections means no limit. The count covers the root and every sub
                    // pool.
                    while (maxConnections > 0 && countBusyConnections() >= maxConnections)
                    {
                        // A waitTimeout of 0 fails at once instead of waiting.
                        if (waitTimeout == 0)
                            throw new SQLException("The connection pool reached max-connections (set to " + maxConnections + ')');
                        
                        // check for timeout 
                        if (waitTimeout == 0 || (start != -1 && (System.currentTimeMillis() - start) >= waitTimeout))
                            throw new SQLException("Timed out waiting for an available connection after " + (waitTimeout/1000) 
                            + " second (connection pool reached max-connections which was set to " + maxConnections + ')');
                        
                        // Elapsed time is measured from the start of the first wait, so a
                        // wake-up that finds the pool still full waits only for the time left.
                        if (start == -1)
                            start = System.currentTimeMillis();
                        waitingThreads++;
                        
                        try
                        {
                            // A waitTimeout of -1 waits until notified, with no time limit.
                            if (waitTimeout != -1)
                                wait(Math.max(1, waitTimeout - (System.currentTimeMillis() - start)));
                            else
                                wait();
                        }
                        catch (InterruptedException ie)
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
     * Set the data source's name.
     *
     * @param pName the name
     */
    public void setDataSourceName(String pName)
    {
        name = pName;
    }

    /**
     * Get the runtime data for administration.
     * @see com.dorbevel.server.administration.DataSourceRuntimeInfo
     */
    public DataSourceRuntimeInfo getRuntimeInfo()
    {
        return new DataSourceRuntimeInfo(name, getIdleConnectionCount(), getBusyConnectionCount(), true);
    }

    /**
     * Sets the number of milliseconds between connection
     * attempts.
     */
    public void setConnectionRetryInterval(long pInterval)
    {
        connectionRetryInterval = pInterval;
    }

    /**
     * Sets the location this data source is bound to.
     */
    
    public void setLocation(String pLocation)
    {
        location = pLocation;
    }

    /**
     * Gets the location this data source is bound to.
     */
    
    public String getLocation()
    {
        return location;
    }
    
    public synchronized void removeConnection(ConnectionHolder pHolder)
    {
        synchronized (this)
        {
            boolean done = false;
            
            // remove the connection
            for (int i = 0; i < idleCount; i++)
                if (idleConnections[i] == pHolder)
                {
                    done = true;
                    idleConnections[i] = idleConnections[--idleCount];
                    idleConnections[idleCount] = null;
                }
            
            // A holder that is not idle is dropped from the busy list without being put back as
            // idle.
            if (!done)
                releaseConnection(pHolder, false);
        }
    }
    
    /**
     * Closes all idle and busy pooled connections, logging failures to the given logger,
     * and does the same for all sub pools, which are then discarded.
     */
    public void initLogger(Logger pLog)
    {
        synchronized (this)
        {
            // remove all idle connections
            try
            {
                for (int i = 0; i < idleCount; i++)
                {
                    try
                    {
                        idleConnections[i].getConnection().close();
                    }
                    catch (SQLException e)
                    {
                        if (pLog != null)
                            pLog.log(new LogEvent("Error closing JDBC PooledConnection for '" + name + '\'', e));
                    }
                }
            }
            finally
            {
                // The counts are reset even if closing throws. Later inserts overwrite the old
                // array entries.
                idleCount = 0;
            }
            
            // remove all busy connections
            try
            {
                for (int i = 0; i < busyCount; i++)
                {
                    try
                    {
                        busyConnections[i].getConnection().close();
                    }
                    catch (SQLException e)
                    {
                        if (pLog != null)
                            pLog.log(new LogEvent("Error closing JDBC PooledConnection for '" + name + '\'', e));
                    }
                }
            }
            finally
            {
                // Busy connections still in use are closed as well; their holders are no longer
                // tracked after this.
                busyCount = 0;
            }
            
            if (subPools != null && !subPools.isEmpty())
            {
                for (Iterator i = subPools.values().iterator(); i.hasNext();)
                {
                    LoggerInitializer li = (LoggerInitializer) i.next();
                    li.initLogger(pLog);
                }
                
                // The sub pools are discarded, so later requests for other credentials create
                // fresh sub pools.
                subPools.clear();
            }
        }
    }

    /**
     * Parse configuration object and set up datasource.
     */
    public void configure(DataSourceConfig pConfig, Context pCtx, PrintWriter pLog) throws InstantiationException
    {
        setLocation(pConfig.getLocation());

        if (pLog != null)
            setLogWriter(pLog);

        if (pConfig.getAlivePollQuery() != null)
            setAlivePollQuery(pConfig.getAlivePollQuery());

        if (pConfig.getMaxConnections() > 0)
            setMaxConnections(pConfig.getMaxConnections());

        if (pConfig.getMinConnections() > 0)
            setMinConnections(pConfig.getMinConnections());

        // 60000 is the same as the default set in initialize, so only a different value is
        // applied.
        if (pConfig.getWaitTimeout() != 60000)
            setWaitTimeout(pConfig.getWaitTimeout());

        if (pConfig.getMaxInactivityTimeout() > 0)
            setTimeout(pConfig.getMaxInactivityTimeout());

        String source = pConfig.getSourceLocation();
        if (source == null)
            throw new InstantiationException("No sourceLocation specified for " + pConfig.getName());

        try
        {
            Object co = pCtx.lookup(source);
            // A plain DataSource is wrapped so that the pool always works with a
            // ConnectionPoolDataSource.
            if (co instanceof ConnectionPoolDataSource)
                setSource((ConnectionPoolDataSource)co);
            else
            if (co instanceof DataSource)
                setSource(new DriverManagerConnectionPoolDataSource((DataSource)co));
            else
                throw new InstantiationException("source-location for connection-pool datasource (" + source + ") did not contain a javax.sql.DataSource or javax.sql.ConnectionPoolDataSource");
        }
        catch (NamingException e)
        {
            // Only the message is kept; the NamingException itself is not chained to the new
            // exception.
            throw new InstantiationException(e.getMessage());
        }
    }

    /**
    * Initialize the instance variables.
    */
    
    private final void initialize()
    {
        // The first arrays hold 4 entries each and grow when needed.
        idleConnections = new ConnectionHolder[4];
        idleCount = 0;
        busyConnections = new ConnectionHolder[4];
        busyCount = 0;
        timeout = 60;
        timeoutCount = 0;
        // These are the defaults: 3 connection attempts 1 second apart, 60 timeout passes, and a
        // 60 second wait at max-connections.
        maxConnectionAttempts = 3;
        connectionRetryInterval = 1000; // 1 second
        defaultAutoCommit = true;
        waitTimeout = 60000; // default amount is 60 seconds
    }
    
    /**
     * Creates a new uninitialized OrionPooledDataSource
     */
    
    public OrionPooledDataSource()
    {
        initialize();
    }
    
    /**
    * Creates a new OrionPooledDataSource
    */
    
    public OrionPooledDataSource(DataSource pDS)
    {
        initialize();
        setSource(new DriverManagerConnectionPoolDataSource(pDS));
    }
    
    /**
    * Creates a new OrionPooledDataSource
    */
    
    public OrionPooledDataSource(ConnectionPoolDataSource pDS)
    {
        initialize();
        setSource(pDS);
    }

    // JDBC 4 methods: the old spec has none of these, and this class does not support them

    public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException
    {
        throw new java.sql.SQLFeatureNotSupportedException("getParentLogger");
    }

    public <T> T unwrap(Class<T> arg0) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("unwrap");
    }

    public boolean isWrapperFor(Class<?> arg0) throws java.sql.SQLException
    {
        throw new java.sql.SQLFeatureNotSupportedException("isWrapperFor");
    }
}
