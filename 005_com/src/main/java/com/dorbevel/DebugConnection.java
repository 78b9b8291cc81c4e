/*
 * Wraps a JDBC Connection to trace misuse by recording stack traces at three points: when the
 * connection is created, when it is first used with auto-commit off (its dirty point), and when it
 * is closed. These traces are printed to standard error when a dirty connection is closed, when a
 * closed one is used, or when statements remain open at close. Every statement factory goes
 * through checkOpen, which sets the dirty trace. Commit, rollback and switching auto-commit on
 * clear it, while read-only calls put back whatever trace was there before. Each instance
 * registers with ConnectionLeakTracker on creation and deregisters on close.
 */
package com.dorbevel;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class DebugConnection extends ConnectionWrapper{
  /**
   * Next id to hand out; ids start at 1 and grow by one per instance across the whole JVM.
   */
  private static int connectionCount = 1;

  protected java.lang.Throwable creationTrace;
  protected boolean closed;
  protected java.lang.Throwable dirtyTrace;
  protected java.lang.Throwable closeTrace;
  /**
   * Field initializers run before the constructor body, so the id is already set when the
   * creationTrace message is built.
   */
  protected int connectionId = nextConnectionId ();

  /**
   * Synchronized on the class so two connections created at once never receive the same id.
   */
  private static synchronized int nextConnectionId (){
    return connectionCount++;
  }

  protected boolean autoCommit;

  /**
   * Once true, checkOpen throws InternalError on every later use of the connection.
   */
  protected boolean misused;

  /**
   * Statements still listed as open when close runs; close prints the creation trace of the first
   * one only.
   */
  List openStatements = new ArrayList ();

  public DebugConnection (Connection connection,boolean autoCommit){
    super (connection);
    creationTrace = new Exception ("Creation "+connectionId);
    this.autoCommit = autoCommit;
    ConnectionLeakTracker.start2 ();

    ConnectionLeakTracker.trackConnection (this);
    ConnectionLeakTracker.out.println ("new DebugConnection("+connectionId+")");
  }


  public boolean getAutoCommit () throws java.sql.SQLException{
    // Any change made to dirtyTrace during the delegated call is undone, so reading the flag never
    // marks the connection dirty.
    java.lang.Throwable oldDirtyTrace = dirtyTrace;
    try{
      return super.getAutoCommit ();
    } finally {
      dirtyTrace = oldDirtyTrace;
    }
  }


  public void setAutoCommit (boolean autoCommit)
        throws java.sql.SQLException{
    this.autoCommit = autoCommit;
    java.lang.Throwable oldDirtyTrace = dirtyTrace;

    // The loud notice is printed only when auto-commit is turned off on a delegate other than the
    // three pooled or proxy types.
    if (!autoCommit){
      if (!(delegate instanceof XaPooledConnection) 
            && !(delegate instanceof PooledConnectionHandle2)
            && !(delegate instanceof ConnectionProxy)){

        ConnectionLeakTracker.out.println (">>>>>>>>>>>>>>>>>>>> ENABLED: "+autoCommit+" for "+this+" <<<<<<<<<<<<<<<<");
      }
    }

    try{
      super.setAutoCommit (autoCommit);
      // Turning auto-commit on ends the transaction, so the trace is dropped only after the
      // delegate accepted the change; if the delegate throws, the old trace is put back.
      if (autoCommit){
        oldDirtyTrace = null;
      }
    } finally {
      dirtyTrace = oldDirtyTrace;
    }
  }

  public boolean isClosed () throws java.sql.SQLException{
    java.lang.Throwable oldDirtyTrace = dirtyTrace;
    try{
      // checkOpen runs only while open and may print or mark the connection dirty, but the finally
      // restores the previous trace.
      if (!closed){
        checkOpen ();
      }
      return delegate.isClosed ();
    } finally {
      dirtyTrace = oldDirtyTrace;
    }
  }

  public void commit () throws java.sql.SQLException{
    try{
      super.commit ();
    } finally {
      // Cleared in finally, so even a failed commit no longer counts as dirty.
      dirtyTrace = null;
    }
  }

  public void rollback () throws java.sql.SQLException{
    try{
      super.rollback ();
    } finally {
      dirtyTrace = null;
    }
  }

  /**
   * Deregisters first and reports a dirty state before clearing it; the delegate is closed before
   * open statements are checked, and that check only prints.
   */
  public synchronized void close () throws java.sql.SQLException{
    ConnectionLeakTracker.untrackConnection(this);
    if (dirtyTrace != null){
      System.err.println ("*** CONNECTION WAS DIRTY WHEN CLOSED, GOT DIRTY AT: ***");
      dirtyTrace.printStackTrace (System.err);
      System.err.println ("*** AND WAS CLOSED AT: ***");
      new Exception ().printStackTrace (System.err);
    }

    closeTrace = new Exception ();
    dirtyTrace = null;
    closed = true;
    delegate.close ();
    if (!openStatements.isEmpty ()){
      System.err.println ("*** CLOSING CONNECTION WITH "+openStatements.size ()+" OPEN STATEMENTS AT: ***");
      new Exception ().printStackTrace (System.err);
      ConnectionLeakTracker.out.println ("STATEMENT CREATED AT: ");
      Statement statement = (Statement)openStatements.get (0);
      if (statement instanceof DebugStatement){
        ((DebugStatement)statement).creationTrace.printStackTrace (System.err);
      } else {
        ((DebugPreparedStatement)statement).creationTrace.printStackTrace (System.err);
      }

      ConnectionLeakTracker.out.println ("CONNECTION CREATED AT:");
      creationTrace.printStackTrace (System.err);

    }
    ConnectionLeakTracker.out.println("closing DebugConnection("+connectionId+")");
  }

  public java.sql.PreparedStatement prepareStatement (String sql)
        throws java.sql.SQLException{
    checkOpen ();
    return new DebugPreparedStatement (this,delegate.prepareStatement (sql));
  }

  public java.sql.PreparedStatement prepareStatement (String sql,int rsType,int rsConcurrency)
        throws java.sql.SQLException{
    checkOpen ();
    return new DebugPreparedStatement (this,delegate.prepareStatement (sql,rsType,rsConcurrency));
  }


  public Statement createStatement (int rsType,int rsConcurrency)
        throws java.sql.SQLException{
    checkOpen ();
    return new DebugStatement (this,delegate.createStatement (rsType,rsConcurrency));
  }

  public Statement createStatement ()
        throws java.sql.SQLException{
    checkOpen ();
    return new DebugStatement (this,delegate.createStatement ());
  }


  protected void checkOpen () throws java.sql.SQLException{
    if (misused){
      new Exception ("Misuse of "+this).printStackTrace (System.err);
      throw new InternalError ("Misuse");
    }

    // A closed connection is reported but not blocked; the call still goes on to the delegate.
    if (closed){
      System.err.println ("*** CONNECTION WAS CLOSED AND THEN USAGE WAS ATTEMPTED, CLOSED FIRST AT: ***");
      closeTrace.printStackTrace (System.err);
      System.err.println ("*** AND THEN USED AT: ***");
      new Exception ().printStackTrace (System.err);
    }
    // Only the first use while auto-commit is off is recorded, so the trace shows where the
    // transaction began; for example setAutoCommit(false) followed by two createStatement calls
    // keeps the trace of the first call.
    if (dirtyTrace == null && !autoCommit){
      dirtyTrace = new Exception ("Dirty: "+connectionId+", TX: "+ContextHolder.getCurrent ().containerContext);
    }
  }


  public java.lang.String toString (){
    return "[Connection "+connectionId+": "+delegate+"]";
  }

}
