/*
 * Lets one caller at a time use a bean object. startCall either claims the object for the calling
 * ThreadState, or appends that state to a queue headed by waitingState and linked through
 * parentState, then blocks on the state's own monitor. endCall passes ownership to the queue head
 * through notifyNextCaller or, while a transaction holds the object, only drops the current
 * caller. Before queueing, a waiter follows the holderState links of the states it waits on; a
 * chain that leads back to itself is reported as a deadlock. Ownership passes on only in endCall,
 * so every successful startCall needs a matching endCall.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.CorbaReferenceProvider;
import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.DeadlockException;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.rmi.OrionRemoteException;
import com.dorbevel.util.Link;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.EJBObject;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAException;

/**
 * Abstract superclass for javax.ejb.EJBObject implementations. Serializes
 * callers of the object and detects deadlocks between waiting callers.
 */
public abstract class AbstractEJBObject extends Link implements EJBObject,
        CorbaReferenceProvider {
    /**
     * The state holding the object now. startCall sets it when the object is free, and
     * notifyNextCaller sets it on hand-over.
     */
    protected ThreadState currentCaller;
    /**
     * Head of the waiting queue. New waiters are appended at the tail, so the queue keeps arrival
     * order.
     */
    protected ThreadState waitingState;
    /**
     * While set, startCall makes callers from any other transaction wait, even when no caller is
     * current.
     */
    public transient ApplicationServerTransaction transaction;

    public synchronized boolean isBusy() {
        return currentCaller != null || transaction != null;
    }

    /**
     * For local clients: a RemoteException is rethrown as an EJBException carrying only its
     * message.
     */
    public final boolean startCallLocal(ThreadState callingState, long timeout,
            boolean readOnly) {
        try {
            return startCall(callingState, timeout, readOnly);
        } catch (RemoteException re) {
            throw new EJBException(re.getMessage());
        }
    }

    /**
     * Same exception conversion as startCallLocal.
     */
    public final void endCallLocal(boolean olp) {
        try {
            endCall(olp);
        } catch (RemoteException re) {
            throw new EJBException(re.getMessage());
        }
    }

    /**
     * Hook called under the lock on this when the caller must wait for another caller, not for a
     * transaction. Throwing here aborts startCall before the caller is queued.
     */
    protected void onCallWait(boolean readOnly) throws RemoteException {
    }

    /**
     * Acquires this object for the calling state, waiting for the current
     * caller or transaction to release it and detecting deadlocks.
     *
     * @param callingState
     *            the state of the calling thread
     * @param timeout
     *            the time to wait for the object in ms, not limited if not
     *            positive
     * @return whether this object was already held by the calling state
     */
    public final boolean startCall(ThreadState callingState, long timeout,
            boolean readOnly) throws RemoteException {
        boolean alreadyAssigned = false;

        if (currentCaller == callingState) {
            alreadyAssigned = true;
        }

        // A caller that already holds this object may only re-enter it if
        // the bean is reentrant or the flag allows it.
        if (alreadyAssigned) {
            if (!isRecursive() && !readOnly) {
                throw new OrionRemoteException(
                        "Recursive call to non-reentrant bean");
            }
        }

        boolean wait = false;
        ThreadState delayed = null;
        RemoteException re = null;

        synchronized (this) {
            // A caller in the owning transaction passes even when no caller is current, for
            // example after an earlier call of that transaction has ended.
            if ((currentCaller != null && currentCaller != callingState)
                    || (transaction != null && transaction != callingState.transaction)) {
                wait = true;

                if (currentCaller != null) {
                    onCallWait(readOnly);

                    // Whom the caller waits for: the current caller, or the holding transaction's
                    // owner state when nobody is calling.
                    delayed = currentCaller;
                } else {
                    delayed = transaction.getOwnerState();
                }

                // Recording this wait lets later callers that walk holderState links pass through
                // this state.
                callingState.holderState = delayed;
                callingState.waitingOn = this;
                // Reaching a state that waits on nothing means there is no cycle, and the caller
                // is appended at the queue tail. Reaching the caller itself means a cycle. For
                // example, A holds X and waits on Y held by B; when B calls X, the holder is A,
                // A.holderState is B, and a deadlock is reported.
                do {
                    if ((delayed = delayed.holderState) == null) {
                        if (waitingState == null) {
                            waitingState = callingState;
                        } else {
                            ThreadState rover = waitingState;

                            while (rover.parentState != null) {
                                rover = rover.parentState;
                            }

                            rover.parentState = callingState;
                        }
                        break;
                    }
                } while (delayed != callingState);

                // Check for deadlock
                if (delayed == callingState) {
                    // The holder's thread is interrupted with the description left in its label,
                    // so if it is waiting in startCall its wait also ends with a
                    // DeadlockException. The caller is never queued and fails at once, with its
                    // transaction marked rollback-only.
                    String description = callingState.describeWaits();

                    callingState.holderState.label = description;
                    callingState.holderState.javaThread.interrupt();
                    callingState.holderState = null; callingState.waitingOn = null;

                    DeadlockException de = new DeadlockException(
                            "Deadlock detected: " + description);
                    if (callingState.transaction != null) {
                        try {
                            callingState.transaction.setRollbackOnly(
                                    "Deadlock detected: " + description, de);
                        } catch (SystemException se2) {
                            // swallow.
                        }
                    }
                    throw de;
                }
            } else {
                // The object is free, or held by this same state or its own transaction, so the
                // caller takes it without waiting.
                currentCaller = callingState;
            }
        }

        if (wait) {
            try {
                // The start time is only needed when the wait is bounded.
                long start = timeout > 0 ? System.currentTimeMillis() : 0;

                // Wait on the caller's own state; notifyNextCaller notifies it.
                synchronized (callingState) {
                    while (!callingState.inUse) {
                        try {
                            // A timeout of zero or less waits without limit. A wait can also end
                            // on timeout, interrupt or spuriously, so the hand-over is checked
                            // again after each wake-up.
                            callingState.wait(timeout > 0 ? timeout : 0);
                            // Keeps going when the object was handed over (the loop then ends),
                            // when the wait is unbounded, or while the timeout has not yet elapsed
                            // since start. Each renewed wait uses the full timeout again.
                            if ((callingState.inUse
                                    && currentCaller == callingState)
                                    || timeout <= 0
                                    || start + timeout >= System
                                            .currentTimeMillis()) {
                                continue;
                            }

                            // Timed out without being handed this object.
                            if (delayed == null) {
                                delayed = currentCaller;
                            }

                            // Names the thread or transaction that holds the caller up. The
                            // timeout is shown in whole seconds, so 1500 ms reads as 1.
                            if (delayed != null) {
                                re = new DeadlockException(
                                        "Deadlock detected, timing out call after "
                                                + (timeout / 1000)
                                                + " seconds wait for "
                                                + ((delayed.transaction == null) ? ("thread " + delayed.javaThread)
                                                        : ("transaction " + delayed.transaction)));
                            } else {
                                re = new DeadlockException(
                                        "Deadlock detected, timing out call after "
                                                + (timeout / 1000)
                                                + " seconds wait");
                            }
                        } catch (InterruptedException e) {
                            // Only the deadlock branch of another caller's startCall sets a label;
                            // without one, the interrupt is ignored and the wait goes on.
                            String message = callingState.label;
                            callingState.label = null;

                            if (message == null) {
                                // we're apparently not deadlocked, but not
                                // notified either.
                                continue;
                            }
                            re = new DeadlockException(message);
                            if (callingState.transaction != null) {
                                callingState.transaction
                                        .setRollbackOnly(message, re);
                            }
                        }
                        break;
                    }
                }
            } catch (Throwable t) {
                // Anything thrown while waiting becomes an OrionRemoteException, including a
                // SystemException from marking rollback above.
                re = new OrionRemoteException("Internal error", t);
            } finally {
                synchronized (this) {
                    // Arriving here with no hand-over and no error means the wake-up broke the
                    // hand-over protocol.
                    if (!callingState.inUse && re == null) {
                        throw new InternalError("Werent notified");
                    }

                    // inUse is a one-shot hand-over flag; it is cleared so the state can wait
                    // again on a later call.
                    callingState.inUse = false;

                    // notifyNextCaller leaves the woken state in the queue, so the waiter unlinks
                    // itself here whatever the outcome.
                    removeWaiter(callingState);

                    // Integrity breached...
                    if (currentCaller != callingState) {
                        if (re != null) {
                            if (callingState.transaction != null) {
                                try {
                                    callingState.transaction
                                            .setRollbackOnly(
                                                    re.getMessage(), re);
                                } catch (SystemException se2) {
                                    // swallow.
                                }
                            }

                            callingState.waitingOn = callingState.holderState = null;

                            throw re;
                        } else {
                            throw new InternalError(
                                    "Error in startCall: concurrency integrity breached (state was "
                                            + currentCaller + ", not "
                                            + callingState + ')');
                        }
                    }
                }
            }

            callingState.waitingOn = callingState.holderState = null;
        }

        if (currentCaller != callingState) {
            throw new InternalError("Current caller wasnt state ("
                    + callingState + " vs " + currentCaller + ") for "
                    + this);
        }

        // The hook runs only once the caller owns the object. The return value tells whether this
        // call re-entered an object the caller already held.
        onCallEnd();
        return alreadyAssigned;
    }

    /**
     * Advances the head if the state is first; otherwise splices its predecessor to its successor.
     * It then clears the state's link so the state can be queued again. A state not in the queue
     * leaves the queue unchanged.
     */
    protected synchronized void removeWaiter(ThreadState state) {
        if (waitingState == state) {
            waitingState = state.parentState;
        }

        ThreadState rover = waitingState;

        while (rover != null) {
            if (rover.parentState == state) {
                rover.parentState = state.parentState;
                break;
            }

            rover = rover.parentState;
        }

        state.parentState = null;
    }

    /**
     * Ends a call on this object. Unless the flag is set, the object is handed
     * to the next waiting caller, or only the current caller is cleared while a
     * transaction holds the object.
     */
    public final synchronized void endCall(boolean mustThrow)
            throws RemoteException {
        // Consistency check: an entity object without a bean must no longer be mapped to itself in
        // its home's instance cache.
        if (this instanceof EntityEJBObject) {
            if (((EntityEJBObject) this).getEntityBean() == null) {
                EntityEJBHome eh = (EntityEJBHome) getEJBHome();

                synchronized (eh.instances) {
                    if (eh.instances.get(this) == this) {
                        throw new InternalError(
                                "Object was null but still part of the cache");
                    }
                }
            }
        }

        // Clear the current caller or pass the object on.
        if (!mustThrow) {
            // Without a transaction, the object goes to the next waiter or becomes free. With one,
            // queued callers are not woken and the transaction keeps the object.
            if (transaction == null) {
                notifyNextCaller();
            } else {
                currentCaller = null;
            }
        }
    }

    /**
     * Must run under the lock on this, as it does from endCall. inUse is set under the head
     * state's monitor before notify, and the waiter in startCall checks inUse under that same
     * monitor, so the hand-over cannot be missed.
     */
    protected final void notifyNextCaller() {
        if (waitingState == null) {
            currentCaller = null;
        } else {
            synchronized (waitingState) {
                waitingState.waitingOn = waitingState.holderState = null;
                currentCaller = waitingState;

                waitingState.inUse = true;
                waitingState.notify();
            }
        }
    }

    /**
     * Marks the given transaction for rollback.
     *
     * @param msg
     *            message describing the reason for rollback
     * @param t
     *            the cause of the rollback
     */
    public void setRollbackOnly(Transaction tx, String msg, Throwable t) {
        // A SystemException while marking the transaction is logged, not thrown.
        if (tx != null) {
            try {
                if (tx instanceof ApplicationServerTransaction)
                    ((ApplicationServerTransaction) tx)
                            .setRollbackOnly(msg, t);
                else
                    tx.setRollbackOnly();
            } catch (SystemException se2) {
                log("Error marking transaction for rollback", se2);
            }
        }
    }

    /**
     * Called at the end of startCall once the caller holds this object.
     */
    protected abstract void onCallEnd();

    protected abstract boolean isRecursive();

    public abstract void endTransaction(ThreadState calledThread, boolean noAbort)
            throws XAException, RemoteException;

    public abstract void log(String msg, Throwable t);

    public abstract Object _getCORBAReference() throws RemoteException;

    /**
     * By default nothing is cached: the getter returns null and the setter discards its argument.
     */
    public Object _getCORBAReferenceCache() {
        return null;
    }

    public void _setCORBAReferenceCache(Object corbaReference) {

    }
}
