/*
 * Wraps a JDBC Statement to track its lifecycle and catch leaks and misuse. The constructor adds
 * each instance to its DebugConnection's openStatements list, and close removes it again. Result
 * sets are handed out wrapped in DebugResultSet with this statement as owner, and openResultSets
 * is checked when the statement closes. A second close, or use after close, is reported to
 * System.err with both stack traces, but the call still goes through to the underlying driver.
 */
package com.dorbevel;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class DebugStatement extends StatementWrapper
{
  /**
   * Shared by all instances. Each new statement takes the next number, starting at 1, as the id
   * used in its log messages.
   */
  private static int statementCounter = 1;
  private int        id               = statementCounter++;
  private DebugConnection connection;
  private Throwable       closedAt;
  private boolean         closed;
  protected Throwable createdAt;

  public synchronized void close() throws SQLException
  {
    // A second close is only reported. The code below still closes the raw statement again and
    // overwrites closedAt.
    if( this.closed )
    {
      System.err.println
      ("*** STATEMENT WAS CLOSED TWICE, CLOSED FIRST AT: ***");
      this.closedAt.printStackTrace(System.err);
      System.err.println("*** AND THEN AT: ***");
      (new Exception()).printStackTrace(System.err);
    }

    this.closedAt = new Exception();
    this.closed   = true;

    this.statement.close();

    if( !openResultSets.isEmpty() )
    {
      System.err.println("*** CLOSING STATEMENT WITH "+ openResultSets.size() +
                         " OPEN RESULTSET AT: ***");
      (new Exception()).printStackTrace(System.err);
    }

    connection.openStatements.remove(this);
    ConnectionLeakMonitor.out.println
    ("closing DebugStatement("+ id +")");
  }

  public DebugStatement(DebugConnection connection, Statement statement)
  {
    super(connection, statement);

    this.createdAt = new Exception("Created statement "+ id);
    ConnectionLeakMonitor.out.println("new DebugStatement()");
    connection.openStatements.add(this);
    this.connection = connection;
  }

  protected List openResultSets = new ArrayList();

  private java.sql.ResultSet lastRawResultSet;
  private java.sql.ResultSet lastDebugResultSet;

  public java.sql.ResultSet executeQuery(String sql)
    throws java.sql.SQLException
  {
    checkOpen();
    return new DebugResultSet(statement.executeQuery(sql), this);
  }

  public java.sql.ResultSet getResultSet()
    throws java.sql.SQLException
  {
    checkOpen();
    java.sql.ResultSet rs = statement.getResultSet();
    if( rs == null )
      return null;
    // Reuses the wrapper while the driver keeps returning the same raw result set, so repeated
    // calls give one DebugResultSet rather than a new one each time.
    if( rs != lastRawResultSet )
    {
      lastRawResultSet   = rs;
      lastDebugResultSet = new DebugResultSet(rs, this);
    }
    return lastDebugResultSet;
  }

  protected void checkOpen()
    throws java.sql.SQLException
  {
    // Reports the problem but does not throw; the connection's own checkOpen still runs
    // afterwards.
    if( this.closed )
    {
      System.err.println("*** STATEMENT WAS CLOSED AND THEN USAGE WAS ATTEMPTED, CLOSED FIRST AT: ***");
      this.closedAt.printStackTrace(System.err);
      System.err.println("*** AND THEN USED AT: ***");
      (new Exception()).printStackTrace(System.err);
    }
    this.connection.checkOpen();
  }
}
