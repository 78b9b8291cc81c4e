/*
 * Wraps a PreparedStatement to trace leaks and misuse. Each instance takes a sequential id,
 * records a creation trace and adds itself to the connection's openStatements, leaving that set
 * when closed. A double close or a use after close prints both stack traces to standard error but
 * does not throw, so the call still reaches the wrapped statement. executeQuery returns a
 * DebugResultSet linked to this statement.
 */
package com.dorbevel;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DebugPreparedStatement 
  extends PreparedStatementWrapper
{

  private static int statementCount = 1;

  private DebugConnection connection;
  private Throwable closedAt;
  private boolean closed;
  private int statementId;
  protected Throwable creationTrace;
  protected List openResultSets;
  
  public DebugPreparedStatement(DebugConnection connection, PreparedStatement preparedStatement)
  {
    super(connection, preparedStatement);

    // Counter updates happen under the class lock, so concurrent constructions never share an id.
    synchronized (DebugPreparedStatement.class) { statementId = statementCount++; }
    this.openResultSets = new ArrayList();

    // The exception is only created, never thrown, to capture where the statement was opened.
    this.creationTrace = new Exception("Created statement "+statementId);

    ConnectionLeakTracker.out.println("new DebugPreparedStatement("+statementId+")");

    connection.openStatements.add(this);
    this.connection = connection;
  }

  synchronized public void close()
    throws SQLException
  {
    if(closed) 
    {
      System.err.println("*** STATEMENT WAS CLOSED TWICE, CLOSED FIRST AT: ***");
      closedAt.printStackTrace(System.err);
      System.err.println("*** AND THEN AT: ***");
    (new Exception()).printStackTrace(System.err);
    }

    // Recorded after the double-close report, so that report still shows the earlier close site.
    closedAt = new Exception();
    closed = true;

    // The wrapped statement is closed on every call, including a repeated one.
    preparedStatement.close();
    
    // Open result sets only trigger a warning; they are not closed here.
    if(!openResultSets.isEmpty())
    {
      System.err.println("*** CLOSING STATEMENT WITH "+openResultSets.size()+" OPEN RESULTSET AT: ***");
    (new Exception()).printStackTrace(System.err);
    }
    
    connection.openStatements.remove(this);

    ConnectionLeakTracker.out.println("closing DebugPreparedStatement("+statementId+")");
  }
    
  protected void checkOpen()
    throws SQLException
  {
    if(closed) 
    {
      System.err.println("*** STATEMENT WAS CLOSED AND THEN USAGE WAS ATTEMPTED, CLOSED FIRST AT: ***");
      closedAt.printStackTrace(System.err);
      System.err.println("*** AND THEN USED AT: ***");
    (new Exception()).printStackTrace(System.err);
    }

    // Also runs the connection's own open check, so a statement on a closed connection is reported
    // as well.
    connection.checkOpen();
  }

  public ResultSet executeQuery()
    throws SQLException
  {
    checkOpen();
    return new DebugResultSet(
                preparedStatement.executeQuery(),
                this
              );
  }
}
