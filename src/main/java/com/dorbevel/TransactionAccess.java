/*
 * Gives access to the transaction manager, tells whether a transaction is active, finds a
 * transaction from a raw byte-array xid, and enlists an XA resource in a transaction together with
 * an identifier, reporting the outcome as a boolean.
 */
package com.dorbevel;

import com.dorbevel.server.XAResourceIdentifier;

import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;

public interface TransactionAccess
{
	public TransactionManager getTransactionManager();
	public boolean isTransactionActive();
	public Transaction findTransaction(byte[] xid) throws SystemException, NotSupportedException;
	public boolean enlistResource(Transaction transaction, XAResource resource, XAResourceIdentifier id) throws SystemException, RollbackException;

}
