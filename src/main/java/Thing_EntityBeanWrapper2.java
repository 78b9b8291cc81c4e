/*
 * Presents one entity of the ThingBean type to callers by wrapping a bean instance that is keyed
 * by the string in primaryKey. Every business method runs the same sequence: a role check, then
 * startCall, then a switch of the thread's contextContainer to the home. It then makes sure a bean
 * is attached, enlists in the thread's transaction and delegates to the bean, then stores state,
 * commits connections, restores the container and calls endCall. When this wrapper has no bean,
 * reActivate either loads one into it or links it through trail to another wrapper registered
 * under the same key, and calls are then forwarded along that chain. The static role is shared by
 * all wrappers of this class, and this class reads or changes the home's instances map only inside
 * blocks synchronized on it.
 */
import com.dorbevel.server.ThreadState;

/**
 * The entity's object side: it implements the Thing interface and relies on EntityEJBObject for
 * the context, the transaction field, currentCaller, startCall/endCall, setRollbackOnly and
 * stateChanged.
 */
public class Thing_EntityBeanWrapper2
       extends com.dorbevel.server.ejb.EntityEJBObject
       implements ants.move.ejb.Thing
{
    /**
     * Bean instance serving this wrapper. It is null before activation and after remove, and a
     * null value is what sends business methods into reActivate or along the trail chain.
     */
    ants.move.ejb.ThingBean object;
    /**
     * Entity identity returned by getPrimaryKey and used as the lookup key into the home's
     * instances map; no code in this class assigns it.
     */
    String primaryKey;
    /**
     * Link to another wrapper for the same key that holds the bean. Calls are forwarded to the
     * last wrapper reached by following trail links, and each forwarding method moves this field
     * forward to that last wrapper, so later calls skip the intermediate hops.
     */
    Thing_EntityBeanWrapper2 trail;
    

/**
 * Binds the wrapper to its context. With addThis the context is pointed back at this wrapper and
 * its bean is adopted at once; otherwise object stays null and the first business call goes
 * through reActivate.
 */
public Thing_EntityBeanWrapper2(com.dorbevel.server.ejb.DorbevelEntityContext con, boolean addThis)
{   super.context=con;
    // Without addThis the context's wrapper and bean are left untouched, so the context is not
    // claimed by this wrapper until activation.
    if (addThis)
    {   con.wrapper=this;
        object=(ants.move.ejb.ThingBean)con.object;
    }
}

/**
 * Callers allowed for every business method. It is fetched from the home for the "<<default>>"
 * role name on the first call made on any instance, and because the field is static it is then
 * reused by all instances of this class.
 */
static com.dorbevel.server.RuntimeSecurityRole role;
/**
 * Reads the description from the bean. Every other business method in this class repeats these
 * steps almost line for line, so a change to the call sequence here has to be mirrored in each of
 * them.
 */
public java.lang.String getDescription()
throws java.rmi.RemoteException
{ com.dorbevel.server.ThreadState state=com.dorbevel.server.ThreadState.getCurrentState();
    // Lazy lookup of the shared role; after the first successful call it is never fetched again.
    if ((role==null))
        role=((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).getCallers(new String[]{"<<default>>"});
    // Access passes when the role admits everyone or admits the thread's current user. Otherwise
    // the call fails with a RemoteException that names the user, and because this happens before
    // startCall, no endCall is owed.
    if (!role.impliesAll() && !role.impliesUser(state.getUser(), null))
    {   throw new com.dorbevel.server.rmi.OrionRemoteException(new StringBuffer().append(state.getUser().getName()).append(" is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).").toString());
    }
    // Holds a failure from the bean call or from the connection commit, so that it is thrown only
    // after the finally block has restored the container and ended the call.
    java.lang.Throwable exception=null;
    // Stays null when the bean call fails, which is harmless because a stored failure is always
    // thrown before ret is returned.
    java.lang.String ret=null;
    // The flag returned by startCall is handed back to endCall in the finally block. It also
    // decides below whether state is saved at once outside a transaction.
    boolean activated=super.startCall(state, 90000L, false);
    // The previous container is kept and restored in finally because calls can nest on one thread:
    // forwarding along trail re-enters another wrapper's method, which sets and restores its own
    // container.
    com.dorbevel.server.ContextContainer oldHome=state.contextContainer;
    // While the call runs, the thread's contextContainer is this wrapper's home.
    state.contextContainer=super.context.home;
    try
    {   if (object==null)
        {   if (trail==null)
                    reActivate();
            // After reActivate this wrapper either holds a bean or has trail set. With trail set,
            // the call moves to the end of the chain; for example, with A.trail = B and B.trail =
            // C, A's trail is moved to C and C.getDescription answers. C runs its own full call
            // sequence, while A's finally still ends A's call.
            if (trail!=null)
            {   while ((trail.trail!=null))
                    trail=trail.trail;
                // The forwarded result is returned directly; no enlistment or saveState happens on
                // this wrapper.
                return trail.getDescription();
            }
        }
        com.dorbevel.server.ApplicationServerTransaction t=state.transaction;
        // The wrapper is handed to the thread's transaction through registerBean and the
        // transaction is kept in the inherited field. A RollbackException during registration is
        // swallowed, and the bean call still goes ahead.
        try
        {   if (state.transaction!=null)
            {   ((com.dorbevel.server.ApplicationServerTransactionSynchronization)state.transaction).registerBean(this);
                transaction=state.transaction;
            }
        }
        catch (javax.transaction.RollbackException e)
        {   
        }
        // The delegation uses the bean that is attached at this point, read once into a local.
        ants.move.ejb.ThingBean bean=object;
        try
        {
                // Plain delegation: the wrapper adds no logic of its own around the bean's getter.
                ret=bean.getDescription();
        }
        catch(java.lang.Throwable t2)
        { if (state.transaction!=null)
            setRollbackOnly(state.transaction,t2.toString(), t2);
          ((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).log(t2);
          // Any throwable from the bean marks an active transaction rollback-only and is logged by
          // the home. getUserException then turns it into the exception to rethrow, and is told
          // whether a transaction was active.
          exception=com.dorbevel.server.ejb.EJBUtils.getUserException(t2, state.transaction!=null);
        }
        // Without a transaction, and when startCall reported no activation, state is stored right
        // away through saveState, which runs ejbStore and then stateChanged.
        if (state.transaction==null && !activated)
            saveState(null);
        // Connections are committed even after a bean failure. An SQLException here is logged and
        // replaces any earlier failure with a RemoteException that carries it, so the commit error
        // is the one the caller sees.
        try{ state.commitConnections(true);
        }catch(java.sql.SQLException sqle){
            ((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).log("Database error", sqle);
            // The message prefixes the SQLException text, for example "Database error: " followed
            // by that text, and the SQLException is kept as the cause.
            exception=new com.dorbevel.server.rmi.OrionRemoteException("Database error: "+sqle, sqle);
        }

    }finally
    {   state.contextContainer=oldHome;
        // This block runs on every exit, including the forwarding return and a failing reActivate,
        // so the container is always restored and each startCall is matched by endCall.
        super.endCall(activated);
    }
    // The stored failure is rethrown as a RemoteException or a RuntimeException if it is one;
    // anything else is cast to Error.
    if (exception!=null)
        if (exception instanceof java.rmi.RemoteException)
            throw (java.rmi.RemoteException)exception;
        else if (exception instanceof java.lang.RuntimeException)
            throw (java.lang.RuntimeException)exception;
        else throw (java.lang.Error)exception;

    // Reached only when no failure was stored, so ret holds the bean's answer.
    return ret;
}

/**
 * Returns the attached bean, or null when none is attached, without any role check or call
 * bookkeeping.
 */
public javax.ejb.EntityBean getEntityBean()
{   return object;
}

/**
 * Reads the id from the bean by the same sequence as getDescription: role check, startCall, bean
 * attachment or forwarding, enlistment, delegation, optional saveState, commit, then endCall.
 */
public java.lang.String getId()
throws java.rmi.RemoteException
{ com.dorbevel.server.ThreadState state=com.dorbevel.server.ThreadState.getCurrentState();
    if ((role==null))
        role=((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).getCallers(new String[]{"<<default>>"});
    if (!role.impliesAll() && !role.impliesUser(state.getUser(), null))
    {   throw new com.dorbevel.server.rmi.OrionRemoteException(new StringBuffer().append(state.getUser().getName()).append(" is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).").toString());
    }
    java.lang.Throwable exception=null;
    java.lang.String ret=null;
    boolean activated=super.startCall(state, 90000L, false);
    com.dorbevel.server.ContextContainer oldHome=state.contextContainer;
    state.contextContainer=super.context.home;
    try
    {   if (object==null)
        {   if (trail==null)
                    reActivate();
            // If activation linked this wrapper to another one, the id comes from the wrapper at
            // the end of the chain, and trail is shortened to point straight at it.
            if (trail!=null)
            {   while ((trail.trail!=null))
                    trail=trail.trail;
                return trail.getId();
            }
        }
        com.dorbevel.server.ApplicationServerTransaction t=state.transaction;
        try
        {   if (state.transaction!=null)
            {   ((com.dorbevel.server.ApplicationServerTransactionSynchronization)state.transaction).registerBean(this);
                transaction=state.transaction;
            }
        }
        catch (javax.transaction.RollbackException e)
        {   
        }
        ants.move.ejb.ThingBean bean=object;
        try
        {
                // Any failure here is handled like a getDescription failure: rollback-only,
                // logged, converted by getUserException.
                ret=bean.getId();
        }
        catch(java.lang.Throwable t2)
        { if (state.transaction!=null)
            setRollbackOnly(state.transaction,t2.toString(), t2);
          ((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).log(t2);
          exception=com.dorbevel.server.ejb.EJBUtils.getUserException(t2, state.transaction!=null);
        }
        // A read still triggers saveState when there is no transaction and no activation was
        // reported, so ejbStore runs after every such getter call.
        if (state.transaction==null && !activated)
            saveState(null);
        try{ state.commitConnections(true);
        }catch(java.sql.SQLException sqle){
            ((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).log("Database error", sqle);
            exception=new com.dorbevel.server.rmi.OrionRemoteException("Database error: "+sqle, sqle);
        }

    }finally
    {   state.contextContainer=oldHome;
        super.endCall(activated);
    }
    // The rethrow order is the same as in getDescription, and it runs only after endCall.
    if (exception!=null)
        if (exception instanceof java.rmi.RemoteException)
            throw (java.rmi.RemoteException)exception;
        else if (exception instanceof java.lang.RuntimeException)
            throw (java.lang.RuntimeException)exception;
        else throw (java.lang.Error)exception;

    return ret;
}

/**
 * Reads an indexed property. It follows the getDescription sequence, but the bean may throw a
 * checked Exception, and such failures take a different path below.
 */
public java.lang.String getIndexedProperty(java.lang.String name, int index)
throws java.lang.Exception, java.rmi.RemoteException
{ com.dorbevel.server.ThreadState state=com.dorbevel.server.ThreadState.getCurrentState();
    if ((role==null))
        role=((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).getCallers(new String[]{"<<default>>"});
    if (!role.impliesAll() && !role.impliesUser(state.getUser(), null))
    {   throw new com.dorbevel.server.rmi.OrionRemoteException(new StringBuffer().append(state.getUser().getName()).append(" is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).").toString());
    }
    java.lang.Throwable exception=null;
    java.lang.String ret=null;
    boolean activated=super.startCall(state, 90000L, false);
    com.dorbevel.server.ContextContainer oldHome=state.contextContainer;
    state.contextContainer=super.context.home;
    try
    {   if (object==null)
        {   if (trail==null)
                    reActivate();
            if (trail!=null)
            {   while ((trail.trail!=null))
                    trail=trail.trail;
                // The forwarded call can throw a checked Exception straight from the chain's last
                // wrapper.
                return trail.getIndexedProperty(name, index);
            }
        }
        com.dorbevel.server.ApplicationServerTransaction t=state.transaction;
        try
        {   if (state.transaction!=null)
            {   ((com.dorbevel.server.ApplicationServerTransactionSynchronization)state.transaction).registerBean(this);
                transaction=state.transaction;
            }
        }
        catch (javax.transaction.RollbackException e)
        {   
        }
        ants.move.ejb.ThingBean bean=object;
        try
        {
                // Every Exception from the bean, RuntimeException included, is kept as is, with no
                // rollback marking and no logging. Only Errors and other non-Exception throwables
                // reach the second handler and go through getUserException.
                ret=bean.getIndexedProperty(name, index);
        }
        catch(java.lang.Exception t2)
        { exception=t2;
        }
        catch(java.lang.Throwable t2)
        { if (state.transaction!=null)
            setRollbackOnly(state.transaction,t2.toString(), t2);
          ((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).log(t2);
          exception=com.dorbevel.server.ejb.EJBUtils.getUserException(t2, state.transaction!=null);
        }
        // saveState and the commit still run after a caught Exception, since the failure is only
        // recorded at this point.
        if (state.transaction==null && !activated)
            saveState(null);
        try{ state.commitConnections(true);
        }catch(java.sql.SQLException sqle){
            ((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).log("Database error", sqle);
            exception=new com.dorbevel.server.rmi.OrionRemoteException("Database error: "+sqle, sqle);
        }

    }finally
    {   state.contextContainer=oldHome;
        super.endCall(activated);
    }
    // Because Exception is tested first, every Exception, including RemoteException and
    // RuntimeException, leaves through the first branch. Only non-Exception throwables reach the
    // cast to Error.
    if (exception!=null)
        if (exception instanceof java.lang.Exception)
            throw (java.lang.Exception)exception;
        else if (exception instanceof java.rmi.RemoteException)
            throw (java.rmi.RemoteException)exception;
        else if (exception instanceof java.lang.RuntimeException)
            throw (java.lang.RuntimeException)exception;
        else throw (java.lang.Error)exception;

    return ret;
}

/**
 * Reads the name from the bean by the shared sequence; on forwarding, the last wrapper in the
 * chain answers.
 */
public java.lang.String getName()
throws java.rmi.RemoteException
{ com.dorbevel.server.ThreadState state=com.dorbevel.server.ThreadState.getCurrentState();
    if ((role==null))
        role=((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).getCallers(new String[]{"<<default>>"});
    if (!role.impliesAll() && !role.impliesUser(state.getUser(), null))
    {   throw new com.dorbevel.server.rmi.OrionRemoteException(new StringBuffer().append(state.getUser().getName()).append(" is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).").toString());
    }
    java.lang.Throwable exception=null;
    java.lang.String ret=null;
    boolean activated=super.startCall(state, 90000L, false);
    com.dorbevel.server.ContextContainer oldHome=state.contextContainer;
    state.contextContainer=super.context.home;
    try
    {   if (object==null)
        {   if (trail==null)
                    reActivate();
            // Forwarding returns before this wrapper enlists in any transaction; the wrapper that
            // answers does its own enlistment.
            if (trail!=null)
            {   while ((trail.trail!=null))
                    trail=trail.trail;
                return trail.getName();
            }
        }
        com.dorbevel.server.ApplicationServerTransaction t=state.transaction;
        try
        {   if (state.transaction!=null)
            {   ((com.dorbevel.server.ApplicationServerTransactionSynchronization)state.transaction).registerBean(this);
                transaction=state.transaction;
            }
        }
        catch (javax.transaction.RollbackException e)
        {   
        }
        ants.move.ejb.ThingBean bean=object;
        try
        {
                ret=bean.getName();
        }
        catch(java.lang.Throwable t2)
        { if (state.transaction!=null)
            setRollbackOnly(state.transaction,t2.toString(), t2);
          ((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).log(t2);
          exception=com.dorbevel.server.ejb.EJBUtils.getUserException(t2, state.transaction!=null);
        }
        // If startCall reported activation, or a transaction is active, no store happens here.
        if (state.transaction==null && !activated)
            saveState(null);
        try{ state.commitConnections(true);
        }catch(java.sql.SQLException sqle){
            ((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).log("Database error", sqle);
            exception=new com.dorbevel.server.rmi.OrionRemoteException("Database error: "+sqle, sqle);
        }

    }finally
    {   state.contextContainer=oldHome;
        super.endCall(activated);
    }
    if (exception!=null)
        if (exception instanceof java.rmi.RemoteException)
            throw (java.rmi.RemoteException)exception;
        else if (exception instanceof java.lang.RuntimeException)
            throw (java.lang.RuntimeException)exception;
        else throw (java.lang.Error)exception;

    return ret;
}

/**
 * Reads the place id from the bean by the shared sequence: role check, attachment or forwarding,
 * enlistment, delegation, optional saveState, commit and endCall.
 */
public java.lang.String getPlaceId()
throws java.rmi.RemoteException
{ com.dorbevel.server.ThreadState state=com.dorbevel.server.ThreadState.getCurrentState();
    if ((role==null))
        role=((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).getCallers(new String[]{"<<default>>"});
    if (!role.impliesAll() && !role.impliesUser(state.getUser(), null))
    {   throw new com.dorbevel.server.rmi.OrionRemoteException(new StringBuffer().append(state.getUser().getName()).append(" is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).").toString());
    }
    java.lang.Throwable exception=null;
    java.lang.String ret=null;
    boolean activated=super.startCall(state, 90000L, false);
    com.dorbevel.server.ContextContainer oldHome=state.contextContainer;
    state.contextContainer=super.context.home;
    try
    {   if (object==null)
        {   if (trail==null)
                    reActivate();
            if (trail!=null)
            {   while ((trail.trail!=null))
                    trail=trail.trail;
                return trail.getPlaceId();
            }
        }
        com.dorbevel.server.ApplicationServerTransaction t=state.transaction;
        try
        {   if (state.transaction!=null)
            {   ((com.dorbevel.server.ApplicationServerTransactionSynchronization)state.transaction).registerBean(this);
                transaction=state.transaction;
            }
        }
        catch (javax.transaction.RollbackException e)
        {   
        }
        ants.move.ejb.ThingBean bean=object;
        try
        {
                // A failure in the bean's getter becomes the stored exception, and the commit
                // below can still replace it.
                ret=bean.getPlaceId();
        }
        catch(java.lang.Throwable t2)
        { if (state.transaction!=null)
            setRollbackOnly(state.transaction,t2.toString(), t2);
          ((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).log(t2);
          exception=com.dorbevel.server.ejb.EJBUtils.getUserException(t2, state.transaction!=null);
        }
        if (state.transaction==null && !activated)
            saveState(null);
        try{ state.commitConnections(true);
        }catch(java.sql.SQLException sqle){
            ((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).log("Database error", sqle);
            exception=new com.dorbevel.server.rmi.OrionRemoteException("Database error: "+sqle, sqle);
        }

    }finally
    {   state.contextContainer=oldHome;
        super.endCall(activated);
    }
    if (exception!=null)
        if (exception instanceof java.rmi.RemoteException)
            throw (java.rmi.RemoteException)exception;
        else if (exception instanceof java.lang.RuntimeException)
            throw (java.lang.RuntimeException)exception;
        else throw (java.lang.Error)exception;

    return ret;
}

/**
 * Returns the key string as an Object, with no role check; it is also the key reActivate uses
 * against the home's instances map.
 */
public java.lang.Object getPrimaryKey()
{   return primaryKey;
}

/**
 * Reads a named property; like getIndexedProperty, it lets checked Exceptions from the bean reach
 * the caller unchanged.
 */
public java.lang.String getProperty(java.lang.String name)
throws java.lang.Exception, java.rmi.RemoteException
{ com.dorbevel.server.ThreadState state=com.dorbevel.server.ThreadState.getCurrentState();
    if ((role==null))
        role=((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).getCallers(new String[]{"<<default>>"});
    if (!role.impliesAll() && !role.impliesUser(state.getUser(), null))
    {   throw new com.dorbevel.server.rmi.OrionRemoteException(new StringBuffer().append(state.getUser().getName()).append(" is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).").toString());
    }
    java.lang.Throwable exception=null;
    java.lang.String ret=null;
    boolean activated=super.startCall(state, 90000L, false);
    com.dorbevel.server.ContextContainer oldHome=state.contextContainer;
    state.contextContainer=super.context.home;
    try
    {   if (object==null)
        {   if (trail==null)
                    reActivate();
            if (trail!=null)
            {   while ((trail.trail!=null))
                    trail=trail.trail;
                return trail.getProperty(name);
            }
        }
        com.dorbevel.server.ApplicationServerTransaction t=state.transaction;
        try
        {   if (state.transaction!=null)
            {   ((com.dorbevel.server.ApplicationServerTransactionSynchronization)state.transaction).registerBean(this);
                transaction=state.transaction;
            }
        }
        catch (javax.transaction.RollbackException e)
        {   
        }
        ants.move.ejb.ThingBean bean=object;
        try
        {
                // An Exception thrown here skips rollback marking and logging, unlike failures in
                // the plain getters.
                ret=bean.getProperty(name);
        }
        catch(java.lang.Exception t2)
        { exception=t2;
        }
        catch(java.lang.Throwable t2)
        { if (state.transaction!=null)
            setRollbackOnly(state.transaction,t2.toString(), t2);
          ((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).log(t2);
          exception=com.dorbevel.server.ejb.EJBUtils.getUserException(t2, state.transaction!=null);
        }
        if (state.transaction==null && !activated)
            saveState(null);
        try{ state.commitConnections(true);
        }catch(java.sql.SQLException sqle){
            ((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).log("Database error", sqle);
            exception=new com.dorbevel.server.rmi.OrionRemoteException("Database error: "+sqle, sqle);
        }

    }finally
    {   state.contextContainer=oldHome;
        super.endCall(activated);
    }
    // The first branch catches every Exception, so a RemoteException or RuntimeException from the
    // bean also leaves unchanged.
    if (exception!=null)
        if (exception instanceof java.lang.Exception)
            throw (java.lang.Exception)exception;
        else if (exception instanceof java.rmi.RemoteException)
            throw (java.rmi.RemoteException)exception;
        else if (exception instanceof java.lang.RuntimeException)
            throw (java.lang.RuntimeException)exception;
        else throw (java.lang.Error)exception;

    return ret;
}

/**
 * Reads the tool id from the bean by the shared sequence, forwarding to the end of the trail chain
 * when this wrapper has no bean.
 */
public java.lang.String getToolId()
throws java.rmi.RemoteException
{ com.dorbevel.server.ThreadState state=com.dorbevel.server.ThreadState.getCurrentState();
    if ((role==null))
        role=((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).getCallers(new String[]{"<<default>>"});
    if (!role.impliesAll() && !role.impliesUser(state.getUser(), null))
    {   throw new com.dorbevel.server.rmi.OrionRemoteException(new StringBuffer().append(state.getUser().getName()).append(" is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).").toString());
    }
    java.lang.Throwable exception=null;
    java.lang.String ret=null;
    boolean activated=super.startCall(state, 90000L, false);
    com.dorbevel.server.ContextContainer oldHome=state.contextContainer;
    state.contextContainer=super.context.home;
    try
    {   if (object==null)
        {   if (trail==null)
                    reActivate();
            if (trail!=null)
            {   while ((trail.trail!=null))
                    trail=trail.trail;
                return trail.getToolId();
            }
        }
        com.dorbevel.server.ApplicationServerTransaction t=state.transaction;
        try
        {   if (state.transaction!=null)
            {   ((com.dorbevel.server.ApplicationServerTransactionSynchronization)state.transaction).registerBean(this);
                transaction=state.transaction;
            }
        }
        catch (javax.transaction.RollbackException e)
        {   
        }
        ants.move.ejb.ThingBean bean=object;
        try
        {
                // With a transaction active, the wrapper was enlisted before this call, so a
                // failure can mark that same transaction rollback-only.
                ret=bean.getToolId();
        }
        catch(java.lang.Throwable t2)
        { if (state.transaction!=null)
            setRollbackOnly(state.transaction,t2.toString(), t2);
          ((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).log(t2);
          exception=com.dorbevel.server.ejb.EJBUtils.getUserException(t2, state.transaction!=null);
        }
        if (state.transaction==null && !activated)
            saveState(null);
        try{ state.commitConnections(true);
        }catch(java.sql.SQLException sqle){
            ((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).log("Database error", sqle);
            exception=new com.dorbevel.server.rmi.OrionRemoteException("Database error: "+sqle, sqle);
        }

    }finally
    {   state.contextContainer=oldHome;
        super.endCall(activated);
    }
    if (exception!=null)
        if (exception instanceof java.rmi.RemoteException)
            throw (java.rmi.RemoteException)exception;
        else if (exception instanceof java.lang.RuntimeException)
            throw (java.lang.RuntimeException)exception;
        else throw (java.lang.Error)exception;

    return ret;
}

/**
 * Two objects are identical when their runtime classes match and the home's equals accepts the
 * other's primary key against this wrapper. The other object must not be null, since getClass is
 * called on it, and its getPrimaryKey may itself raise a RemoteException.
 */
public boolean isIdentical(javax.ejb.EJBObject other)
throws java.rmi.RemoteException
{   return (this.getClass()== other.getClass()) && super.context.home.equals(other.getPrimaryKey(), this);
}

/**
 * Reports false unconditionally.
 */
public boolean isRecursive()
{   return false;
}

/**
 * Has the bean reload its state through ejbLoad; it needs an attached bean, because object is
 * dereferenced with no null check.
 */
public void loadState(com.dorbevel.server.ApplicationServerTransaction transaction)
throws java.sql.SQLException, java.lang.ClassNotFoundException, java.io.IOException
{   object.ejbLoad();
}

/**
 * Loops until this wrapper either holds a bean or points through trail to another wrapper
 * registered under the same key. The lookup and the self-registration share one synchronized
 * block, so the check and addInstance act as a single step for all other code that locks the map.
 */
protected void reActivate() throws java.rmi.RemoteException
  { com.dorbevel.server.ThreadState state=com.dorbevel.server.ThreadState.getCurrentState();
    // The container is restored in finally, even when loading fails with NoSuchEntityException or
    // RemoteException.
    com.dorbevel.server.ContextContainer oldHome=state.contextContainer;
    try
    {   state.contextContainer=super.context.home;
        // The loop exits once trail has been confirmed or a bean has been loaded into object.
        while (trail==null && object==null)
          { synchronized (super.context.home.instances)
              { Thing_EntityBeanWrapper2 tmp=(Thing_EntityBeanWrapper2)super.context.home.instances.get(getPrimaryKey());
                // Another registered wrapper becomes the trail. If none is registered, or the
                // registered one is this wrapper itself, this wrapper registers itself and goes on
                // to load the bean.
                if (tmp!=null && tmp!=this)
                trail=tmp;
                else
                  { trail=null;
                    super.context.home.addInstance(this); // first to activate
                  }
              }
            // The chosen wrapper is rechecked against the map while a call on this wrapper is
            // open, using startCall with true.
            if (trail!=null) // another wrapper already holds this entity
              { boolean activated=super.startCall(state, 90000L, true);
                // If the map no longer gives back the trail wrapper, the call is ended, trail is
                // cleared and the loop starts over; otherwise the loop ends with trail set.
                synchronized (super.context.home.instances)
                  { if (trail!=super.context.home.instances.get(trail))
                      { super.endCall(activated);
                        trail=null;//if removed, retry
                         continue;
                      }
                    // Match confirmed: the call is ended, and the loop exits because trail is now
                    // non-null.
                    super.endCall(activated);
                  }

              }
            else // takes a new bean instance and loads the entity into it
              { try
                  {   com.dorbevel.server.ejb.DorbevelEntityContext ctx=((ThingHome_EntityHomeWrapper17)super.context.home).getContextInstance(state);
                      // A fresh context is taken from the home for this thread, tied back to this
                      // wrapper, and its bean becomes object. The context then replaces this
                      // wrapper's context before findExistingEntity loads the entity under the
                      // thread's transaction.
                      ctx.wrapper=this;
                      // Once object is set, the loop condition fails and reActivate returns after
                      // this pass.
                      object=(ants.move.ejb.ThingBean)ctx.object;
                      // From here on, super.context refers to the new context, so endCall and
                      // later calls work on it.
                      super.context=ctx;
                      ((ThingHome_EntityHomeWrapper17)ctx.home).findExistingEntity(this, ThreadState.getCurrentState().transaction);
                  }catch(javax.ejb.FinderException fe)
                  {   throw new javax.ejb.NoSuchEntityException(String.valueOf(getPrimaryKey()));
                  }catch(java.rmi.RemoteException re)
                  {   throw re;
                  }
              }
          }
      }
      finally
      { state.contextContainer=oldHome;
      }
  }

/**
 * Removes the entity. It runs ejbRemove on the attached bean; then, whether or not ejbRemove
 * failed, it detaches the context, gives the context back to the home and drops this wrapper from
 * the instances map.
 */
public void remove()
throws java.rmi.RemoteException, javax.ejb.RemoveException
{ com.dorbevel.server.ThreadState state=com.dorbevel.server.ThreadState.getCurrentState();
    if ((role==null))
        role=((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).getCallers(new String[]{"<<default>>"});
    if (!role.impliesAll() && !role.impliesUser(state.getUser(), null))
    {   throw new com.dorbevel.server.rmi.OrionRemoteException(new StringBuffer().append(state.getUser().getName()).append(" is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).").toString());
    }
    // Typed as Exception rather than Throwable, which is why the last rethrow casts through Object
    // to reach Error.
    java.lang.Exception exception=null;
    boolean activated=super.startCall(state, 90000L, false);
    com.dorbevel.server.ContextContainer oldHome=state.contextContainer;
    state.contextContainer=super.context.home;
    try
    {   if (object==null)
        {   if (trail==null)
                    reActivate();
            if (trail!=null)
            {   while ((trail.trail!=null))
                    trail=trail.trail;
                // Removal is forwarded to the end of the chain; this wrapper returns without
                // changing its own context or registration.
                trail.remove();
                return;
            }
        }
        com.dorbevel.server.ApplicationServerTransaction t=state.transaction;
        try
        {   if (state.transaction!=null)
            {   ((com.dorbevel.server.ApplicationServerTransactionSynchronization)state.transaction).registerBean(this);
                transaction=state.transaction;
            }
        }
        catch (javax.transaction.RollbackException e)
        {   
        }
        try
        {
                // A failure here is recorded, marks an active transaction rollback-only and is
                // logged, but the cleanup below still runs.
                object.ejbRemove();
        }
        catch(java.lang.Throwable t2)
        { if (state.transaction!=null)
            setRollbackOnly(state.transaction,t2.toString(), t2);
          ((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).log(t2);
          exception=com.dorbevel.server.ejb.EJBUtils.getUserException(t2, state.transaction!=null);
        }
        // The context is detached and returned to the home, and the wrapper drops its bean and
        // leaves the home's instances, so a later call goes through reActivate again.
        if (exception!=null)
          { super.context.wrapper=null;
            // On failure the context is released unconditionally, outside the lock, before the
            // bean reference is dropped.
            super.context.home.releaseContextInstance(super.context);
            // Drop the released bean on failure
            synchronized (super.context.home.instances)
              { object=null;
                super.context.home.removeInstance(this);
              }
          }
        else
        synchronized (super.context.home.instances)
          { super.context.wrapper=null;
            // On success the context is handed back only when a bean is attached.
            if (exception==null && object!=null)
                super.context.home.releaseContextInstance(super.context);
            // Clearing object and unregistering happen together under the lock, so the next
            // business call on this wrapper goes through reActivate from scratch.
            object=null;
            super.context.home.removeInstance(this);
          }

    }finally
    {   state.contextContainer=oldHome;
        super.endCall(activated);
    }
    // The recorded failure surfaces as a RemoteException, RemoveException or RuntimeException,
    // tested in that order, or is otherwise cast to Error.
    if (exception!=null)
        if (exception instanceof java.rmi.RemoteException)
            throw (java.rmi.RemoteException)exception;
        else if (exception instanceof javax.ejb.RemoveException)
            throw (javax.ejb.RemoveException)exception;
        else if (exception instanceof java.lang.RuntimeException)
            throw (java.lang.RuntimeException)exception;
        else throw (java.lang.Error)(java.lang.Object)exception;

}

/**
 * Does nothing when no bean is attached. Otherwise the bean writes its state with ejbStore, and
 * then the base class is told through stateChanged, in that order.
 */
public void saveState(com.dorbevel.server.ApplicationServerTransaction transaction)
throws java.rmi.RemoteException
{   if (object==null)
        return;
    object.ejbStore();
    // stateChanged receives the given transaction, which is null when called from a business
    // method outside a transaction.
    super.stateChanged(transaction);
}

/**
 * Sets the description by the shared sequence but returns nothing. With no transaction and no
 * activation reported by startCall, saveState stores the new value before connections are
 * committed.
 */
public void setDescription(java.lang.String description)
throws java.rmi.RemoteException
{ com.dorbevel.server.ThreadState state=com.dorbevel.server.ThreadState.getCurrentState();
    if ((role==null))
        role=((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).getCallers(new String[]{"<<default>>"});
    if (!role.impliesAll() && !role.impliesUser(state.getUser(), null))
    {   throw new com.dorbevel.server.rmi.OrionRemoteException(new StringBuffer().append(state.getUser().getName()).append(" is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).").toString());
    }
    java.lang.Throwable exception=null;
    boolean activated=super.startCall(state, 90000L, false);
    com.dorbevel.server.ContextContainer oldHome=state.contextContainer;
    state.contextContainer=super.context.home;
    try
    {   if (object==null)
        {   if (trail==null)
                    reActivate();
            if (trail!=null)
            {   while ((trail.trail!=null))
                    trail=trail.trail;
                // The change is applied on the last wrapper in the chain, which also does the
                // storing; this wrapper only ends its own call.
                trail.setDescription(description);
                return;
            }
        }
        com.dorbevel.server.ApplicationServerTransaction t=state.transaction;
        try
        {   if (state.transaction!=null)
            {   ((com.dorbevel.server.ApplicationServerTransactionSynchronization)state.transaction).registerBean(this);
                transaction=state.transaction;
            }
        }
        catch (javax.transaction.RollbackException e)
        {   
        }
        ants.move.ejb.ThingBean bean=object;
        try
        {
                // If the setter throws, saveState below still stores the bean's state unless a
                // transaction is active, since the failure is only recorded here.
                bean.setDescription(description);
        }
        catch(java.lang.Throwable t2)
        { if (state.transaction!=null)
            setRollbackOnly(state.transaction,t2.toString(), t2);
          ((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).log(t2);
          exception=com.dorbevel.server.ejb.EJBUtils.getUserException(t2, state.transaction!=null);
        }
        if (state.transaction==null && !activated)
            saveState(null);
        try{ state.commitConnections(true);
        }catch(java.sql.SQLException sqle){
            ((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).log("Database error", sqle);
            exception=new com.dorbevel.server.rmi.OrionRemoteException("Database error: "+sqle, sqle);
        }

    }finally
    {   state.contextContainer=oldHome;
        super.endCall(activated);
    }
    if (exception!=null)
        if (exception instanceof java.rmi.RemoteException)
            throw (java.rmi.RemoteException)exception;
        else if (exception instanceof java.lang.RuntimeException)
            throw (java.lang.RuntimeException)exception;
        else throw (java.lang.Error)exception;

}

/**
 * Replaces the bean. Clearing an attached bean from a thread that is not the currentCaller throws
 * InternalError with a stack trace, unless the JVM was started with the ejb.assert system property
 * set to "false". Setting a bean, or clearing when none is attached, skips the check.
 */
public void setEntityBean(javax.ejb.EntityBean bean)
{   if (bean==null && object!=null && com.dorbevel.server.ThreadState.getCurrentState()!=this.currentCaller
        && !"false".equals(System.getProperty("ejb.assert")))
        throw new java.lang.InternalError("Werent current caller, server stacktrace (to disable this message, use -Dejb.assert=false at startup): "
            +com.dorbevel.server.ejb.EJBUtils.toString(new java.lang.Throwable("Werent current caller")));
    // The cast requires a ThingBean; any other non-null EntityBean throws ClassCastException.
    object=(ants.move.ejb.ThingBean)bean;
}

/**
 * Writes an indexed property through the shared sequence; unlike getIndexedProperty, every bean
 * failure, Exception or not, goes through rollback marking, logging and getUserException.
 */
public void setIndexedProperty(java.lang.String name, java.lang.String value, int index)
throws java.rmi.RemoteException
{ com.dorbevel.server.ThreadState state=com.dorbevel.server.ThreadState.getCurrentState();
    if ((role==null))
        role=((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).getCallers(new String[]{"<<default>>"});
    if (!role.impliesAll() && !role.impliesUser(state.getUser(), null))
    {   throw new com.dorbevel.server.rmi.OrionRemoteException(new StringBuffer().append(state.getUser().getName()).append(" is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).").toString());
    }
    java.lang.Throwable exception=null;
    boolean activated=super.startCall(state, 90000L, false);
    com.dorbevel.server.ContextContainer oldHome=state.contextContainer;
    state.contextContainer=super.context.home;
    try
    {   if (object==null)
        {   if (trail==null)
                    reActivate();
            if (trail!=null)
            {   while ((trail.trail!=null))
                    trail=trail.trail;
                // Forwarded writes land on the wrapper that holds the bean, so the bean behind
                // each key is the one that gets changed.
                trail.setIndexedProperty(name, value, index);
                return;
            }
        }
        com.dorbevel.server.ApplicationServerTransaction t=state.transaction;
        try
        {   if (state.transaction!=null)
            {   ((com.dorbevel.server.ApplicationServerTransactionSynchronization)state.transaction).registerBean(this);
                transaction=state.transaction;
            }
        }
        catch (javax.transaction.RollbackException e)
        {   
        }
        ants.move.ejb.ThingBean bean=object;
        try
        {
                // name, value and index are passed to the bean unchanged; the wrapper checks none
                // of them.
                bean.setIndexedProperty(name, value, index);
        }
        catch(java.lang.Throwable t2)
        { if (state.transaction!=null)
            setRollbackOnly(state.transaction,t2.toString(), t2);
          ((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).log(t2);
          exception=com.dorbevel.server.ejb.EJBUtils.getUserException(t2, state.transaction!=null);
        }
        // Outside a transaction, a successful write is stored at once, unless startCall reported
        // activation.
        if (state.transaction==null && !activated)
            saveState(null);
        try{ state.commitConnections(true);
        }catch(java.sql.SQLException sqle){
            ((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).log("Database error", sqle);
            exception=new com.dorbevel.server.rmi.OrionRemoteException("Database error: "+sqle, sqle);
        }

    }finally
    {   state.contextContainer=oldHome;
        super.endCall(activated);
    }
    if (exception!=null)
        if (exception instanceof java.rmi.RemoteException)
            throw (java.rmi.RemoteException)exception;
        else if (exception instanceof java.lang.RuntimeException)
            throw (java.lang.RuntimeException)exception;
        else throw (java.lang.Error)exception;

}

/**
 * Sets the name by the shared sequence, with the same store and commit steps as setDescription.
 */
public void setName(java.lang.String name)
throws java.rmi.RemoteException
{ com.dorbevel.server.ThreadState state=com.dorbevel.server.ThreadState.getCurrentState();
    if ((role==null))
        role=((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).getCallers(new String[]{"<<default>>"});
    if (!role.impliesAll() && !role.impliesUser(state.getUser(), null))
    {   throw new com.dorbevel.server.rmi.OrionRemoteException(new StringBuffer().append(state.getUser().getName()).append(" is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).").toString());
    }
    java.lang.Throwable exception=null;
    boolean activated=super.startCall(state, 90000L, false);
    com.dorbevel.server.ContextContainer oldHome=state.contextContainer;
    state.contextContainer=super.context.home;
    try
    {   if (object==null)
        {   if (trail==null)
                    reActivate();
            if (trail!=null)
            {   while ((trail.trail!=null))
                    trail=trail.trail;
                // After this forwarded call returns, the finally block still restores the
                // container and ends this wrapper's own call.
                trail.setName(name);
                return;
            }
        }
        com.dorbevel.server.ApplicationServerTransaction t=state.transaction;
        try
        {   if (state.transaction!=null)
            {   ((com.dorbevel.server.ApplicationServerTransactionSynchronization)state.transaction).registerBean(this);
                transaction=state.transaction;
            }
        }
        catch (javax.transaction.RollbackException e)
        {   
        }
        ants.move.ejb.ThingBean bean=object;
        try
        {
                // A failure in the bean's setter marks an active transaction rollback-only, so the
                // whole transaction cannot commit.
                bean.setName(name);
        }
        catch(java.lang.Throwable t2)
        { if (state.transaction!=null)
            setRollbackOnly(state.transaction,t2.toString(), t2);
          ((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).log(t2);
          exception=com.dorbevel.server.ejb.EJBUtils.getUserException(t2, state.transaction!=null);
        }
        if (state.transaction==null && !activated)
            saveState(null);
        try{ state.commitConnections(true);
        }catch(java.sql.SQLException sqle){
            ((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).log("Database error", sqle);
            exception=new com.dorbevel.server.rmi.OrionRemoteException("Database error: "+sqle, sqle);
        }

    }finally
    {   state.contextContainer=oldHome;
        super.endCall(activated);
    }
    if (exception!=null)
        if (exception instanceof java.rmi.RemoteException)
            throw (java.rmi.RemoteException)exception;
        else if (exception instanceof java.lang.RuntimeException)
            throw (java.lang.RuntimeException)exception;
        else throw (java.lang.Error)exception;

}

/**
 * Sets the place id by the shared sequence; the new value is stored at once only outside a
 * transaction and when no activation was reported.
 */
public void setPlaceId(java.lang.String placeId)
throws java.rmi.RemoteException
{ com.dorbevel.server.ThreadState state=com.dorbevel.server.ThreadState.getCurrentState();
    if ((role==null))
        role=((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).getCallers(new String[]{"<<default>>"});
    if (!role.impliesAll() && !role.impliesUser(state.getUser(), null))
    {   throw new com.dorbevel.server.rmi.OrionRemoteException(new StringBuffer().append(state.getUser().getName()).append(" is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).").toString());
    }
    java.lang.Throwable exception=null;
    boolean activated=super.startCall(state, 90000L, false);
    com.dorbevel.server.ContextContainer oldHome=state.contextContainer;
    state.contextContainer=super.context.home;
    try
    {   if (object==null)
        {   if (trail==null)
                    reActivate();
            if (trail!=null)
            {   while ((trail.trail!=null))
                    trail=trail.trail;
                // trail now points at the chain's end, so later calls on this wrapper reach the
                // bean in one hop.
                trail.setPlaceId(placeId);
                return;
            }
        }
        com.dorbevel.server.ApplicationServerTransaction t=state.transaction;
        try
        {   if (state.transaction!=null)
            {   ((com.dorbevel.server.ApplicationServerTransactionSynchronization)state.transaction).registerBean(this);
                transaction=state.transaction;
            }
        }
        catch (javax.transaction.RollbackException e)
        {   
        }
        ants.move.ejb.ThingBean bean=object;
        try
        {
                // Delegation to the bean; with a transaction active, storing is left to whatever
                // the transaction does with the registered wrapper.
                bean.setPlaceId(placeId);
        }
        catch(java.lang.Throwable t2)
        { if (state.transaction!=null)
            setRollbackOnly(state.transaction,t2.toString(), t2);
          ((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).log(t2);
          exception=com.dorbevel.server.ejb.EJBUtils.getUserException(t2, state.transaction!=null);
        }
        if (state.transaction==null && !activated)
            saveState(null);
        try{ state.commitConnections(true);
        }catch(java.sql.SQLException sqle){
            ((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).log("Database error", sqle);
            exception=new com.dorbevel.server.rmi.OrionRemoteException("Database error: "+sqle, sqle);
        }

    }finally
    {   state.contextContainer=oldHome;
        super.endCall(activated);
    }
    if (exception!=null)
        if (exception instanceof java.rmi.RemoteException)
            throw (java.rmi.RemoteException)exception;
        else if (exception instanceof java.lang.RuntimeException)
            throw (java.lang.RuntimeException)exception;
        else throw (java.lang.Error)exception;

}

/**
 * Sets a named property; unlike getProperty, bean Exceptions here are logged, mark rollback-only
 * and pass through getUserException.
 */
public void setProperty(java.lang.String name, java.lang.String value)
throws java.rmi.RemoteException
{ com.dorbevel.server.ThreadState state=com.dorbevel.server.ThreadState.getCurrentState();
    if ((role==null))
        role=((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).getCallers(new String[]{"<<default>>"});
    if (!role.impliesAll() && !role.impliesUser(state.getUser(), null))
    {   throw new com.dorbevel.server.rmi.OrionRemoteException(new StringBuffer().append(state.getUser().getName()).append(" is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).").toString());
    }
    java.lang.Throwable exception=null;
    boolean activated=super.startCall(state, 90000L, false);
    com.dorbevel.server.ContextContainer oldHome=state.contextContainer;
    state.contextContainer=super.context.home;
    try
    {   if (object==null)
        {   if (trail==null)
                    reActivate();
            if (trail!=null)
            {   while ((trail.trail!=null))
                    trail=trail.trail;
                trail.setProperty(name, value);
                return;
            }
        }
        com.dorbevel.server.ApplicationServerTransaction t=state.transaction;
        try
        {   if (state.transaction!=null)
            {   ((com.dorbevel.server.ApplicationServerTransactionSynchronization)state.transaction).registerBean(this);
                transaction=state.transaction;
            }
        }
        catch (javax.transaction.RollbackException e)
        {   
        }
        ants.move.ejb.ThingBean bean=object;
        try
        {
                // A failing setter still lets the connection commit below run, and a commit
                // failure replaces the setter's exception.
                bean.setProperty(name, value);
        }
        catch(java.lang.Throwable t2)
        { if (state.transaction!=null)
            setRollbackOnly(state.transaction,t2.toString(), t2);
          ((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).log(t2);
          exception=com.dorbevel.server.ejb.EJBUtils.getUserException(t2, state.transaction!=null);
        }
        if (state.transaction==null && !activated)
            saveState(null);
        try{ state.commitConnections(true);
        }catch(java.sql.SQLException sqle){
            ((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).log("Database error", sqle);
            exception=new com.dorbevel.server.rmi.OrionRemoteException("Database error: "+sqle, sqle);
        }

    }finally
    {   state.contextContainer=oldHome;
        super.endCall(activated);
    }
    if (exception!=null)
        if (exception instanceof java.rmi.RemoteException)
            throw (java.rmi.RemoteException)exception;
        else if (exception instanceof java.lang.RuntimeException)
            throw (java.lang.RuntimeException)exception;
        else throw (java.lang.Error)exception;

}

/**
 * Sets the tool id by the shared sequence; it ends with the same rethrow order as the other
 * setters.
 */
public void setToolId(java.lang.String toolId)
throws java.rmi.RemoteException
{ com.dorbevel.server.ThreadState state=com.dorbevel.server.ThreadState.getCurrentState();
    if ((role==null))
        role=((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).getCallers(new String[]{"<<default>>"});
    if (!role.impliesAll() && !role.impliesUser(state.getUser(), null))
    {   throw new com.dorbevel.server.rmi.OrionRemoteException(new StringBuffer().append(state.getUser().getName()).append(" is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).").toString());
    }
    java.lang.Throwable exception=null;
    boolean activated=super.startCall(state, 90000L, false);
    com.dorbevel.server.ContextContainer oldHome=state.contextContainer;
    state.contextContainer=super.context.home;
    try
    {   if (object==null)
        {   if (trail==null)
                    reActivate();
            if (trail!=null)
            {   while ((trail.trail!=null))
                    trail=trail.trail;
                // The forwarded setter runs its own role check and full call sequence on the last
                // wrapper in the chain.
                trail.setToolId(toolId);
                return;
            }
        }
        com.dorbevel.server.ApplicationServerTransaction t=state.transaction;
        try
        {   if (state.transaction!=null)
            {   ((com.dorbevel.server.ApplicationServerTransactionSynchronization)state.transaction).registerBean(this);
                transaction=state.transaction;
            }
        }
        catch (javax.transaction.RollbackException e)
        {   
        }
        ants.move.ejb.ThingBean bean=object;
        try
        {
                // The stored failure, if any, is thrown only after the finally block has ended the
                // call.
                bean.setToolId(toolId);
        }
        catch(java.lang.Throwable t2)
        { if (state.transaction!=null)
            setRollbackOnly(state.transaction,t2.toString(), t2);
          ((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).log(t2);
          exception=com.dorbevel.server.ejb.EJBUtils.getUserException(t2, state.transaction!=null);
        }
        if (state.transaction==null && !activated)
            saveState(null);
        try{ state.commitConnections(true);
        }catch(java.sql.SQLException sqle){
            ((com.dorbevel.server.ejb.AbstractEJBHome)super.context.home).log("Database error", sqle);
            exception=new com.dorbevel.server.rmi.OrionRemoteException("Database error: "+sqle, sqle);
        }

    }finally
    {   state.contextContainer=oldHome;
        super.endCall(activated);
    }
    if (exception!=null)
        if (exception instanceof java.rmi.RemoteException)
            throw (java.rmi.RemoteException)exception;
        else if (exception instanceof java.lang.RuntimeException)
            throw (java.lang.RuntimeException)exception;
        else throw (java.lang.Error)exception;

}

  /**
   * The removal a cascade delete makes: the failure is returned, not thrown.
   */
  public Throwable __removeCore(com.dorbevel.server.ThreadState state, Throwable t, boolean warn)
  {
    // Runs the full remove, including its role check and any forwarding along the trail chain.
    try
    {
      remove();
      // null signals a successful removal to the caller.
      return null;
    }
    catch (Throwable e)
    {
      // Every throwable is returned rather than thrown, Errors and RemoveException included.
      return e;
    }
  }

  /**
   * Exposes the trail link: it is null while this wrapper holds the bean itself or has not yet
   * been activated, and otherwise points at the wrapper last used for forwarding.
   */
  public com.dorbevel.server.ejb.EntityEJBObject __getTrail()
  {
    return this.trail;
  }
}
