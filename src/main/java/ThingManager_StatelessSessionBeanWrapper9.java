/*
 * Exposes the ThingManager remote operations by passing each call to a pooled ThingManagerBean
 * instance borrowed from the home. Every public method runs the same sequence. It looks up the
 * caller role once and checks the thread's user, then swaps the thread's context container to this
 * home and enlists this object in any current transaction. Next it borrows a context, calls the
 * bean and, on any Throwable, marks the transaction rollback-only, logs, converts the exception
 * and discards the instance. It then restores the container, releases the context, and rethrows or
 * returns. The static callerRole is shared by all instances and methods, while transaction, user
 * and container come from the per-thread ThreadState; the three Collection methods also clone
 * their result for callers that had a container.
 */
import ants.move.ejb.Thing;
import ants.move.ejb.ThingManager;
import ants.move.ejb.ThingManagerBean;

import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.ApplicationServerTransactionSynchronization;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.RuntimeSecurityRole;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.ejb.AbstractEJBHome;
import com.dorbevel.server.ejb.EJBUtils;
import com.dorbevel.server.ejb.StatelessSessionContext;
import com.dorbevel.server.ejb.StatelessSessionEJBHome;
import com.dorbevel.server.ejb.StatelessSessionEJBObject;
import com.dorbevel.server.rmi.OrionRemoteException;

import java.rmi.RemoteException;

/**
 * Remote object for the ThingManager interface; it holds no business logic and sends each call to
 * whichever bean instance the home's pool supplies at that moment.
 */
