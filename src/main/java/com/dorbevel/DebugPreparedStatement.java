/*
 * Wraps a PreparedStatement to trace its life for finding leaks. It records a stack trace when
 * created and when closed, stays in the connection's openStatements list until closed, and logs
 * creation and closing with its id to ResourceLeakMonitor.out. A second close, use after close, or
 * closing while openResultSets is not empty prints stack traces to stderr, but none of these
 * throw.
 */
package com.dorbevel;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DebugPreparedStatement extends PreparedStatementWrapper
{
  /**
   * Shared by all instances; init takes the next value under the class lock so each id is unique.
   */
  private static int idCounter = 1;
  private DebugConnection connection;
  private Throwable closedAt;
  private boolean closed;
  private int id;
  protected Throwable createdAt;
  protected List openResultSets;

  public synchronized void close()
    throws java.sql.SQLException
  {
    if (closed)
    {
      System.err.println("*** STATEMENT WAS CLOSED TWICE, CLOSED FIRST AT: ***");
      this.closedAt.printStackTrace(System.err);
      System.err.println("*** AND THEN AT: ***");
      new Exception().printStackTrace(System.err);
    }

    this.closedAt = new Exception();
    this.closed = true;

    // The delegate is closed even on a repeated close.
    delegate.close();

    if (!openResultSets.isEmpty())
    {
      System.err.println(
          new StringBuffer("*** CLOSING STATEMENT WITH ").append(this.openResultSets.size()).append(" OPEN RESULTSET AT: ***").toString());
      new Exception().printStackTrace(System.err);
    }

    this.connection.openStatements.remove(this);

    ResourceLeakMonitor.out.println(new StringBuffer("closing DebugPreparedStatement(").append(this.id).append(')').toString());
  }

  protected void checkOpen()
    throws java.sql.SQLException
  {
    if (this.closed)
    {
      System.err.println("*** STATEMENT WAS CLOSED AND THEN USAGE WAS ATTEMPTED, CLOSED FIRST AT: ***");
      this.closedAt.printStackTrace(System.err);
      System.err.println("*** AND THEN USED AT: ***");
      new Exception().printStackTrace(System.err);
    }
    // After the local check, the connection's own check runs as well.
    this.connection.checkOpen();
  }

  public ResultSet executeQuery()
    throws java.sql.SQLException
  {
    checkOpen();

    // Query results are wrapped together with this statement.
    return new DebugResultSet2(this.delegate.executeQuery(), this);
  }

  private final void init()
  {
    synchronized (DebugPreparedStatement.class) { this.id = idCounter++; }
    this.openResultSets = new ArrayList();
  }

  public DebugPreparedStatement(DebugConnection connection, PreparedStatement statement)
  {
    super(connection, statement);

    // Runs before createdAt is built so the id is already set.
    init();

    this.createdAt = new Exception(new StringBuffer("Created statement ").append(this.id).toString());

    ResourceLeakMonitor.out.println(new StringBuffer("new DebugPreparedStatement(").append(this.id).append(')').toString());

    connection.openStatements.add(this);

    this.connection = connection;
  }
}
