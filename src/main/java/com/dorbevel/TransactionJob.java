/*
 * Carries out one remote prepare, commit or rollback request for an RmiConnection. run hands the
 * current thread to attachThread, which finds the transaction branch from branchId and
 * transactionId, performs the action, and answers with sendTransactionReply. The reply carries the
 * requestId, any error, and a reply code one higher than the action code. Failures of the action
 * itself, or an unknown transaction, travel back in the reply, while a NotSupportedException or
 * SystemException disconnects the connection instead. After prepare and rollback the transaction's
 * entry is removed from the connection's transactionsById map.
 */
package com.dorbevel;

import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.util.ByteString;

import java.rmi.RemoteException;

import javax.transaction.NotSupportedException;
import javax.transaction.SystemException;

public class TransactionJob implements Runnable, ThreadAwareRunnable
{
    /**
     * Supplies the server to search, the reply channel and the transactionsById map.
     */
    private RmiConnection connection;

    /**
     * Passed back unchanged in the reply.
     */
    private int           requestId;

    /**
     * 2 is prepare, 4 commit and 6 rollback; any other value matches no case, so nothing runs and
     * no reply is sent.
     */
    private int           action;

    /**
     * Used by commit and rollback only; prepare does not take it.
     */
    private boolean       onePhase;

    private byte[]        transactionId;

    private long          branchId;

    /**
     * Runs the job on whatever thread executes it.
     */
    public void run()
    {
        attachThread(Thread.currentThread());
    }

    public void attachThread(Thread currentThread)
    {
        switch(action)
        {
            case 2: // prepare
                try
                {
                    ApplicationServerTransaction tx = connection.server.getApplicationServer().getTransactionManager().findTransaction(branchId, transactionId, false);

                    try
                    {

                        // Stays null on success, so the reply then carries no error.
                        Throwable t = null;

                        // An unknown transaction is reported to the remote side as a
                        // RemoteException inside the reply rather than thrown here.
                        if(tx == null)
                            t = new RemoteException("Unknown transaction ID");
                        else
                        {
                            try
                            {
                                // PREPARE
                                tx.prepare();
                            }
                            catch(Throwable th)
                            {
                                // Any Throwable, Errors included, is captured and sent back
                                // instead of escaping the job.
                                t = th;
                            }
                        }

                        // Reply code 3 answers action 2, in the same way that 5 answers 4 and 7
                        // answers 6.
                        connection.sendTransactionReply(requestId, t, 3);
                    }
                    finally
                    {
                        // In a finally block, so the map entry is removed even if sending the
                        // reply throws; the key is a ByteString built from the transaction's own
                        // id bytes.
                        if(tx != null)
                            connection.transactionsById.remove(new ByteString(tx.getIdBytes()));
                    }

                }
                catch(NotSupportedException e)
                {
                    // Checked exceptions from the lookup or the reply end the whole connection,
                    // not only this request.
                    connection.disconnect("Distributed transactions not supported by this transaction manager: " + e, true);
                }
                catch(SystemException e)
                {
                    connection.disconnect("System error in distributed transaction: " + e, true);
                }
            break;
            // Unlike prepare and rollback, this branch has no finally block that removes the
            // transaction from transactionsById.
            case 4: // commit
                try
                {
                    ApplicationServerTransaction tx = connection.server.getApplicationServer().getTransactionManager().findTransaction(branchId, transactionId, false);

                    Throwable t = null;

                    if(tx == null)
                        t = new RemoteException("Unknown transaction ID");
                    else
                    {
                        try
                        {
                            // COMMIT
                            tx.commit(onePhase);
                        }
                        catch(Throwable th)
                        {
                            t = th;
                        }
                    }

                    // Reply code 5 is the commit answer.
                    connection.sendTransactionReply(requestId, t, 5);

                }
                catch(NotSupportedException e)
                {
                    connection.disconnect("Distributed transactions not supported by this transaction manager: " + e, true);
                }
                catch(SystemException e)
                {
                    connection.disconnect("System error in distributed transaction: " + e, true);
                }
            break;
            case 6: // rollback
                try
                {
                    // Rollback passes onePhase and a null second argument through to the
                    // transaction.
                    ApplicationServerTransaction tx = connection.server.getApplicationServer().getTransactionManager().findTransaction(branchId, transactionId, false);

                    try
                    {
                        Throwable t = null;

                        if(tx == null)
                            t = new RemoteException("Unknown transaction ID");
                        else
                        {
                            try
                            {
                                // ROLLBACK
                                tx.rollback(onePhase, null);
                            }
                            catch(Throwable th)
                            {
                                t = th;
                            }
                        }

                        // Reply code 7 is the rollback answer.
                        connection.sendTransactionReply(requestId, t, 7);
                    }
                    finally
                    {
                        if(tx != null)
                            connection.transactionsById.remove(new ByteString(tx.getIdBytes()));
                    }
                }
                catch(NotSupportedException e)
                {
                    connection.disconnect("Distributed transactions not supported by this transaction manager: " + e, true);
                }
                catch(SystemException e)
                {
                    connection.disconnect("System error in distributed transaction: " + e, true);
                }
            break;
        }
    }

    /**
     * Only stores the request; nothing is looked up or sent until run or attachThread is called.
     */
    public TransactionJob(RmiConnection connection, int requestId, int action, boolean onePhase, byte[] transactionId, long branchId)
    {
        this.connection = connection;
        this.requestId = requestId;
        this.action = action;
        this.onePhase = onePhase;
        this.transactionId = transactionId;
        this.branchId = branchId;
    }

}
