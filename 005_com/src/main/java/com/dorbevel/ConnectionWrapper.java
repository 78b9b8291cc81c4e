/*
 * Decorates a JDBC connection, and a null delegate is how it represents a closed one. The older
 * Connection methods run checkOpen and send any SQLException through the handleException hook
 * before rethrowing it. Statement factories build StatementWrapper, PreparedStatementWrapper or
 * CallableStatementWrapper objects with this wrapper as parent. The JDBC 4 methods at the end
 * forward without either step. Subclasses change behaviour by overriding handleException or by
 * replacing delegate.
 */
package com.dorbevel;

import java.sql.CallableStatement;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Savepoint;
import java.sql.Statement;

/**
 * Wrapper around a JDBC Connection. Every call first checks that
 * the connection is still open; most statements and callable
 * statements it creates are wrapped as well.
 */

public class ConnectionWrapper implements java.sql.Connection
{
	/**
	 * Null means closed: checkOpen throws on null, and isClosed and close test it first. It is
	 * protected so a subclass can replace it; nothing in this class clears it.
	 */
	protected java.sql.Connection delegate;

	/**
	 * A null delegate is accepted, giving a wrapper that reports itself closed from the start and
	 * fails each checked call with the "Connection was closed" SQLException.
	 */
	public ConnectionWrapper(java.sql.Connection delegate)
	{
		this.delegate = delegate;
	}

	/**
	 * Answers true directly for a null delegate instead of throwing, so callers can probe the
	 * wrapper without an exception; otherwise the delegate's own state decides.
	 */
	public boolean isClosed()
		throws java.sql.SQLException
	{
		try
		{
			if (delegate == null)
				return true;
			checkOpen();
			return delegate.isClosed();
		}
		catch(java.sql.SQLException e)
		{
			// handleException always throws as written, so the next throw is reached only if a
			// subclass overrides it to return normally; the same pair ends each checked method
			// below.
			handleException(e);
			throw e;
		}
	}

	/**
	 * With a null delegate, closing is a no-op. delegate is not cleared here, so after a close
	 * checkOpen still passes, and later calls reach the closed underlying connection, whose driver
	 * decides what they do.
	 */
	public void close()
		throws SQLException
	{
		try
		{
			if (delegate == null)
				return;
			checkOpen();
			delegate.close();
		}
		catch(java.sql.SQLException e)
		{
			handleException(e);
			throw e;
		}
	}

	/**
	 * The getters and setters below share one shape: checkOpen, then one delegate call. Any
	 * SQLException, including the one checkOpen throws, goes to handleException before it is
	 * rethrown.
	 */
	public void setAutoCommit(boolean autoCommit)
		throws SQLException
	{
		try
		{
			checkOpen();
			delegate.setAutoCommit(autoCommit);
		}
		catch(java.sql.SQLException e)
		{
			handleException(e);
			throw e;
		}
	}

	public DatabaseMetaData getMetaData()
		throws SQLException
	{
		try
		{
			checkOpen();
			return delegate.getMetaData();
		}
		catch(java.sql.SQLException e)
		{
			handleException(e);
			throw e;
		}
	}

	public int getTransactionIsolation()
		throws SQLException
	{
		try
		{
			checkOpen();
			return delegate.getTransactionIsolation();
		}
		catch(java.sql.SQLException e)
		{
			handleException(e);
			throw e;
		}
	}


	public boolean getAutoCommit()
		throws SQLException
	{
		try
		{
			checkOpen();
			return delegate.getAutoCommit();
		}
		catch(java.sql.SQLException e)
		{
			handleException(e);
			throw e;
		}
	}


	public void setTransactionIsolation(int level)
		throws SQLException
	{
		try
		{
			checkOpen();
			delegate.setTransactionIsolation(level);
		}
		catch(java.sql.SQLException e)
		{
			handleException(e);
			throw e;
		}
	}


