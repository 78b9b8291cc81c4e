/*
 * Wraps a container-supplied JTA Transaction inside the server's own transaction type so that both
 * views stay in step. When the manager's external manager is active, each operation goes only to
 * the container transaction, or through the external manager for enlistment; otherwise the
 * container transaction is driven first and then the inherited bookkeeping. getStatus always reads
 * the container transaction, and setRollbackOnly marks both sides.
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

public class ManagedTransaction
  extends ApplicationServerTransaction {
  public Transaction transaction;
  public ManagedTransaction(long transactionTimeout,
                            ApplicationServerTransactionManager tm, int status,
                            long created, ThreadState creator, long id,
                            byte[] globalId,
                            Transaction containerTransaction) throws
      SystemException {
    super(transactionTimeout, tm, status, created, creator, id,
          globalId);
    transaction = containerTransaction;
    // With an active external manager this object registers itself as a synchronization on the
    // container transaction; a RollbackException there is reported as a SystemException, so
    // construction fails.
    if (tm.externalManager != null && tm.externalManager.isActive()) {
      try {
        transaction.registerSynchronization(this);
      } catch (RollbackException ex) {
        throw new SystemException(
            "Rollback when registering Orion transaction synchronization: " +
            ex);
      }
    }
  }
  public void rollback()
      throws SystemException {
    if (super.transactionManager.externalManager != null &&
        super.transactionManager.externalManager.isActive())
      transaction.rollback();
    else
      try {
        transaction.rollback();
      } finally {
        super.rollback();
      }
  }
  public void setRollbackOnly()
      throws SystemException {
    transaction.setRollbackOnly();
    super.setRollbackOnly();
  }
  public void setRollbackOnly(String message, Throwable cause)
      throws SystemException {
    transaction.setRollbackOnly();
    super.setRollbackOnly(message, cause);
  }
  public int getStatus()
      throws SystemException {
    return transaction.getStatus();
  }
  public boolean enlistResource(XAResource xaResource, XAResourceIdentifier xar)
      throws RollbackException, SystemException {
    // Enlistment goes through the external manager with the container transaction, so the resource
    // joins that transaction and the inherited enlistment is not used.
    if (super.transactionManager.externalManager != null &&
        super.transactionManager.externalManager.isActive())
      return super.transactionManager.externalManager.enlistResource(
          transaction, xaResource, xar);
    else
      return super.enlistResource(xaResource, xar);
  }
  public void registerSynchronization(Synchronization sync)
      throws RollbackException, SystemException {
    if (super.transactionManager.externalManager != null &&
        super.transactionManager.externalManager.isActive())
      transaction.registerSynchronization(sync);
    else
      super.registerSynchronization(sync);
  }
  public void commit()
      throws RollbackException, HeuristicMixedException,
      HeuristicRollbackException, SystemException {
    if (super.transactionManager.externalManager != null &&
        super.transactionManager.externalManager.isActive())
      transaction.commit();
    else
      try {
        // Container commit runs before the inherited commit; if either throws one of the four
        // listed exceptions the inherited state is rolled back and the same exception is rethrown,
        // so the local side never stays open after a failed commit.
        transaction.commit();
        super.commit();
      } catch (RollbackException ex) {
        super.rollback();
        throw ex;
      } catch (HeuristicMixedException ex) {
        super.rollback();
        throw ex;
      } catch (HeuristicRollbackException ex) {
        super.rollback();
        throw ex;
      } catch (SystemException ex) {
        super.rollback();
        throw ex;
      }
  }
  public boolean delistResource(XAResource xaRes, int flags)
      throws SystemException {
    return
        (super.transactionManager.externalManager != null &&
         super.transactionManager.externalManager.isActive()) ?
        transaction.delistResource(xaRes, flags) :
        super.delistResource(xaRes, flags);
  }
}
