/*
 * Pooled data source for container-managed use: getConnection returns a ContainerManagedConnection
 * built on this object and the credentials, while getPooledConnection supplies XAConnections from
 * the configured XADataSource. A second pool, nonTXSource, can be created with initNonTXSource;
 * timeout, maximum size, timed-out cleanup and the connection counts then cover it along with this
 * pool. Both getConnection methods throw SecurityException when the J2EE constraint mode is on and
 * the current thread's user is the constraint user, unless the "disable.j2eeconstraint.check"
 * setting is true.
 */
package com.dorbevel.sql;

import com.dorbevel.ContainerManagedConnection;
import com.dorbevel.DebugConnection;
import com.dorbevel.SystemProperties;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.DataSourceConfig;
import com.dorbevel.server.ThreadState;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;
import javax.sql.XADataSource;

public class OrionCMTDataSource extends OrionPooledDataSource implements java.io.Serializable
{
  private XADataSource source;
  
  /**
   * Shared by reference with each sub-pool made by createSubPool.
   */
  public OrionPooledDataSource nonTXSource;

  public PooledConnection getPooledConnection() throws SQLException
  {
    if (source == null) throw new NullPointerException("XADataSource was null");

    // Without a username, the XA source's no-argument call is used and the stored password is
    // ignored.
    if (username == null) return source.getXAConnection();
    else return source.getXAConnection(username,password);
  }
  
  /**
   * Only the XA source and the nonTXSource reference are copied into the sub-pool; no other field
   * of this instance is.
   */
  protected OrionPooledDataSource createSubPool()
  {
    OrionCMTDataSource poolItem = new OrionCMTDataSource();
    poolItem.source = this.source;
    poolItem.nonTXSource = this.nonTXSource;
    return poolItem;
  }
  
  /**
   * True only when source is a DriverManagerXADataSource whose two pools are both
   * OrionPooledDataSource instances; instanceof is false for null, so an XA source whose initPools
   * has not yet run gives false.
   */
  protected boolean isAlivePollLocked()
  {
    boolean toRet = false;
    
    if ((source instanceof DriverManagerXADataSource) &&
        (((DriverManagerXADataSource)source).getPool() instanceof OrionPooledDataSource) &&
        (((DriverManagerXADataSource)source).getAutoCommitPool() instanceof OrionPooledDataSource))
    {
      toRet = true;
    }
    
    return toRet;
  }
  
  public void setXADataSource(XADataSource source)
  {
    this.source = source;
    
    // With such an XA source, an alive poll query already set is dropped; a query set after this
    // call is left in place.
    if (alivePollQuery != null)
    {
      if (isAlivePollLocked()) alivePollQuery = null;
    }
  }

  public Connection getConnection() throws java.sql.SQLException
  {
    if ((ApplicationServer.j2eeConstraintMode != 0) &&
      (ThreadState.getCurrentState().user == ApplicationServer.j2eeConstraintUser) &&
      !SystemProperties.getBooleanProperty("disable.j2eeconstraint.check",false))
      throw new SecurityException("Can not use resources from within this context, prohibited by the J2EE "+
      "specification - use -Ddisable.j2eeconstraint.check=true to ignore this error");

    if (DriverManagerDataSource.debug)
    {
      return new DebugConnection(new ContainerManagedConnection(this, username,password),true);
    }

    return new ContainerManagedConnection(this, username,password);
  }

  /**
   * The given credentials go to the ContainerManagedConnection, while getPooledConnection keeps
   * using the stored username and password.
   */
  public Connection getConnection(String username, String password) throws SQLException
  {
    if ((ApplicationServer.j2eeConstraintMode != 0) &&
      (ThreadState.getCurrentState().user == ApplicationServer.j2eeConstraintUser) &&
      !SystemProperties.getBooleanProperty("disable.j2eeconstraint.check",false))
      throw new SecurityException("Can not use resources from within this context, prohibited by the J2EE "+
      "specification - use -Ddisable.j2eeconstraint.check=true to ignore this error");

    if (DriverManagerDataSource.debug)
    {
      return new DebugConnection(new ContainerManagedConnection(this, username,password),true);
    }

    return new ContainerManagedConnection(this, username, password);
  }

  public void initNonTXSource(ConnectionPoolDataSource dataSource, DataSourceConfig config,
                              javax.naming.Context ctx, PrintWriter writer)
    throws InstantiationException
  {
    nonTXSource = new OrionPooledDataSource(dataSource);
    if (config != null) {
      nonTXSource.configure(config, ctx, writer);
    }
  }
  
  /**
   * Clears timed-out connections in the non-transactional pool first, then in this pool.
   */
  public void closeTimedOutConnections()
  {
    if (nonTXSource != null)
      nonTXSource.closeTimedOutConnections();
    
    super.closeTimedOutConnections();
  }
  
  /**
   * Writes the inherited field directly instead of calling super.setTimeout, then copies the value
   * to nonTXSource.
   */
  public void setTimeout(int t)
  {
    timeout = t;
    
    if (nonTXSource != null)
      nonTXSource.setTimeout(t);
  }
  
  public void setMaxConnections(int t)
  {
    maxConnections = t;
    
    if (nonTXSource != null)
      nonTXSource.setMaxConnections(t);
  }
  
  /**
   * Counts cover both pools: for example, 3 idle here and 2 idle in nonTXSource report 5.
   */
  public int getIdleConnectionCount()
  {
    if (nonTXSource != null)
      return nonTXSource.getIdleConnectionCount()+super.getIdleConnectionCount();
    else 
      return super.getIdleConnectionCount();
  }

  public int getBusyConnectionCount()
  {
    if (nonTXSource != null)
      return nonTXSource.getBusyConnectionCount()+super.getBusyConnectionCount();
    else 
      return super.getBusyConnectionCount();
  }

  public com.dorbevel.server.administration.DataSourceRuntimeInfo getRuntimeInfo()
  {
    return super.getRuntimeInfo();
  }
}
