/*
 * Opens one physical connection from the container's data source. It uses the non-transactional
 * source when there is no transaction and such a source is configured, and fetches an XAResource
 * when there is a transaction. The connection stays in use until release hands it back to its
 * container. close ends it for good and does its work only once, whether it is called directly,
 * from connection events, from validate or from finalize.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.DebugConnection;
import com.dorbevel.SystemProperties;
import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.http.HttpDateFormat;
import com.dorbevel.sql.DriverManagerDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

/**
 * A pooled database connection used by a DataSourceConnectionContainer,
 * caching the prepared statements created on it.
 */
public class DataSourceConnection implements ConnectionEventListener {
    /**
     * When set, flushStatements prints the statement cache before flushing it.
     */
    public static final boolean verbose
            = SystemProperties.getBooleanProperty("datasource.verbose", false);

    private PooledConnection pooledConnection;
    private XAResource xaResource;
    private Connection connection;
    private boolean closed;
    /**
     * Time after which validate next asks the driver whether the connection is closed; starting at
     * zero makes the first validate check.
     */
    private long nextCheckTime;
    /**
     * True from construction until release or close.
     */
    public boolean inUse;
    /**
     * Shortcut to the statement returned last, matched by reference in getCustomStatement.
     */
    private String lastSql;
    private PreparedStatement lastStatement;
    private DataSourceConnectionContainer container;
    private Map statementCache;

    private ApplicationServerTransaction transaction;

    /**
     * finalize prints this trace for a connection that was never closed, when the trace is set and
     * container debugging is on.
     */
    protected Throwable allocationTrace;

    /**
     * The closed flag and the removed listener keep the events fired while closing the pooled
     * connection below from re-entering close. Statements are closed before the connection, and a
     * failure while closing is logged, not thrown.
     */
    public void close(boolean mayTryGraceful) {
        if (closed)
            return;

        closed = true;

        if (pooledConnection != null)
            pooledConnection.removeConnectionEventListener(this);

        inUse = false;

        // Flush everything.
        flushStatements();

        try {
            if (connection != null)
                connection.close();
            if (pooledConnection != null)
                pooledConnection.close();
        } catch (Throwable t) {
            container.server.log("Error closing DataSource connection", t);
        }

        // After this, getConnection returns null.
        container = null;
        connection = null;
    }

    /**
     * Empties the cache even when a close fails. After the first SQLException the remaining
     * statements are not closed but are still dropped, and the error is logged.
     */
    public void flushStatements() {
        if (verbose)
            System.out.println("flushing statements: " + statementCache);
        lastSql = null;
        lastStatement = null;

        try {
            if (statementCache != null) {
                for (Iterator i = statementCache.values().iterator();
                        i.hasNext(); )
                    ((PreparedStatement) i.next()).close();
            }
        } catch (SQLException e) {
            container.server.log("Error closing DataSource connection", e);
        } finally {
            if (statementCache != null)
                statementCache.clear();
        }
    }

    public PreparedStatement getCustomStatement(String sql)
            throws SQLException {
        if (closed)
            throw new InternalError("Attempt to use closed connection");

        // A reference comparison: passing the same String instance again skips the map lookup,
        // while an equal but separate string goes through the cache by equals.
        if (lastSql == sql)
            return lastStatement;

        if (statementCache == null)
            statementCache = new HashMap();

        // Each distinct SQL text is prepared once per connection and reused until flushStatements
        // or close.
        PreparedStatement ps = (PreparedStatement) statementCache.get(sql);
        if (ps == null) {
            ps = connection.prepareStatement(sql);
            statementCache.put(sql, ps);
        }

        lastSql = sql;
        return (lastStatement = ps);
    }

    /**
     * Commits the underlying connection, if there is one.
     */
    public void commit() throws SQLException {
        if (connection != null)
            connection.commit();
    }

    /**
     * Rolls back the underlying connection, if there is one.
     */
    public void rollback() throws SQLException {
        if (connection != null)
            connection.rollback();
    }

    /**
     * Release the connection, returning it to the container.
     */
    public void release() {
        // Releasing a connection that is not in use raises InternalError. Otherwise, unless it is
        // closed, it is marked free and handed back to the container.
        if (!inUse || closed) {
            if (!inUse)
                throw new InternalError("Was not in used mode");
        } else {
            inUse = false;
            container.releaseConnection(this);
        }
    }

