/*
 * Wraps a JDBC statement to trace resource misuse. It numbers each instance and records where it
 * was created and closed. It prints stack traces to standard error when it is closed twice, used
 * after close, or closed with result sets still listed as open. It also keeps the owning
 * DebugConnection's openStatements list in step, and hands out query results wrapped in
 * DebugResultSet.
 */
package com.dorbevel;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class DebugStatement extends ConnectionStatement
{

    protected List openResultSets;
    protected Throwable createdAt;
    private DebugConnection connection;
    private Throwable closedAt;
    private boolean closed;
    private int id;
    private static int statementCounter = 1;//NOTE: not threadsafe
    private ResultSet lastResultSet;
    private ResultSet lastDebugResultSet;


    public synchronized void close() throws SQLException
    {
        // A second close is reported with both stack traces, but the delegate is still closed
        // again.
        if (closed) {
            System.err.println("*** STATEMENT WAS CLOSED TWICE, CLOSED FIRST AT: ***");
            closedAt.printStackTrace(System.err);
            System.err.println("*** AND THEN AT: ***");
            new Exception().printStackTrace(System.err);
        }
        // closed is set before the delegate is closed, so a close that throws still counts as
        // closed.
        closedAt = new Exception();
        closed = true;

        delegate.close();
        if (!openResultSets.isEmpty()) {
            System.err.println("*** CLOSING STATEMENT WITH " + openResultSets.size() + " OPEN RESULTSET AT: ***");
            new Exception().printStackTrace(System.err);
        }
        connection.openStatements.remove(this);
        ResourceLeakMonitor.out.println("closing DebugStatement(" + id + ')');
    }

    protected void checkOpen() throws SQLException
    {
        // Use after close is only reported, not refused, and then the connection's own check runs.
        if (closed) {
            System.err.println("*** STATEMENT WAS CLOSED AND THEN USAGE WAS ATTEMPTED, CLOSED FIRST AT: ***");
            closedAt.printStackTrace(System.err);
            System.err.println("*** AND THEN USED AT: ***");
            new Exception().printStackTrace(System.err);
        }

        connection.checkOpen();
    }

    public ResultSet executeQuery(String sql) throws SQLException
    {
        checkOpen();
        return new DebugResultSet(delegate.executeQuery(sql), this);
    }

    public ResultSet getResultSet() throws SQLException
    {
        checkOpen();
        ResultSet resultSet = delegate.getResultSet();
        if (resultSet == null)
            return null;
        // Returns the same wrapper while the delegate keeps returning the same result set, so
        // repeated calls yield one object. A new underlying result set gets a new wrapper.
        if (resultSet != lastResultSet)
        {
            lastResultSet = resultSet;
            lastDebugResultSet = new DebugResultSet(resultSet, this);
        }
        return lastDebugResultSet;
    }

    private void init() {
        // Ids are taken under the class lock, giving each instance a distinct number starting at
        // 1.
        synchronized (DebugStatement.class) { id = statementCounter++; }
        openResultSets = new ArrayList();
    }

    public DebugStatement(DebugConnection connection, Statement statement)
    {
        super(connection,statement);
        init();
        createdAt = new Exception("Created statement " + id);
        ResourceLeakMonitor.out.println("new DebugStatement()");
        // Registered with the connection here; close removes it again.
        connection.openStatements.add(this);
        this.connection = connection;
    }
}
