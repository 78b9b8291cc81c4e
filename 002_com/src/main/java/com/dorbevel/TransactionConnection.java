/*
 * Presents one JDBC connection over an OrionCMTDataSource that switches between a plain
 * non-transactional connection and an XA connection according to the calling thread's transaction.
 * checkOpen runs first in commit, rollback and setAutoCommit. It picks activeConnection, moves the
 * XA resource from the previous transaction to the current one and commits pending local work when
 * a transaction starts. In non-transactional mode auto-commit is turned off and work is committed
 * later by endLocalTransaction.
 */
package com.dorbevel;

import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.ThreadState;
import com.dorbevel.sql.OrionCMTDataSource;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.xa.XAResource;

public class TransactionConnection
        extends ConnectionWrapper2
{

    protected XAResource xaResource;

    protected ApplicationServerTransaction currentTransaction;

    /**
     * Set while a thread without a transaction uses the connection in non-transactional mode;
     * endLocalTransaction acts only when it is true and clears it.
     */
    protected boolean commitPending;

    /**
     * Last thread-state flag seen; the underlying auto-commit is kept at its negation.
     */
    protected boolean nonTransactional;

    /**
     * Created on first need and reused until close.
     */
    protected Connection nonTxConnection;

    protected Connection xaConnection;

    protected OrionCMTDataSource dataSource;

    protected String userName;

    protected String password;

    protected boolean closed;

    /**
     * Recorded only when LogicalConnection.debugEnabled is on, and printed by finalize for a
     * connection that was never closed.
     */
    public Throwable creationTrace;

    public TransactionConnection(OrionCMTDataSource orioncmtdatasource, String s, String s1)
            throws SQLException
    {
        // No connection exists yet; selectUnderlyingConnection sets activeConnection on the first
        // checkOpen.
        super(null);
        dataSource = orioncmtdatasource;
        userName = s;
        password = s1;

        if (LogicalConnection.debugEnabled)
            creationTrace = new Throwable("OrionCMTConnection created");
    }

    protected void checkOpen() throws SQLException
    {
        if (closed)
        {
            throw new SQLException("The connection was closed");
        } else
        {
            ThreadState threadstate = ThreadState.getCurrentState();
            if (threadstate.transaction == null)
            {
                // When the thread's mode changes, a connection is chosen if needed and auto-commit
                // is switched, so non-transactional work stays uncommitted until
                // endLocalTransaction.
                if (nonTransactional != threadstate.nonTransactional)
                {
                    nonTransactional = threadstate.nonTransactional;
                    if (activeConnection == null)
                        selectUnderlyingConnection(threadstate);
                    if (activeConnection.getAutoCommit() != !nonTransactional)
                        activeConnection.setAutoCommit(!nonTransactional);
                }
                if (nonTransactional)
                    commitPending = true;
            }
            if (threadstate.transaction != currentTransaction)
            {
                // Moving from no transaction into one first commits any pending local work on the
                // old connection.
                if (currentTransaction == null)
                    endLocalTransaction(true);
                selectUnderlyingConnection(threadstate);
                try
                {
                    if (currentTransaction != null)
                    {
                        currentTransaction.delistResource(xaResource, 0x2000000);
                    }
                    if (threadstate.transaction != null)
                        threadstate.transaction.enlistResource(xaResource);
                } catch (SystemException systemexception)
                {
                    throw new SQLException((new StringBuffer()).append("SystemException: ").append(systemexception.getMessage()).toString());
                } catch (RollbackException rollbackexception)
                {
                    throw new SQLException((new StringBuffer()).append("RollbackException: ").append(rollbackexception.getMessage()).toString());
                } finally
                {
                    // Runs even if enlisting or delisting fails, so the next call compares against
                    // the new transaction and does not retry the switch.
                    currentTransaction = threadstate.transaction;
                }
            } else if (activeConnection == null)
            {
                selectUnderlyingConnection(threadstate);
            }
        }
    }

    protected void selectUnderlyingConnection(ThreadState threadstate)
            throws SQLException
    {
        // Acts as an if: the plain source is used only with no transaction and a configured
        // nonTXSource; otherwise the XA path below runs.
        while (threadstate.transaction == null && dataSource.nonTXSource != null)
        {
            if (nonTxConnection == null)
                if (userName != null)
                    nonTxConnection = dataSource.nonTXSource.getConnection(userName, password);
                else
                    nonTxConnection = dataSource.nonTXSource.getConnection();
            activeConnection = nonTxConnection;
            return;
        }
        // The XA connection and its resource are opened once and reused across transactions until
        // close.
        if (xaResource == null)
        {
            XAConnection xaconnection = userName != null ? (XAConnection) dataSource.getXaDataSource(userName, password).getXaConnection() : (XAConnection) dataSource.getXaDataSource().getXaConnection();
            xaResource = xaconnection.getXAResource();
            xaConnection = xaconnection.getConnection();
        }
        activeConnection = xaConnection;
    }

    public boolean isClosed()
    {
        return closed;
    }

    /**
     * A second call returns at once. Pending local work is committed and the resource delisted
     * first; nested finally blocks still close the XA connection when closing the plain one
     * throws.
     */
    public void close() throws SQLException
    {
        if (closed)
            return;

        closed = true;
        endLocalTransaction(true);
        if (currentTransaction != null)
            try
            {
                currentTransaction.delistResource(xaResource, 0x2000000);
            } catch (SystemException systemexception)
            {
                throw new SQLException((new StringBuffer()).append("Error delisting XAResource: ").append(systemexception).toString());
            }
        try
        {
            if (nonTxConnection != null)
				try
				{
					nonTxConnection.close();
				} finally
				{
					nonTxConnection = null;
					activeConnection = null;
				}
        } finally
        {
            if (xaConnection != null)
				try
				{
					xaConnection.close();
				} finally
				{
					xaConnection = null;
				}
        }
    }

    /**
     * Warns about a leaked connection and closes it, ignoring any SQLException from close.
     */
    protected void finalize()
    {
        if (!closed)
        {
            System.err.println("OrionCMTConnection not closed, check your code!");
            System.err.println("LogicalDriverManagerXAConnection not closed, check your code!");
            if (creationTrace == null)
            {
                System.err.println("(Use -Djdbc.connection.debug=true to find out where the leaked connection was created)");
            } else
            {
                System.err.println("Created at: ");
                creationTrace.printStackTrace();
            }
            try
            {
                close();
            } catch (SQLException sqlexception)
            {
            }
        }
    }

    public void commit()
            throws SQLException
    {
        checkOpen();
        if (currentTransaction != null)
        {
            // Explicit commit is refused while a container transaction is current.
            throw new SQLException("calling commit() is not allowed on a container-managed transactions Connection");
        } else
        {
            activeConnection.commit();
            return;
        }
    }

    public void rollback()
            throws SQLException
    {
        checkOpen();
        if (currentTransaction != null)
        {
            throw new SQLException("calling rollback() is not allowed on a container-managed transactions Connection");
        } else
        {
            activeConnection.rollback();
            return;
        }
    }

    public void setAutoCommit(boolean flag)
            throws SQLException
    {
        checkOpen();
        // Only enabling auto-commit is refused under a container transaction; disabling it is
        // passed through.
        if (flag && currentTransaction != null)
        {
            throw new SQLException("calling setAutoCommit(true) is not allowed on a container-managed transactions Connection");
        } else
        {
            activeConnection.setAutoCommit(flag);
            return;
        }
    }

    /**
     * true commits and false rolls back the pending local work; nothing is done when no work is
     * pending.
     */
    public void endLocalTransaction(boolean flag)
            throws SQLException
    {
        if (!commitPending)
            return;
        commitPending = false;
        if (flag)
            activeConnection.commit();
        else
            activeConnection.rollback();
    }

    public String toString()
    {
        return (new StringBuffer()).append(dataSource).append(" connection").toString();
    }

}
