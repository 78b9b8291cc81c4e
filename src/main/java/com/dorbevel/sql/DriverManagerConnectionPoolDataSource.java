/*
 * Adapts a plain javax.sql.DataSource into a ConnectionPoolDataSource: each getPooledConnection
 * call opens a fresh physical connection from the wrapped source and wraps it in a
 * PooledConnectionImpl. Log writer and login timeout calls are forwarded to the wrapped source
 * when one is set; with none, setters do nothing and getters report null and -1. The source comes
 * from the constructor and can be replaced later through setDataSource.
 */
package com.dorbevel.sql;

import com.dorbevel.PooledConnectionImpl;

import java.io.PrintWriter;
import java.sql.SQLException;

import javax.sql.PooledConnection;

public class DriverManagerConnectionPoolDataSource implements javax.sql.ConnectionPoolDataSource, java.io.Serializable
{
  private javax.sql.DataSource source;

//-- Begin implementation of javax.sql.ConnectionPoolDataSource

  public PooledConnection getPooledConnection() throws SQLException
  {
    return new PooledConnectionImpl(source.getConnection());
  }

  public PooledConnection getPooledConnection(String user, String password) throws SQLException
  {
    return new PooledConnectionImpl(source.getConnection(user, password));
  }

  public void setLogWriter(PrintWriter out) throws SQLException
  {
    if (source != null)
      source.setLogWriter(out);
  }

  public PrintWriter getLogWriter() throws SQLException
  {
    if (source != null)
      return source.getLogWriter();
    else
      return null;
  }

  public void setLoginTimeout(int seconds) throws SQLException
  {
    if (source != null)
      source.setLoginTimeout(seconds);
  }

  public int getLoginTimeout() throws SQLException
  {
    if (source != null)
      return source.getLoginTimeout();
    else
      return -1;
  }
  
//-- End

  public String toString()
  {
    // Appends the wrapped source's own string after "Pooled ", giving "Pooled null" while no
    // source is set.
    return new StringBuffer("Pooled ").append(source).toString();
  }
  
  public void setDataSource( javax.sql.DataSource source )
  {
    this.source = source;
  }
  
  public DriverManagerConnectionPoolDataSource(javax.sql.DataSource source)
  {
    this.source = source;
  }

    // JDBC 4 methods: the old spec has none of these, and this class does not support them

    public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException
    {
        throw new java.sql.SQLFeatureNotSupportedException("getParentLogger");
    }
}
