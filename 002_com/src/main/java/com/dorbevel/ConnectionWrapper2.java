/*
 * Wraps a JDBC Connection so that each call first checks that the wrapper still holds a delegate
 * and then forwards the call to it. Statements, prepared statements and callable statements are
 * returned inside wrapper classes that are given this object as their owner. Each SQLException,
 * including the one checkOpen raises, passes through handleException before it leaves. Subclasses
 * can override checkOpen to define when the connection counts as closed, and handleException to
 * react to failures in one place.
 */
package com.dorbevel;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Savepoint;
import java.sql.Statement;

public class ConnectionWrapper2 implements Connection
{
  /**
   * The delegate. A null value is what checkOpen and isClosed treat as closed; nothing in this
   * class sets it to null after construction.
   */
  protected Connection connection;

  /**
   * The driver's statement is returned inside a StatementWrapper that is given this wrapper rather
   * than the raw connection.
   */
  public Statement createStatement()  throws SQLException
  {
    // checkOpen sits inside the try, so the closed-connection error also reaches handleException;
    // every delegating method below follows this pattern.
    try 
    {
        this.checkOpen();
        return new StatementWrapper(this, this.connection.createStatement());
    }
    catch (SQLException e) 
    {
        this.handleException(e);
        // handleException rethrows by default, so this throw is reached only when an override
        // returns normally. It keeps the method from finishing without a result.
        throw e;
    }
  }
    
  /**
   * Result-set type and concurrency are passed to the driver unchanged; the driver decides whether
   * they are supported.
   */
  public Statement createStatement(int resultSetType,
                                   int resultSetConcurrency)
      throws SQLException
  {
    try 
    {
        this.checkOpen();
        return new StatementWrapper(this,this.connection.createStatement(resultSetType, resultSetConcurrency));
    }
    catch (SQLException e) 
    {
        this.handleException(e);
        throw e;
    }
  }


    /**
     * Holdability joins the other settings unchanged, and the result is still wrapped in
     * StatementWrapper.
     */
    public Statement createStatement(int resultSetType,
                                     int resultSetConcurrency,
                                     int resultSetHoldability)
  throws SQLException
    {
        try 
        {
            this.checkOpen();
            return new StatementWrapper(this,
                                        this.connection.
                                        createStatement(resultSetType,
                                                        resultSetConcurrency,
                                                        resultSetHoldability));
        }
        catch (SQLException e) 
        {
            this.handleException(e);
            throw e;
        }
    }

  /**
   * Reports the driver's read-only flag; this wrapper keeps no copy of it.
   */
  public boolean isReadOnly() throws SQLException
  {
    try 
    {
        this.checkOpen();
        return this.connection.isReadOnly();
    }
    catch (SQLException e) 
    {
        this.handleException(e);
        throw e;
    }
  }

  /**
   * Callable statements are wrapped in CallableStatementWrapper, again with this wrapper as owner.
   */
  public CallableStatement prepareCall(String sql) throws SQLException
  {
    try 
    {
        this.checkOpen();
        return new CallableStatementWrapper(this, this.connection.prepareCall(sql));
    }
    catch (SQLException e) 
    {
        this.handleException(e);
        throw e;
    }
  }

  public CallableStatement prepareCall(String sql,
                                       int resultSetType,
                                       int resultSetConcurrency)
      throws SQLException
  {
    try 
    {
        this.checkOpen();
        return new CallableStatementWrapper(this, this.connection.prepareCall(sql, resultSetType, resultSetConcurrency));
    }
    catch (SQLException e) 
    {
        this.handleException(e);
        throw e;
    }
  }

    public CallableStatement prepareCall(String sql,
                                         int resultSetType,
                                         int resultSetConcurrency,
                                         int resultSetHoldability)
            throws SQLException
    {
        try 
        {
            this.checkOpen();
            return new CallableStatementWrapper(this, this.connection.prepareCall(sql,
                                                                              resultSetType,
                                                                              resultSetConcurrency,
                                                                              resultSetHoldability));
        }
        catch (SQLException e) 
        {
            this.handleException(e);
            throw e;
        }
    }

  /**
   * Passed straight to the driver. No transaction state is tracked here, so the effect of commit
   * and rollback depends on the driver's auto-commit mode.
   */
  public void setAutoCommit(boolean autoCommit) throws SQLException
  {
    try 
    {
        this.checkOpen();
        this.connection.setAutoCommit(autoCommit);
    }
    catch (SQLException e) 
    {
        this.handleException(e);
        throw e;
    }
  }

  /**
   * Returns the driver's own auto-commit value, not a cached one.
   */
  public boolean getAutoCommit() throws SQLException
  {
    try 
    {
        this.checkOpen();
        return this.connection.getAutoCommit();
    }
    catch (SQLException e) 
    {
        this.handleException(e);
        throw e;
    }
  }

