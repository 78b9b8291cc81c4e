/*
 * Wraps a JDBC ResultSet to track its lifecycle for leak debugging. Each instance gets a sequence
 * number and, on construction, registers with ConnectionLeakMonitor and with its statement's
 * openResultSets; close unregisters it from both. Double closes and use after close are reported
 * on System.err with the stack trace of the first close and of the current call, but neither stops
 * execution.
 */
package com.dorbevel;

import java.sql.ResultSet;
import java.sql.SQLException;

public class DebugResultSet2
    extends CheckedResultSet
{
    private static int       instanceCounter = 1;
    private int              debugId         = instanceCounter++;
    protected DebugPreparedStatement connection;
    private Throwable        closeStackTrace;
    protected boolean        closed;

    public synchronized void close() throws SQLException
    {
        if (closed)
        {
            System.err.println("*** RESULTSET WAS CLOSED TWICE, CLOSED FIRST AT: ***");
            closeStackTrace.printStackTrace(System.err);
            System.err.println("*** AND THEN AT: ***");
            new Exception().printStackTrace(System.err);
        }

        // The close point is recorded before delegating, so if resultSet.close throws, the set
        // already counts as closed while the unregister steps are skipped.
        closeStackTrace = new Exception();
        closed          = true;
        
        resultSet.close();
        
        ConnectionLeakMonitor.unregisterSet(this);
        connection.openResultSets.remove(this);
        
        ConnectionLeakMonitor.out.println("closing DebugPreparedResultSet("
                + debugId
                + ")");
    }

    public DebugResultSet2(ResultSet rs, DebugPreparedStatement connection)
    {
        super(rs);

        ConnectionLeakMonitor.out.println("new DebugResultSet()");

        // When debug.jdbc.check is set to true, ignoring case, and the monitor reports open sets,
        // construction aborts before this set is registered anywhere.
        if (ConnectionLeakMonitor.hasOpenSets(this)
            && "true".equalsIgnoreCase(System.getProperty("debug.jdbc.check")))
        {
            ConnectionLeakMonitor.dumpOpenSets();

            throw new InternalError("Multiple open sets!");
        }

        ConnectionLeakMonitor.registerSet(this);

        connection.openResultSets.add(this);
        this.connection = connection;
    }

    protected void checkOpen() throws SQLException
    {
        if (this.closed)
        {
            System.err.println("*** RESULTSET WAS CLOSED AND THEN USAGE WAS ATTEMPTED, CLOSED FIRST AT: ***");
            closeStackTrace.printStackTrace(System.err);
            System.err.println("*** AND THEN USED AT: ***");
            new Exception().printStackTrace(System.err);
        }
        
        connection.checkOpen();
    }
}
