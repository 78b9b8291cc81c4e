/*
 * Wraps a result set of a DebugStatement to trace leaks. Each instance gets a sequential id and is
 * registered with ResourceLeakMonitor and with the statement's openResultSets until close undoes
 * both. Closing twice, or use after close, prints the first close's stack trace next to the
 * current one and then carries on rather than failing. checkOpen also delegates to the statement's
 * own check.
 */
package com.dorbevel;

import java.sql.ResultSet;
import java.sql.SQLException;

public class DebugResultSet extends ResultSetWrapper
{
  /**
   * Shared by every instance, so ids run 1, 2, 3 in creation order.
   */
  private static int instanceCounter = 1;
  private int id;

  protected DebugStatement connection;
  private Throwable closedAt;
  protected boolean closed;

  public synchronized void close() throws SQLException
  {
    if (closed)
    {
      System.err.println("*** RESULTSET WAS CLOSED TWICE, CLOSED FIRST AT: ***");
      closedAt.printStackTrace(System.err);
      System.err.println("*** AND THEN AT: ***");
      new Exception().printStackTrace(System.err);
    }

    // The stack trace is captured before closing, so a later misuse can show where this close
    // happened.
    closedAt = new Exception();
    closed = true;
    resultSet.close();
    ResourceLeakMonitor.unregisterResultSet(this);
    connection.openResultSets.remove(this);

    ResourceLeakMonitor.out.println("closing DebugResultSet(" + id + ')');
  }

  protected void checkOpen() throws SQLException
  {
    if (closed)
    {
      System.err.println("*** RESULTSET WAS CLOSED AND THEN USAGE WAS ATTEMPTED, CLOSED FIRST AT: ***");
      closedAt.printStackTrace(System.err);
      System.err.println("*** AND THEN USED AT: ***");
      new Exception().printStackTrace(System.err);
    }

    connection.checkOpen();
  }

  private final void assignId()
  {
    id = instanceCounter++;
  }

  public DebugResultSet(ResultSet resultSet, DebugStatement connection)
  {
    super(connection, resultSet);

    assignId();

    ResourceLeakMonitor.out.println("new DebugResultSet()");

    // The check runs before this set registers itself. It aborts only when the debug.jdbc.check
    // system property is "true" ignoring case; otherwise creation proceeds.
    if (ResourceLeakMonitor.hasOpenResultSets(this))
    {
      if ("true".equalsIgnoreCase(System.getProperty("debug.jdbc.check")))
      {
        ResourceLeakMonitor.dumpOpenSets();
        throw new InternalError("Multiple open sets!");
      }
    }

    ResourceLeakMonitor.registerResultSet(this);

    connection.openResultSets.add(this);
    this.connection = connection;
  }
}
