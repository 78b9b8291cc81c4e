/*
 * Gives remote callers access to one ToolBean entity through the Tool interface. Each business
 * method wraps a single bean call in the same container template. Per-wrapper state is the bound
 * bean in object, the forwarding target in trail and the primary key. The caller role is cached
 * once in a static and shared by every wrapper. reActivate joins binding and forwarding: it
 * consults the home's instances map under that map's lock, so a wrapper either registers and binds
 * a fresh bean or points at the wrapper already registered. remove, saveState, loadState and
 * setEntityBean change or use that binding outside the business template, and __removeCore turns
 * remove's failure into a return value.
 */
import ants.move.ejb.Tool;
import ants.move.ejb.ToolBean;

import java.rmi.RemoteException;
import java.sql.SQLException;

/**
 * This remote wrapper for ToolBean runs every business call through the same sequence: role check,
 * call bookkeeping, activation or forwarding, transaction registration, bean call, store,
 * connection commit and error rethrow. When this wrapper is not bound to a bean, calls are
 * forwarded along trail to the wrapper registered for the same primary key.
 */
public class Tool_EntityBeanWrapper3
    extends com.dorbevel.server.ejb.EntityEJBObject
    implements Tool
{
    /**
     * This is null while no bean is bound: before activation, after removal, or after
     * setEntityBean(null).
     */
    ToolBean object;
    /**
     * Returned by getPrimaryKey and used by reActivate as the key into the home's instances map.
     * When the finder fails it also becomes the text of the NoSuchEntityException.
     */
    String primaryKey;
    /**
     * Points to the wrapper that holds the bean for the same primary key. It is only set while
     * this wrapper has no bean of its own.
     */
    Tool_EntityBeanWrapper3 trail;
    /**
     * Because this is static, one lookup serves every wrapper of this class. It is filled by
     * whichever business method or remove runs first.
     */
    static com.dorbevel.server.RuntimeSecurityRole role;

    /**
     * Only the main wrapper binds itself to the context and takes its bean. Any other wrapper
     * starts unbound, and its first business call goes through reActivate.
     */
    public Tool_EntityBeanWrapper3(com.dorbevel.server.ejb.DorbevelEntityContext context, boolean isMain)
    {
        // The inherited context is set first, so a wrapper that is not main can still reach the
        // home through it when reActivate runs later.
        super.context = context;
        // With isMain false, object stays null and the context's wrapper link is left untouched.
        if(isMain)
        {
            context.wrapper = this;
            // The cast requires the context's bean to be a ToolBean. Any other type throws
            // ClassCastException here, before the wrapper is usable.
            this.object = (ToolBean) context.object;
        }
    }
    /**
     * Returns the bean's description. If the bean call fails, the error is held, store and commit
     * still run, and the error is rethrown only after endCall in the finally block.
     */
    public String getDescription()
        throws RemoteException
    {
        // The thread state supplies the user for the security check, the transaction and the
        // context container for the rest of this call.
        com.dorbevel.server.ThreadState state = null;
        // error and result are read after the try, so both start null. A null error at the end
        // means the bean call and the commit both succeeded.
        Throwable error = null;
        com.dorbevel.server.ApplicationServerTransaction transaction = null;
        String result = null;
        boolean releaseExistingConnections = false;
        Object requestedObject = null;
        com.dorbevel.server.ContextContainer preservedContext = null;
        state = com.dorbevel.server.ThreadState.getCurrentState();
        // The caller role is resolved on the first call and cached in a static shared by every
        // instance of this class. After that it is not looked up again.
        if (Tool_EntityBeanWrapper3.role == null)
            Tool_EntityBeanWrapper3.role = ((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).getCallers(new String[] {"<<default>>"});
        // Access is granted if the role admits everyone or the current user. The rejection is
        // thrown before startCall, so there is no call bookkeeping to undo.
        if (!Tool_EntityBeanWrapper3.role.impliesAll() && !Tool_EntityBeanWrapper3.role.impliesUser(state.getUser(), null))
        {
            // The message is built from state.getUser().getName(), so a null user here would
            // surface as NullPointerException rather than this remote exception.
            throw new com.dorbevel.server.rmi.OrionRemoteException(state.getUser().getName() + " is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).");
        }
        // Every startCall is matched by the endCall in the finally block. The returned flag is
        // passed back to endCall and also decides whether state is stored right after the call.
        releaseExistingConnections = startCall(state, 90000, false);
        // The thread's context container is switched to this home for the length of the call and
        // restored in the finally block.
        preservedContext = state.contextContainer;
        // The home is read from the context as it is at this point, before any reActivate below
        // can replace that context.
        state.contextContainer = this.context.home;
        // Every exit from this try runs the restore and endCall in finally: normal completion, the
        // forwarded return, and an exception from reActivate.
        try
        {
            // A null bean means this wrapper is not bound. reActivate either binds a bean or sets
            // a trail to the wrapper registered for the same key.
            if (this.object == null)
            {
                // A wrapper that already has a trail skips reActivate and forwards at once.
                // reActivate runs only when there is neither a bean nor a trail.
                if (this.trail == null)
                    reActivate();
                // This is tested again rather than placed in an else, because reActivate may have
                // just set trail. If reActivate bound a bean instead, trail stays null and the
                // call goes on here.
                if (this.trail != null)
                {
                    // The chain is collapsed so later calls go straight to its last wrapper. The
                    // forwarded call runs its own security check and call bookkeeping, while the
                    // finally block here still ends this call.
                    while (this.trail.trail != null)
                        this.trail = this.trail.trail;
                    // The forwarded call returns from inside the try, so this wrapper skips
                    // registration, store and commit. Any exception from the target propagates as
                    // the target threw it.
                    return this.trail.getDescription();
                }
            }
            transaction = state.transaction;
            try
            {
                // Inside a transaction the wrapper registers with it and records it. A
                // RollbackException from registration is dropped and the call still goes ahead.
                if (state.transaction != null)
                {
                    ((com.dorbevel.server.ApplicationServerTransactionSynchronization)state.transaction).registerBean(this);
                    // The transaction is recorded on the wrapper only after registerBean returns.
                    // If registration throws RollbackException, this field keeps its earlier
                    // value.
                    this.transaction = state.transaction;
                }
            } catch(javax.transaction.RollbackException ex) {}

            // The bean reference is read once. The cast on the next call needs it to be a
            // ToolBean.
            requestedObject = this.object;
            try
            {
                // A null description from the bean is passed straight back. Nothing below checks
                // result.
                result = ((ToolBean) requestedObject).getDescription();
            }
            catch(Throwable t)
            {
                // Any failure from the bean marks the transaction rollback-only, if there is one,
                // and is logged. It is then converted by getUserException, which is told whether a
                // transaction is active. The error is held rather than thrown, so the store and
                // commit steps still run.
                if (state.transaction != null)
                {
                    // t.toString() supplies the reason text, and t itself is passed along as the
                    // cause.
                    setRollbackOnly(state.transaction, t.toString(), t);
                }
                ((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).log(t);
                // The value rethrown later is whatever getUserException returns for t, so the
                // caller may see a different type than the bean threw.
                error = com.dorbevel.server.ejb.EJBUtils.getUserException(t, state.transaction != null);
            }

            // Without a transaction, the state is stored right after the call unless startCall
            // returned true.
            if (state.transaction == null && !releaseExistingConnections)
            {
                // saveState(null) runs ejbStore and reports the change with no transaction.
                // Because the bean error is only held at this point, the store runs even after a
                // failed bean call.
                saveState(null);
            }
            try
            {
                // A commit failure is logged and replaces any error held from the bean call.
                state.commitConnections(true);
            } catch(SQLException ex) {
               ((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).log("Database error", ex);
               // The SQLException text goes into the message and the exception itself becomes the
               // cause.
               error = new com.dorbevel.server.rmi.OrionRemoteException("Database error: " + ex, ex);
            }
        }
        finally
        {
            state.contextContainer = preservedContext;
            // The flag handed back is the one returned by the startCall made before the try, so
            // the two calls pair up on every path.
            endCall(releaseExistingConnections);
        }
        // The held error is rethrown with its own type. The last cast assumes whatever is left is
        // an Error.
        if (error != null)
        {
            // A bean failure converted to a RemoteException, or the database error from the
            // commit, leaves through this line.
            if (error instanceof RemoteException) throw (RemoteException)error;
            if (error instanceof RuntimeException) throw (RuntimeException)error;
            throw (Error)error;
        }
        // Reached only when error is null. result then holds the bean's value, or null if the bean
        // returned null.
        return result;
    }

    /**
     * This returns the bound bean, or null when unbound, without any security check, call
     * bookkeeping or reActivate.
     */
    public javax.ejb.EntityBean getEntityBean()
    {
        return this.object;
    }

    /**
     * getId follows the same call sequence as getDescription.
     */
    public String getId()
        throws RemoteException
    {
        com.dorbevel.server.ThreadState state = null;
        Throwable error = null;
        com.dorbevel.server.ApplicationServerTransaction transaction = null;
        String result = null;
        boolean releaseExistingConnections = false;
        Object requestedObject = null;
        com.dorbevel.server.ContextContainer preservedContext = null;
        state = com.dorbevel.server.ThreadState.getCurrentState();
        // This is the same static cache getDescription uses, so a role resolved by any method is
        // reused here.
        if (Tool_EntityBeanWrapper3.role == null)
            Tool_EntityBeanWrapper3.role = ((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).getCallers(new String[] {"<<default>>"});
        if (!Tool_EntityBeanWrapper3.role.impliesAll() && !Tool_EntityBeanWrapper3.role.impliesUser(state.getUser(), null))
        {
            throw new com.dorbevel.server.rmi.OrionRemoteException(state.getUser().getName() + " is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).");
        }
        // startCall runs only after the security check passes, so a rejected caller never reaches
        // the endCall in finally.
        releaseExistingConnections = startCall(state, 90000, false);
        preservedContext = state.contextContainer;
        state.contextContainer = this.context.home;
        try
        {
            if (this.object == null)
            {
                if (this.trail == null)
                    reActivate();
                if (this.trail != null)
                {
                    // Example: wrapper A trails B, and B trails C, which has no trail. The loop
                    // moves A's trail from B to C in one step. Only A's field changes, and B still
                    // points at C.
                    while (this.trail.trail != null)
                        this.trail = this.trail.trail;
                    // The id comes from the target's own full call, which includes its own
                    // security check against the same cached role.
                    return this.trail.getId();
                }
            }
            transaction = state.transaction;
            try
            {
                if (state.transaction != null)
                {
                    ((com.dorbevel.server.ApplicationServerTransactionSynchronization)state.transaction).registerBean(this);
                    this.transaction = state.transaction;
                }
            } catch(javax.transaction.RollbackException ex) {}

            requestedObject = this.object;
            try
            {
                // The bean is called only on this wrapper's bound instance. Forwarded calls never
                // reach this line in this wrapper.
                result = ((ToolBean) requestedObject).getId();
            }
            catch(Throwable t)
            {
                if (state.transaction != null)
                {
                    setRollbackOnly(state.transaction, t.toString(), t);
                }
                ((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).log(t);
                error = com.dorbevel.server.ejb.EJBUtils.getUserException(t, state.transaction != null);
            }

            // Example: with no transaction and startCall returning false, saveState runs here.
            // With an active transaction, or a true flag, the store is skipped in this method.
            if (state.transaction == null && !releaseExistingConnections)
            {
                saveState(null);
            }
            try
            {
                // commitConnections(true) runs whether or not the bean call failed, since a bean
                // failure is only held in error.
                state.commitConnections(true);
            } catch(SQLException ex) {
               ((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).log("Database error", ex);
               error = new com.dorbevel.server.rmi.OrionRemoteException("Database error: " + ex, ex);
            }
        }
        finally
        {
            state.contextContainer = preservedContext;
            // Ends the bookkeeping this call started, even when the id was obtained by forwarding.
            endCall(releaseExistingConnections);
        }
        if (error != null)
        {
            if (error instanceof RemoteException) throw (RemoteException)error;
            if (error instanceof RuntimeException) throw (RuntimeException)error;
            throw (Error)error;
        }
        // result is returned as the bean gave it. There is no copying step like the one in
        // getPropertyNames.
        return result;
    }

    /**
     * Unlike the plain getters, this method lets exceptions from the bean reach the caller
     * unchanged.
     */
    public String getIndexedProperty(String arg0, int arg1)
        throws Exception, RemoteException
    {
        com.dorbevel.server.ThreadState state = null;
        Throwable error = null;
        com.dorbevel.server.ApplicationServerTransaction transaction = null;
        String result = null;
        boolean releaseExistingConnections = false;
        Object requestedObject = null;
        com.dorbevel.server.ContextContainer preservedContext = null;
        state = com.dorbevel.server.ThreadState.getCurrentState();
        if (Tool_EntityBeanWrapper3.role == null)
            Tool_EntityBeanWrapper3.role = ((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).getCallers(new String[] {"<<default>>"});
        if (!Tool_EntityBeanWrapper3.role.impliesAll() && !Tool_EntityBeanWrapper3.role.impliesUser(state.getUser(), null))
        {
            throw new com.dorbevel.server.rmi.OrionRemoteException(state.getUser().getName() + " is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).");
        }
        // The call setup is identical to the plain getters. Only the catch blocks and the rethrow
        // differ in this method.
        releaseExistingConnections = startCall(state, 90000, false);
        preservedContext = state.contextContainer;
        state.contextContainer = this.context.home;
        try
        {
            if (this.object == null)
            {
                if (this.trail == null)
                    reActivate();
                if (this.trail != null)
                {
                    while (this.trail.trail != null)
                        this.trail = this.trail.trail;
                    // Both arguments are forwarded unchanged. The target's own catch blocks decide
                    // how a bean exception reaches the caller.
                    return this.trail.getIndexedProperty(arg0, arg1);
                }
            }
            transaction = state.transaction;
            try
            {
                if (state.transaction != null)
                {
                    ((com.dorbevel.server.ApplicationServerTransactionSynchronization)state.transaction).registerBean(this);
                    this.transaction = state.transaction;
                }
            } catch(javax.transaction.RollbackException ex) {}

            requestedObject = this.object;
            try
            {
                // arg0 and arg1 go to the bean as given. No range check is made on arg1 here.
                result = ((ToolBean) requestedObject).getIndexedProperty(arg0, arg1);
            }
            catch(Exception t)
            {
                // An Exception from the bean, checked or runtime, is kept as it is. It is not
                // logged, does not mark the transaction rollback-only and does not go through
                // getUserException.
                error = t;
            }
            catch(Throwable t)
            {
                // Only Errors and other throwables that are not Exceptions reach this branch, so
                // only they are logged and marked for rollback.
                if (state.transaction != null)
                {
                    setRollbackOnly(state.transaction, t.toString(), t);
                }
                ((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).log(t);
                error = com.dorbevel.server.ejb.EJBUtils.getUserException(t, state.transaction != null);
            }

            // Even after the bean threw an Exception, the state is still stored here when there is
            // no transaction and the flag is false.
            if (state.transaction == null && !releaseExistingConnections)
            {
                saveState(null);
            }
            try
            {
                state.commitConnections(true);
            } catch(SQLException ex) {
               ((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).log("Database error", ex);
               // This replaces a held bean Exception, so with both failures the caller gets the
               // database error.
               error = new com.dorbevel.server.rmi.OrionRemoteException("Database error: " + ex, ex);
            }
        }
        finally
        {
            state.contextContainer = preservedContext;
            endCall(releaseExistingConnections);
        }
        if (error != null)
        {
            // Because this check comes first, every Exception is rethrown here as is. The later
            // checks are reached only by Errors.
            if (error instanceof Exception) throw (Exception)error;
            if (error instanceof RemoteException) throw (RemoteException)error;
            if (error instanceof RuntimeException) throw (RuntimeException)error;
            throw (Error)error;
        }
        // The bean's string is returned directly, or null if the bean returned null.
        return result;
    }

    /**
     * getName follows the same call sequence as getDescription.
     */
    public String getName()
        throws RemoteException
    {
        com.dorbevel.server.ThreadState state = null;
        Throwable error = null;
        com.dorbevel.server.ApplicationServerTransaction transaction = null;
        String result = null;
        boolean releaseExistingConnections = false;
        Object requestedObject = null;
        com.dorbevel.server.ContextContainer preservedContext = null;
        state = com.dorbevel.server.ThreadState.getCurrentState();
        if (Tool_EntityBeanWrapper3.role == null)
            Tool_EntityBeanWrapper3.role = ((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).getCallers(new String[] {"<<default>>"});
        if (!Tool_EntityBeanWrapper3.role.impliesAll() && !Tool_EntityBeanWrapper3.role.impliesUser(state.getUser(), null))
        {
            throw new com.dorbevel.server.rmi.OrionRemoteException(state.getUser().getName() + " is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).");
        }
        // The bookkeeping for getName starts only after the role check has passed.
        releaseExistingConnections = startCall(state, 90000, false);
        preservedContext = state.contextContainer;
        state.contextContainer = this.context.home;
        try
        {
            if (this.object == null)
            {
                if (this.trail == null)
                    reActivate();
                if (this.trail != null)
                {
                    while (this.trail.trail != null)
                        this.trail = this.trail.trail;
                    // Returning from inside the try still runs the finally block, so this
                    // wrapper's context is restored and its call ended.
                    return this.trail.getName();
                }
            }
            transaction = state.transaction;
            try
            {
                if (state.transaction != null)
                {
                    ((com.dorbevel.server.ApplicationServerTransactionSynchronization)state.transaction).registerBean(this);
                    this.transaction = state.transaction;
                }
            } catch(javax.transaction.RollbackException ex) {}

            requestedObject = this.object;
            try
            {
                // This is the only call that touches the bean. Everything before it is setup, and
                // everything after it is store, commit and rethrow.
                result = ((ToolBean) requestedObject).getName();
            }
            catch(Throwable t)
            {
                if (state.transaction != null)
                {
                    setRollbackOnly(state.transaction, t.toString(), t);
                }
                ((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).log(t);
                error = com.dorbevel.server.ejb.EJBUtils.getUserException(t, state.transaction != null);
            }

            // A read-only getter still goes through the same store step. Without a transaction,
            // ejbStore runs after each getName.
            if (state.transaction == null && !releaseExistingConnections)
            {
                saveState(null);
            }
            try
            {
                state.commitConnections(true);
            } catch(SQLException ex) {
               ((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).log("Database error", ex);
               error = new com.dorbevel.server.rmi.OrionRemoteException("Database error: " + ex, ex);
            }
        }
        finally
        {
            state.contextContainer = preservedContext;
            endCall(releaseExistingConnections);
        }
        if (error != null)
        {
            if (error instanceof RemoteException) throw (RemoteException)error;
            if (error instanceof RuntimeException) throw (RuntimeException)error;
            throw (Error)error;
        }
        return result;
    }

    /**
     * This returns the String key as an Object, with no call setup, security check or activation,
     * so it works on an unbound wrapper too.
     */
    public Object getPrimaryKey()
    {
        return this.primaryKey;
    }

    /**
     * getProperty lets exceptions from the bean through unchanged, like getIndexedProperty.
     */
    public String getProperty(String arg0)
        throws Exception, RemoteException
    {
        com.dorbevel.server.ThreadState state = null;
        Throwable error = null;
        com.dorbevel.server.ApplicationServerTransaction transaction = null;
        String result = null;
        boolean releaseExistingConnections = false;
        Object requestedObject = null;
        com.dorbevel.server.ContextContainer preservedContext = null;
        state = com.dorbevel.server.ThreadState.getCurrentState();
        if (Tool_EntityBeanWrapper3.role == null)
            Tool_EntityBeanWrapper3.role = ((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).getCallers(new String[] {"<<default>>"});
        if (!Tool_EntityBeanWrapper3.role.impliesAll() && !Tool_EntityBeanWrapper3.role.impliesUser(state.getUser(), null))
        {
            throw new com.dorbevel.server.rmi.OrionRemoteException(state.getUser().getName() + " is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).");
        }
        // From here the structure matches getIndexedProperty: the same security check and
        // activation before the bean call, and the same pass-through of bean Exceptions after it.
        releaseExistingConnections = startCall(state, 90000, false);
        preservedContext = state.contextContainer;
        state.contextContainer = this.context.home;
        try
        {
            if (this.object == null)
            {
                if (this.trail == null)
                    reActivate();
                if (this.trail != null)
                {
                    while (this.trail.trail != null)
                        this.trail = this.trail.trail;
                    // The property name is forwarded unchanged to the last wrapper of the chain.
                    return this.trail.getProperty(arg0);
                }
            }
            transaction = state.transaction;
            try
            {
                if (state.transaction != null)
                {
                    ((com.dorbevel.server.ApplicationServerTransactionSynchronization)state.transaction).registerBean(this);
                    this.transaction = state.transaction;
                }
            } catch(javax.transaction.RollbackException ex) {}

            requestedObject = this.object;
            try
            {
                // arg0 is passed to the bean unchanged. A null name is not checked here.
                result = ((ToolBean) requestedObject).getProperty(arg0);
            }
            catch(Exception t)
            {
                // An Exception from the bean, including a RuntimeException, skips rollback marking
                // and logging and is rethrown as it is.
                error = t;
            }
            catch(Throwable t)
            {
                if (state.transaction != null)
                {
                    setRollbackOnly(state.transaction, t.toString(), t);
                }
                ((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).log(t);
                error = com.dorbevel.server.ejb.EJBUtils.getUserException(t, state.transaction != null);
            }

            if (state.transaction == null && !releaseExistingConnections)
            {
                saveState(null);
            }
            try
            {
                // The commit runs after a failed lookup too. If the commit fails, its database
                // error replaces the bean's Exception.
                state.commitConnections(true);
            } catch(SQLException ex) {
               ((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).log("Database error", ex);
               error = new com.dorbevel.server.rmi.OrionRemoteException("Database error: " + ex, ex);
            }
        }
        finally
        {
            state.contextContainer = preservedContext;
            endCall(releaseExistingConnections);
        }
        if (error != null)
        {
            if (error instanceof Exception) throw (Exception)error;
            if (error instanceof RemoteException) throw (RemoteException)error;
            if (error instanceof RuntimeException) throw (RuntimeException)error;
            throw (Error)error;
        }
        return result;
    }

    /**
     * getPropertyNames lets bean exceptions through unchanged, and it may also pass its result
     * through cloneObject before returning.
     */
    public java.util.Collection getPropertyNames()
        throws Exception, RemoteException
    {
        com.dorbevel.server.ThreadState state = null;
        Throwable error = null;
        com.dorbevel.server.ApplicationServerTransaction transaction = null;
        // The result is typed as a raw Collection. The copy below is cast back to Collection, so
        // cloneObject must return one.
        java.util.Collection result = null;
        boolean releaseExistingConnections = false;
        Object requestedObject = null;
        com.dorbevel.server.ContextContainer preservedContext = null;
        state = com.dorbevel.server.ThreadState.getCurrentState();
        if (Tool_EntityBeanWrapper3.role == null)
            Tool_EntityBeanWrapper3.role = ((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).getCallers(new String[] {"<<default>>"});
        if (!Tool_EntityBeanWrapper3.role.impliesAll() && !Tool_EntityBeanWrapper3.role.impliesUser(state.getUser(), null))
        {
            throw new com.dorbevel.server.rmi.OrionRemoteException(state.getUser().getName() + " is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).");
        }
        releaseExistingConnections = startCall(state, 90000, false);
        preservedContext = state.contextContainer;
        state.contextContainer = this.context.home;
        try
        {
            if (this.object == null)
            {
                if (this.trail == null)
                    reActivate();
                if (this.trail != null)
                {
                    while (this.trail.trail != null)
                        this.trail = this.trail.trail;
                    // Returning here skips this wrapper's cloneObject step. The target runs its
                    // own check against the same thread state.
                    return this.trail.getPropertyNames();
                }
            }
            transaction = state.transaction;
            try
            {
                if (state.transaction != null)
                {
                    ((com.dorbevel.server.ApplicationServerTransactionSynchronization)state.transaction).registerBean(this);
                    this.transaction = state.transaction;
                }
            } catch(javax.transaction.RollbackException ex) {}

            requestedObject = this.object;
            try
            {
                // The collection is taken from the bean. Until the check after finally, it is the
                // bean's own object.
                result = ((ToolBean) requestedObject).getPropertyNames();
            }
            catch(Exception t)
            {
                error = t;
            }
            catch(Throwable t)
            {
                if (state.transaction != null)
                {
                    setRollbackOnly(state.transaction, t.toString(), t);
                }
                ((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).log(t);
                error = com.dorbevel.server.ejb.EJBUtils.getUserException(t, state.transaction != null);
            }

            if (state.transaction == null && !releaseExistingConnections)
            {
                saveState(null);
            }
            try
            {
                state.commitConnections(true);
            } catch(SQLException ex) {
               ((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).log("Database error", ex);
               error = new com.dorbevel.server.rmi.OrionRemoteException("Database error: " + ex, ex);
            }
        }
        finally
        {
            state.contextContainer = preservedContext;
            // endCall runs before the copy below, so cloneObject runs outside this call's
            // bookkeeping.
            endCall(releaseExistingConnections);
        }
        if (error != null)
        {
            if (error instanceof Exception) throw (Exception)error;
            if (error instanceof RemoteException) throw (RemoteException)error;
            if (error instanceof RuntimeException) throw (RuntimeException)error;
            throw (Error)error;
        }
        // By now the finally block has restored the caller's context container. When the caller
        // has one, a non-null result goes through EJBUtils.cloneObject with this home. A caller
        // without one gets the collection exactly as the bean returned it.
        if (state.contextContainer != null)
        {
            if (result != null)
                result = (java.util.Collection) com.dorbevel.server.ejb.EJBUtils.cloneObject(result, super.context.home);
        }
        // Example: a caller whose container was non-null before the call and a non-null collection
        // give back the cloned copy. A null collection comes back as null in either case.
        return result;
    }

    /**
     * getType follows the same call sequence as getDescription.
     */
    public String getType()
        throws RemoteException
    {
        com.dorbevel.server.ThreadState state = null;
        Throwable error = null;
        com.dorbevel.server.ApplicationServerTransaction transaction = null;
        String result = null;
        boolean releaseExistingConnections = false;
        Object requestedObject = null;
        com.dorbevel.server.ContextContainer preservedContext = null;
        state = com.dorbevel.server.ThreadState.getCurrentState();
        if (Tool_EntityBeanWrapper3.role == null)
            Tool_EntityBeanWrapper3.role = ((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).getCallers(new String[] {"<<default>>"});
        if (!Tool_EntityBeanWrapper3.role.impliesAll() && !Tool_EntityBeanWrapper3.role.impliesUser(state.getUser(), null))
        {
            throw new com.dorbevel.server.rmi.OrionRemoteException(state.getUser().getName() + " is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).");
        }
        // The sequence for getType is the same as for the other plain getters, from the role check
        // to the held-error rethrow.
        releaseExistingConnections = startCall(state, 90000, false);
        preservedContext = state.contextContainer;
        state.contextContainer = this.context.home;
        try
        {
            if (this.object == null)
            {
                if (this.trail == null)
                    reActivate();
                if (this.trail != null)
                {
                    while (this.trail.trail != null)
                        this.trail = this.trail.trail;
                    // The type string is read by the last wrapper in the chain, and its result is
                    // returned unchanged.
                    return this.trail.getType();
                }
            }
            transaction = state.transaction;
            try
            {
                if (state.transaction != null)
                {
                    ((com.dorbevel.server.ApplicationServerTransactionSynchronization)state.transaction).registerBean(this);
                    this.transaction = state.transaction;
                }
            } catch(javax.transaction.RollbackException ex) {}

            requestedObject = this.object;
            try
            {
                // The bean's getType runs with this home installed as the thread's context
                // container.
                result = ((ToolBean) requestedObject).getType();
            }
            catch(Throwable t)
            {
                if (state.transaction != null)
                {
                    setRollbackOnly(state.transaction, t.toString(), t);
                }
                ((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).log(t);
                error = com.dorbevel.server.ejb.EJBUtils.getUserException(t, state.transaction != null);
            }

            // Store and commit follow the getter just as they follow a setter.
            if (state.transaction == null && !releaseExistingConnections)
            {
                saveState(null);
            }
            try
            {
                state.commitConnections(true);
            } catch(SQLException ex) {
               ((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).log("Database error", ex);
               error = new com.dorbevel.server.rmi.OrionRemoteException("Database error: " + ex, ex);
            }
        }
        finally
        {
            state.contextContainer = preservedContext;
            endCall(releaseExistingConnections);
        }
        if (error != null)
        {
            if (error instanceof RemoteException) throw (RemoteException)error;
            if (error instanceof RuntimeException) throw (RuntimeException)error;
            // The cast here assumes the held error is an Error once the two checks above fail.
            throw (Error)error;
        }
        return result;
    }

    /**
     * Two objects are identical only if they have the same concrete class and the home treats the
     * other's primary key as equal for this wrapper. A null argument throws NullPointerException.
     */
    public boolean isIdentical(javax.ejb.EJBObject arg0)
        throws RemoteException
    {
        // Comparing exact classes keeps out subclasses and other wrapper classes, even when they
        // share the same key.
        if (getClass() == arg0.getClass())
        {
            boolean result = false;
            // The key is read from arg0 through its remote interface, which declares
            // RemoteException. The home then decides equality against this wrapper.
            result = super.context.home.equals(arg0.getPrimaryKey(), this);
            return result;
        }
        // A different concrete class always gives false, without reading any key.
        return false;
    }

    public boolean isRecursive()
    {
        // Reports false for every wrapper of this class, whatever its state.
        return false;
    }

    /**
     * This requires a bound bean. tx is not used.
     */
    public void loadState(com.dorbevel.server.ApplicationServerTransaction tx)
        throws java.sql.SQLException, ClassNotFoundException, java.io.IOException
    {
        // Unlike saveState, there is no null guard here, so calling this on an unbound wrapper
        // throws NullPointerException.
        this.object.ejbLoad();
    }

    // Binds this wrapper to a fresh bean instance, or trails it to the wrapper already registered for its key.
    protected void reActivate()
        throws RemoteException
    {
        // The same thread state serves the context swap and any startCall made on a trail in the
        // loop below.
        com.dorbevel.server.ThreadState ts = com.dorbevel.server.ThreadState.getCurrentState();
        // Saved so that the finally block can restore the caller's container after the loop,
        // whether it returns or throws.
        com.dorbevel.server.ContextContainer oldCurrent = ts.contextContainer;
        try
        {
            // This uses the home of the context held on entry. super.context may be replaced later
            // in the loop, but the value set here stays installed until finally.
            ts.contextContainer = super.context.home;
            // This loop ends only when this wrapper has either a trail to forward to or a bean
            // instance of its own. A stale trail sends it round again.
            while (this.trail == null && this.object == null)
            {
                Tool_EntityBeanWrapper3 res;
                // The home's instances map is also the lock that remove takes, so lookup,
                // registration and removal of wrappers never interleave.
                synchronized (super.context.home.instances)
                {
                    // The lookup and addInstance run under the same lock, so two wrappers for one
                    // primary key cannot both register. The second one always trails the first.
                    res = (Tool_EntityBeanWrapper3) super.context.home.instances.get(getPrimaryKey());
                    // Finding this same wrapper in the map counts as not found. It then
                    // re-registers itself and goes on to bind a bean rather than trail to itself.
                    if (res != null && res != this)
                        this.trail = res;
                    else
                    {
                        this.trail = null;
                        // Registration happens before a bean is bound. Another wrapper can
                        // therefore start trailing to this one while its entity is still being
                        // loaded below.
                        super.context.home.addInstance(this);
                    }
                }
                // When a trail was found, only its liveness is checked here. The forwarding itself
                // is left to the business method that called reActivate.
                if (this.trail != null)
                {
                    // The startCall here is balanced by an endCall on both branches below. It is
                    // not held for the forwarded call, which makes its own startCall when it runs.
                    boolean releaseExistingConnections = this.trail.startCall(ts, 90000, true);
                    synchronized (super.context.home.instances)
                    {
                        // This looks the trail up again only after startCall has entered it, so a
                        // trail that was removed in the meantime is detected. If the map no longer
                        // returns it, the trail is dropped and the loop registers or trails again.
                        // Either way endCall balances the startCall just made.
                        if (this.trail != super.context.home.instances.get(this.trail))
                        {
                            this.trail.endCall(releaseExistingConnections);
                            this.trail = null;
                            continue;
                        }
                        else
                        {
                            // The trail is still registered. continue re-tests the loop condition,
                            // which now fails because trail is set, so reActivate returns and the
                            // caller forwards.
                            this.trail.endCall(releaseExistingConnections);
                            continue;
                        }
                    }
                }
                com.dorbevel.server.ejb.DorbevelEntityContext ec;
                try
                {
                    // From here the wrapper owns a pooled context. The context and wrapper are
                    // linked both ways and super.context is replaced before findExistingEntity
                    // loads the entity, so the load sees the new binding.
                    ec = ((ToolHome_EntityHomeWrapper18)super.context.home).getContextInstance(ts);
                    // This back link matches what the constructor sets up for a main wrapper: the
                    // pooled context now names this wrapper as its own.
                    ec.wrapper = this;
                    // The cast requires the pooled bean to be a ToolBean. Once object is set, the
                    // loop condition fails when the try completes.
                    this.object = (ToolBean) ec.object;
                    super.context = ec;
                    ((ToolHome_EntityHomeWrapper18)ec.home).findExistingEntity(this, com.dorbevel.server.ThreadState.getCurrentState().transaction);
                }
                catch(javax.ejb.FinderException fe)
                {
                    // A finder failure becomes NoSuchEntityException carrying the primary key as
                    // text. The loop does not retry it.
                    throw new javax.ejb.NoSuchEntityException(String.valueOf(getPrimaryKey()));
                }
                catch(RemoteException ex)
                {
                    // RemoteException from the pool or the finder is rethrown unchanged. For
                    // either exception, object, super.context and the registry entry keep the
                    // values set above.
                    throw ex;
                }
            }
        }
        finally
        {
            // The caller's context container is restored even when activation throws.
            ts.contextContainer = oldCurrent;
        }
    }

    /**
     * ejbRemove failures are converted and rethrown like business-method failures. A
     * RemoveException among them keeps its type.
     */
    public void remove()
        throws RemoteException, javax.ejb.RemoveException
    {
        com.dorbevel.server.ThreadState state = null;
        Throwable error = null;
        com.dorbevel.server.ApplicationServerTransaction transaction = null;
        boolean releaseExistingConnections = false;
        Object requestedObject = null;
        com.dorbevel.server.ContextContainer preservedContext = null;
        // remove takes the same thread state, role check and call bookkeeping as the business
        // methods, so an unauthorized caller cannot remove the entity.
        state = com.dorbevel.server.ThreadState.getCurrentState();
        if (Tool_EntityBeanWrapper3.role == null)
            Tool_EntityBeanWrapper3.role = ((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).getCallers(new String[] {"<<default>>"});
        if (!Tool_EntityBeanWrapper3.role.impliesAll() && !Tool_EntityBeanWrapper3.role.impliesUser(state.getUser(), null))
        {
            throw new com.dorbevel.server.rmi.OrionRemoteException(state.getUser().getName() + " is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).");
        }
        // This startCall is ended in finally on every path, including a forwarded remove.
        releaseExistingConnections = startCall(state, 90000, false);
        preservedContext = state.contextContainer;
        state.contextContainer = this.context.home;
        try
        {
            // remove follows the same activation and trail forwarding as the business methods.
            // There is no store-after-call or commitConnections step here.
            if (this.object == null)
            {
                if (this.trail == null)
                    reActivate();
                if (this.trail != null)
                {
                    while (this.trail.trail != null)
                        this.trail = this.trail.trail;
                    // Removal goes to the last wrapper of the chain. This wrapper keeps its trail
                    // and its own registry state.
                    this.trail.remove();
                    return;
                }
            }
            transaction = state.transaction;
            try
            {
                if (state.transaction != null)
                {
                    ((com.dorbevel.server.ApplicationServerTransactionSynchronization)state.transaction).registerBean(this);
                    this.transaction = state.transaction;
                }
            } catch(javax.transaction.RollbackException ex) {}

            // ejbRemove is invoked on the bean bound to this wrapper. The transaction registration
            // above has already happened.
            requestedObject = this.object;
            try
            {
                ((ToolBean) requestedObject).ejbRemove();
            }
            catch(Throwable t)
            {
                if (state.transaction != null)
                {
                    setRollbackOnly(state.transaction, t.toString(), t);
                }
                ((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).log(t);
                // A held failure leads to the else branch below, which unbinds the wrapper just as
                // success does.
                error = com.dorbevel.server.ejb.EJBUtils.getUserException(t, state.transaction != null);
            }
            // The wrapper is unregistered and its bean reference cleared under the instances lock,
            // so a concurrent reActivate lookup cannot find it half removed.
            if (error == null)
            {
                synchronized (super.context.home.instances)
                {
                    // Unlinking the context from this wrapper happens inside the same lock as the
                    // registry update.
                    super.context.wrapper = null;
                    if (error == null)
                    {
                        // The context goes back to the home only while a bean is still bound.
                        if (this.object != null)
                            super.context.home.releaseContextInstance(this.context);
                    }
                    // With object null and the wrapper gone from the registry, a later business
                    // call on this wrapper goes back through reActivate.
                    this.object = null;
                    super.context.home.removeInstance(this);
                }
            }
            else
            {
                // On failure the context is unlinked and released to the home, and the wrapper
                // drops its bean and leaves the registry, so a later call reactivates it.
                synchronized (super.context.home.instances)
                {
                    super.context.wrapper = null;
                    // Unlike the success branch, the context is released here without checking
                    // whether a bean is bound.
                    super.context.home.releaseContextInstance(this.context);
                    this.object = null;
                    super.context.home.removeInstance(this);
                }
            }
        }
        finally
        {
            state.contextContainer = preservedContext;
            endCall(releaseExistingConnections);
        }
        if (error != null)
        {
            if (error instanceof RemoteException) throw (RemoteException)error;
            // This is checked after RemoteException. A RemoveException held in error is rethrown
            // with its own type.
            if (error instanceof javax.ejb.RemoveException) throw (javax.ejb.RemoveException)error;
            if (error instanceof RuntimeException) throw (RuntimeException)error;
            throw (Error)error;
        }
        // Reached only when ejbRemove succeeded and the wrapper has been unregistered.
        return;
    }

    /**
     * The business methods call this with null when there is no transaction and startCall returned
     * false. tx is passed to stateChanged as given.
     */
    public void saveState(com.dorbevel.server.ApplicationServerTransaction tx)
        throws RemoteException
    {
        // With no bean bound this is a no-op, so neither ejbStore nor stateChanged runs.
        if (this.object == null)
        {
            return;
        }
        // The bean is stored first, and only then is the change reported for tx.
        this.object.ejbStore();
        stateChanged(tx);
    }

    /**
     * setDescription follows the same call sequence as getDescription. Without a transaction, the
     * change is stored right after the call.
     */
    public void setDescription(String arg0)
        throws RemoteException
    {
        com.dorbevel.server.ThreadState state = null;
        Throwable error = null;
        com.dorbevel.server.ApplicationServerTransaction transaction = null;
        boolean releaseExistingConnections = false;
        Object requestedObject = null;
        com.dorbevel.server.ContextContainer preservedContext = null;
        state = com.dorbevel.server.ThreadState.getCurrentState();
        if (Tool_EntityBeanWrapper3.role == null)
            Tool_EntityBeanWrapper3.role = ((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).getCallers(new String[] {"<<default>>"});
        if (!Tool_EntityBeanWrapper3.role.impliesAll() && !Tool_EntityBeanWrapper3.role.impliesUser(state.getUser(), null))
        {
            throw new com.dorbevel.server.rmi.OrionRemoteException(state.getUser().getName() + " is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).");
        }
        // Apart from calling the bean's setter, this is the same template as getDescription,
        // including the role check.
        releaseExistingConnections = startCall(state, 90000, false);
        preservedContext = state.contextContainer;
        state.contextContainer = this.context.home;
        try
        {
            if (this.object == null)
            {
                if (this.trail == null)
                    reActivate();
                if (this.trail != null)
                {
                    while (this.trail.trail != null)
                        this.trail = this.trail.trail;
                    // The new description is applied by the last wrapper of the chain, and its
                    // store or commit happens in that wrapper's own call.
                    this.trail.setDescription(arg0);
                    return;
                }
            }
            transaction = state.transaction;
            try
            {
                if (state.transaction != null)
                {
                    ((com.dorbevel.server.ApplicationServerTransactionSynchronization)state.transaction).registerBean(this);
                    this.transaction = state.transaction;
                }
            } catch(javax.transaction.RollbackException ex) {}

            requestedObject = this.object;
            try
            {
                ((ToolBean) requestedObject).setDescription(arg0);
            }
            catch(Throwable t)
            {
                if (state.transaction != null)
                {
                    setRollbackOnly(state.transaction, t.toString(), t);
                }
                ((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).log(t);
                error = com.dorbevel.server.ejb.EJBUtils.getUserException(t, state.transaction != null);
            }

            // Inside a transaction the store is not done here. The wrapper was registered with
            // that transaction above.
            if (state.transaction == null && !releaseExistingConnections)
            {
                saveState(null);
            }
            try
            {
                // The commit follows the store, so without a transaction the new description is
                // written and then committed within this call.
                state.commitConnections(true);
            } catch(SQLException ex) {
               ((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).log("Database error", ex);
               error = new com.dorbevel.server.rmi.OrionRemoteException("Database error: " + ex, ex);
            }
        }
        finally
        {
            state.contextContainer = preservedContext;
            endCall(releaseExistingConnections);
        }
        if (error != null)
        {
            if (error instanceof RemoteException) throw (RemoteException)error;
            if (error instanceof RuntimeException) throw (RuntimeException)error;
            throw (Error)error;
        }
        return;
    }

    /**
     * This sets or clears the bound bean directly. No registry entry, context link or trail is
     * updated.
     */
    public void setEntityBean(javax.ejb.EntityBean arg0)
    {
        // Clearing the bean while one is bound is allowed only from the thread recorded as current
        // caller. It throws InternalError otherwise, unless the system property ejb.assert is
        // exactly "false". The property is read on every call.
        if (arg0 == null && this.object != null && com.dorbevel.server.ThreadState.getCurrentState() != this.currentCaller && !"false".equals(System.getProperty("ejb.assert")))
            throw new InternalError("Werent current caller, server stacktrace (to disable this message, use -Dejb.assert=false at startup): " + com.dorbevel.server.ejb.EJBUtils.toString(new Throwable("Werent current caller")));
        // A non-null argument must be a ToolBean or the cast throws ClassCastException. Example:
        // passing null while object is already null skips the caller check and leaves object null.
        this.object = (ToolBean) arg0;
    }

    /**
     * setIndexedProperty converts every bean failure and may mark the transaction rollback-only,
     * unlike getIndexedProperty.
     */
    public void setIndexedProperty(String arg0, String arg1, int arg2)
        throws RemoteException
    {
        com.dorbevel.server.ThreadState state = null;
        Throwable error = null;
        com.dorbevel.server.ApplicationServerTransaction transaction = null;
        boolean releaseExistingConnections = false;
        Object requestedObject = null;
        com.dorbevel.server.ContextContainer preservedContext = null;
        state = com.dorbevel.server.ThreadState.getCurrentState();
        if (Tool_EntityBeanWrapper3.role == null)
            Tool_EntityBeanWrapper3.role = ((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).getCallers(new String[] {"<<default>>"});
        if (!Tool_EntityBeanWrapper3.role.impliesAll() && !Tool_EntityBeanWrapper3.role.impliesUser(state.getUser(), null))
        {
            throw new com.dorbevel.server.rmi.OrionRemoteException(state.getUser().getName() + " is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).");
        }
        // The setup is the same as for setDescription. arg2 is not used until the bean call.
        releaseExistingConnections = startCall(state, 90000, false);
        preservedContext = state.contextContainer;
        state.contextContainer = this.context.home;
        try
        {
            if (this.object == null)
            {
                if (this.trail == null)
                    reActivate();
                if (this.trail != null)
                {
                    while (this.trail.trail != null)
                        this.trail = this.trail.trail;
                    // All three arguments are forwarded unchanged to the last wrapper in the
                    // chain.
                    this.trail.setIndexedProperty(arg0, arg1, arg2);
                    return;
                }
            }
            transaction = state.transaction;
            try
            {
                if (state.transaction != null)
                {
                    ((com.dorbevel.server.ApplicationServerTransactionSynchronization)state.transaction).registerBean(this);
                    this.transaction = state.transaction;
                }
            } catch(javax.transaction.RollbackException ex) {}

            requestedObject = this.object;
            try
            {
                ((ToolBean) requestedObject).setIndexedProperty(arg0, arg1, arg2);
            }
            catch(Throwable t)
            {
                if (state.transaction != null)
                {
                    setRollbackOnly(state.transaction, t.toString(), t);
                }
                ((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).log(t);
                // Any Exception from the bean goes through this conversion too, where the getter
                // passes it through as it is.
                error = com.dorbevel.server.ejb.EJBUtils.getUserException(t, state.transaction != null);
            }

            if (state.transaction == null && !releaseExistingConnections)
            {
                // Without a transaction, the indexed change is stored right after the bean call,
                // even if that call failed.
                saveState(null);
            }
            try
            {
                state.commitConnections(true);
            } catch(SQLException ex) {
               ((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).log("Database error", ex);
               error = new com.dorbevel.server.rmi.OrionRemoteException("Database error: " + ex, ex);
            }
        }
        finally
        {
            state.contextContainer = preservedContext;
            endCall(releaseExistingConnections);
        }
        if (error != null)
        {
            if (error instanceof RemoteException) throw (RemoteException)error;
            if (error instanceof RuntimeException) throw (RuntimeException)error;
            throw (Error)error;
        }
        return;
    }

    /**
     * setName follows the same call sequence as setDescription.
     */
    public void setName(String arg0)
        throws RemoteException
    {
        com.dorbevel.server.ThreadState state = null;
        Throwable error = null;
        com.dorbevel.server.ApplicationServerTransaction transaction = null;
        boolean releaseExistingConnections = false;
        Object requestedObject = null;
        com.dorbevel.server.ContextContainer preservedContext = null;
        state = com.dorbevel.server.ThreadState.getCurrentState();
        if (Tool_EntityBeanWrapper3.role == null)
            Tool_EntityBeanWrapper3.role = ((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).getCallers(new String[] {"<<default>>"});
        if (!Tool_EntityBeanWrapper3.role.impliesAll() && !Tool_EntityBeanWrapper3.role.impliesUser(state.getUser(), null))
        {
            throw new com.dorbevel.server.rmi.OrionRemoteException(state.getUser().getName() + " is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).");
        }
        // The bookkeeping for setName begins only after the role check has passed.
        releaseExistingConnections = startCall(state, 90000, false);
        preservedContext = state.contextContainer;
        state.contextContainer = this.context.home;
        try
        {
            if (this.object == null)
            {
                if (this.trail == null)
                    reActivate();
                if (this.trail != null)
                {
                    while (this.trail.trail != null)
                        this.trail = this.trail.trail;
                    // The new name is applied in the target's own call, which runs its own store
                    // and commit.
                    this.trail.setName(arg0);
                    return;
                }
            }
            transaction = state.transaction;
            try
            {
                if (state.transaction != null)
                {
                    ((com.dorbevel.server.ApplicationServerTransactionSynchronization)state.transaction).registerBean(this);
                    this.transaction = state.transaction;
                }
            } catch(javax.transaction.RollbackException ex) {}

            requestedObject = this.object;
            try
            {
                ((ToolBean) requestedObject).setName(arg0);
            }
            catch(Throwable t)
            {
                if (state.transaction != null)
                {
                    setRollbackOnly(state.transaction, t.toString(), t);
                }
                ((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).log(t);
                error = com.dorbevel.server.ejb.EJBUtils.getUserException(t, state.transaction != null);
            }

            if (state.transaction == null && !releaseExistingConnections)
            {
                // This stores the bean with the new name when there is no transaction and
                // startCall returned false.
                saveState(null);
            }
            try
            {
                state.commitConnections(true);
            } catch(SQLException ex) {
               ((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).log("Database error", ex);
               error = new com.dorbevel.server.rmi.OrionRemoteException("Database error: " + ex, ex);
            }
        }
        finally
        {
            state.contextContainer = preservedContext;
            endCall(releaseExistingConnections);
        }
        if (error != null)
        {
            if (error instanceof RemoteException) throw (RemoteException)error;
            if (error instanceof RuntimeException) throw (RuntimeException)error;
            throw (Error)error;
        }
        return;
    }

    /**
     * setProperty converts every bean failure, unlike getProperty, which passes exceptions
     * through.
     */
    public void setProperty(String arg0, String arg1)
        throws RemoteException
    {
        com.dorbevel.server.ThreadState state = null;
        Throwable error = null;
        com.dorbevel.server.ApplicationServerTransaction transaction = null;
        boolean releaseExistingConnections = false;
        Object requestedObject = null;
        com.dorbevel.server.ContextContainer preservedContext = null;
        state = com.dorbevel.server.ThreadState.getCurrentState();
        if (Tool_EntityBeanWrapper3.role == null)
            Tool_EntityBeanWrapper3.role = ((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).getCallers(new String[] {"<<default>>"});
        if (!Tool_EntityBeanWrapper3.role.impliesAll() && !Tool_EntityBeanWrapper3.role.impliesUser(state.getUser(), null))
        {
            throw new com.dorbevel.server.rmi.OrionRemoteException(state.getUser().getName() + " is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).");
        }
        // The role check, startCall and context switch are the same as in the other setters.
        releaseExistingConnections = startCall(state, 90000, false);
        preservedContext = state.contextContainer;
        state.contextContainer = this.context.home;
        try
        {
            if (this.object == null)
            {
                if (this.trail == null)
                    reActivate();
                if (this.trail != null)
                {
                    while (this.trail.trail != null)
                        this.trail = this.trail.trail;
                    // Both the property name and its value are forwarded unchanged.
                    this.trail.setProperty(arg0, arg1);
                    return;
                }
            }
            transaction = state.transaction;
            try
            {
                if (state.transaction != null)
                {
                    ((com.dorbevel.server.ApplicationServerTransactionSynchronization)state.transaction).registerBean(this);
                    this.transaction = state.transaction;
                }
            } catch(javax.transaction.RollbackException ex) {}

            requestedObject = this.object;
            try
            {
                ((ToolBean) requestedObject).setProperty(arg0, arg1);
            }
            catch(Throwable t)
            {
                if (state.transaction != null)
                {
                    setRollbackOnly(state.transaction, t.toString(), t);
                }
                ((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).log(t);
                // Failures from the bean's setProperty are logged and converted here, so the
                // caller never sees a raw checked exception from it.
                error = com.dorbevel.server.ejb.EJBUtils.getUserException(t, state.transaction != null);
            }

            if (state.transaction == null && !releaseExistingConnections)
            {
                saveState(null);
            }
            try
            {
                state.commitConnections(true);
            } catch(SQLException ex) {
               ((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).log("Database error", ex);
               error = new com.dorbevel.server.rmi.OrionRemoteException("Database error: " + ex, ex);
            }
        }
        finally
        {
            state.contextContainer = preservedContext;
            endCall(releaseExistingConnections);
        }
        if (error != null)
        {
            if (error instanceof RemoteException) throw (RemoteException)error;
            if (error instanceof RuntimeException) throw (RuntimeException)error;
            throw (Error)error;
        }
        return;
    }

    /**
     * setType follows the same call sequence as setDescription.
     */
    public void setType(String arg0)
        throws RemoteException
    {
        com.dorbevel.server.ThreadState state = null;
        Throwable error = null;
        com.dorbevel.server.ApplicationServerTransaction transaction = null;
        boolean releaseExistingConnections = false;
        Object requestedObject = null;
        com.dorbevel.server.ContextContainer preservedContext = null;
        state = com.dorbevel.server.ThreadState.getCurrentState();
        if (Tool_EntityBeanWrapper3.role == null)
            Tool_EntityBeanWrapper3.role = ((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).getCallers(new String[] {"<<default>>"});
        if (!Tool_EntityBeanWrapper3.role.impliesAll() && !Tool_EntityBeanWrapper3.role.impliesUser(state.getUser(), null))
        {
            throw new com.dorbevel.server.rmi.OrionRemoteException(state.getUser().getName() + " is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).");
        }
        // The setup and activation are the same as in setName and setDescription.
        releaseExistingConnections = startCall(state, 90000, false);
        preservedContext = state.contextContainer;
        state.contextContainer = this.context.home;
        try
        {
            if (this.object == null)
            {
                if (this.trail == null)
                    reActivate();
                if (this.trail != null)
                {
                    while (this.trail.trail != null)
                        this.trail = this.trail.trail;
                    // Setting the type on an unbound wrapper that has a trail changes the bean
                    // held by the last wrapper of the chain.
                    this.trail.setType(arg0);
                    return;
                }
            }
            transaction = state.transaction;
            try
            {
                if (state.transaction != null)
                {
                    ((com.dorbevel.server.ApplicationServerTransactionSynchronization)state.transaction).registerBean(this);
                    this.transaction = state.transaction;
                }
            } catch(javax.transaction.RollbackException ex) {}

            requestedObject = this.object;
            try
            {
                ((ToolBean) requestedObject).setType(arg0);
            }
            catch(Throwable t)
            {
                if (state.transaction != null)
                {
                    setRollbackOnly(state.transaction, t.toString(), t);
                }
                ((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).log(t);
                error = com.dorbevel.server.ejb.EJBUtils.getUserException(t, state.transaction != null);
            }

            if (state.transaction == null && !releaseExistingConnections)
            {
                // The store here makes the new type durable without a transaction, provided
                // startCall returned false.
                saveState(null);
            }
            try
            {
                state.commitConnections(true);
            } catch(SQLException ex) {
               ((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).log("Database error", ex);
               error = new com.dorbevel.server.rmi.OrionRemoteException("Database error: " + ex, ex);
            }
        }
        finally
        {
            state.contextContainer = preservedContext;
            endCall(releaseExistingConnections);
        }
        if (error != null)
        {
            if (error instanceof RemoteException) throw (RemoteException)error;
            if (error instanceof RuntimeException) throw (RuntimeException)error;
            throw (Error)error;
        }
        return;
    }

  /**
   * The removal a cascade delete makes: the failure is returned, not thrown.
   */
  public Throwable __removeCore(com.dorbevel.server.ThreadState state, Throwable t, boolean warn)
  {
    // state, t and warn are not used. Only the outcome of remove() matters.
    try
    {
      remove();
      // null signals that remove completed without throwing.
      return null;
    }
    catch (Throwable e)
    {
      // Every throwable from remove is returned instead of thrown, including a security rejection
      // or a failure from a forwarded remove.
      return e;
    }
  }

  /**
   * Returns the raw trail, which is null while this wrapper holds its own bean or has not yet been
   * activated. No chain collapsing happens here.
   */
  public com.dorbevel.server.ejb.EntityEJBObject __getTrail()
  {
    return this.trail;
  }
}