    /**
     * Savepoints come back from the driver unwrapped, and releaseSavepoint and rollback(Savepoint)
     * hand them back unchanged.
     */
    public Savepoint setSavepoint() throws SQLException
    {
        try 
        {
            this.checkOpen();
            return this.connection.setSavepoint();
        }
        catch (SQLException e) 
        {
            this.handleException(e);
            throw e;
        }
    }

    public Savepoint setSavepoint(String name) throws SQLException
    {
        try 
        {
            this.checkOpen();
            return this.connection.setSavepoint(name);
        }
        catch (SQLException e) 
        {
            this.handleException(e);
            throw e;
        }
    }

  /**
   * The catalog name goes to the driver as given; a null or unknown name is for the driver to
   * accept or reject.
   */
  public void setCatalog(String catalog) throws SQLException
  {
    try 
    {
        this.checkOpen();
        this.connection.setCatalog(catalog);
    }
    catch (SQLException e) 
    {
        this.handleException(e);
        throw e;
    }
  }

  public String getCatalog() throws SQLException
  {
    try 
    {
        this.checkOpen();
        return this.connection.getCatalog();
    }
    catch (SQLException e) 
    {
        this.handleException(e);
        throw e;
    }
   }

  /**
   * Commits on the delegate directly; a failure still passes through handleException before it is
   * rethrown.
   */
  public void commit() throws SQLException
  {
    try 
    {
        this.checkOpen();
        this.connection.commit();
    }
    catch (SQLException e) 
    {
        this.handleException(e);
        throw e;
    }

  }

  /**
   * A null delegate gives true without calling checkOpen, so asking a closed wrapper never throws
   * for that reason; otherwise the driver's answer is returned.
   */
  public boolean isClosed() throws SQLException
  {
    try
        {
            if (this.connection == null)
                return true;
            this.checkOpen();
            return this.connection.isClosed();
        }
        catch (SQLException e) 
        {
            this.handleException(e);
            throw e;
        }
  }

  public void setReadOnly(boolean readOnly) throws SQLException
  {
    try 
    {
        this.checkOpen();
        this.connection.setReadOnly(readOnly);
    }
    catch (SQLException e) 
    {
        this.handleException(e);
        throw e;
    }
  }

  /**
   * Translation is done entirely by the driver.
   */
  public String nativeSQL(String sql) throws SQLException
  {
    try 
    {
        this.checkOpen();
        return this.connection.nativeSQL(sql);
    }
    catch (SQLException e) 
    {
        this.handleException(e);
        throw e;
    } 
  }

  /**
   * With a null delegate, close is a silent no-op. Close does not null the delegate, so a second
   * close is forwarded to the driver again.
   */
  public void close() throws SQLException
  {
    try
        {
            if (this.connection != null)
            {
                this.checkOpen();
                this.connection.close();
            }
        }
        catch (SQLException e) 
        {
            this.handleException(e);
            throw e;
        } 

  }

  /**
   * The isolation level constant is forwarded unchanged; invalid levels are reported by the driver
   * through handleException.
   */
  public void setTransactionIsolation(int level) throws SQLException
  {
    try 
    {
        this.checkOpen();
        this.connection.setTransactionIsolation(level);
    }
    catch (SQLException e) 
    {
        this.handleException(e);
        throw e;
    }
  }

  public int getTransactionIsolation() throws SQLException
  {
    try 
    {
        this.checkOpen();
        return this.connection.getTransactionIsolation();
    }
    catch (SQLException e) 
    {
        this.handleException(e);
        throw e;
    }
  }

  /**
   * Prepared statements are wrapped in PreparedStatementWrapper, with this wrapper as owner.
   */
  public PreparedStatement prepareStatement(String sql) throws SQLException
  {
    try 
    {
        this.checkOpen();
        return new PreparedStatementWrapper(this, this.connection
                                            .prepareStatement(sql));
    }
    catch (SQLException e) 
    {
        this.handleException(e);
        throw e;
    }
  }

  public PreparedStatement prepareStatement(String sql,
                                            int resultSetType,
                                            int resultSetConcurrency)
      throws SQLException
  {
    try 
    {
        this.checkOpen();
        return new PreparedStatementWrapper(this, this.connection
                                          .prepareStatement(sql, resultSetType,
                                                            resultSetConcurrency));
    }
    catch (SQLException e) 
    {
        this.handleException(e);
        throw e;
    }


  }

  public void releaseSavepoint(Savepoint savepoint) throws SQLException
  {
    try 
    {
        this.checkOpen();
        this.connection.releaseSavepoint(savepoint);
    }
    catch (SQLException e) 
    {
        this.handleException(e);
        throw e;
    }

  }

