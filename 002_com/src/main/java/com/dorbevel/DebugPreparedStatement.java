/*
 * Wraps a PreparedStatement to trace its lifecycle for leak hunting. Each instance gets a sequence
 * number, records where it was created, registers itself in its DebugConnection's openStatements
 * and logs creation and closing to ConnectionLeakMonitor.out. Queries are checked against the
 * closed flag and wrapped in DebugResultSet2. close reports double closes and result sets still
 * listed in openResultSets.
 */
package com.dorbevel;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class DebugPreparedStatement extends PreparedStatementWrapper {

  private static int statementCounter = 1;

  /**
   * Numbers start at 1 and follow construction order across all instances.
   */
  private int statementId = statementCounter++;

  private Throwable closeStack;

  private boolean closed;

  protected Throwable createStack;

  public DebugPreparedStatement(
    DebugConnection conn,
    PreparedStatement statement) {
      super(conn, statement);
      // Held as an exception so its stack trace records the creating call site.
      createStack =
        new Exception("Created statement " + statementId);
      ConnectionLeakMonitor.out.println(
        "new DebugPreparedStatement(" + statementId + ")");
      conn.openStatements.add(this);
      this.connection = conn;
  }

  private DebugConnection connection;

  protected List openResultSets = new ArrayList();


  public ResultSet executeQuery() throws java.sql.SQLException {
    checkOpen();
    // The real result set is wrapped together with this statement.
    return new DebugResultSet2(preparedStatement.executeQuery(), this);
  }

  protected void checkOpen() throws java.sql.SQLException {
    // Use after close is only reported, with the stack of the first close and of the current call;
    // execution still goes on to the connection check and the delegate.
    if (closed) {
      System.err.println("*** STATEMENT WAS CLOSED AND THEN USAGE WAS ATTEMPTED, CLOSED FIRST AT: ***");
      closeStack.printStackTrace(System.err);
      System.err.println("*** AND THEN USED AT: ***");
      new Exception().printStackTrace(System.err);
    }
    connection.checkOpen();
  }


  public synchronized void close() throws java.sql.SQLException {
    if (closed) {
      System.err.println("*** STATEMENT WAS CLOSED TWICE, CLOSED FIRST AT: ***");
      closeStack.printStackTrace(System.err);
      System.err.println("*** AND THEN AT: ***");
      new Exception().printStackTrace(System.err);
    }
    // Overwritten on every close, so after a double close later reports show the most recent
    // close.
    closeStack = new Exception();
    closed = true;
    preparedStatement.close();
    if (!openResultSets.isEmpty()) {
      System.err.println("*** CLOSING STATEMENT WITH " + openResultSets.size() + " OPEN RESULTSET AT: ***");
      new Exception().printStackTrace(System.err);
    }
    // Removing this from the connection's list marks the statement as no longer open there.
    connection.openStatements.remove(this);
    ConnectionLeakMonitor.out.println("closing DebugPreparedStatement(" + statementId + ")");
  }


}