    /**
     * Returns true if the connection is gone. Whether it was closed is checked
     * at most once per interval of the container; a closed connection is
     * closed here as well.
     */
    public boolean validate() throws SQLException {
        // A connection already dropped counts as gone.
        if (connection == null)
            return true;

        long now = HttpDateFormat.getCurrentTimeLong();
        // The driver is asked at most once per container.timeout. For example, with a timeout of
        // 30000 and a check at time T, calls up to T + 30000 return false without asking.
        if (nextCheckTime < now) {
            if (connection.isClosed()) {
                // The connection is nulled first so that close does not call close on the already
                // closed Connection.
                connection = null;
                close(true);
                return true;
            } else
                nextCheckTime = now + container.timeout;
        }

        return false;
    }

    /**
     * Returns a simple description string for this connection.
     * @return description string.
     */
    public String toString() {
        return ("[DataSourceConnection " + connection + ']');
    }

    public DataSourceConnection(DataSourceConnectionContainer container,
            ApplicationServerTransaction tx)
            throws SQLException {
        try {
            this.container = container;
            this.transaction = tx;

            // With a transaction, the main source's pooled connection must be an XAConnection so
            // the XAResource can be fetched.
            if (tx == null && container.dataSource.nonTXSource != null) {
                pooledConnection
                        = container.dataSource.nonTXSource.getPooledConnection();
                connection = pooledConnection.getConnection();
                // Listening to the pooled connection lets its close and error events close this
                // object.
                pooledConnection.addConnectionEventListener(this);
            } else {
                pooledConnection = container.dataSource.getPooledConnection();
                if (tx != null)
                    xaResource
                            = ((XAConnection) pooledConnection).getXAResource();
                pooledConnection.addConnectionEventListener(this);
                if (DriverManagerDataSource.debug)
                    connection = new DebugConnection(
                            pooledConnection.getConnection(), true);
                else
                    connection = pooledConnection.getConnection();
            }

            // A null connection raises InternalError, which the Error handler below turns into a
            // close followed by the rethrow.
            if (connection == null)
                throw new InternalError(
                        "Received null connection from " + pooledConnection);

            // Unless getMaxConnections returns -7, its value is applied as the transaction
            // isolation level.
            if (container.getMaxConnections() != -7)
                connection.setTransactionIsolation(container.
                        getMaxConnections());

            this.inUse = true;
        } catch (SQLException e) {
            try {
                close(true);
            } catch (Throwable t2) {
                if (container.server != null)
                    container.server.log(
                            "Error closing connection after SQLException", t2);
            }
            throw e;
        } catch (Error t) {
            try {
                close(true);
            } catch (Throwable t2) {
                this.container.server.log(
                        "Error closing connection after " + t.getClass(), t2);
            }
            throw t;
        }
    }

    /**
     * Stops listening on the pooled connection that reported the error, then closes this object.
     */
    public void connectionErrorOccurred(ConnectionEvent event) {
        if (DriverManagerDataSource.debug)
            System.out.println(
                    "*** DATASOURCECONNECTION ERROR SIGNALLED: " + event.
                    getSource() + " ***");
        ((PooledConnection) event.getSource()).removeConnectionEventListener(
                this);
        close(false);
    }

    /**
     * The pooled connection was closed, so this object closes too, unless it already has.
     */
    public void connectionClosed(ConnectionEvent event) {
        if (DriverManagerDataSource.debug)
            System.out.println(
                    "*** DATASOURCECONNECTION CLOSE SIGNALLED: " + event.
                    getSource() + " ***");
        close(false);
    }

    public Connection getConnection() {
        return connection;
    }

    public XAResource getXAResource2() {
        return xaResource;
    }

    /**
     * For a connection that was never closed: warns on standard error, prints the allocation trace
     * when container debugging is on and a trace was kept, then closes the connection.
     */
    protected void finalize() {
        if (!closed) {
            System.err.println("DataSourceConnection was not closed!");
            if (DataSourceConnectionContainer.debug) {
                System.err.println("Debug output enabled...");
                if (allocationTrace != null)
                    allocationTrace.printStackTrace();
            }

            close(true);
        }
    }
}