	public java.util.Map getTypeMap()
		throws SQLException
	{
		try
		{
			checkOpen();
			return delegate.getTypeMap();
		}
		catch(java.sql.SQLException e)
		{
			handleException(e);
			throw e;
		}
	}


	public void setTypeMap(java.util.Map map)
		throws SQLException
	{
		try
		{
			checkOpen();
			delegate.setTypeMap(map);
		}
		catch(java.sql.SQLException e)
		{
			handleException(e);
			throw e;
		}
	}


	public SQLWarning getWarnings()
		throws SQLException
	{
		try
		{
			checkOpen();
			return delegate.getWarnings();
		}
		catch(java.sql.SQLException e)
		{
			handleException(e);
			throw e;
		}
	}


	public String getCatalog()
		throws SQLException
	{
		try
		{
			checkOpen();
			return delegate.getCatalog();
		}
		catch(java.sql.SQLException e)
		{
			handleException(e);
			throw e;
		}
	}


	/**
	 * Transaction control is forwarded unchanged; whether rollback or commit is allowed under the
	 * current auto-commit setting is left to the delegate.
	 */
	public void rollback()
		throws SQLException
	{
		try
		{
			checkOpen();
			delegate.rollback();
		}
		catch(java.sql.SQLException e)
		{
			handleException(e);
			throw e;
		}
	}


	public void commit()
		throws SQLException
	{
		try
		{
			checkOpen();
			delegate.commit();
		}
		catch(java.sql.SQLException e)
		{
			handleException(e);
			throw e;
		}
	}


	public void clearWarnings()
		throws SQLException
	{
		try
		{
			checkOpen();
			delegate.clearWarnings();
		}
		catch(java.sql.SQLException e)
		{
			handleException(e);
			throw e;
		}
	}


	/**
	 * Wraps the driver's statement and passes this wrapper as its parent; if the driver call
	 * throws, no wrapper is built.
	 */
	public PreparedStatement prepareStatement(String sql)
		throws SQLException
	{
		try
		{
			checkOpen();
			return new PreparedStatementWrapper(this, delegate.prepareStatement(sql));
		}
		catch(java.sql.SQLException e)
		{
			handleException(e);
			throw e;
		}
	}


