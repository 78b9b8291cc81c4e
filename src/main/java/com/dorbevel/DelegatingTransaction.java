/*
 * Wraps a parent Transaction and routes each call by the manager's container. While the container
 * reports an active transaction, enlistment goes to the container and the other operations go to
 * the parent. Otherwise enlistment, delistment and synchronizations stay in the local
 * ApplicationServerTransaction state, and commit and rollback run on the parent and then locally.
 * Status is always read from the parent, and rollback-only marks both sides. If a container
 * transaction is active at construction, the instance registers itself on the parent as a
 * Synchronization.
 */
package com.dorbevel;

import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.ApplicationServerTransactionManager;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.XAResourceIdentifier;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAResource;

/**
 * Transaction that forwards its work to a parent transaction.
 */
public class DelegatingTransaction extends ApplicationServerTransaction
{
	/**
	 * Parent transaction set by the constructor; getStatus and both setRollbackOnly methods
	 * dereference it without a null check.
	 */
	public Transaction transaction;

    public boolean enlistResource(XAResource xaRes, XAResourceIdentifier xaResIdent)	throws RollbackException, SystemException
    {
		// The container state is checked on each call rather than fixed at construction, so
		// routing follows whatever the container reports at that moment.
		if( transactionManager.container == null || !transactionManager.container.isTransactionActive() )
			return super.enlistResource(xaRes, xaResIdent);
		else
			return transactionManager.container.enlistResource(transaction, xaRes, xaResIdent);
	}

	public boolean delistResource(XAResource xaRes, int flags) throws SystemException
	{
		if( transactionManager.container == null || !transactionManager.container.isTransactionActive() )
			return super.delistResource(xaRes, flags);
		else
			return transaction.delistResource(xaRes, flags);
	}

	/**
	 * Like the other methods, this registers locally when no container is configured.
	 */
	public void registerSynchronization(Synchronization sync) throws RollbackException, SystemException
	{
		if( transactionManager.container != null && transactionManager.container.isTransactionActive() )
			transaction.registerSynchronization(sync);
		else
			super.registerSynchronization(sync);
	}

	public int getStatus() throws SystemException
	{
		return transaction.getStatus();
	}

	public void setRollbackOnly() throws SystemException
	{
		// The parent is marked first; if it throws SystemException, the local state is left
		// unmarked.
		transaction.setRollbackOnly();
		super.setRollbackOnly();
	}

	public void setRollbackOnly(String reason, Throwable cause) throws SystemException
	{
		transaction.setRollbackOnly();
		super.setRollbackOnly(reason, cause);
	}

	public void commit() throws HeuristicMixedException, HeuristicRollbackException, RollbackException, SystemException
	{
		if( transactionManager.container == null || !transactionManager.container.isTransactionActive() )
		{
			try
			{
				// The parent commits first. Any of the four caught exceptions, whether it comes
				// from the parent or from super.commit, rolls back the local state and is rethrown
				// unchanged. Unchecked exceptions pass through without the local rollback.
				transaction.commit();

				super.commit();
			}
			catch(RollbackException exc)
			{
				super.rollback();
				throw exc;
			}
			catch(HeuristicMixedException exc)
			{
				super.rollback();
				throw exc;
			}
			catch(HeuristicRollbackException exc)
			{
				super.rollback();
				throw exc;
			}
			catch(SystemException exc)
			{
				super.rollback();
				throw exc;
			}
		}
		else
			transaction.commit();
	}

	public void rollback() throws SystemException
	{
		if( transactionManager.container == null || !transactionManager.container.isTransactionActive() )
		{
			try
			{
				// The finally block rolls back the local state even when the parent rollback
				// throws.
				transaction.rollback();
			}
			finally
			{
				super.rollback();
			}
		}
		else
			transaction.rollback();
	}

	public DelegatingTransaction(
		long id,
		ApplicationServerTransactionManager txm,
		int timeoutSeconds,
		long created,
		ThreadState threadState,
        long inactivityTimeout,
		byte[] globalTransactionID,
		Transaction parentTransaction
	) throws SystemException
	{
		super(id, txm, timeoutSeconds, created, threadState, inactivityTimeout, globalTransactionID);

		this.transaction = parentTransaction;

		// Only with an active container transaction does the parent get this instance as a
		// Synchronization; a RollbackException from that registration is rethrown as
		// SystemException with its text appended.
		if( txm.container != null && txm.container.isTransactionActive() )
		{
			try {

				parentTransaction.registerSynchronization(this);
			}
			catch( RollbackException  e)
			{
				throw new SystemException("Rollback when registering Orion transaction synchronization: " + e);
			}
		}
	}
}
