/*
 * Serves as an XADataSource backed by two OrionPooledDataSource pools over the same DataSource:
 * pool is set not to autocommit, while autoCommitPool keeps its default. initPools must run before
 * getTransactionalConnection, getAutoCommitConnection or getRuntimeInfo, all of which dereference
 * pool. Log writers and pool sizing set here are forwarded to whichever pools exist.
 * getXAConnection passes this instance to each new XaConnection, and the object also serves as the
 * comparator for sharedTransactions, so Xids are matched by content rather than by identity.
 */
package com.dorbevel.sql;

import com.dorbevel.LoggerInitializer;
import com.dorbevel.XaConnection;
import com.dorbevel.server.DataSourceConfig;
import com.dorbevel.util.ExternalComparator;
import com.dorbevel.util.ExternalHashMap;
import com.dorbevel.util.Logger;

import java.io.PrintWriter;
import java.sql.SQLException;

import javax.sql.DataSource;
import javax.sql.XAConnection;
import javax.transaction.xa.Xid;

public class DriverManagerXADataSource
       implements
         javax.sql.XADataSource,
         java.io.Serializable,
         ExternalComparator,
         Runnable,
         LoggerInitializer
{
  private String name;

  private OrionPooledDataSource pool;
  // second pool for connections in autocommit mode
  private OrionPooledDataSource autoCommitPool;
  
  // Log writer
  protected transient PrintWriter logWriter;
  protected int loginTimeout;

  /**
   * Created with this object as its ExternalComparator, so two distinct Xid objects with equal
   * format id, global id bytes and branch qualifier bytes map to the same entry.
   */
  public ExternalHashMap sharedTransactions;

//-- Begin implementation of javax.sql.XADataSource

  public PrintWriter getLogWriter()
  {
    return logWriter;
  }

  /**
   * The writer goes only to pools that exist now; pools created by a later initPools call do not
   * receive it.
   */
  public void setLogWriter(PrintWriter out) throws SQLException
  {
    logWriter = out;
    if (pool != null) {
      pool.setLogWriter(out);
    }
    if (autoCommitPool != null) {
      autoCommitPool.setLogWriter(out);
    }
  }

  public int getLoginTimeout()
  {
    return loginTimeout;
  }

  /**
   * Stored only; unlike the log writer, it is not passed on to the pools.
   */
  public void setLoginTimeout(int seconds)
  {
    loginTimeout = seconds;
  }

//-- End


//-- Begin autocommit pool

  public void initPools(DataSource dataSource, DataSourceConfig config,
                        javax.naming.Context ctx, PrintWriter writer)
    throws InstantiationException
  {
    // Both pools share the DataSource and the configuration; the only difference is that the
    // transactional pool is set not to default to autocommit.
    pool = new OrionPooledDataSource(dataSource);
    pool.setDefaultAutoCommit(false);
    if (config != null) {
      pool.configure(config, ctx, writer);
    }
    autoCommitPool = new OrionPooledDataSource(dataSource);
    if (config != null) {
      autoCommitPool.configure(config, ctx, writer);
    }
  }

//-- End

  
//-- Begin implementation of javax.sql.XADataSource

  public XAConnection getXAConnection() throws java.sql.SQLException
  {
    return new XaConnection(this,true);
  }

  public XAConnection getXAConnection( String opal_temp,  String password) throws java.sql.SQLException
  {
    return new XaConnection(this,opal_temp,password,true);
  }

//-- End

  public boolean equals( Object oa, Object ob )
  {
    try
    {
      Xid xa = (Xid)oa;
      Xid xb = (Xid)ob;

      byte[] bxa = xa.getGlobalTransactionId();
      byte[] bxb = xb.getGlobalTransactionId();

      if (bxa.length != bxb.length) return false;
      for (int i = 0; i < bxa.length; i++)
      {
        if (bxa[i] != bxb[i]) return false;
      }

      bxa = xa.getBranchQualifier();
      bxb = xb.getBranchQualifier();

      if (bxa.length != bxb.length) return false;
      for (int i = 0; i < bxa.length; i++)
      {
        if (bxa[i] != bxb[i]) return false;
      }

      if (xa.getFormatId() != xb.getFormatId()) return false;

      return true;
    }
    catch (ClassCastException e)
    {
      return oa.equals(ob);
    }
  }

  /**
   * Folds every byte of the global id and then of the branch qualifier as h = h*2 + byte, with
   * bytes counted as signed, then adds the format id. For global id {1,2}, an empty qualifier and
   * format 0: h = 1, then 1*2+2 = 4, giving 4. Xids that are equal under equals therefore always
   * hash alike.
   */
  public int hashCode( Object o )
  {
    try
    {
      Xid x = (Xid)o;

      int h = 0;

      byte[] bx = x.getGlobalTransactionId();

      for (int i = 0; i < bx.length; i++)
      {
        h = h * 2 + bx[i];
      }

      bx = x.getBranchQualifier();

      for (int i = 0; i < bx.length; i++)
      {
        h = h * 2 + bx[i];
      }

      h += x.getFormatId();

      return h;
    }
    catch (ClassCastException e)
    {
      return o.hashCode();
    }
  }

  /**
   * Runs each pool's own run method in turn on the calling thread, transactional pool first.
   */
  public void run()
  {
    if (pool instanceof Runnable) {
      pool.run();
    }
    if (autoCommitPool instanceof Runnable) {
      autoCommitPool.run();
    }
  }

  public String toString()
  {
    // Shows only the transactional pool after "XA ".
    return new StringBuffer("XA ").append(pool).toString();
  }
  
  public void setTimeout(int t)
  {
    if (pool instanceof OrionPooledDataSource)
      pool.setTimeout(t);
    if (autoCommitPool instanceof OrionPooledDataSource)
      autoCommitPool.setTimeout(t);
  }
  
  public void setMaxConnections(int t)
  {
    if (pool instanceof OrionPooledDataSource)
      pool.setMaxConnections(t);
    if (autoCommitPool instanceof OrionPooledDataSource)
      autoCommitPool.setMaxConnections(t);
  }

  public void setMinConnections(int t)
  {
    if (pool instanceof OrionPooledDataSource)
      pool.setMinConnections(t);
    if (autoCommitPool instanceof OrionPooledDataSource)
      autoCommitPool.setMinConnections(t);
  }

  /**
   * Sums idle and busy counts over both pools, counting a missing autoCommitPool as zero, and
   * reports them under the name set by setDataSourceName.
   */
  public com.dorbevel.server.administration.DataSourceRuntimeInfo getRuntimeInfo()
  {
    int busy = pool.getBusyConnectionCount();
    if (autoCommitPool == null) {
      busy += 0;
    } else {
      busy += autoCommitPool.getBusyConnectionCount();
    }
    int idle = pool.getIdleConnectionCount();
    if (autoCommitPool == null) {
      idle += 0;
    } else {
      idle += autoCommitPool.getIdleConnectionCount();
    }
    return new com.dorbevel.server.administration.DataSourceRuntimeInfo(name, idle, busy, false);
  }

  public void setDataSourceName(String name)
  {
    this.name = name;
  }

  /**
   * Prefers autoCommitPool and falls back to pool; a null opal_temp selects the no-credential
   * getConnection, so password is then ignored.
   */
  public java.sql.Connection getAutoCommitConnection( String opal_temp,  String password) 
    throws java.sql.SQLException
  {
    if (opal_temp == null)
    {
      if (autoCommitPool != null)
        return autoCommitPool.getConnection();
      else
        return pool.getConnection();
    }
    else
    {
      if (autoCommitPool != null)
        return autoCommitPool.getConnection(opal_temp,password);
      else 
        return pool.getConnection(opal_temp,password);
    }
  }

  public java.sql.Connection getTransactionalConnection( String opal_temp,  String password) 
    throws java.sql.SQLException
  {
    java.sql.Connection conn = null;
    
    if (opal_temp == null)
    {
      conn = pool.getConnection();
    }
    else
    {
      conn = pool.getConnection(opal_temp,password);
    }
    // With both pools present, the transactional pool's own default is relied on; without
    // autoCommitPool, autocommit is switched off explicitly on the returned connection.
    if (autoCommitPool == null) {
      conn.setAutoCommit(false);
    }
    return conn;
  }

  public void initLogger(Logger logger) {
    if (pool != null) {
      pool.initLogger(logger);
    }
    if (autoCommitPool != null) {
      autoCommitPool.initLogger(logger);
    }
  }

  public DataSource getPool() {
    return pool;
  }

  public DataSource getAutoCommitPool() {
    return autoCommitPool;
  }
  
  /**
   * Called from the constructor, so sharedTransactions exists before any pool is set up.
   */
  private final void initSharedTransactions()
  {
    sharedTransactions = new ExternalHashMap((ExternalComparator)this);
  }
  
  public DriverManagerXADataSource()
  {
    initSharedTransactions();
  }

    // JDBC 4 methods: the old spec has none of these, and this class does not support them

    public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException
    {
        throw new java.sql.SQLFeatureNotSupportedException("getParentLogger");
    }
}
