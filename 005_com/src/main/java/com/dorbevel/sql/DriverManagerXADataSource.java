package com.dorbevel.sql;

import com.dorbevel.Equivalence;
import com.dorbevel.XaPooledConnection;
import com.dorbevel.util.ExternalHashMap;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.sql.XADataSource;
import javax.transaction.xa.Xid;

/*****************************************************************
 * An XADataSource implementation backed by Orion connection pools
 *****************************************************************/
public class DriverManagerXADataSource
implements XADataSource, Serializable, Equivalence, Runnable
{
  private String name;

  private OrionPooledDataSource pool;
  private OrionPooledDataSource autoCommitPool;

  /**
   * Client logging
   */
  protected transient PrintWriter logWriter;

  /**
   * Maximum allowed DB login delay
   */
  protected int loginTimeout;

  /**
   * Shared transactions, keyed by Xid content
   */
  public ExternalHashMap sharedTransactions=new ExternalHashMap(this);


  /***************************************************************************
   * Get log writer
   ***************************************************************************/
  public PrintWriter getLogWriter()
  {
    return logWriter;
  }

  /***************************************************************************
   * Set log writer
   ***************************************************************************/
  public void setLogWriter(PrintWriter out) throws SQLException
  {
    logWriter=out;

    if (pool!=null)
      pool.setLogWriter(out);

    if (autoCommitPool!=null)
      autoCommitPool.setLogWriter(out);
  }

  /***************************************************************************
   * Get login timeout
   ***************************************************************************/
  public int getLoginTimeout()
  {
    return loginTimeout;
  }

  /***************************************************************************
   * Set login timeout
   ***************************************************************************/
  public void setLoginTimeout(int seconds)
  {
    loginTimeout=seconds;
  }

  /**
   * Retrieve connection
   */
  public XAConnection getXAConnection() throws SQLException
  {
    return (XAConnection) new XaPooledConnection(this, true);
  }

  /***************************************************************************
   * Get pooled connection with user/pws
   ***************************************************************************/
  public XAConnection getXAConnection(String user, String password)
  throws SQLException
  {
    XAConnection conn = (XAConnection) new XaPooledConnection(this, user, password, true);

    return conn;
  }

  /**
   * Is xid the same as id?
   */
  public boolean same(Object id, Object xid)
  {
    try
    {
      Xid ida = (Xid) id;
      Xid xida = (Xid) xid;

      byte[] gida=ida.getGlobalTransactionId();
      byte[] gxida=xida.getGlobalTransactionId();
      if (gida.length!=gxida.length)
        return false;

      for (int ndx=0; ndx<gida.length; ndx++)
      {
        if (gida[ndx]!=gxida[ndx])
          return false;
      }

      byte[] bida=ida.getBranchQualifier();
      byte[] bxida=xida.getBranchQualifier();
      if (bida.length!=bxida.length)
        return false;

      for (int ndx=0; ndx<bida.length; ndx++)
      {
        if (bida[ndx]!=bxida[ndx])
          return false;
      }

      // Two Xids match only when global transaction id, branch qualifier and format id are all
      // equal by content. Separate Xid objects for the same branch are therefore one key.
      if (ida.getFormatId()!=xida.getFormatId())
          return false;

      // They're the same
      return true;
    }
    catch (ClassCastException e)
    {
      // Not an xid
      return id.equals(xid);
    }
  }

  /**
   * Hash xid
   */
  public int hashOf(Object id)
  {
    try
    {
      Xid ida = (Xid) id;

      int hash=0;

      byte[] gida=ida.getGlobalTransactionId();
      // Each byte is signed and doubles everything added before it, so only the last 32 bytes of
      // global id plus branch qualifier affect the result. Example: global id {1, 2}, branch {3}
      // and format 5 give ((1*2+2)*2+3)+5 = 16.
      for (int ndx=0; ndx<gida.length; ndx++)
        hash=hash*2+gida[ndx];

      byte[] bida=ida.getBranchQualifier();
      for (int ndx=0; ndx<bida.length; ndx++)
        hash=hash*2+bida[ndx];

      // Xids that same() treats as equal always hash alike here, as both use only these three
      // parts.
      hash+=ida.getFormatId();

      return hash;
    }
    catch (ClassCastException e)
    {
      // Not an xid
      return id.hashCode();
    }
  }


  /**
   * Run the maintenance of both pools
   */
  public void run()
  {
    // Both fields are declared OrionPooledDataSource, which is Runnable, so these checks only skip
    // a null pool.
    if (pool instanceof Runnable)
      ((Runnable)pool).run();

    if (autoCommitPool instanceof Runnable)
      ((Runnable)autoCommitPool).run();
  }

  public String toString()
  {
    return new StringBuffer("XA ").append(pool).toString();
  }

  public void setDataSourceName(String name)
  {
    this.name=name;
  }

  /**
   * Get a connection with the given username/password credentials straight
   * from the auto-commit pool if there is one, otherwise from the main pool.
   */
  public Connection getConnectionFromPool(String user, String password)
  throws SQLException
  {
    Connection connection=null;
    // A null user takes the pool's own configured credentials, and the password is then ignored.
    if (user==null)
    {
      if (autoCommitPool!=null)
        connection=autoCommitPool.getConnection();
      else
        connection=pool.getConnection();
    }
    else
    {
      if (autoCommitPool!=null)
        connection=autoCommitPool.getConnection(user, password);
      else
        connection=pool.getConnection(user, password);
    }

    return connection;
  }

  /**
   * Get a connection with the given username/password credentials from the
   * main pool. Auto-commit is turned off when there is no separate
   * auto-commit pool.
   */
  public Connection getManagedConnection(String user, String password)
  throws SQLException
  {
    Connection connection=null;
    if (user==null)
      connection=pool.getConnection();
    else
      connection=pool.getConnection(user, password);

    // Setup for transactional use
    if (autoCommitPool==null)
      connection.setAutoCommit(false);

    return connection;
  }
}
