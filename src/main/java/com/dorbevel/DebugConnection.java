/*
 * Wraps a JDBC connection to report misuse. While auto-commit is off, the first checked operation
 * records a "dirty" stack trace; commit and rollback clear it, and close prints it if it is still
 * set. Statement factories call checkOpen first. checkOpen reports use after close and aborts on a
 * connection flagged as misused. The inspection calls getAutoCommit and isClosed put dirtyTrace
 * back afterwards, so they never leave a connection marked dirty.
 */
package com.dorbevel;

import com.dorbevel.server.ThreadState;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * Wraps a Connection object and reports dirty, leaked and misused
 * connections in addition to the functionality present in the wrapped object.
 *
 */
public class DebugConnection extends DelegatingConnection
{
   /**
    * Shared by all instances and read only under the class lock in the instance initializer, so
    * ids start at 1 and no two connections get the same id.
    */
   private static int idCounter = 1;

   protected Throwable creationTrace;
   protected boolean closed;
   /**
    * Non-null only while a transaction has open work: it is set by checkOpen, cleared by commit,
    * rollback, enabling auto-commit and close.
    */
   protected Throwable dirtyTrace;
   protected Throwable closedTrace;
   protected int connectionId;
   protected boolean autoCommit;
   protected boolean misused;
   List openStatements; // the statements opened on this connection

   //-- java.sql.Connection ---------------------------------------------------

   public boolean getAutoCommit()
      throws SQLException
   {
      // Any trace set during the delegated call is thrown away in the finally block, whether the
      // call returns or throws.
      Throwable prevDirtyTrace = dirtyTrace;
      try
      {
         return super.getAutoCommit();
      }
      finally
      {
         dirtyTrace = prevDirtyTrace;
      }
   }

   public void setAutoCommit(boolean enabled)
      throws SQLException
   {
      // Stored before the delegate call, so checkOpen sees the new mode even if the delegate then
      // throws.
      this.autoCommit = enabled;

      Throwable prevDirtyTrace = dirtyTrace;

      // The banner is printed only for plain delegates; the three listed connection kinds are
      // excluded.
      if (!enabled && !(delegate instanceof XaConnection) && !(delegate instanceof CacheAwareConnection) && !(delegate instanceof ContainerManagedConnection))
         ResourceLeakMonitor.out.println(">>>>>>>>>>>>>>>>>>>> ENABLED: false for " + this + " <<<<<<<<<<<<<<<<");

      try
      {
         super.setAutoCommit(enabled);
         // switching auto-commit on commits the open transaction
         if (enabled)
            prevDirtyTrace = null;
      }
      finally
      {
         // If the delegate throws, the trace from before the call is kept, because the transaction
         // was not committed.
         dirtyTrace = prevDirtyTrace;
      }
   }

   public boolean isClosed()
      throws SQLException
   {
      Throwable prevDirtyTrace = dirtyTrace;
      try
      {
         // A closed connection skips checkOpen, so asking isClosed after close prints no "used
         // after close" report.
         if (!this.closed)
            checkOpen();
         return delegate.isClosed();
      }
      finally
      {
         dirtyTrace = prevDirtyTrace;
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
         // Cleared in finally, so even a failed commit leaves the connection counted as clean.
         dirtyTrace = null;
      }
   }

   public void rollback()
      throws SQLException
   {
      try
      {
         super.rollback();
      }
      finally
      {
         dirtyTrace = null;
      }
   }

   public synchronized void close()
      throws SQLException
   {
      // Unregistered first, so the connection leaves the monitor even if the delegate's close
      // throws.
      ResourceLeakMonitor.unregisterConnection(this);

      if (dirtyTrace != null)
      {
         System.err.println("*** CONNECTION WAS DIRTY WHEN CLOSED, GOT DIRTY AT: ***");
         dirtyTrace.printStackTrace(System.err);
         System.err.println("*** AND WAS CLOSED AT: ***");
         (new Exception()).printStackTrace(System.err);
      }
      // Kept for checkOpen, which prints it when the connection is used after closing.
      closedTrace = new Exception();
      dirtyTrace = null;
      this.closed = true;
      delegate.close();

      // Only the creation trace of the first open statement is printed, together with the
      // connection's own creation trace.
      if (!openStatements.isEmpty())
      {
         System.err.println("*** CLOSING CONNECTION WITH " + openStatements.size() + " OPEN STATEMENTS AT: ***");
         (new Exception()).printStackTrace(System.err);
         ResourceLeakMonitor.out.println("STATEMENT CREATED AT: ");
         Statement statement = (Statement) openStatements.get(0);
         
         if (statement instanceof DebugStatement)
            ((DebugStatement) statement).createdAt.printStackTrace(System.err);
         else
            ((DebugPreparedStatement) statement).createdAt.printStackTrace(System.err);
            
         ResourceLeakMonitor.out.println("CONNECTION CREATED AT:");
         this.creationTrace.printStackTrace(System.err);
      }

      ResourceLeakMonitor.out.println("closing DebugConnection(" + this.connectionId + ')');
   }

   public PreparedStatement prepareStatement(String sql)
      throws SQLException
   {
      checkOpen();
      return new DebugPreparedStatement(this, delegate.prepareStatement(sql));
   }
      
   public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
      throws SQLException
   {
      checkOpen();
      return new DebugPreparedStatement(this, delegate.prepareStatement(sql, resultSetType, resultSetConcurrency));
   }

   public Statement createStatement(int resultSetType, int resultSetConcurrency)
      throws SQLException
   {
      checkOpen();
      return new DebugStatement(this, delegate.createStatement(resultSetType, resultSetConcurrency));
   }
   
   public Statement createStatement()
      throws SQLException
   {
      checkOpen();
      return new DebugStatement(this, delegate.createStatement());
   }

   protected void checkOpen()
      throws SQLException
   {

      if (this.misused)
      {
         (new Exception("Misuse of " + this)).printStackTrace(System.err);
			// InternalError is unchecked, so it gets past callers that catch only SQLException.
			throw new InternalError("Misuse");
      }

      // Use after close is only reported; the call still goes through to the delegate.
      if (this.closed)
      {
         System.err.println("*** CONNECTION WAS CLOSED AND THEN USAGE WAS ATTEMPTED, CLOSED FIRST AT: ***");
         this.closedTrace.printStackTrace(System.err);
         System.err.println("*** AND THEN USED AT: ***");
         (new Exception()).printStackTrace(System.err);
      }

      // Only the first use after a transaction starts is recorded. For example, with auto-commit
      // off, three statements before a commit keep the trace of the first.
      if (dirtyTrace == null && !autoCommit)
      {
         dirtyTrace = new Exception("Dirty: " + this.connectionId + ", TX: " + ThreadState.getCurrentState().transaction);
      }
   }

   public String toString()
   {
      return "[Connection " + connectionId + ": " + delegate + ']';
   }

   
   {
      // Instance initializers run after super(c) returns but before the constructor body, so
      // connectionId is already set when creationTrace builds its message.
      synchronized (DebugConnection.class)
      {
         connectionId = idCounter++;
      }
      openStatements = new java.util.ArrayList();
   }

   public DebugConnection(Connection c, boolean autocommit)
   {
      super(c);
      // The stack trace is captured now and printed later when close finds statements still open.
      creationTrace = new Exception("Creation " + connectionId);
      this.autoCommit = autocommit;
      // The monitor is started before this connection is registered with it.
      ResourceLeakMonitor.ensureStarted();
      ResourceLeakMonitor.registerConnection(this);
      ResourceLeakMonitor.out.println("new DebugConnection(" + this.connectionId + ')');
   }
}
