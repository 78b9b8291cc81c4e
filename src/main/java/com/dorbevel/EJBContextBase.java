package com.dorbevel;

import com.dorbevel.security.User;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.ejb.AbstractEJBHome;
import com.dorbevel.server.ejb.EntityEJBHome;

import java.security.Identity;
import java.security.Principal;

import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.UserTransaction;

/**
 * An abstract parent for all Enterprise JavaBeans contexts.
 */
public abstract class EJBContextBase
{
    /**
     * Returns the EJBObject associated with this enterprise bean instance.
     */

    public abstract EJBObject getEJBObject();

    /**
     * Timers and web-service message contexts (EJB 2.1) are not part of this container.
     */
    public javax.ejb.TimerService getTimerService() throws IllegalStateException
    {
        throw new IllegalStateException("Timer service not supported");
    }

    public javax.xml.rpc.handler.MessageContext getMessageContext() throws IllegalStateException
    {
        throw new IllegalStateException("Message context not supported");
    }

    /**
     * Returns the identity associated with the caller.
     */

    public Identity getCallerIdentity()
    {
        // Identity is abstract, so an empty anonymous subclass is created, named after the caller
        // principal.
        return new Identity(getCallerPrincipal().getName())
        {
        };
    }

    /**
     * Returns the principal associated with the caller.
     */

    public Principal getCallerPrincipal()
    {
        // Anonymous callers are rejected inside set*Context methods, recognized by the instance
        // pool being the current container. Otherwise onCallerCheck runs. Without a user, the
        // transaction configuration's principal is returned.
        ThreadState state = ThreadState.getCurrentState();

        User user = state.getUser();

        if (user == ApplicationServer.ANONYMOUS_USER)
        {
            if (state.contextContainer == getDorbevelHome().instancePool)
            {
                throw new IllegalStateException("Cannot call getCallerPrincipal()/getCallerIdentity() from "
                                                + "within the set" + (getDorbevelHome() instanceof EntityEJBHome ? "Entity" : "Session") + "Context(...) method");
            }

            onCallerCheck();
        }

        if (user != null)
            return user;

        return getDorbevelHome().container.getApplication().getPrincipal();
    }

    /**
     * Hook run only for anonymous callers outside set*Context. The default does nothing.
     */
    protected void onCallerCheck()
    {

    }

    /**
     * Tests whether the caller has a specified security identity.
     */

    public boolean isCallerInRole(Identity role)
    {
        return getDorbevelHome().isCallerInRole(role.getName(), null);
    }

    /**
     * Tests whether the caller has a specified security identity.
     */

    public boolean isCallerInRole(String name)
    {
        if (ApplicationServer.debug)
        {
            (new Throwable("isCallerInRole: " + name + ": " + (ThreadState.getCurrentState().user) + ", " + (ThreadState.getCurrentState().user.getClass()))).printStackTrace();
        }

        return getDorbevelHome().isCallerInRole(name, null);
    }

    /**
     * Returns the EJBHome associated with this enterprise bean class.
     */

    public EJBHome getEJBHome()
    {
        return getDorbevelHome();
    }

    /**
     * Always fails; only beans with user-managed transactions provide a
     * <code>UserTransaction</code>.
     */

    public UserTransaction getUserTransaction()
    {
        throw new IllegalStateException("Only beans with user-managed transactions can invoke "
                                        + "getUserTransaction()");
    }

    /**
     * Returns the rollback-only status of the current transaction.
     */

    public boolean getRollbackOnly()
    {
        // Per the message, an inactive home means bean-managed transactions.
        if (!getDorbevelHome().active)
            throw new IllegalStateException("Cannot call getRollbackOnly() when bean-managed transactions are specified");

        Transaction transaction = getDorbevelHome().transactionManager.getTransaction();

        return isRollbackOnly(transaction);
    }

    /**
     * Fails on a null or already committed or rolled-back transaction. True for marked-rollback or
     * rolling-back. A SystemException while reading the status counts as rollback-only.
     */
    public boolean isRollbackOnly(Transaction transaction)
    {
        if (transaction == null)
            throw new IllegalStateException("No active transaction");

        try
        {
            int status = transaction.getStatus();

            // an active transaction is not marked for rollback

            if (status == Status.STATUS_ACTIVE)
            {
                return false;
            }

            if (status == Status.STATUS_MARKED_ROLLBACK)
            {
            }

            else if (status == Status.STATUS_COMMITTED || status == Status.STATUS_ROLLEDBACK)
            {
                throw new IllegalStateException("Can not call getRollbackOnly(), the transaction is already terminated, see the EJB 2.0 specification chapter 10.5.2");
            }

            return (status == Status.STATUS_MARKED_ROLLBACK) || (status == Status.STATUS_ROLLING_BACK);
        }
        catch (javax.transaction.SystemException systemException)
        {
            return true;
        }
    }

    /**
     * Marks the current transaction such that the only outcome of the
     * transaction is a rollback.
     */

    public void setRollbackOnly()
    {
        // Allowed on active or marked-rollback transactions. Committed or rolled-back ones throw.
        // Other statuses still reach setRollbackOnly. SystemException is wrapped in EJBException.
        if (!getDorbevelHome().active)
            throw new IllegalStateException("Cannot call setRollbackOnly() when bean-managed transactions are specified");

        ThreadState threadState = ThreadState.getCurrentState();

        try
        {
            if (threadState.transaction == null)
                throw new IllegalStateException("No active transaction");

            int status = (threadState.transaction).getStatus();

            if (status == Status.STATUS_ACTIVE || status == Status.STATUS_MARKED_ROLLBACK)
            {
            }

            else if (status == Status.STATUS_COMMITTED || status == Status.STATUS_ROLLEDBACK)
            {
                throw new IllegalStateException("Can not call setRollbackOnly(), the transaction is already terminated, see the EJB 2.0 specification chapter 10.5.2");
            }

            (threadState.transaction).setRollbackOnly();
        }
        catch (SystemException systemException)
        {
            throw new EJBException(systemException);
        }
    }

    /**
     * Returns an empty environment.
     */

    public java.util.Properties getEnvironment()
    {
        // A new, empty Properties object on every call, so callers' changes are not kept.
        return new java.util.Properties();
    }

    /**
     * Returns the enterprise bean home affiliated to this context.
     */

    public abstract AbstractEJBHome getDorbevelHome();
}