  public PreparedStatement prepareStatement(String sql,
                                            int resultSetType,
                                            int resultSetConcurrency,
                                            int resultSetHoldability)
      throws SQLException
    {
        try 
        {
            this.checkOpen();
            return new PreparedStatementWrapper(this, this.connection
                                                .prepareStatement(sql, resultSetType,
                                                                  resultSetConcurrency,
                                                                  resultSetHoldability));
        }
        catch (SQLException e) 
        {
            this.handleException(e);
            throw e;
        }
    }

  public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys)
      throws SQLException
  {
    try 
    {
        this.checkOpen();
       return new PreparedStatementWrapper(this, this.connection
                                           .prepareStatement(sql, autoGeneratedKeys));
    }
    catch (SQLException e) 
    {
        this.handleException(e);
        throw e;
    }
  }

  public PreparedStatement prepareStatement(String sql, int[] columnIndexes)
      throws SQLException
  {
    try 
    {
        this.checkOpen();
        return new PreparedStatementWrapper(this, this.connection
                                          .prepareStatement(sql, columnIndexes));
    }
    catch (SQLException e) 
    {
        this.handleException(e);
        throw e;
    }
  }

  public PreparedStatement prepareStatement(String sql, String[] columnNames)
      throws SQLException
  {
    try 
    {
        this.checkOpen();
        return new PreparedStatementWrapper(this, this.connection
                                          .prepareStatement(sql, columnNames));
    }
    catch (SQLException e) 
    {
        this.handleException(e);
        throw e;
    }
  }

    /**
     * Stores the connection as given. A null argument makes the wrapper closed from the start, so
     * most calls then throw from checkOpen.
     */
    public ConnectionWrapper2(Connection connection)
    {
        this.connection = connection;
    }


  /**
   * Metadata is returned unwrapped, unlike statements.
   */
  public java.sql.DatabaseMetaData getMetaData() throws SQLException
  {
    try 
    {
        this.checkOpen();
        return this.connection.getMetaData();
    }
    catch (SQLException e) 
    {
        this.handleException(e);
        throw e;
    }
  }
 


    /**
     * Holdability is set on the driver, and getHoldability reads it back from there.
     */
    public void setHoldability(int holdability) throws SQLException
    {
        try 
        {
            this.checkOpen();
            this.connection.setHoldability(holdability);
        }
        catch (SQLException e) 
        {
            this.handleException(e);
            throw e;
        }
    }


  public int getHoldability() throws SQLException
  {
    try 
    {
        this.checkOpen();
        return this.connection.getHoldability();
    }
    catch (SQLException e) 
    {
        this.handleException(e);
        throw e;
    }

  }

  /**
   * Rolls back the whole delegate transaction; rollback(Savepoint) below forwards the savepoint
   * unchanged.
   */
  public void rollback() throws SQLException
  {
    try 
    {
        this.checkOpen();
        this.connection.rollback();
    }
    catch (SQLException e) 
    {
        this.handleException(e);
        throw e;
    }
  }

  public void rollback(Savepoint savepoint) throws SQLException
  {
    try 
    {
        this.checkOpen();
        this.connection.rollback(savepoint);
    }
    catch (SQLException e) 
    {
        this.handleException(e);
        throw e;
    }
  }


    /**
     * Returns the driver's raw Map; setTypeMap forwards a map the same way.
     */
    public java.util.Map getTypeMap() throws SQLException
    {
      try 
      {
          this.checkOpen();
          return this.connection.getTypeMap();
      }
      catch (SQLException e) 
      {
          this.handleException(e);
          throw e;
      }
    }

    public void setTypeMap(java.util.Map map) throws SQLException
  {
      try 
      {
          this.checkOpen();
          this.connection.setTypeMap(map);
      }
      catch (SQLException e) 
      {
          this.handleException(e);
          throw e;
      }
  }

    public void clearWarnings() throws SQLException
    {
        try 
        {
            this.checkOpen();
            this.connection.clearWarnings();
        }
        catch (SQLException e) 
        {
            this.handleException(e);
            throw e;
        }
    }

    /**
     * Throws when the delegate is null and names this wrapper in the message through toString.
     * Every delegating method calls it before touching the delegate, except that isClosed and
     * close first test for null themselves.
     */
    protected void checkOpen() throws SQLException
  {
      if (this.connection == null)
          throw new SQLException("Connection was closed (" + this + ")");
  }

  /**
   * Warnings come straight from the driver; clearWarnings above clears them there.
   */
  public SQLWarning getWarnings() throws SQLException
  {
      try 
      {
          this.checkOpen();
          return this.connection.getWarnings();
    }
    catch (SQLException e) 
    {
        this.handleException(e);
        throw e;
    }
  }

    /**
     * Rethrows the exception unchanged. Overriding it gives one place to observe or translate
     * every SQLException the wrapper passes on.
     */
    protected void handleException(SQLException e) throws SQLException
    {
	throw e;
    }


}