	/**
	 * Same wrapping as the one-argument form; columnIndexes, null or empty included, passes
	 * through for the driver to interpret.
	 */
	public PreparedStatement prepareStatement(String sql, int columnIndexes[])
		throws SQLException
	{
		try
		{
			checkOpen();
			return new PreparedStatementWrapper(this, delegate.prepareStatement(sql, columnIndexes));
		}
		catch(java.sql.SQLException e)
		{
			handleException(e);
			throw e;
		}
	}


	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
		throws SQLException
	{
		try
		{
			checkOpen();
			return new PreparedStatementWrapper(this, delegate.prepareStatement(sql, resultSetType, resultSetConcurrency));
		}
		catch(java.sql.SQLException e)
		{
			handleException(e);
			throw e;
		}
	}


	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
		throws SQLException
	{
		try
		{
			checkOpen();
			return new PreparedStatementWrapper(this, delegate.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability));
		}
		catch(java.sql.SQLException e)
		{
			handleException(e);
			throw e;
		}
	}


	/**
	 * Statement factories return a StatementWrapper around the driver's statement, built with this
	 * wrapper as parent.
	 */
	public Statement createStatement(int resultSetType, int resultSetConcurrency)
		throws SQLException
	{
		try
		{
			checkOpen();
			return new StatementWrapper(this, delegate.createStatement(resultSetType, resultSetConcurrency));
		}
		catch(java.sql.SQLException e)
		{
			handleException(e);
			throw e;
		}
	}


	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
		throws SQLException
	{
		try
		{
			checkOpen();
			return new StatementWrapper(this, delegate.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability));
		}
		catch(java.sql.SQLException e)
		{
			handleException(e);
			throw e;
		}
	}


	public Statement createStatement()
		throws SQLException
	{
		try
		{
			checkOpen();
			return new StatementWrapper(this, delegate.createStatement());
		}
		catch(java.sql.SQLException e)
		{
			handleException(e);
			throw e;
		}
	}


	/**
	 * Callable statements are wrapped the same way, in a CallableStatementWrapper.
	 */
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency)
		throws SQLException
	{
		try
		{
			checkOpen();
			return new CallableStatementWrapper(this, delegate.prepareCall(sql, resultSetType, resultSetConcurrency));
		}
		catch(java.sql.SQLException e)
		{
			handleException(e);
			throw e;
		}
	}


	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
	{
		try
		{
			checkOpen();
			return new CallableStatementWrapper(this, delegate.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability));
		}
		catch(java.sql.SQLException e)
		{
			handleException(e);
			throw e;
		}
	}


	public CallableStatement prepareCall(String sql)
		throws SQLException
	{
		try
		{
			checkOpen();
			return new CallableStatementWrapper(this, delegate.prepareCall(sql));
		}
		catch(java.sql.SQLException e)
		{
			handleException(e);
			throw e;
		}
	}

	public void setCatalog(String catalog)
		throws SQLException
	{
		try
		{
			checkOpen();
			delegate.setCatalog(catalog);
		}
		catch(java.sql.SQLException e)
		{
			handleException(e);
			throw e;
		}
	}

	public void setReadOnly(boolean readOnly)
		throws SQLException
	{
		try
		{
			checkOpen();
			delegate.setReadOnly(readOnly);
		}
		catch(java.sql.SQLException e)
		{
			handleException(e);
			throw e;
		}
	}

	/**
	 * Unlike the other prepareStatement forms, this one returns the driver's statement unwrapped,
	 * so it is not a PreparedStatementWrapper and carries no link to this wrapper.
	 */
	public PreparedStatement prepareStatement(String sql, String[] columnNames)
		throws SQLException
	{
		try
		{
			checkOpen();
			return delegate.prepareStatement(sql, columnNames);
		}
		catch(java.sql.SQLException e)
		{
			handleException(e);
			throw e;
		}
	}

	/**
	 * Also returned unwrapped, like the columnNames form.
	 */
	public PreparedStatement prepareStatement(String sql,int autoGeneratedKeys)
		throws SQLException
	{
		try
		{
			checkOpen();
			return delegate.prepareStatement(sql, autoGeneratedKeys);
		}
		catch(java.sql.SQLException e)
		{
			handleException(e);
			throw e;
		}
	}

	/**
	 * Savepoints pass straight through in both directions: the one given goes to the delegate as
	 * is, and setSavepoint returns the driver's own object.
	 */
	public void releaseSavepoint(Savepoint savepoint)
		throws SQLException
	{
		try
		{
			checkOpen();
			delegate.releaseSavepoint(savepoint);
		}
		catch(java.sql.SQLException e)
		{
			handleException(e);
			throw e;
		}
	}

	public void rollback(Savepoint savepoint)
		throws SQLException
	{
		try
		{
			checkOpen();
			delegate.rollback(savepoint);
		}
		catch(java.sql.SQLException e)
		{
			handleException(e);
			throw e;
		}
	}

	public int getHoldability()
		throws SQLException
	{
		try
		{
			checkOpen();
			return delegate.getHoldability();
		}
		catch(java.sql.SQLException e)
		{
			handleException(e);
			throw e;
		}
	}

	public void setHoldability (int holdability)
		throws SQLException
	{
		try
		{
			checkOpen();
			delegate.setHoldability(holdability);
		}
		catch(java.sql.SQLException e)
		{
			handleException(e);
			throw e;
		}
	}

	public Savepoint setSavepoint(String savepoint)
		throws SQLException
	{
		try
		{
			checkOpen();
			return delegate.setSavepoint(savepoint);
		}
		catch(java.sql.SQLException e)
		{
			handleException(e);
			throw e;
		}
	}

	public Savepoint setSavepoint()
		throws SQLException
	{
		try
		{
			checkOpen();
			return delegate.setSavepoint();
		}
		catch(java.sql.SQLException e)
		{
			handleException(e);
			throw e;
		}
	}

	public boolean isReadOnly()
		throws SQLException
	{
		try
		{
			checkOpen();
			return delegate.isReadOnly();
		}
		catch(java.sql.SQLException e)
		{
			handleException(e);
			throw e;
		}
	}

	public String nativeSQL(String sql)
		throws SQLException
	{
		try
		{
			checkOpen();
			return delegate.nativeSQL(sql);
		}
		catch(java.sql.SQLException e)
		{
			handleException(e);
			throw e;
		}
	}


	/**
	 * From here on, methods call the delegate directly with no checkOpen and no handleException. A
	 * null delegate then gives NullPointerException rather than SQLException, and exceptions skip
	 * the subclass hook.
	 */
	public java.sql.Clob createClob() throws SQLException
	{
		return delegate.createClob();
	}

	public java.sql.Blob createBlob() throws SQLException
	{
		return delegate.createBlob();
	}

	public java.sql.NClob createNClob() throws SQLException
	{
		return delegate.createNClob();
	}

	public java.sql.SQLXML createSQLXML() throws SQLException
	{
		return delegate.createSQLXML();
	}

	/**
	 * timeout is forwarded unchanged; JDBC counts it in seconds and rejects negative values, a
	 * check left to the driver.
	 */
	public boolean isValid(int timeout) throws SQLException
	{
		return delegate.isValid(timeout);
	}

	/**
	 * Declared with the narrower SQLClientInfoException, as java.sql.Connection declares it.
	 */
	public void setClientInfo(String name, String value) throws java.sql.SQLClientInfoException
	{
		delegate.setClientInfo(name, value);
	}

	public void setClientInfo(java.util.Properties properties) throws java.sql.SQLClientInfoException
	{
		delegate.setClientInfo(properties);
	}

	public String getClientInfo(String name) throws SQLException
	{
		return delegate.getClientInfo(name);
	}

	public java.util.Properties getClientInfo() throws SQLException
	{
		return delegate.getClientInfo();
	}

	public java.sql.Array createArrayOf(String typeName, Object[] elements) throws SQLException
	{
		return delegate.createArrayOf(typeName, elements);
	}

	public java.sql.Struct createStruct(String typeName, Object[] attributes) throws SQLException
	{
		return delegate.createStruct(typeName, attributes);
	}

	public void setSchema(String schema) throws SQLException
	{
		delegate.setSchema(schema);
	}

	public String getSchema() throws SQLException
	{
		return delegate.getSchema();
	}

	/**
	 * abort and setNetworkTimeout pass the executor to the driver untouched; any work run on it is
	 * scheduled by the driver.
	 */
	public void abort(java.util.concurrent.Executor executor) throws SQLException
	{
		delegate.abort(executor);
	}

	public void setNetworkTimeout(java.util.concurrent.Executor executor, int milliseconds) throws SQLException
	{
		delegate.setNetworkTimeout(executor, milliseconds);
	}

	public int getNetworkTimeout() throws SQLException
	{
		return delegate.getNetworkTimeout();
	}

	/**
	 * Unwrapping is answered by the delegate alone, so a request for ConnectionWrapper itself is
	 * decided by the driver, not by this object.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		return delegate.unwrap(iface);
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException
	{
		return delegate.isWrapperFor(iface);
	}

	/**
	 * The message appends this wrapper's toString so the failing instance can be told apart in
	 * logs.
	 */
	protected void checkOpen()
		throws SQLException
	{
		if(delegate == null)
			throw new SQLException("Connection was closed (" + this + ")");
	}


  /**
   * Hook that receives each SQLException from the checked methods before they rethrow it;
   * overriding it to throw a different exception or to return changes what callers see.
   */
  protected void handleException(SQLException e)
		throws SQLException
	{
		throw e;
	}
}
