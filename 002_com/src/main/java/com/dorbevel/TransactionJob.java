/*
 * Runs one remote two-phase-commit request for a client connection. It finds the transaction by
 * requiredEpoque and id through the connection owner's transaction manager, then commits, prepares
 * or rolls it back. A missing transaction, or any throwable from that step, goes back to the
 * client inside the response instead of being thrown. Commit and rollback also drop the id from
 * the connection's active set; prepare leaves it there.
 */
package com.dorbevel;

import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.util.ByteString;

import java.rmi.RemoteException;

import javax.transaction.NotSupportedException;
import javax.transaction.SystemException;

public class TransactionJob implements Runnable, ThreadRunnable {
    private ClientConnection eb;
    private int id;
    private int method;
    private boolean onePhase;
    private byte[] transactionId;
    private long requiredEpoque;

    /**
     * The boolean is stored as onePhase and is used only by prepare and rollback.
     */
    public TransactionJob(ClientConnection Eb, int id, int method, boolean b, byte[] xid, long epoque)  {
        this.eb = Eb;
        this.id = id;
        this.method = method;
        this.onePhase = b;
        this.transactionId = xid;
        this.requiredEpoque = epoque;
    }

    public void run ()  {
        // The job runs on whichever thread calls run, and that thread is handed to attachThread.
        this.attachThread (Thread.currentThread ());
    }

    // Each request code is answered with the code that follows it
    public void attachThread (Thread thread)    {

        // Codes 2, 4 and 6 select commit, prepare and rollback, answered with 3, 5 and 7. Any
        // other code does nothing and sends no response.
        switch (this.method)  {
        case 2 :
            try {
              ApplicationServerTransaction transaction = this.eb.owner.getApplicationServer().getTransactionManager().getTransaction(this.requiredEpoque, this.transactionId, false);
              try {
                Throwable ex = null;
                // An unknown id is answered with a RemoteException rather than ending the job.
                if (transaction == null) {
                    ex = new RemoteException("Unknown transaction ID");
                } else {
                    try {
                        transaction.remoteCommit();
                    } catch (Throwable th) {
                        ex = th;
                    }
                }
                this.eb.sendResponse(this.id, ex, 3);
              } finally {
                // The transaction is finished, so forget its id
                if (transaction != null)
                  this.eb.activeTransactions.remove (new ByteString (transaction.getIdBytes()));
              }
            } catch (NotSupportedException e)  {
              // If getTransaction throws either of these, this job sends no response. The error is
              // reported on the connection instead.
              this.eb.reportError ("Distributed transactions not supported by this transaction manager: " + e, true);
            } catch (SystemException e)  {
              this.eb.reportError ("System error in distributed transaction: " + e, true);
            }
            break;

        case 4:
          try {
              ApplicationServerTransaction transaction = this.eb.owner.getApplicationServer().getTransactionManager().getTransaction(this.requiredEpoque, this.transactionId, false);
              Throwable ex = null;
              if (transaction == null)  {
                  ex = new RemoteException("Unknown transaction ID");
              } else  {
                  try {
                      // Unlike commit and rollback, prepare does not remove the id from
                      // activeTransactions.
                      transaction.remotePrepare(this.onePhase);
                  } catch(Throwable th) {
                      ex = th;
                  }
              }
              this.eb.sendResponse(this.id, ex, 5);
          } catch(NotSupportedException e) {
              this.eb.reportError ("Distributed transactions not supported by this transaction manager: " + e, true);
          } catch(SystemException e)  {
              this.eb.reportError ("System error in distributed transaction: " + e, true);
          }
          break;

        case 6:
          try {
            ApplicationServerTransaction transaction = this.eb.owner.getApplicationServer().getTransactionManager().getTransaction (this.requiredEpoque, this.transactionId, false);
            try {
              Throwable ex = null;
              if (transaction == null)  {
                  ex = new RemoteException("Unknown transaction ID");
              } else  {
                  try {
                      transaction.remoteRollback(this.onePhase, null);
                  } catch (Throwable th) {
                      ex = th;
                  }
              }
              // Sent after the rollback attempt; the finally block then clears the id even if
              // sending fails.
              this.eb.sendResponse(this.id, ex, 7);
            } finally {
              // The transaction is finished, so forget its id
              if (transaction != null)
                this.eb.activeTransactions.remove (new ByteString (transaction.getIdBytes()));
            }
          } catch (NotSupportedException e)  {
            this.eb.reportError ("Distributed transactions not supported by this transaction manager: " + e, true);
          } catch (SystemException e)  {
            this.eb.reportError ("System error in distributed transaction: " + e, true);
          }
          break;
        }
    }

}
