/*
 * Traces leaks of result sets created by a DebugPreparedStatement, in the same way as
 * DebugResultSet. Each instance gets its own sequential id, registers with ResourceLeakMonitor and
 * with the statement's openResultSets, and close removes it from both. A second close, or use
 * after close, prints the first close's stack trace and the current one without throwing.
 * checkOpen also asks the owning statement whether it is still open.
 */
package com.dorbevel;

import java.sql.ResultSet;
import java.sql.SQLException;

public class DebugResultSet2 extends ResultSetWrapper
{
  /**
   * This counter is separate from DebugResultSet's, so both classes number their instances from 1.
   */
  private static int instanceCounter = 1;
  private int id;

  protected DebugPreparedStatement connection;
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

    ResourceLeakMonitor.out.println("closing DebugPreparedResultSet(" + id + ')');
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

  public DebugResultSet2(ResultSet resultSet, DebugPreparedStatement connection)
  {
    super(connection, resultSet);

    assignId();

    ResourceLeakMonitor.out.println("new DebugResultSet()");

    // Multiple open sets abort creation only when the debug.jdbc.check system property equals
    // "true" ignoring case, and only before this set has registered itself.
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
