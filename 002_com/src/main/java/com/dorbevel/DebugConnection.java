/*
 * Connection wrapper that records stack traces to diagnose misuse of JDBC connections. Each
 * instance takes a sequential id, registers with ConnectionLeakMonitor on construction and
 * unregisters on close. Statement factories go through checkOpen, which reports use after close
 * and, while auto-commit is off, captures the first use as the "dirty" point. commit and rollback
 * clear that point, and close reports a connection that is still dirty or still has open
 * statements. getAutoCommit, setAutoCommit and isClosed save and restore the dirty trace, so they
 * never change it themselves.
 */
package com.dorbevel;

import com.dorbevel.server.ThreadState;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class DebugConnection
  extends ConnectionWrapper2
{
  private static int connectionCount = 1;
  protected Throwable creationTrace;
  protected boolean closed;
  protected Throwable dirtyTrace;
  protected Throwable closeTrace;
  protected int connectionId = nextConnectionId();
  protected boolean autoCommit;
  protected boolean misused;
  List openStatements = new ArrayList();
  
  /**
   * Synchronized on the class so that concurrent constructions never share an id; ids start at 1
   * and rise by one per instance.
   */
  private static synchronized int nextConnectionId()
  {
    return connectionCount++;
  }
  
  /**
   * The dirty report comes before dirtyTrace is cleared. closeTrace is recorded before the
   * delegate is closed, so a later checkOpen can show where the close happened.
   */
  public synchronized void close()
    throws SQLException
  {
    ConnectionLeakMonitor.unregisterConnection(this);
    if (this.dirtyTrace != null)
    {
      System.err.println("*** CONNECTION WAS DIRTY WHEN CLOSED, GOT DIRTY AT: ***");
      this.dirtyTrace.printStackTrace(System.err);
      System.err.println("*** AND WAS CLOSED AT: ***");
      new Exception().printStackTrace(System.err);
    }
    this.closeTrace = new Exception();
    this.dirtyTrace = null;
    
    this.closed = true;
    this.connection.close();
    // Only the first open statement's creation stack is printed, together with the connection's
    // creation trace. That statement must be a DebugStatement or a DebugPreparedStatement;
    // anything else fails the cast.
    if (!this.openStatements.isEmpty())
    {
      System.err.println("*** CLOSING CONNECTION WITH " + this.openStatements.size() + " OPEN STATEMENTS AT: ***");
      new Exception().printStackTrace(System.err);
      ConnectionLeakMonitor.out.println("STATEMENT CREATED AT: ");
      Statement s = (Statement)this.openStatements.get(0);
      if ((s instanceof DebugStatement)) {
        ((DebugStatement)s).createdAt.printStackTrace(System.err);
      } else {
        ((DebugPreparedStatement)s).createStack.printStackTrace(System.err);
      }
      ConnectionLeakMonitor.out.println("CONNECTION CREATED AT:");
      this.creationTrace.printStackTrace(System.err);
    }
    ConnectionLeakMonitor.out.println("closing DebugConnection(" + this.connectionId + ")");
  }
  
  public Statement createStatement(int resultSetType, int resultSetConcurrency)
    throws SQLException
  {
    checkOpen();
    return new DebugStatement(this, this.connection.createStatement(resultSetType, resultSetConcurrency));
  }
  
  public Statement createStatement()
    throws SQLException
  {
    checkOpen();
    return new DebugStatement(this, this.connection.createStatement());
  }
  
  public String toString()
  {
    return "[Connection " + this.connectionId + ": " + this.connection + "]";
  }
  
  public DebugConnection(Connection connection, boolean autoCommit)
  {
    super(connection);
    // connectionId has already been assigned by its field initializer at this point, so the
    // creation trace carries the id.
    this.creationTrace = new Exception("Creation " + this.connectionId);
    this.autoCommit = autoCommit;
    
    ConnectionLeakMonitor.startMonitor();
    ConnectionLeakMonitor.registerConnection(this);
    ConnectionLeakMonitor.out.println("new DebugConnection(" + this.connectionId + ")");
  }
  
  public PreparedStatement prepareStatement(String sql)
    throws SQLException
  {
    checkOpen();
    return new DebugPreparedStatement(this, this.connection.prepareStatement(sql));
  }
  
  public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
    throws SQLException
  {
    checkOpen();
    return new DebugPreparedStatement(this, this.connection.prepareStatement(sql, resultSetType, resultSetConcurrency));
  }
  
  /**
   * dirtyTrace is cleared in finally, so even a failed rollback ends the dirty period; commit does
   * the same.
   */
  public void rollback()
    throws SQLException
  {
    try
    {
      super.rollback();
    }
    finally
    {
      this.dirtyTrace = null;
    }
  }
  
  public boolean getAutoCommit()
    throws SQLException
  {
    // Reading the flag must not leave the connection marked dirty
    Throwable old = this.dirtyTrace;
    try
    {
      return super.getAutoCommit();
    }
    finally
    {
      this.dirtyTrace = old;
    }
  }
  
  public void setAutoCommit(boolean ac)
    throws SQLException
  {
    // The local flag is updated before the delegate call, so checkOpen uses the new mode even if
    // that call throws.
    this.autoCommit = ac;
    Throwable old = this.dirtyTrace;
    // Turning auto-commit off is logged only for connections that are not a
    // DriverManagerXAConnection, ConnectionHandle or TransactionConnection.
    if ((!ac) && (!(this.connection instanceof DriverManagerXAConnection)) && (!(this.connection instanceof ConnectionHandle)) && (!(this.connection instanceof TransactionConnection))) {
      ConnectionLeakMonitor.out.println(">>>>>>>>>>>>>>>>>>>> ENABLED: false for " + this + " <<<<<<<<<<<<<<<<");
    }
    try
    {
      super.setAutoCommit(ac);
    }
    finally
    {
      this.dirtyTrace = old;
    }
  }
  
  protected void checkOpen()
    throws SQLException
  {
    // A misused connection fails hard with an InternalError instead of an SQLException.
    if (this.misused)
    {
      new Exception("Misuse of " + this).printStackTrace(System.err);
      throw new InternalError("Misuse");
    }
    // Use after close is reported with both stack traces, and execution then continues to the
    // caller's delegate call.
    if (this.closed)
    {
      System.err.println("*** CONNECTION WAS CLOSED AND THEN USAGE WAS ATTEMPTED, CLOSED FIRST AT: ***");
      this.closeTrace.printStackTrace(System.err);
      System.err.println("*** AND THEN USED AT: ***");
      new Exception().printStackTrace(System.err);
    }
    // Only the first use after the last commit or rollback is captured, tagged with the connection
    // id and the current thread's transaction. With auto-commit on, nothing is recorded.
    if ((this.dirtyTrace == null) && (!this.autoCommit)) {
      this.dirtyTrace = new Exception("Dirty: " + this.connectionId + ", TX: " + ThreadState.getCurrentState().transaction);
    }
  }
  
  public void commit()
    throws SQLException
  {
    try
    {
      super.commit();
    }
    finally
    {
      this.dirtyTrace = null;
    }
  }
  
  public boolean isClosed()
    throws SQLException
  {
    // Without this save and restore, the checkOpen call below would mark the connection dirty just
    // for asking whether it is closed.
    Throwable old = this.dirtyTrace;
    try
    {
      checkOpen();
      return this.connection.isClosed();
    }
    finally
    {
      this.dirtyTrace = old;
    }
  }
}
