package com.dorbevel;

import java.sql.ResultSet;
import java.sql.SQLException;

/**#ifcomments
 * A ResultSet wrapper that reports result sets
 * closed twice or used after being closed, and
 * registers open result sets so that several
 * open at once can be detected.
 *#endif
 */  
public class DebugResultSet extends CheckedResultSet
{
  /**
   * Numbers each instance so the close messages can be told apart.
   */
  private static int instanceCounter = 1;
  private int serialNumber = instanceCounter++;
  protected DebugStatement connection;

  private Throwable closedAt;
  protected boolean closed;
  /**
   * A second close is reported with both stack traces, but it still closes the delegate and
   * unregisters again.
   */
  public synchronized void close()
    throws SQLException
  {
    if (closed)
    {
      System.err.println("*** RESULTSET WAS CLOSED TWICE, CLOSED FIRST AT: ***");
      closedAt.printStackTrace(System.err);
      System.err.println("*** AND THEN AT: ***");
      Exception exc = new Exception();
      exc.printStackTrace(System.err);
    }
    // Kept so that a later close or use can show where this close happened.
    closedAt = new Exception();
    closed = true;
    delegate.close();
    ConnectionLeakMonitor.unregisterSet(this);
    connection.openResultSets.remove(this);
    ConnectionLeakMonitor.out.println("closing DebugResultSet(" + serialNumber + ")");
  }

  /**#ifcomments
   * Constructs a new DebugResultSet that
   * delegates to the given ResultSet and
   * registers itself with the owning statement.
   * If other result sets are still open and the
   * system property debug.jdbc.check is "true",
   * the open sets are dumped and an error is thrown.
   *  
   * @see com.dorbevel.DebugStatement
   *#endif 
   */  
  public DebugResultSet(ResultSet delgate, DebugStatement ownerConnection)
  {
    super(delgate);
    ConnectionLeakMonitor.out.println("new DebugResultSet()");
    // Checked before this set registers itself. The error is thrown only when debug.jdbc.check is
    // "true".
    if (ConnectionLeakMonitor.hasOpenSets(this))
    {
      if ("true".equalsIgnoreCase(System.getProperty("debug.jdbc.check")))
      {
        ConnectionLeakMonitor.dumpOpenSets();
        throw new InternalError("Multiple open sets!");
      }
    }
    ConnectionLeakMonitor.registerSet(this);
    ownerConnection.openResultSets.add(this);
    this.connection = ownerConnection;
  }

  /**#ifcomments
   * If this result set was already closed, dumps
   * traces of where it was first closed and where
   * it is now used.  Then makes sure the owning
   * statement is open as well.
   *#endif 
   */  
  protected void checkOpen()
    throws SQLException
  {
    // Use after close is only reported, not refused. The owning statement is still checked
    // afterwards.
    if (this.closed)
    {
      System.err.println("*** RESULTSET WAS CLOSED AND THEN USAGE WAS ATTEMPTED, CLOSED FIRST AT: ***");
      closedAt.printStackTrace(System.err);
      System.err.println("*** AND THEN USED AT: ***");
      Exception exc = new Exception();
      exc.printStackTrace(System.err);
    }
    this.connection.checkOpen();
  }
}
