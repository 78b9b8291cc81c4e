package com.dorbevel.sql;

import com.dorbevel.PooledConnectionImpl;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.SQLException;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.PooledConnection;

/*****************************************************************
 * A ConnectionPoolDataSource implementation which creates its
 * physical connections from a wrapped DataSource
 *****************************************************************/
public class DriverManagerConnectionPoolDataSource implements ConnectionPoolDataSource,
  Serializable
{
  /**
   * Not transient, so serializing this object also serializes the wrapped DataSource, which must
   * then be Serializable itself.
   */
  private DataSource source;

  public DriverManagerConnectionPoolDataSource(DataSource source)
  {
    this.source = source;
  }

  /**
   * @return a pooled physical connection
   */
  public PooledConnection getPooledConnection() throws SQLException
  {
    // Every call opens a new physical connection from the wrapped source; nothing is cached here.
    return new PooledConnectionImpl(source.getConnection());
  }

  public PooledConnection getPooledConnection(String p1, String p2) throws SQLException
  {
    return new PooledConnectionImpl(source.getConnection(p1, p2));
  }
  
  /***************************************************************************
   * Control the wrapped data source's log writer
   ***************************************************************************/
  public void setLogWriter(PrintWriter out) throws SQLException
  {
    if (source!=null)
      source.setLogWriter(out);
  }

  /***************************************************************************
   * Control the wrapped data source's log writer
   ***************************************************************************/
  public PrintWriter getLogWriter() throws SQLException
  {
    if (source!=null)
      return source.getLogWriter();
    else
      return null;
  }

  /***************************************************************************
   * Control the wrapped data source's login timeout interval
   ***************************************************************************/
  public void setLoginTimeout(int timeout) throws SQLException
  {
    if (source!=null)
      source.setLoginTimeout(timeout);
  }

  /***************************************************************************
   * Control the wrapped data source's login timeout interval
   ***************************************************************************/
  public int getLoginTimeout() throws SQLException
  {
    // Without a wrapped source this reports -1, and getLogWriter reports null, rather than
    // failing.
    if (source!=null)
      return source.getLoginTimeout();
    else
      return -1;
  }
  
  public String toString()
  {
    // StringBuffer appends a null source as "null", giving "Pooled null".
    return new StringBuffer().append("Pooled ").append(source).toString();
  }

  /**
   * Set the DataSource
   */
  public void setDataSource(DataSource newSource)
  {
    source = newSource;
  }
}
