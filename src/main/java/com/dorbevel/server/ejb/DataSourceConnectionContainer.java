/*
 * Pools idle DataSourceConnection objects for one named OrionCMTDataSource as a stack held in an
 * array, with entries counted from index 0 by pooled. getLocalConnection pops entries until
 * validate() returns false for one, or the stack runs out and a fresh connection is created.
 * releaseConnection pushes a connection back, and trimPool closes connections and shrinks the
 * stack. Every change to the stack and its counters happens under this object's lock, and
 * minPooled records the smallest stack size reached since the last trim.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.SystemProperties;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ejb.database.DatabaseSchema;
import com.dorbevel.server.rmi.OrionRemoteException;
import com.dorbevel.sql.DriverManagerDataSource;
import com.dorbevel.sql.OrionCMTDataSource;
import com.dorbevel.util.LogEvent;
import com.dorbevel.util.Logger;

import java.rmi.RemoteException;
import java.sql.SQLException;

import javax.ejb.EJBException;

public class DataSourceConnectionContainer
{
    private String name;
    public OrionCMTDataSource dataSource;
    private DataSourceConnection[] connections;
    /**
     * Number of idle connections on the stack, which occupies connections[0..pooled).
     */
    private int pooled;
    /**
     * Low-water mark: lowered when a pop goes below it, reset to 0 when the stack empties, and set
     * to the remaining size after a trim.
     */
    private int minPooled;
    private Logger logger;
    private int maxConnections;
    protected long timeout;

    public int getMaxConnections()
    {
        return this.maxConnections;
    }

    public String getName()
    {
        return this.name;
    }

    public synchronized void trimPool(boolean paramBoolean)
    {
        if (DriverManagerDataSource.debug)
            System.out.println("%%%%%%%%%%%%%%%%%%%%% DATASOURCE CONTAINER, REMOVING CACHE %%%%%%%%: " + this.pooled);
        // Closes minPooled connections taken from the top of the stack; e.g. pooled 5 and
        // minPooled 2 close indices 3 and 4, leaving pooled 3 and minPooled 3.
        for (int i = this.pooled - this.minPooled; i < this.pooled; i++)
            try
            {
                this.connections[i].close(false);
                this.connections[i] = null;
            }
            catch (Throwable e)
            {
                // A failed close is logged and skipped so the rest of the range is still
                // processed; the counters below shrink regardless.
                if (this.logger != null)
                    this.logger.log(new LogEvent("Error closing DataSource connection", e));
            }
        this.pooled -= this.minPooled;
        this.minPooled = this.pooled;
    }

    public DataSourceConnection getConnection()
            throws RemoteException
    {
        try
        {
            return getLocalConnection();
        }
        catch (EJBException e)
        {
            // Remote callers get the same failure as an OrionRemoteException that carries the
            // message and the underlying cause.
            throw new OrionRemoteException(e.getMessage(), e.getCausedByException());
        }
    }

    public DataSourceConnection getLocalConnection()
    {
        try
        {
            synchronized (this)
            {
                while (this.pooled > 0)
                {
                    // Pops from the top and clears the slot, so the array keeps no reference to a
                    // connection that has been handed out.
                    DataSourceConnection connection = this.connections[(--this.pooled)];
                    this.connections[this.pooled] = null;
                    if (this.pooled < this.minPooled)
                        this.minPooled = this.pooled;
                    connection.inUse = true;
                    if (debug)
                        connection.allocationTrace = new Throwable();
                    // Pooled connections failing this check are dropped and the next one is tried
                    if (!connection.validate())
                        return connection;
                }
                // The stack is exhausted here, so the low-water mark drops to 0.
                this.minPooled = 0;
            }
            // Created outside the lock, so opening a new connection does not block other threads
            // that use the pool.
            DataSourceConnection connection = new DataSourceConnection(this, null);
            if (debug)
                connection.allocationTrace = new Throwable();
            return connection;
        }
        catch (SQLException e)
        {
            // An SQLException from checking a pooled connection or from opening a new one is
            // logged when a logger is set, then rethrown unchecked.
            if (this.logger != null)
                this.logger.log(new LogEvent("SQL Error opening DataSource: ", e));
            throw new EJBException("SQL Error opening DataSource: " + e.getMessage(), e);
        }
    }

    protected void releaseConnection(DataSourceConnection connection)
    {
        if (connection == null)
            return;
        synchronized (this)
        {
            // A full array doubles, e.g. 10 slots become 20, so a release never runs out of room.
            if (this.pooled >= this.connections.length)
            {
                DataSourceConnection[] grown = new DataSourceConnection[this.connections.length * 2];
                System.arraycopy(this.connections, 0, grown, 0, this.connections.length);
                this.connections = grown;
            }
            this.connections[(this.pooled++)] = connection;
        }
    }

    public String toString()
    {
        return this.name;
    }

    public void setSchema(DatabaseSchema schema)
    {
        this.schema = schema;
    }

    public DatabaseSchema getSchema()
    {
        return this.schema;
    }

    private final void initPool()
    {
        // Initial stack capacity of 10; releaseConnection grows it on demand.
        this.connections = new DataSourceConnection[10];
        this.timeout = 10000L;
    }

    public DataSourceConnectionContainer(ApplicationServer server, String name, int maxConnections, OrionCMTDataSource dataSource, Logger logger)
    {
        initPool();
        this.name = name;
        this.server = server;
        this.maxConnections = maxConnections;
        this.dataSource = dataSource;
        this.logger = logger;
    }

    protected ApplicationServer server;
    private DatabaseSchema schema;
    /**
     * Read once at class load from the DataSourceConnection.debug system property; when true, each
     * handed-out connection records a Throwable holding the stack of the allocating call.
     */
    public static final boolean debug = SystemProperties.getBooleanProperty("DataSourceConnection.debug", false);
}