public class ThingManager_StatelessSessionBeanWrapper9 extends StatelessSessionEJBObject
        implements ThingManager
{
    /**
     * Set to the instance borrowed by the latest call of any method and not cleared after the
     * context is released, so it may refer to an instance that is back in the pool or was removed.
     */
    ThingManagerBean   bean;
    /**
     * Shared by every instance and every method of this class; it stays null until the first call,
     * which fills it from the home for the "<<default>>" role name.
     */
    static RuntimeSecurityRole callerRole = null;


    /**
     * Takes the home that owns this object; the methods read home for role lookup, context
     * pooling, logging and cloning.
     */
    public ThingManager_StatelessSessionBeanWrapper9 ( StatelessSessionEJBHome home )
    {
        super( home );
    }


    public Thing createThing ( java.lang.String arg0,java.lang.String arg1,java.lang.String arg2,java.lang.String arg3 )
        throws RemoteException
    {

        // Per-thread state: the user checked below, the transaction the bean joins, and the
        // context container this method swaps and restores.
        ThreadState                       threadState = ThreadState.getCurrentState();
        StatelessSessionContext           context = null;
        // Stays null unless the bean call returns normally; on failure the method throws before
        // reaching the return.
        Thing                             ret = null;
        Exception                         ex = null;
        ApplicationServerTransaction      tx;

        // Lazy fill on the first call of any method; later calls reuse the same role object.
        if ( callerRole == null )
            callerRole = ((AbstractEJBHome) home).getCallers( new String[]{"<<default>>"} );

        // The call passes if the role admits everyone or admits the thread's user. The check runs
        // before any thread state changes, so a rejected call leaves contextContainer alone, joins
        // no transaction and borrows no bean.
        if ( !callerRole.impliesAll() && !callerRole.impliesUser( threadState.getUser(), null ) )
            throw new OrionRemoteException(
                 threadState.getUser().getName()+ " is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml)." );

        // The caller's container is saved so the finally block can put it back on every exit;
        // while the bean runs, code reading the thread state sees this home as its container.
        ContextContainer oldName    = threadState.contextContainer;
        threadState.contextContainer    = home;

        try
        {
            tx                         = threadState.transaction;

            try
            {
                // Enlists this object with the caller's transaction and records it in the
                // inherited transaction field. Without a transaction the bean runs with none. A
                // RollbackException from registration is swallowed, so the bean call still goes
                // ahead on a transaction already bound to roll back.
                if ( threadState.transaction != null )
                {
                    ((ApplicationServerTransactionSynchronization)threadState.transaction).registerBean(this);
                    transaction = threadState.transaction;
                }
            }
            catch ( javax.transaction.RollbackException _ignored ) {}

            // Borrows a context whose object field is the bean instance for this call. If this
            // throws, context stays null, the exception leaves after contextContainer is restored,
            // and nothing is released.
            context                    =
                (StatelessSessionContext) home.getContextInstance();

            // Stored in both the field and a local; the call below uses the local.
            ThingManagerBean bean = this.bean = (ThingManagerBean) context.object;

            try
            {
                // Arguments go to the bean unchanged and in the same order.
                ret                 = bean.createThing( arg0,arg1,arg2,arg3 );
            }
            catch ( Throwable t )
            {
                // Any Throwable lands here, Errors and application exceptions alike; with a
                // transaction present it is marked rollback-only, with the throwable's text as the
                // reason, before anything is logged.
                if ( threadState.transaction != null )
                {
                     setRollbackOnly( threadState.transaction, t.toString(), t );
                }

                ((AbstractEJBHome)home).log(t);

                // The flag tells EJBUtils whether a transaction was active; the converted
                // exception is held in ex and thrown only after the context has been released.
                ex                 = EJBUtils.getUserException( t, threadState.transaction != null );

                try
                {
                    // The failed instance gets its ejbRemove callback; an error there is only
                    // logged and does not replace ex.
                    context.object.ejbRemove();
                }
                catch ( Throwable removeEx )
                {
                    ((AbstractEJBHome)context.home).log( "Error in ejbRemove", removeEx );
                }
                finally
                {
                    // Cleared in finally, so even when ejbRemove throws, the context returns to
                    // the home without the failed instance.
                    context.object        = null;
                }
            }
        }
        finally
        {
            // Runs on every exit from the try, including exceptions from registration or
            // getContextInstance, so the thread never keeps this home as its container after the
            // call.
            threadState.contextContainer    = oldName;
        }

        // Reached only when the try block completes; the context is returned both after success
        // and after a caught bean failure, before the saved exception is thrown.
        if ( context != null )
            context.home.releaseContextInstance( context );


        // RemoteException is tested first to match the declared throws clause, then unchecked
        // RuntimeException.
        if (ex != null)
        {
            if (ex instanceof java.rmi.RemoteException)
                throw (java.rmi.RemoteException)ex;

            if (ex instanceof java.lang.RuntimeException)
                throw (java.lang.RuntimeException)ex;

            throw (java.lang.Error)(Object)ex;
        }

        // The Thing goes back to the caller as the bean returned it; unlike the Collection
        // methods, no clone step is applied.
        return ret;

    }

    /**
     * Same sequence as createThing with a single argument; the Thing result is also returned
     * without cloning.
     */
    public Thing getThing ( java.lang.String arg0 )
        throws RemoteException
    {

        ThreadState                       threadState = ThreadState.getCurrentState();
        StatelessSessionContext           context = null;
        Thing                             ret = null;
        Exception                         ex = null;
        ApplicationServerTransaction      tx;

        // Whichever method runs first fills callerRole for all of them, so after any earlier call
        // this lookup is skipped.
        if ( callerRole == null )
            callerRole = ((AbstractEJBHome) home).getCallers( new String[]{"<<default>>"} );

        if ( !callerRole.impliesAll() && !callerRole.impliesUser( threadState.getUser(), null ) )
            throw new OrionRemoteException(
                 threadState.getUser().getName()+ " is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml)." );

        ContextContainer oldName    = threadState.contextContainer;
        threadState.contextContainer    = home;

        try
        {
            tx                         = threadState.transaction;

            try
            {
                if ( threadState.transaction != null )
                {
                    ((ApplicationServerTransactionSynchronization)threadState.transaction).registerBean(this);
                    transaction = threadState.transaction;
                }
            }
            catch ( javax.transaction.RollbackException _ignored ) {}

            context                    =
                (StatelessSessionContext) home.getContextInstance();

            // A different pooled instance may arrive on each call, so no state from a previous
            // call to this object can be relied on in the bean.
            ThingManagerBean bean = this.bean = (ThingManagerBean) context.object;

            try
            {
                // The single argument is passed through unchanged.
                ret                 = bean.getThing( arg0 );
            }
            catch ( Throwable t )
            {
                if ( threadState.transaction != null )
                {
                     setRollbackOnly( threadState.transaction, t.toString(), t );
                }

                ((AbstractEJBHome)home).log(t);

                ex                 = EJBUtils.getUserException( t, threadState.transaction != null );

                try
                {
                    context.object.ejbRemove();
                }
                catch ( Throwable removeEx )
                {
                    ((AbstractEJBHome)context.home).log( "Error in ejbRemove", removeEx );
                }
                finally
                {
                    // After this, releaseContextInstance below receives a context with no bean
                    // instance.
                    context.object        = null;
                }
            }
        }
        finally
        {
            threadState.contextContainer    = oldName;
        }

        if ( context != null )
            context.home.releaseContextInstance( context );


        // ex is non-null only when the bean call threw; permission failures were thrown directly
        // much earlier.
        if (ex != null)
        {
            if (ex instanceof java.rmi.RemoteException)
                throw (java.rmi.RemoteException)ex;

            if (ex instanceof java.lang.RuntimeException)
                throw (java.lang.RuntimeException)ex;

            throw (java.lang.Error)(Object)ex;
        }

        return ret;

    }

    /**
     * Collection variant: the same permission, transaction and pooling steps, plus a clone of the
     * result decided after contextContainer is restored.
     */
    public java.util.Collection getThings ( java.lang.String arg0 )
        throws RemoteException
    {

        ThreadState                       threadState = ThreadState.getCurrentState();
        StatelessSessionContext           context = null;
        java.util.Collection                             ret = null;
        Exception                         ex = null;
        ApplicationServerTransaction      tx;

        if ( callerRole == null )
            callerRole = ((AbstractEJBHome) home).getCallers( new String[]{"<<default>>"} );

        if ( !callerRole.impliesAll() && !callerRole.impliesUser( threadState.getUser(), null ) )
            throw new OrionRemoteException(
                 threadState.getUser().getName()+ " is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml)." );

        ContextContainer oldName    = threadState.contextContainer;
        threadState.contextContainer    = home;

        try
        {
            tx                         = threadState.transaction;

            try
            {
                if ( threadState.transaction != null )
                {
                    ((ApplicationServerTransactionSynchronization)threadState.transaction).registerBean(this);
                    transaction = threadState.transaction;
                }
            }
            catch ( javax.transaction.RollbackException _ignored ) {}

            context                    =
                (StatelessSessionContext) home.getContextInstance();

            // The cast assumes the home's pool holds ThingManagerBean instances.
            ThingManagerBean bean = this.bean = (ThingManagerBean) context.object;

            try
            {
                // The bean's Collection is kept as is here; any copying happens only after the
                // finally block.
                ret                 = bean.getThings( arg0 );
            }
            catch ( Throwable t )
            {
                if ( threadState.transaction != null )
                {
                     setRollbackOnly( threadState.transaction, t.toString(), t );
                }

                ((AbstractEJBHome)home).log(t);

                // The conversion happens while the transaction is still set on the thread, so the
                // flag reflects the caller's transaction.
                ex                 = EJBUtils.getUserException( t, threadState.transaction != null );

                try
                {
                    context.object.ejbRemove();
                }
                catch ( Throwable removeEx )
                {
                    ((AbstractEJBHome)context.home).log( "Error in ejbRemove", removeEx );
                }
                finally
                {
                    // Runs even when ejbRemove fails.
                    context.object        = null;
                }
            }
        }
        finally
        {
            // Restores the saved container; the clone test below reads this restored value, not
            // the home.
            threadState.contextContainer    = oldName;
        }

        // Release comes before the clone, so the copy is made after the bean instance is back in
        // the pool.
        if ( context != null )
            context.home.releaseContextInstance( context );


        if (ex != null)
        {
            if (ex instanceof java.rmi.RemoteException)
                throw (java.rmi.RemoteException)ex;

            if (ex instanceof java.lang.RuntimeException)
                throw (java.lang.RuntimeException)ex;

            throw (java.lang.Error)(Object)ex;
        }

        // callers inside a container get a cloned result
        if ( threadState.contextContainer != null )
            ret = (ret == null) ? null : (java.util.Collection) EJBUtils.cloneObject(ret, home);

        // The clone test above depends on the caller. For example, a caller whose thread had some
        // home A as container gets a copy made by EJBUtils.cloneObject with this home, while a
        // caller with a null container gets the bean's own collection. A null result stays null
        // either way.
        return ret;

    }

    /**
     * Same shape as getThings, passing one argument to the bean's getThingsByPlace and cloning for
     * callers that had a container.
     */
    public java.util.Collection getThingsByPlace ( java.lang.String arg0 )
        throws RemoteException
    {

        ThreadState                       threadState = ThreadState.getCurrentState();
        StatelessSessionContext           context = null;
        java.util.Collection                             ret = null;
        Exception                         ex = null;
        ApplicationServerTransaction      tx;

        if ( callerRole == null )
            callerRole = ((AbstractEJBHome) home).getCallers( new String[]{"<<default>>"} );

        if ( !callerRole.impliesAll() && !callerRole.impliesUser( threadState.getUser(), null ) )
            throw new OrionRemoteException(
                 threadState.getUser().getName()+ " is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml)." );

        ContextContainer oldName    = threadState.contextContainer;
        threadState.contextContainer    = home;

        try
        {
            tx                         = threadState.transaction;

            try
            {
                if ( threadState.transaction != null )
                {
                    ((ApplicationServerTransactionSynchronization)threadState.transaction).registerBean(this);
                    transaction = threadState.transaction;
                }
            }
            catch ( javax.transaction.RollbackException _ignored ) {}

            context                    =
                (StatelessSessionContext) home.getContextInstance();

            ThingManagerBean bean = this.bean = (ThingManagerBean) context.object;

            try
            {
                // The argument goes to getThingsByPlace unchanged.
                ret                 = bean.getThingsByPlace( arg0 );
            }
            catch ( Throwable t )
            {
                if ( threadState.transaction != null )
                {
                     setRollbackOnly( threadState.transaction, t.toString(), t );
                }

                ((AbstractEJBHome)home).log(t);

                // Checked failures are converted here and thrown below only if they are
                // RemoteException or RuntimeException types.
                ex                 = EJBUtils.getUserException( t, threadState.transaction != null );

                try
                {
                    context.object.ejbRemove();
                }
                catch ( Throwable removeEx )
                {
                    ((AbstractEJBHome)context.home).log( "Error in ejbRemove", removeEx );
                }
                finally
                {
                    context.object        = null;
                }
            }
        }
        finally
        {
            // Restored before the release and clone steps, so both run with the caller's own
            // container.
            threadState.contextContainer    = oldName;
        }

        // Returned to the pool before the result is copied or the exception is thrown.
        if ( context != null )
            context.home.releaseContextInstance( context );


        if (ex != null)
        {
            if (ex instanceof java.rmi.RemoteException)
                throw (java.rmi.RemoteException)ex;

            if (ex instanceof java.lang.RuntimeException)
                throw (java.lang.RuntimeException)ex;

            throw (java.lang.Error)(Object)ex;
        }

        // callers inside a container get a cloned result
        if ( threadState.contextContainer != null )
            ret = (ret == null) ? null : (java.util.Collection) EJBUtils.cloneObject(ret, home);

        // Either the bean's collection, a clone of it, or null.
        return ret;

    }

    /**
     * Two-argument Collection variant, following the same steps as getThingsByPlace.
     */
    public java.util.Collection getThingsByPlaceAndTool ( java.lang.String arg0,java.lang.String arg1 )
        throws RemoteException
    {

        ThreadState                       threadState = ThreadState.getCurrentState();
        StatelessSessionContext           context = null;
        java.util.Collection                             ret = null;
        Exception                         ex = null;
        ApplicationServerTransaction      tx;

        if ( callerRole == null )
            callerRole = ((AbstractEJBHome) home).getCallers( new String[]{"<<default>>"} );

        if ( !callerRole.impliesAll() && !callerRole.impliesUser( threadState.getUser(), null ) )
            throw new OrionRemoteException(
                 threadState.getUser().getName()+ " is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml)." );

        ContextContainer oldName    = threadState.contextContainer;
        threadState.contextContainer    = home;

        try
        {
            tx                         = threadState.transaction;

            try
            {
                if ( threadState.transaction != null )
                {
                    ((ApplicationServerTransactionSynchronization)threadState.transaction).registerBean(this);
                    transaction = threadState.transaction;
                }
            }
            catch ( javax.transaction.RollbackException _ignored ) {}

            context                    =
                (StatelessSessionContext) home.getContextInstance();

            ThingManagerBean bean = this.bean = (ThingManagerBean) context.object;

            try
            {
                // Both arguments go through in order.
                ret                 = bean.getThingsByPlaceAndTool( arg0,arg1 );
            }
            catch ( Throwable t )
            {
                if ( threadState.transaction != null )
                {
                     // The rollback mark is made before logging and before the instance is
                     // removed.
                     setRollbackOnly( threadState.transaction, t.toString(), t );
                }

                ((AbstractEJBHome)home).log(t);

                ex                 = EJBUtils.getUserException( t, threadState.transaction != null );

                try
                {
                    context.object.ejbRemove();
                }
                catch ( Throwable removeEx )
                {
                    ((AbstractEJBHome)context.home).log( "Error in ejbRemove", removeEx );
                }
                finally
                {
                    // The context is still released below even though it now carries no bean.
                    context.object        = null;
                }
            }
        }
        finally
        {
            // Runs whether or not the bean call failed.
            threadState.contextContainer    = oldName;
        }

        if ( context != null )
            context.home.releaseContextInstance( context );


        if (ex != null)
        {
            if (ex instanceof java.rmi.RemoteException)
                throw (java.rmi.RemoteException)ex;

            if (ex instanceof java.lang.RuntimeException)
                throw (java.lang.RuntimeException)ex;

            throw (java.lang.Error)(Object)ex;
        }

        // callers inside a container get a cloned result
        if ( threadState.contextContainer != null )
            ret = (ret == null) ? null : (java.util.Collection) EJBUtils.cloneObject(ret, home);

        // Collection result, cloned above only when the caller's container was non-null.
        return ret;

    }

    /**
     * Void variant: the same permission, transaction and pooling steps, with no result to return
     * or clone.
     */
    public void removeThing ( java.lang.String arg0 )
        throws RemoteException
    {

        ThreadState                       threadState = ThreadState.getCurrentState();
        StatelessSessionContext           context = null;
        Exception                         ex = null;
        ApplicationServerTransaction      tx;

        if ( callerRole == null )
            callerRole = ((AbstractEJBHome) home).getCallers( new String[]{"<<default>>"} );

        if ( !callerRole.impliesAll() && !callerRole.impliesUser( threadState.getUser(), null ) )
            throw new OrionRemoteException(
                 threadState.getUser().getName()+ " is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml)." );

        ContextContainer oldName    = threadState.contextContainer;
        threadState.contextContainer    = home;

        try
        {
            tx                         = threadState.transaction;

            try
            {
                if ( threadState.transaction != null )
                {
                    ((ApplicationServerTransactionSynchronization)threadState.transaction).registerBean(this);
                    transaction = threadState.transaction;
                }
            }
            catch ( javax.transaction.RollbackException _ignored ) {}

            context                    =
                (StatelessSessionContext) home.getContextInstance();

            ThingManagerBean bean = this.bean = (ThingManagerBean) context.object;

            try
            {
                 // Only a thrown Throwable counts as failure here, since there is no return value
                 // to inspect.
                 bean.removeThing( arg0 );
            }
            catch ( Throwable t )
            {
                if ( threadState.transaction != null )
                {
                     // A failing removal marks the caller's transaction rollback-only, so other
                     // work in that transaction is rolled back with it.
                     setRollbackOnly( threadState.transaction, t.toString(), t );
                }

                ((AbstractEJBHome)home).log(t);

                ex                 = EJBUtils.getUserException( t, threadState.transaction != null );

                try
                {
                    context.object.ejbRemove();
                }
                catch ( Throwable removeEx )
                {
                    ((AbstractEJBHome)context.home).log( "Error in ejbRemove", removeEx );
                }
                finally
                {
                    // The failed instance is dropped from the context before release.
                    context.object        = null;
                }
            }
        }
        finally
        {
            threadState.contextContainer    = oldName;
        }

        // Happens after a normal removal and after a caught failure alike.
        if ( context != null )
            context.home.releaseContextInstance( context );


        // A failed removal reaches the caller only through these throws.
        if (ex != null)
        {
            if (ex instanceof java.rmi.RemoteException)
                throw (java.rmi.RemoteException)ex;

            if (ex instanceof java.lang.RuntimeException)
                throw (java.lang.RuntimeException)ex;

            throw (java.lang.Error)(Object)ex;
        }

        // Reached only when the bean call completed without throwing.
        return;
    }

}
