/*
 * Acts as a handle on a shared DriverManagerXAConnection and counts as open only while its
 * generation equals the managed connection's currentGeneration. checkOpen opens the physical JDBC
 * connection lazily, in the handle's commit mode, and shares it through the managed connection's
 * activeConnection. close, or finalize on a leaked handle, normally sets currentGeneration to -1,
 * which closes every handle of that generation at once.
 */
package com.dorbevel;

import java.sql.Connection;
import java.sql.SQLException;

public class LogicalConnection extends ConnectionWrapper2 {
  /**
   * When true, each handle keeps a creation trace for the leak report in finalize.
   */
  public static final boolean debugEnabled = SystemProperties.getBooleanProperty("jdbc.connection.debug", false);

  private DriverManagerXAConnection managedConnection;
  protected int generation;
  protected Connection physicalConnection;
  protected Throwable creationTrace;
  protected boolean autoCommit = true;

  public void commit()
  throws SQLException
  {
    checkOpen();
    
    // Commits only a connection this handle opened; if checkOpen reused another handle's active
    // connection, nothing is committed here.
    if (this.physicalConnection != null) {
      this.physicalConnection.commit();
    }
  }
  
  public boolean isClosed()
  {
    if(this.generation == managedConnection.currentGeneration) return false;
    return true;
  }

  public void close() throws SQLException {
    if(managedConnection.currentGeneration != generation) return;

    try {
      managedConnection.notifyHandleClosed();
    } finally {
      // Runs even if the notification throws, and leaves currentGeneration alone if the
      // notification has already moved it.
      if(managedConnection.currentGeneration == generation) managedConnection.currentGeneration = -1;
    }
  }

  public String toString() {
    return "[" + managedConnection.toString() + " - " + generation + "]";
  }

  public LogicalConnection(DriverManagerXAConnection managedConnection, int generation) {
    super((Connection)null);

    this.managedConnection = managedConnection;
    this.generation = generation;

    if(debugEnabled)
      creationTrace = new Throwable("LogicalDriverManagerXAConnection created");
  }

  public void handleException(SQLException ex) throws SQLException {
    // A stale handle skips the report and only rethrows.
    if(generation == managedConnection.currentGeneration)
      managedConnection.reportError(ex);

    throw ex;
  }
  
  public void setAutoCommit(boolean ac)
  throws SQLException
  {
    // Switching auto-commit on closes a physical connection this handle opened and clears it from
    // the managed connection, so the next checkOpen opens an auto-commit one; switching it off
    // only records the mode.
    if (ac != this.autoCommit) {
      if ((this.physicalConnection != null) && (ac)) {
        try {
          this.physicalConnection.close();
        }finally {
          if (this.managedConnection.activeConnection == this.physicalConnection) {
            this.managedConnection.activeConnection = null;
          }
          this.physicalConnection = null;
        }
      }
    }
    this.autoCommit = ac;
  }
  
  public boolean getAutoCommit() {
    return this.autoCommit;
  }
  
  protected void finalize() {
    if(generation == managedConnection.currentGeneration) {
      System.err.println("LogicalDriverManagerXAConnection not closed, check your code!");
      if(creationTrace == null) {
        System.err.println("(Use -Djdbc.connection.debug=true to find out where the leaked connection was created)");
      } else {
        System.err.println("Created at: ");
        creationTrace.printStackTrace();
      }
      try {
        close();
      } catch (SQLException ignored) {
      }
    }
  }

  public void checkOpen()
  throws SQLException
  {
    // Example: a handle of generation 3 fails here once currentGeneration is -1 or 4.
    if (this.generation != this.managedConnection.currentGeneration) {
      throw new SQLException("Connection was closed");
    }
    
    this.connection = this.managedConnection.activeConnection;
    // An already active physical connection is reused whatever its commit mode.
    if (this.connection == null)
    {
      // lazily open the physical connection in the current commit mode
      this.managedConnection.baseConnection = (this.managedConnection.activeConnection = 
        this.physicalConnection = (this.autoCommit ? this.managedConnection.dataSource.connectAutoCommit(this.managedConnection.user, this.managedConnection.password) : this.managedConnection.dataSource.connectManualCommit(this.managedConnection.user, this.managedConnection.password)));
      this.connection = this.managedConnection.activeConnection;
    }
  }
 }
