package com.dorbevel;

import com.dorbevel.server.XAResourceIdentifier;

import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;

/**
 * Lets callers find a transaction from its byte-encoded id, reach the transaction manager, and
 * enlist XA resources with identifying information. supportsTransactions reports whether this
 * manager handles transactions at all.
 */
public interface TransactionResourceManager {
    /**
     * Finds the transaction for the given transaction id.
     * 
     * @param encodedTransactionId
     *            the transaction id
     * @return a transaction associated with the id
     */
    public Transaction findTransaction(byte[] encodedTransactionId)
            throws SystemException, NotSupportedException;

    /**
     * @return the transaction manager
     */
    public TransactionManager getTransactionManager();

    /**
     * Enlists a resource in a transaction.
     * 
     * @param tx
     *            The transaction to enlist in
     * @param xaResource
     *            The XAResource to enlist
     * @param id
     *            Information about this XAResource
     * @return whether or not the enlistment succeeded
     */
    public boolean enlistResource(Transaction tx, XAResource xaResource,
            XAResourceIdentifier id) throws SystemException, RollbackException;

    /**
     * @return whether this resource manager supports transactions
     */
    public boolean supportsTransactions();
}
