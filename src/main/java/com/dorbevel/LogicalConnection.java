package com.dorbevel;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * This handle is valid only while connectionId equals pool.activeHandleId; once they differ it
 * counts as closed.
 */
public class LogicalConnection extends DelegatingConnection {

  final public static boolean DEBUG = SystemProperties.getBooleanProperty ("jdbc.connection.debug", false);


  private final void initAutoCommit () {
    this.autoCommit = true;
  }


  /**
   * Only a handle still active in its pool is reported and closed, so finalizing a closed one does
   * nothing.
   */
  protected void finalize () {
    /*
     * Connections that the user did not close are closed here,
     * so they are returned to the pool.
     */
    if (pool.activeHandleId == connectionId) {
      System.err.println ("LogicalDriverManagerXAConnection not closed, check your code!");
      if (creationStack == null)
		System.err.println ("(Use -Djdbc.connection.debug=true to find out where the leaked connection was created)");
      else {
		System.err.println ("Created at: ");
		creationStack.printStackTrace ();
      }
      try {
			close ();
      }
      catch (SQLException ignore) {}
    }
  }


  public void handleException (SQLException e)
    throws SQLException
  {
    // Only the active handle reports errors to the pool; the exception is rethrown either way.
    if (connectionId == pool.activeHandleId) {
      pool.markFailed (e);
    }
    throw e;
  }


  public void checkOpen () throws SQLException {
    if (connectionId != pool.activeHandleId)
      throw new SQLException ("Connection was closed");
    // The physical connection is opened lazily, auto-commit or transactional according to
    // autoCommit, and shared through the pool.
    delegate = pool.currentConnection;
    if (delegate == null) {
      pool.currentConnection = pool.baseConnection =
		(physicalConnection = (autoCommit) ?
		 pool.dataSource.getAutoCommitConnection (pool.userName, pool.password) :
		 pool.dataSource.getTransactionalConnection (pool.userName, pool.password));
      delegate = pool.currentConnection;
    }
  }


  public void setAutoCommit (boolean autoCommit) throws SQLException {
 
    // Changing the auto-commit mode closes a held physical connection so the next checkOpen opens
    // one in the requested mode.
    if( (autoCommit != this.autoCommit)
    	&& (physicalConnection != null) ) {
          try {
              physicalConnection.close();
          }
          finally {
              if (pool.currentConnection == physicalConnection)
                  pool.currentConnection = null;
              if (pool.baseConnection == physicalConnection)
                  pool.baseConnection = null;
              physicalConnection = null;
          }
    }
    this.autoCommit = autoCommit;
  }


  public boolean getAutoCommit () {
    return autoCommit;
  }


  public void commit() throws SQLException {
    checkOpen();
    // Commits only through a physical connection this handle opened.
    if (physicalConnection != null)
    	physicalConnection.commit();
  }



  public boolean isClosed() {
    return connectionId != pool.activeHandleId;
  }


  public void close () throws SQLException {
    if (pool.activeHandleId != connectionId)
      return;
    try {
      pool.releaseHandle ();
    }
    finally {
      // Cleared in finally so the handle counts as closed even if releaseHandle throws, unless
      // the pool has already moved to another id.
      if (pool.activeHandleId == connectionId)
      	pool.activeHandleId = -1;
    }
  }


  public String toString() {
    return "[" + pool.toString () + " - " + connectionId + "]";
  }


  public LogicalConnection (XaConnection pool, int connectionId) {
    super (null);
    initAutoCommit ();
    this.pool   		  = pool;
    this.connectionId = connectionId;
    if (DEBUG)
		creationStack = new Throwable ("LogicalDriverManagerXAConnection created");
  }
  
  protected Connection physicalConnection;
  protected boolean autoCommit;
  private XaConnection pool;
  protected int connectionId;
  protected Throwable creationStack;
}
