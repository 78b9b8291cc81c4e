package com.dorbevel;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A handle is usable only while its generation equals the owner's currentGeneration; once they
 * differ it reports closed and refuses use.
 */
public class LogicalXAConnection extends ConnectionWrapper
{
	public final static boolean debugConnections = DorbevelJavaEnvironment.getBooleanProperty("jdbc.connection.debug", false);

	/**
	 * The XA connection we're based on.
	 */
	private XaPooledConnection owner;
	/**
	 * Auto commit. If enabled, tries to use the XA connection in non-transactional mode,
	 * otherwise uses the transactional context.
	 */
	protected boolean autoCommit = true;
	/**
	 * The single connection we're using for this logical context. Either a direct
	 * connection, or an XA connection.
	 */
	protected Connection connection;
	/**
	 * The generation. We can only use the connection if the generation matches.
	 */
	protected int generation;
	/**
	 * Where this connection was created, if connection debugging is enabled
	 */
	protected Throwable creationTrace;

	public LogicalXAConnection(XaPooledConnection owner, int generation)
	{
		// No delegate yet; checkOpen attaches one on first use.
		super(null);

		this.owner = owner;
		this.generation = generation;

		if (debugConnections)
			creationTrace = new Throwable("LogicalDriverManagerXAConnection created");
	}
	public void close() throws java.sql.SQLException
	{
		// Closing a stale handle does nothing, so closing twice is harmless.
		if (owner.currentGeneration != generation)
			return;

		try
		{
			owner.releaseHandle();
		}
		finally
		{
			// Checked again because the generation may have moved during releaseHandle; -1 means
			// no handle is live.
			if (owner.currentGeneration == generation)
				owner.currentGeneration = - 1;
		}
	}
	protected void finalize()
	{
		// The warning is printed only if the handle was never closed and is still the current one.
		if (owner.currentGeneration == generation)
		{
			System.err.println("LogicalDriverManagerXAConnection not closed, check your code!");

			if (creationTrace == null)
			{
				System.err.println("(Use -Djdbc.connection.debug=true to find out where the leaked connection was created)");
			}
			else
			{
				System.err.println("Created at: ");
				creationTrace.printStackTrace();
			}

			try
			{
				close();
			}
			catch (SQLException ignore)
			{
			}
		}
	}

	/**
	 * If the current context is the currently active one, marks it as failed. Note that
	 * we don't do that for passive contexts.
	 */
	public void handleException(SQLException e) throws SQLException
	{
		if (generation == owner.currentGeneration)
			owner.markFailed(e);

		throw e;
	}
	/**
	 * Check if open
	 */
	public void checkOpen() throws SQLException
	{
		if (generation != owner.currentGeneration)
			throw new java.sql.SQLException("Connection was closed");

		// Reuses the owner's connection if there is one; otherwise opens a plain connection in
		// auto-commit mode or an XA connection if not, and stores it as both of the owner's
		// connections.
		delegate = owner.txConnection;
		if (delegate == null)
		{
			owner.nonTxConnection = owner.txConnection =
				autoCommit
					? connection = owner.dataSource.openConnection(owner.username, owner.password)
					: (connection = owner.dataSource.openXaConnection(owner.username, owner.password));
			delegate = owner.txConnection;
		}
	}
	public void setAutoCommit(boolean ac) throws SQLException
	{
		// Only switching from off to on closes the connection this handle opened.
		if (ac != this.autoCommit && connection != null && ac)
		{
			// switching to auto commit: drop the current connection
			try
			{
				connection.close();
			}
			finally
			{
				if (owner.txConnection == connection)
					owner.txConnection = null;
				if (owner.nonTxConnection == connection)
					owner.nonTxConnection = null;
				connection = null;
			}
		}
		this.autoCommit = ac;
	}
	public boolean getAutoCommit()
	{
		return autoCommit;
	}
	public void commit() throws SQLException
	{
		checkOpen();

		// Commits only a connection this handle opened itself; a delegate taken over from the
		// owner is not committed here.
		if (connection != null)
			connection.commit();
	}
	public boolean isClosed()
	{
		if (generation != owner.currentGeneration)
			return true;
		else
			return false;
	}
	public String toString()
	{
		return "[" + owner.toString() + " - " + generation + "]";
	}
}
