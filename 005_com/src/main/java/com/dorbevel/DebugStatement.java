/*
 * Wraps a plain Statement to trace leaks and misuse. Each instance takes a sequential id, records
 * a creation trace and joins the connection's openStatements until closed. A double close or a use
 * after close prints both stack traces to standard error without throwing, so the call still goes
 * through. executeQuery and getResultSet hand back results wrapped in DebugResultSetWrapper,
 * linked to this statement.
 */
package com.dorbevel;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class DebugStatement 
  extends StatementWrapper
{

  private static int statementCount = 1;
  
  private int statementId;
  private DebugConnection connection;
  private Throwable closedAt;
  private boolean closed;
  protected Throwable creationTrace;
  protected List openResultSets;

  public DebugStatement(DebugConnection connection, Statement statement)
  {
    super(connection, statement);

    // Counter updates happen under the class lock, so concurrent constructions never share an id.
    synchronized(DebugStatement.class) { statementId = statementCount++; }
    this.openResultSets = new ArrayList();
    
    this.creationTrace = new Exception("Created statement "+statementId);

    // Unlike the close message, this creation log line carries no statement id.
    ConnectionLeakTracker.out.println("new DebugStatement()");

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

    // Set after the double-close report, so that report shows the earlier close site.
    closedAt = new Exception();
    closed = true;

    // The wrapped statement is closed on every call, including a repeated one.
    statement.close();
    
    // Open result sets only trigger a warning; they are not closed here.
    if(!openResultSets.isEmpty())
    {
      System.err.println("*** CLOSING STATEMENT WITH "+openResultSets.size()+" OPEN RESULTSET AT: ***");
    (new Exception()).printStackTrace(System.err);
    }

    connection.openStatements.remove(this);
    
    ConnectionLeakTracker.out.println("closing DebugStatement("+statementId+")");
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

    // Also runs the connection's own open check.
    connection.checkOpen();
  }

  public ResultSet executeQuery(String query) 
    throws SQLException
  {
    checkOpen();
    
    return new DebugResultSetWrapper(
                statement.executeQuery(query),
                this
              );
  }

  public ResultSet getResultSet()
    throws SQLException
  {
    checkOpen();

    ResultSet resultSet = statement.getResultSet();
    // When the statement has no current result, null is passed through unwrapped.
    if(resultSet == null)
      return null;

    return new DebugResultSetWrapper(
                resultSet,
                this
              );
  }
}
