package com.dorbevel;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 *
 * DelegatingConnection provides a proxy JDBC Connection instance
 *
 */

public class DelegatingConnection
implements Connection
{
  ////////////////////////////////////////////////////////////////////////
  //
  // Instance Variables
  //
  ////////////////////////////////////////////////////////////////////////

  protected Connection delegate;

  ////////////////////////////////////////////////////////////////////////
  //
  // Connection Implementation
  //
  ////////////////////////////////////////////////////////////////////////

  public int getHoldability() throws SQLException
  {
    // Each delegated call has the same shape: checkOpen, forward to the real connection, and on
    // SQLException call handleException before rethrowing. A null delegate means this proxy is
    // closed.
    try   {   checkOpen(); return delegate.getHoldability();    }    catch (SQLException sx)   {    handleException(sx); throw sx;   }
  }

  public boolean isReadOnly() throws SQLException
  {
    try   {   checkOpen(); return delegate.isReadOnly();    }    catch (SQLException sx)   {    handleException(sx); throw sx;   }
  }

  public String nativeSQL(String str) throws SQLException
  {
    try   {   checkOpen(); return delegate.nativeSQL(str);    }    catch (SQLException sx)   {    handleException(sx); throw sx;   }
  }

  public void releaseSavepoint(Savepoint paramSavepoint)
    throws SQLException
  {
    try   {    checkOpen(); delegate.releaseSavepoint(paramSavepoint);    }    catch (SQLException sx)   {    handleException(sx); throw sx;   }
  }

  public void rollback(Savepoint paramSavepoint)
    throws SQLException
  {
    try   {    checkOpen(); delegate.rollback(paramSavepoint);    }    catch (SQLException sx)   {    handleException(sx); throw sx;   }
  }

  public Savepoint setSavepoint(String paramString)
    throws SQLException
  {
    try   {   checkOpen(); return delegate.setSavepoint(paramString);    }    catch (SQLException sx)   {    handleException(sx); throw sx;   }
  }

  public Savepoint setSavepoint()
    throws SQLException
  {
    try   {   checkOpen(); return delegate.setSavepoint();    }    catch (SQLException sx)   {    handleException(sx); throw sx;   }
  }

  public void setHoldability(int paramInt) throws SQLException
  {
    try   {    checkOpen(); delegate.setHoldability(paramInt);    }    catch (SQLException sx)   {    handleException(sx); throw sx;   }
  }

  public PreparedStatement prepareStatement(String paramString, int paramInt)
    throws SQLException
  {
    try   {   checkOpen(); return new PreparedStatementWrapper(this, delegate.prepareStatement(paramString, paramInt));    }    catch (SQLException sx)   {    handleException(sx); throw sx;   }
  }

  public PreparedStatement prepareStatement(String paramString, String[] paramArrayOfString)
    throws SQLException
  {
    try   {   checkOpen(); return new PreparedStatementWrapper(this, delegate.prepareStatement(paramString, paramArrayOfString));    }    catch (SQLException sx)   {    handleException(sx); throw sx;   }
  }

  public void setReadOnly(boolean paramBoolean) throws SQLException
  {
    try   {    checkOpen(); delegate.setReadOnly(paramBoolean);    }    catch (SQLException sx)   {    handleException(sx); throw sx;   }
  }

  public void setCatalog(String paramString) throws SQLException
  {
    try   {    checkOpen(); delegate.setCatalog(paramString);    }    catch (SQLException sx)   {    handleException(sx); throw sx;   }
  }

  public CallableStatement prepareCall(String paramString)
    throws SQLException
  {
    // Callable statements are handed out wrapped, together with this proxy.
    try   {   checkOpen(); return new CallableStatementWrapper(this, delegate.prepareCall(paramString));    }    catch (SQLException sx)   {    handleException(sx); throw sx;   }
  }

  public CallableStatement prepareCall(String paramString, int paramInt1, int paramInt2, int paramInt3)
    throws SQLException
  {
    try   {   checkOpen(); return new CallableStatementWrapper(this, delegate.prepareCall(paramString,paramInt1,paramInt2,paramInt3));    }    catch (SQLException sx)   {    handleException(sx); throw sx;   }
  }

  public CallableStatement prepareCall(String paramString, int paramInt1, int paramInt2)
    throws SQLException
  {
    try   {   checkOpen(); return new CallableStatementWrapper(this, delegate.prepareCall(paramString,paramInt1,paramInt2));    }    catch (SQLException sx)   {    handleException(sx); throw sx;   }
  }

  public Statement createStatement()
    throws SQLException
  {
    // Plain statements are returned wrapped in ConnectionStatement with this proxy, not the
    // driver's statement.
    try   {   checkOpen(); return new ConnectionStatement(this, delegate.createStatement());    }    catch (SQLException sx)   {    handleException(sx); throw sx;   }
  }

  public Statement createStatement(int paramInt1, int paramInt2, int paramInt3)
    throws SQLException
  {
    try   {   checkOpen(); return new ConnectionStatement(this, delegate.createStatement(paramInt1,paramInt2,paramInt3));    }    catch (SQLException sx)   {    handleException(sx); throw sx;   }
  }

  public Statement createStatement(int paramInt1, int paramInt2)
    throws SQLException
  {
    try   {   checkOpen(); return new ConnectionStatement(this, delegate.createStatement(paramInt1,paramInt2));    }    catch (SQLException sx)   {    handleException(sx); throw sx;   }
  }

  public PreparedStatement prepareStatement(String paramString, int paramInt1, int paramInt2, int paramInt3)
    throws SQLException
  {
    // These prepareStatement variants return a PreparedStatementWrapper bound to this proxy.
    try   {   checkOpen(); return new PreparedStatementWrapper(this, delegate.prepareStatement(paramString,paramInt1,paramInt2,paramInt3));    }    catch (SQLException sx)   {    handleException(sx); throw sx;   }
  }

  public PreparedStatement prepareStatement(String paramString, int paramInt1, int paramInt2) throws SQLException
  {
    try   {   checkOpen(); return new PreparedStatementWrapper(this, delegate.prepareStatement(paramString, paramInt1, paramInt2));    }    catch (SQLException sx)   {    handleException(sx); throw sx;   }
  }

  public PreparedStatement prepareStatement(String paramString, int[] paramArrayOfInt) throws SQLException
  {
    try   {   checkOpen(); return new PreparedStatementWrapper(this, delegate.prepareStatement(paramString, paramArrayOfInt));    }    catch (SQLException sx)   {    handleException(sx); throw sx;   }
  }

  public PreparedStatement prepareStatement(String paramString) throws SQLException
  {
    try   {   checkOpen(); return new PreparedStatementWrapper(this, delegate.prepareStatement(paramString));    }    catch (SQLException sx)   {    handleException(sx); throw sx;   }
  }

  public void rollback() throws SQLException
  {
    try   {    checkOpen(); delegate.rollback();    }    catch (SQLException sx)   {    handleException(sx); throw sx;   }
  }

  public void clearWarnings() throws SQLException
  {
    try   {    checkOpen(); delegate.clearWarnings();    }    catch (SQLException sx)   {    handleException(sx); throw sx;   }
  }

  public void commit() throws SQLException
  {
    try   {    checkOpen(); delegate.commit();    }    catch (SQLException sx)   {    handleException(sx); throw sx;   }
  }

  public SQLWarning getWarnings() throws SQLException
  {
    try   {   checkOpen(); return delegate.getWarnings();    }    catch (SQLException sx)   {    handleException(sx); throw sx;   }
  }

  public String getCatalog() throws SQLException
  {
    try   {   checkOpen(); return delegate.getCatalog();    }    catch (SQLException sx)   {    handleException(sx); throw sx;   }
  }

  public void setTypeMap(Map map) throws SQLException
  {
    try   {    checkOpen(); delegate.setTypeMap(map);    }    catch (SQLException sx)   {    handleException(sx); throw sx;   }
  }

  public Map getTypeMap() throws SQLException
  {
    try   {   checkOpen(); return delegate.getTypeMap();    }    catch (SQLException sx)   {    handleException(sx); throw sx;   }
  }

  public void setTransactionIsolation(int i) throws SQLException
  {
    try   {    checkOpen(); delegate.setTransactionIsolation(i);    }    catch (SQLException sx)   {    handleException(sx); throw sx;   }
  }

  public boolean getAutoCommit() throws SQLException
  {
    try   {   checkOpen(); return delegate.getAutoCommit();    }    catch (SQLException sx)   {    handleException(sx); throw sx;   }
  }

  public int getTransactionIsolation() throws SQLException
  {
    try   {   checkOpen(); return delegate.getTransactionIsolation();    }    catch (SQLException sx)   {    handleException(sx); throw sx;   }
  }

  public DatabaseMetaData getMetaData() throws SQLException
  {
    // Metadata is returned as the driver supplies it, without a wrapper.
    try   {   checkOpen(); return delegate.getMetaData();    }    catch (SQLException sx)   {    handleException(sx); throw sx;   }
  }

  public void setAutoCommit(boolean b)  throws SQLException
  {
    try   {    checkOpen(); delegate.setAutoCommit(b);    }    catch (SQLException sx)   {    handleException(sx); throw sx;   }
  }

  public void close() throws SQLException
  {
    // A null delegate makes close a quiet no-op instead of a checkOpen failure. This method does
    // not clear delegate, so a second close is forwarded again.
    try   {    if (delegate != null) { checkOpen(); delegate.close(); }    }    catch (SQLException sx)   {    handleException(sx); throw sx;   }
  }

  public boolean isClosed() throws SQLException
  {
    // Reports closed for a null delegate without asking the driver. Otherwise the driver's own
    // answer is returned.
    try   {   if (delegate == null) return true; checkOpen(); return delegate.isClosed();    }    catch (SQLException sx)   {    handleException(sx); throw sx;   }
  }

  ////////////////////////////////////////////////////////////////////////
  //
  // helpers to deal with closed state
  //
  ////////////////////////////////////////////////////////////////////////

  protected void checkOpen() throws SQLException
  {
    // The message includes this proxy's toString, so a failure names the proxy that was used.
    if (delegate == null)
      throw new SQLException("Connection was closed ("+this+')');
  }

  protected void handleException(SQLException sx)
    throws SQLException
  {
    // The base version only rethrows. A subclass may override it to react to driver errors. The
    // throw after each handleException call keeps the exception propagating even when an override
    // returns normally.
    throw sx;
  }

  ////////////////////////////////////////////////////////////////////////
  //
  // Constructors
  //
  ////////////////////////////////////////////////////////////////////////

  public DelegatingConnection(Connection realCon)
  {
    // The proxy is open exactly while delegate is non-null.
    delegate = realCon;
  }

  //
  // Resource and Metadata control fns...
  //

  public void setNetworkTimeout(Executor executor, int parm1 )
    throws SQLException
  {
    // The JDBC 4 methods below follow the same check, forward and handle pattern, written out
    // longhand.
    try
    {
      checkOpen();
      delegate.setNetworkTimeout(executor, parm1);
    }
    catch ( SQLException e )
    {
      handleException( e );
      throw e;
    }
  }

  public int getNetworkTimeout()
    throws SQLException
  {
    try
    {
      checkOpen();
      return( delegate.getNetworkTimeout() );
    }
    catch ( SQLException e )
    {
      handleException( e );
      throw e;
    }
  }

  public void abort( Executor executor )
    throws SQLException
  {
    try
    {
      checkOpen();
      // checkOpen runs first, so aborting a proxy whose delegate is null throws instead of being
      // ignored.
      delegate.abort( executor );
    }
    catch ( SQLException e )
    {
      handleException( e );
      throw e;
    }
  }

  public String getSchema()
    throws SQLException
  {
    try
    {
      checkOpen();
      return( delegate.getSchema() );
    }
    catch ( SQLException e )
    {
      handleException( e );
      throw e;
    }
  }

  public void setSchema( String parm1 )
    throws SQLException
  {
    try
    {
      checkOpen();
      delegate.setSchema( parm1 );
    }
    catch ( SQLException e )
    {
      handleException( e );
      throw e;
    }
  }

  public Array createArrayOf( String parm1, Object[] parm2 )
    throws SQLException
  {
    try
    {
      checkOpen();
      return( delegate.createArrayOf( parm1, parm2 ) );
    }
    catch ( SQLException e )
    {
      handleException( e );
      throw e;
    }
  }

  public Blob createBlob()
    throws SQLException
  {
    try
    {
      checkOpen();
      return( delegate.createBlob() );
    }
    catch ( SQLException e )
    {
      handleException( e );
      throw e;
    }
  }

  public Clob createClob()
    throws SQLException
  {
    try
    {
      checkOpen();
      return( delegate.createClob() );
    }
    catch ( SQLException e )
    {
      handleException( e );
      throw e;
    }
  }

  public NClob createNClob()
    throws SQLException
  {
    try
    {
      checkOpen();
      return( delegate.createNClob() );
    }
    catch ( SQLException e )
    {
      handleException( e );
      throw e;
    }
  }

  public SQLXML createSQLXML()
    throws SQLException
  {
    try
    {
      checkOpen();
      return( delegate.createSQLXML() );
    }
    catch ( SQLException e )
    {
      handleException( e );
      throw e;
    }
  }

  public Struct createStruct( String parm1, Object[] parm2 )
    throws SQLException
  {
    try
    {
      checkOpen();
      return( delegate.createStruct( parm1, parm2 ) );
    }
    catch ( SQLException e )
    {
      handleException( e );
      throw e;
    }
  }

  public boolean isValid( int parm1 )
    throws SQLException
  {
    try
    {
      checkOpen();
      // On a proxy with a null delegate this throws from checkOpen instead of returning false.
      return( delegate.isValid( parm1 ) );
    }
    catch ( SQLException e )
    {
      handleException( e );
      throw e;
    }
  }

  public boolean isWrapperFor( Class<?> parm1 )
    throws SQLException
  {
    try
    {
      checkOpen();
      // The question goes to the real connection, so the answer concerns the driver's classes, not
      // this proxy.
      return( delegate.isWrapperFor( parm1 ) );
    }
    catch ( SQLException e )
    {
      handleException( e );
      throw e;
    }
  }

  public <T> T unwrap( Class<T> parm1 )
    throws SQLException
  {
    try
    {
      checkOpen();
      // Returns the driver's object, never this proxy.
      return( delegate.unwrap( parm1 ) );
    }
    catch ( SQLException e )
    {
      handleException( e );
      throw e;
    }
  }

  public void setClientInfo( Properties parm1 )
    throws SQLClientInfoException
  {
    delegate.setClientInfo( parm1 );
  }

  public void setClientInfo( String parm1, String parm2 )
    throws SQLClientInfoException
  {
    delegate.setClientInfo( parm1, parm2 );
  }

  public String getClientInfo( String parm1 )
    throws SQLException
  {
    try
    {
      checkOpen();
      return( delegate.getClientInfo( parm1 ) );
    }
    catch ( SQLException e )
    {
      handleException( e );
      throw e;
    }
  }

  public Properties getClientInfo()
    throws SQLException
  {
    try
    {
      checkOpen();
      return( delegate.getClientInfo() );
    }
    catch ( SQLException e )
    {
      handleException( e );
      throw e;
    }
  }

}
