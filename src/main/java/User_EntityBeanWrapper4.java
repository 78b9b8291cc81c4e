/*
 * Wraps one UserBean so that remote callers reach its login, password, role and property accessors
 * through a fixed sequence. Each call first checks the caller against a role set that is cached
 * statically and shared by all instances. It then enters the call with startCall and points the
 * thread's context container at the home. If this wrapper holds no bean, the call is forwarded
 * along the trail chain to another wrapper for the same key, or reActivate binds a fresh context.
 * Otherwise the wrapper enlists in the thread's transaction and invokes the bean, saves state when
 * no transaction is active and commits the thread's connections. The finally block restores the
 * container and ends the call, and only after that is any recorded failure rethrown.
 */
import ants.move.ejb.User;
import ants.move.ejb.UserBean;

import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.ApplicationServerTransactionSynchronization;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.RuntimeSecurityRole;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.ejb.AbstractEJBHome;
import com.dorbevel.server.ejb.EJBUtils;
import com.dorbevel.server.ejb.EntityEJBObject;
import com.dorbevel.server.ejb.DorbevelEntityContext;
import com.dorbevel.server.rmi.OrionRemoteException;

import java.io.IOException;
import java.rmi.RemoteException;
import java.sql.SQLException;

import javax.ejb.EJBObject;
import javax.ejb.EntityBean;
import javax.ejb.FinderException;
import javax.ejb.NoSuchEntityException;
import javax.ejb.RemoveException;
import javax.transaction.RollbackException;

/**
 * An instance answers for one primary key: object is the bean it delegates to, or null, and trail
 * is another wrapper that reActivate found registered under the same key in the home's instances
 * map.
 */
public class User_EntityBeanWrapper4 extends EntityEJBObject implements User {
    /**
     * Bound by the constructor when bind is true, by setEntityBean or by reActivate; remove sets
     * it back to null, so later calls go through reActivate again.
     */
    UserBean object;

    /**
     * Returned by getPrimaryKey; reActivate uses it to look this entity up in the home's instances
     * map, and isIdentical compares it through the home.
     */
    String primaryKey;

    /**
     * Business methods walk trail.trail to the end of the chain and forward the call there, moving
     * this field to that last wrapper as they go.
     */
    User_EntityBeanWrapper4 trail;

    /**
     * Static, so one value serves every instance; it is filled on the first call that finds it
     * null and reused by all later checks.
     */
    static RuntimeSecurityRole callerRole;

    /**
     * The context is always adopted. Only with bind true does the context get pointed back at this
     * wrapper and its bean taken over; with bind false, object stays null and the first business
     * call runs reActivate.
     */
    public User_EntityBeanWrapper4(DorbevelEntityContext evermindentitycontext, boolean bind) {
	super.context = evermindentitycontext;
	if (bind) {
	    evermindentitycontext.wrapper = this;
	    object = (UserBean) evermindentitycontext.object;
	}
    }

    /**
     * Returns the bound bean as it stands, which is null while the wrapper is unbound or after
     * remove.
     */
    public EntityBean getEntityBean() {
	return object;
    }

    /**
     * This is the full call sequence that the other business methods repeat. It checks the caller,
     * calls startCall, swaps the context container and finds a bean or forwards the call. It then
     * enlists in the transaction, calls the bean, saves state and commits connections, and
     * rethrows only after the finally block has run.
     */
    public String getIndexedProperty(String name, int index) throws Exception, RemoteException {
	ThreadState threadstate = ThreadState.getCurrentState();
	// The role set is requested from the home with the single name shown and then cached in the
	// static field for all instances.
	if (callerRole == null)
	    callerRole = ((AbstractEJBHome) super.context.home).getCallers(new String[] { "<<default>>" });
	// The caller passes if the role implies everyone or implies the thread's user; otherwise the
	// call is refused before startCall, so there is no call state to undo.
	if (!callerRole.impliesAll() && !callerRole.impliesUser(threadstate.getUser(), null))
	    throw new OrionRemoteException(new StringBuffer(String.valueOf(threadstate.getUser().getName()))
		    .append
		    (" is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).")
		    .toString());
	// Failures are held here rather than thrown at once, so that the connection commit and the
	// finally block run first.
	Throwable failure = null;
	String result = null;
	// The returned flag is handed back to endCall, and it also decides below whether state is
	// saved when no transaction is active.
	boolean started = startCall(threadstate, 90000L, false);
	ContextContainer contextcontainer = threadstate.contextContainer;
	// The thread's container is set to this entity's home for the whole call; the saved value is
	// put back in the finally block, even when the call is forwarded or fails.
	threadstate.contextContainer = super.context.home;
	try {
	    // A null object means no bean is bound. reActivate runs only when there is no trail
	    // either, and it ends with either a bound bean or a trail.
	    if (object == null) {
		if (trail == null)
		    reActivate();
		// For example, with A.trail = B and B.trail = C, the loop leaves A.trail = C and the call
		// runs as C.getIndexedProperty. A's finally block still restores the container and ends
		// A's own call.
		if (trail != null) {
		    // hand the call on to the newest wrapper for this entity
		    for (; trail.trail != null; trail = trail.trail) {
		    }
		    return trail.getIndexedProperty(name, index);
		}
	    }
	    ApplicationServerTransaction applicationservertransaction = threadstate.transaction;
	    try {
		// Registering puts this wrapper on the thread's transaction and records that transaction
		// in super.transaction. If registerBean throws RollbackException, super.transaction is
		// left unchanged.
		if (threadstate.transaction != null) {
		    ((ApplicationServerTransactionSynchronization) threadstate.transaction)
			    .registerBean(this);
		    super.transaction = threadstate.transaction;
		}
	    } catch (RollbackException rollbackexception) {
		// the call goes on without the bean being registered
	    }
	    // The bean is read once into a local, so the invocation uses the reference checked above.
	    UserBean userbean = object;
	    try {
		result = userbean.getIndexedProperty(name, index);
	    } catch (Exception exception) {
		failure = exception;
	    } catch (Throwable throwable) {
		// Only throwables that are not Exceptions reach here. They mark an active transaction
		// rollback-only, are logged through the home and are converted by getUserException, which
		// is told whether a transaction is active.
		if (threadstate.transaction != null)
		    setRollbackOnly(threadstate.transaction, throwable.toString(), throwable);
		((AbstractEJBHome) super.context.home).log(throwable);
		failure = EJBUtils.getUserException(throwable, threadstate.transaction != null);
	    }
	    // State is stored through saveState only when there is no transaction and started is
	    // false, and this happens even if the bean call failed.
	    if (threadstate.transaction == null && !started)
		saveState(null);
	    try {
		// Every path that reaches this point commits the thread's connections. An SQLException is
		// logged and replaces any earlier failure with a remote exception that wraps it.
		threadstate.commitConnections(true);
	    } catch (SQLException sqlexception) {
		((AbstractEJBHome) super.context.home).log("Database error", sqlexception);
		failure = new OrionRemoteException(new StringBuffer("Database error: ").append(sqlexception)
			.toString(), sqlexception);
	    }
	} finally {
	    // Restoring the container before endCall leaves the thread as it was before this call.
	    threadstate.contextContainer = contextcontainer;
	    endCall(started);
	}
	// Any Exception leaves through the first throw, so only a failure that is not an Exception
	// gets to the final cast to Error.
	if (failure != null) {
	    if (failure instanceof Exception)
		throw (Exception) failure;
	    if (failure instanceof RemoteException)
		throw (RemoteException) failure;
	    if (failure instanceof RuntimeException)
		throw (RuntimeException) failure;
	    throw (Error) failure;
	}
	return result;
    }

    /**
     * Same sequence as getIndexedProperty, except that the method declares only RemoteException.
     * Every throwable from the bean, runtime exceptions included, therefore takes the rollback,
     * log and convert path.
     */
    public String getLogin() throws RemoteException {
	ThreadState threadstate = ThreadState.getCurrentState();
	if (callerRole == null)
	    callerRole = ((AbstractEJBHome) super.context.home).getCallers(new String[] { "<<default>>" });
	if (!callerRole.impliesAll() && !callerRole.impliesUser(threadstate.getUser(), null))
	    throw new OrionRemoteException(new StringBuffer(String.valueOf(threadstate.getUser().getName()))
		    .append
		    (" is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).")
		    .toString());
	Throwable failure = null;
	String result = null;
	boolean started = startCall(threadstate, 90000L, false);
	ContextContainer contextcontainer = threadstate.contextContainer;
	threadstate.contextContainer = super.context.home;
	try {
	    if (object == null) {
		if (trail == null)
		    reActivate();
		if (trail != null) {
		    // hand the call on to the newest wrapper for this entity
		    for (; trail.trail != null; trail = trail.trail) {
		    }
		    // The forwarded call repeats the role check and startCall on the wrapper at the end of
		    // the chain.
		    return trail.getLogin();
		}
	    }
	    ApplicationServerTransaction applicationservertransaction = threadstate.transaction;
	    try {
		if (threadstate.transaction != null) {
		    ((ApplicationServerTransactionSynchronization) threadstate.transaction)
			    .registerBean(this);
		    super.transaction = threadstate.transaction;
		}
	    } catch (RollbackException rollbackexception) {
		// the call goes on without the bean being registered
	    }
	    UserBean userbean = object;
	    try {
		result = userbean.getLogin();
	    } catch (Throwable throwable) {
		if (threadstate.transaction != null)
		    setRollbackOnly(threadstate.transaction, throwable.toString(), throwable);
		((AbstractEJBHome) super.context.home).log(throwable);
		failure = EJBUtils.getUserException(throwable, threadstate.transaction != null);
	    }
	    // As in the other business methods, a plain read outside a transaction still triggers
	    // saveState, which runs ejbStore and then stateChanged.
	    if (threadstate.transaction == null && !started)
		saveState(null);
	    try {
		threadstate.commitConnections(true);
	    } catch (SQLException sqlexception) {
		((AbstractEJBHome) super.context.home).log("Database error", sqlexception);
		failure = new OrionRemoteException(new StringBuffer("Database error: ").append(sqlexception)
			.toString(), sqlexception);
	    }
	} finally {
	    threadstate.contextContainer = contextcontainer;
	    endCall(started);
	}
	if (failure != null) {
	    // After conversion, the failure is tested as RemoteException, then RuntimeException, and
	    // anything left is thrown as Error.
	    if (failure instanceof RemoteException)
		throw (RemoteException) failure;
	    if (failure instanceof RuntimeException)
		throw (RuntimeException) failure;
	    throw (Error) failure;
	}
	return result;
    }

    /**
     * Same sequence as getLogin, reading the password from the bound bean or from the wrapper at
     * the end of the trail chain.
     */
    public String getPassword() throws RemoteException {
	ThreadState threadstate = ThreadState.getCurrentState();
	if (callerRole == null)
	    callerRole = ((AbstractEJBHome) super.context.home).getCallers(new String[] { "<<default>>" });
	if (!callerRole.impliesAll() && !callerRole.impliesUser(threadstate.getUser(), null))
	    throw new OrionRemoteException(new StringBuffer(String.valueOf(threadstate.getUser().getName()))
		    .append
		    (" is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).")
		    .toString());
	Throwable failure = null;
	String result = null;
	boolean started = startCall(threadstate, 90000L, false);
	ContextContainer contextcontainer = threadstate.contextContainer;
	threadstate.contextContainer = super.context.home;
	try {
	    if (object == null) {
		if (trail == null)
		    reActivate();
		if (trail != null) {
		    // hand the call on to the newest wrapper for this entity
		    for (; trail.trail != null; trail = trail.trail) {
		    }
		    return trail.getPassword();
		}
	    }
	    ApplicationServerTransaction applicationservertransaction = threadstate.transaction;
	    try {
		if (threadstate.transaction != null) {
		    ((ApplicationServerTransactionSynchronization) threadstate.transaction)
			    .registerBean(this);
		    super.transaction = threadstate.transaction;
		}
	    } catch (RollbackException rollbackexception) {
		// the call goes on without the bean being registered
	    }
	    UserBean userbean = object;
	    try {
		result = userbean.getPassword();
	    } catch (Throwable throwable) {
		if (threadstate.transaction != null)
		    setRollbackOnly(threadstate.transaction, throwable.toString(), throwable);
		((AbstractEJBHome) super.context.home).log(throwable);
		// The converted exception depends on whether a transaction is active, which is passed as
		// the second argument.
		failure = EJBUtils.getUserException(throwable, threadstate.transaction != null);
	    }
	    if (threadstate.transaction == null && !started)
		saveState(null);
	    try {
		threadstate.commitConnections(true);
	    } catch (SQLException sqlexception) {
		((AbstractEJBHome) super.context.home).log("Database error", sqlexception);
		failure = new OrionRemoteException(new StringBuffer("Database error: ").append(sqlexception)
			.toString(), sqlexception);
	    }
	} finally {
	    threadstate.contextContainer = contextcontainer;
	    endCall(started);
	}
	if (failure != null) {
	    if (failure instanceof RemoteException)
		throw (RemoteException) failure;
	    if (failure instanceof RuntimeException)
		throw (RuntimeException) failure;
	    throw (Error) failure;
	}
	return result;
    }

    /**
     * Answers directly from the field, with no role check, startCall or reactivation, so it works
     * on an unbound wrapper too.
     */
    public Object getPrimaryKey() {
	return primaryKey;
    }

    /**
     * Same sequence as getIndexedProperty: Exceptions thrown by the bean's getProperty reach the
     * caller unchanged, while other throwables are logged and converted.
     */
    public String getProperty(String name) throws Exception, RemoteException {
	ThreadState threadstate = ThreadState.getCurrentState();
	if (callerRole == null)
	    callerRole = ((AbstractEJBHome) super.context.home).getCallers(new String[] { "<<default>>" });
	if (!callerRole.impliesAll() && !callerRole.impliesUser(threadstate.getUser(), null))
	    throw new OrionRemoteException(new StringBuffer(String.valueOf(threadstate.getUser().getName()))
		    .append
		    (" is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).")
		    .toString());
	Throwable failure = null;
	String result = null;
	boolean started = startCall(threadstate, 90000L, false);
	ContextContainer contextcontainer = threadstate.contextContainer;
	threadstate.contextContainer = super.context.home;
	try {
	    if (object == null) {
		if (trail == null)
		    reActivate();
		if (trail != null) {
		    // hand the call on to the newest wrapper for this entity
		    for (; trail.trail != null; trail = trail.trail) {
		    }
		    return trail.getProperty(name);
		}
	    }
	    ApplicationServerTransaction applicationservertransaction = threadstate.transaction;
	    try {
		if (threadstate.transaction != null) {
		    ((ApplicationServerTransactionSynchronization) threadstate.transaction)
			    .registerBean(this);
		    super.transaction = threadstate.transaction;
		}
	    } catch (RollbackException rollbackexception) {
		// the call goes on without the bean being registered
	    }
	    UserBean userbean = object;
	    try {
		result = userbean.getProperty(name);
	    } catch (Exception exception) {
		// Stored as thrown; it is not logged and does not mark the transaction rollback-only.
		failure = exception;
	    } catch (Throwable throwable) {
		if (threadstate.transaction != null)
		    setRollbackOnly(threadstate.transaction, throwable.toString(), throwable);
		((AbstractEJBHome) super.context.home).log(throwable);
		failure = EJBUtils.getUserException(throwable, threadstate.transaction != null);
	    }
	    if (threadstate.transaction == null && !started)
		saveState(null);
	    try {
		threadstate.commitConnections(true);
	    } catch (SQLException sqlexception) {
		((AbstractEJBHome) super.context.home).log("Database error", sqlexception);
		failure = new OrionRemoteException(new StringBuffer("Database error: ").append(sqlexception)
			.toString(), sqlexception);
	    }
	} finally {
	    threadstate.contextContainer = contextcontainer;
	    endCall(started);
	}
	if (failure != null) {
	    // As in getIndexedProperty, the Exception test catches every Exception, so the later
	    // branches see only throwables that are not Exceptions.
	    if (failure instanceof Exception)
		throw (Exception) failure;
	    if (failure instanceof RemoteException)
		throw (RemoteException) failure;
	    if (failure instanceof RuntimeException)
		throw (RuntimeException) failure;
	    throw (Error) failure;
	}
	return result;
    }

    /**
     * Same sequence as getLogin, returning the role held by the bound bean or by the wrapper at
     * the end of the chain.
     */
    public String getRole() throws RemoteException {
	ThreadState threadstate = ThreadState.getCurrentState();
	if (callerRole == null)
	    callerRole = ((AbstractEJBHome) super.context.home).getCallers(new String[] { "<<default>>" });
	if (!callerRole.impliesAll() && !callerRole.impliesUser(threadstate.getUser(), null))
	    throw new OrionRemoteException(new StringBuffer(String.valueOf(threadstate.getUser().getName()))
		    .append
		    (" is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).")
		    .toString());
	Throwable failure = null;
	String result = null;
	boolean started = startCall(threadstate, 90000L, false);
	ContextContainer contextcontainer = threadstate.contextContainer;
	threadstate.contextContainer = super.context.home;
	try {
	    if (object == null) {
		if (trail == null)
		    reActivate();
		if (trail != null) {
		    // hand the call on to the newest wrapper for this entity
		    for (; trail.trail != null; trail = trail.trail) {
		    }
		    return trail.getRole();
		}
	    }
	    ApplicationServerTransaction applicationservertransaction = threadstate.transaction;
	    try {
		if (threadstate.transaction != null) {
		    ((ApplicationServerTransactionSynchronization) threadstate.transaction)
			    .registerBean(this);
		    super.transaction = threadstate.transaction;
		}
	    } catch (RollbackException rollbackexception) {
		// the call goes on without the bean being registered
	    }
	    UserBean userbean = object;
	    try {
		result = userbean.getRole();
	    } catch (Throwable throwable) {
		if (threadstate.transaction != null)
		    setRollbackOnly(threadstate.transaction, throwable.toString(), throwable);
		((AbstractEJBHome) super.context.home).log(throwable);
		failure = EJBUtils.getUserException(throwable, threadstate.transaction != null);
	    }
	    if (threadstate.transaction == null && !started)
		saveState(null);
	    try {
		threadstate.commitConnections(true);
	    } catch (SQLException sqlexception) {
		((AbstractEJBHome) super.context.home).log("Database error", sqlexception);
		failure = new OrionRemoteException(new StringBuffer("Database error: ").append(sqlexception)
			.toString(), sqlexception);
	    }
	} finally {
	    threadstate.contextContainer = contextcontainer;
	    endCall(started);
	}
	if (failure != null) {
	    if (failure instanceof RemoteException)
		throw (RemoteException) failure;
	    if (failure instanceof RuntimeException)
		throw (RuntimeException) failure;
	    throw (Error) failure;
	}
	return result;
    }

    /**
     * Objects of another class are never identical. For the same class, the home decides by
     * comparing the other object's primary key with this wrapper.
     */
    public boolean isIdentical(EJBObject ejbobject) throws RemoteException {
	if (getClass() == ejbobject.getClass()) {
	    // The other object's getPrimaryKey is called here, so a remote failure there propagates as
	    // RemoteException.
	    boolean identical = super.context.home.equals(ejbobject.getPrimaryKey(), this);
	    return identical;
	}
	return false;
    }

    /**
     * This wrapper always reports false.
     */
    public boolean isRecursive() {
	return false;
    }

    /**
     * The transaction argument is not used; the bound bean reloads its own state, so object must
     * be non-null when this is called.
     */
    public void loadState(ApplicationServerTransaction applicationservertransaction) throws SQLException,
            ClassNotFoundException, IOException {
	object.ejbLoad();
    }

    /**
     * Runs only when both trail and object are null. It loops until one of them is set, either by
     * attaching to another wrapper registered for this key or by binding a fresh context to this
     * one.
     */
    protected void reActivate() throws RemoteException {
	ThreadState threadstate = ThreadState.getCurrentState();
	ContextContainer contextcontainer = threadstate.contextContainer;
	try {
	    threadstate.contextContainer = super.context.home;
	    // either an existing wrapper for the same key takes over, or this one gets a fresh context
	    while (trail == null && object == null) {
		// Lookup and registration happen under the lock on the instances map, so two threads
		// reactivating the same key cannot both register themselves.
		synchronized (super.context.home.instances) {
		    Object found = super.context.home.instances.get(getPrimaryKey());
		    // A different wrapper already registered for this key becomes the trail. If none is
		    // found, or the map holds this wrapper itself, this wrapper is added as the registered
		    // one.
		    if (found != null && found != this)
			this.trail = (User_EntityBeanWrapper4) found;
		    else {
			trail = null;
			super.context.home.addInstance(this);
		    }
		}
		if (trail != null) {
		    // Calling startCall and endCall on the trail passes through its call entry with true
		    // as the flag, before the map is checked again.
		    boolean started = trail.startCall(threadstate, 90000L, true);
		    synchronized (super.context.home.instances) {
			// The map is queried with the trail wrapper itself as key. If the entry differs from
			// the trail, the trail is dropped and the loop tries again.
			if (trail != super.context.home.instances.get(trail)) {
			    trail.endCall(started);
			    trail = null;
			} else
			    trail.endCall(started);
		    }
		} else {
		    // No other wrapper holds the key, so this one takes a fresh context from the home,
		    // binds it in both directions and adopts it as super.context.
		    try {
			DorbevelEntityContext evermindentitycontext = ((UserHome_EntityHomeWrapper19) super.context.home)
			        .getContextInstance(threadstate);
			evermindentitycontext.wrapper = this;
			object = (UserBean) evermindentitycontext.object;
			super.context = evermindentitycontext;
			((UserHome_EntityHomeWrapper19) evermindentitycontext.home).findExistingEntity(
			        this, ThreadState.getCurrentState().transaction);
		    } catch (FinderException findererror) {
			// A FinderException means the entity could not be found for this key, and it is
			// reported as NoSuchEntityException carrying the key.
			throw new NoSuchEntityException(String.valueOf(getPrimaryKey()));
		    } catch (RemoteException remoteexception) {
			throw remoteexception;
		    }
		}
	    }
	} finally {
	    // The caller's container is restored on every exit, including the exceptions above.
	    threadstate.contextContainer = contextcontainer;
	}
    }

    /**
     * Same entry sequence as the business methods, except that removal does not call saveState or
     * commitConnections. Both outcomes unbind the context, drop the bean and take this wrapper out
     * of the instances map.
     */
    public void remove() throws RemoteException, RemoveException {
	ThreadState threadstate = ThreadState.getCurrentState();
	if (callerRole == null)
	    callerRole = ((AbstractEJBHome) super.context.home).getCallers(new String[] { "<<default>>" });
	if (!callerRole.impliesAll() && !callerRole.impliesUser(threadstate.getUser(), null))
	    throw new OrionRemoteException(new StringBuffer(String.valueOf(threadstate.getUser().getName()))
		    .append
		    (" is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).")
		    .toString());
	Throwable failure = null;
	boolean started = startCall(threadstate, 90000L, false);
	ContextContainer contextcontainer = threadstate.contextContainer;
	threadstate.contextContainer = super.context.home;
	try {
	    if (object == null) {
		if (trail == null)
		    reActivate();
		if (trail != null) {
		    // hand the call on to the newest wrapper for this entity
		    for (; trail.trail != null; trail = trail.trail) {
		    }
		    // Removal is forwarded to the end of the chain, and this wrapper returns without
		    // touching its own context.
		    trail.remove();
		    return;
		}
	    }
	    ApplicationServerTransaction applicationservertransaction = threadstate.transaction;
	    try {
		if (threadstate.transaction != null) {
		    ((ApplicationServerTransactionSynchronization) threadstate.transaction)
			    .registerBean(this);
		    super.transaction = threadstate.transaction;
		}
	    } catch (RollbackException rollbackexception) {
		// the call goes on without the bean being registered
	    }
	    try {
		// Removal goes to the bean's ejbRemove; every throwable from it is logged, may mark the
		// transaction rollback-only and is converted.
		object.ejbRemove();
	    } catch (Throwable throwable) {
		if (threadstate.transaction != null)
		    setRollbackOnly(threadstate.transaction, throwable.toString(), throwable);
		((AbstractEJBHome) super.context.home).log(throwable);
		failure = EJBUtils.getUserException(throwable, threadstate.transaction != null);
	    }
	    if (failure == null) {
		// Unbinding and deregistering happen under the same lock as the lookups in reActivate, so
		// reactivation cannot see a half-removed wrapper.
		synchronized (super.context.home.instances) {
		    super.context.wrapper = null;
		    // The context goes back to the home only if this wrapper still holds a bean at this
		    // point.
		    if (failure == null && this.object != null)
			super.context.home.releaseContextInstance(super.context);
		    this.object = null;
		    super.context.home.removeInstance(this);
		}
	    } else {
		// On failure the context is unbound and released, and the wrapper drops its bean and
		// leaves the instances map, so a later call goes through reActivate again.
		synchronized (super.context.home.instances) {
		    super.context.wrapper = null;
		    super.context.home.releaseContextInstance(super.context);
		    this.object = null;
		    super.context.home.removeInstance(this);
		}
	    }
	} finally {
	    threadstate.contextContainer = contextcontainer;
	    endCall(started);
	}
	// Failures are tested as RemoteException, RemoveException and RuntimeException in that order;
	// anything else is thrown as Error.
	if (failure != null) {
	    if (failure instanceof RemoteException)
		throw (RemoteException) failure;
	    if (failure instanceof RemoveException)
		throw (RemoveException) failure;
	    if (failure instanceof RuntimeException)
		throw (RuntimeException) failure;
	    throw (Error) failure;
	}
	return;
    }

    /**
     * Does nothing while no bean is bound. Otherwise it stores the bean and then reports the
     * change for the given transaction, which the business methods pass as null.
     */
    public void saveState(ApplicationServerTransaction applicationservertransaction) throws RemoteException {
	if (object == null) {
	    return;
	}
	object.ejbStore();
	stateChanged(applicationservertransaction);
    }

    /**
     * Clearing a bound bean from a thread other than super.currentCaller throws InternalError with
     * a server stack trace. The check is skipped only when the ejb.assert system property is
     * exactly false; binding a non-null bean, or clearing when object is already null, is never
     * checked.
     */
    public void setEntityBean(EntityBean entitybean) {
	if (entitybean == null && object != null && ThreadState.getCurrentState() != super.currentCaller
	        && !"false".equals(System.getProperty("ejb.assert")))
	    throw new InternalError(new StringBuffer
		    ("Werent current caller, server stacktrace (to disable this message, use -Dejb.assert=false at startup): ")
		    .append(EJBUtils.toString(new Throwable("Werent current caller"))).toString());
	object = (UserBean) entitybean;
    }

    /**
     * Same sequence as getLogin, passing name, value and index to the bean. When no transaction is
     * active, saveState runs after the setter.
     */
    public void setIndexedProperty(String name, String value, int index) throws RemoteException {
	ThreadState threadstate = ThreadState.getCurrentState();
	if (callerRole == null)
	    callerRole = ((AbstractEJBHome) super.context.home).getCallers(new String[] { "<<default>>" });
	if (!callerRole.impliesAll() && !callerRole.impliesUser(threadstate.getUser(), null))
	    throw new OrionRemoteException(new StringBuffer(String.valueOf(threadstate.getUser().getName()))
		    .append
		    (" is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).")
		    .toString());
	Throwable failure = null;
	boolean started = startCall(threadstate, 90000L, false);
	ContextContainer contextcontainer = threadstate.contextContainer;
	threadstate.contextContainer = super.context.home;
	try {
	    if (object == null) {
		if (trail == null)
		    reActivate();
		if (trail != null) {
		    // hand the call on to the newest wrapper for this entity
		    for (; trail.trail != null; trail = trail.trail) {
		    }
		    trail.setIndexedProperty(name, value, index);
		    return;
		}
	    }
	    ApplicationServerTransaction applicationservertransaction = threadstate.transaction;
	    try {
		if (threadstate.transaction != null) {
		    ((ApplicationServerTransactionSynchronization) threadstate.transaction)
			    .registerBean(this);
		    super.transaction = threadstate.transaction;
		}
	    } catch (RollbackException rollbackexception) {
		// the call goes on without the bean being registered
	    }
	    UserBean userbean = object;
	    try {
		// Any throwable from the setter, runtime exceptions included, is logged and converted, and
		// it marks an active transaction rollback-only.
		userbean.setIndexedProperty(name, value, index);
	    } catch (Throwable throwable) {
		if (threadstate.transaction != null)
		    setRollbackOnly(threadstate.transaction, throwable.toString(), throwable);
		((AbstractEJBHome) super.context.home).log(throwable);
		failure = EJBUtils.getUserException(throwable, threadstate.transaction != null);
	    }
	    if (threadstate.transaction == null && !started)
		saveState(null);
	    try {
		threadstate.commitConnections(true);
	    } catch (SQLException sqlexception) {
		((AbstractEJBHome) super.context.home).log("Database error", sqlexception);
		failure = new OrionRemoteException(new StringBuffer("Database error: ").append(sqlexception)
			.toString(), sqlexception);
	    }
	} finally {
	    threadstate.contextContainer = contextcontainer;
	    endCall(started);
	}
	if (failure != null) {
	    if (failure instanceof RemoteException)
		throw (RemoteException) failure;
	    if (failure instanceof RuntimeException)
		throw (RuntimeException) failure;
	    throw (Error) failure;
	}
	return;
    }

    /**
     * Same sequence as getLogin, handing the new password to the bound bean or to the wrapper at
     * the end of the chain.
     */
    public void setPassword(String password) throws RemoteException {
	ThreadState threadstate = ThreadState.getCurrentState();
	if (callerRole == null)
	    callerRole = ((AbstractEJBHome) super.context.home).getCallers(new String[] { "<<default>>" });
	if (!callerRole.impliesAll() && !callerRole.impliesUser(threadstate.getUser(), null))
	    throw new OrionRemoteException(new StringBuffer(String.valueOf(threadstate.getUser().getName()))
		    .append
		    (" is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).")
		    .toString());
	Throwable failure = null;
	boolean started = startCall(threadstate, 90000L, false);
	ContextContainer contextcontainer = threadstate.contextContainer;
	threadstate.contextContainer = super.context.home;
	try {
	    if (object == null) {
		if (trail == null)
		    reActivate();
		if (trail != null) {
		    // hand the call on to the newest wrapper for this entity
		    for (; trail.trail != null; trail = trail.trail) {
		    }
		    trail.setPassword(password);
		    return;
		}
	    }
	    ApplicationServerTransaction applicationservertransaction = threadstate.transaction;
	    try {
		if (threadstate.transaction != null) {
		    ((ApplicationServerTransactionSynchronization) threadstate.transaction)
			    .registerBean(this);
		    super.transaction = threadstate.transaction;
		}
	    } catch (RollbackException rollbackexception) {
		// the call goes on without the bean being registered
	    }
	    UserBean userbean = object;
	    try {
		// The bean's change is stored right away only outside a transaction; inside one, this
		// wrapper was registered with the transaction above.
		userbean.setPassword(password);
	    } catch (Throwable throwable) {
		if (threadstate.transaction != null)
		    setRollbackOnly(threadstate.transaction, throwable.toString(), throwable);
		((AbstractEJBHome) super.context.home).log(throwable);
		failure = EJBUtils.getUserException(throwable, threadstate.transaction != null);
	    }
	    if (threadstate.transaction == null && !started)
		saveState(null);
	    try {
		threadstate.commitConnections(true);
	    } catch (SQLException sqlexception) {
		((AbstractEJBHome) super.context.home).log("Database error", sqlexception);
		failure = new OrionRemoteException(new StringBuffer("Database error: ").append(sqlexception)
			.toString(), sqlexception);
	    }
	} finally {
	    threadstate.contextContainer = contextcontainer;
	    endCall(started);
	}
	if (failure != null) {
	    if (failure instanceof RemoteException)
		throw (RemoteException) failure;
	    if (failure instanceof RuntimeException)
		throw (RuntimeException) failure;
	    throw (Error) failure;
	}
	return;
    }

    /**
     * Same sequence as getLogin, setting one named property on the bound bean.
     */
    public void setProperty(String name, String value) throws RemoteException {
	ThreadState threadstate = ThreadState.getCurrentState();
	if (callerRole == null)
	    callerRole = ((AbstractEJBHome) super.context.home).getCallers(new String[] { "<<default>>" });
	if (!callerRole.impliesAll() && !callerRole.impliesUser(threadstate.getUser(), null))
	    throw new OrionRemoteException(new StringBuffer(String.valueOf(threadstate.getUser().getName()))
		    .append
		    (" is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).")
		    .toString());
	Throwable failure = null;
	boolean started = startCall(threadstate, 90000L, false);
	ContextContainer contextcontainer = threadstate.contextContainer;
	threadstate.contextContainer = super.context.home;
	try {
	    if (object == null) {
		if (trail == null)
		    reActivate();
		if (trail != null) {
		    // hand the call on to the newest wrapper for this entity
		    for (; trail.trail != null; trail = trail.trail) {
		    }
		    trail.setProperty(name, value);
		    return;
		}
	    }
	    ApplicationServerTransaction applicationservertransaction = threadstate.transaction;
	    try {
		if (threadstate.transaction != null) {
		    ((ApplicationServerTransactionSynchronization) threadstate.transaction)
			    .registerBean(this);
		    super.transaction = threadstate.transaction;
		}
	    } catch (RollbackException rollbackexception) {
		// the call goes on without the bean being registered
	    }
	    UserBean userbean = object;
	    try {
		userbean.setProperty(name, value);
	    } catch (Throwable throwable) {
		if (threadstate.transaction != null)
		    setRollbackOnly(threadstate.transaction, throwable.toString(), throwable);
		((AbstractEJBHome) super.context.home).log(throwable);
		failure = EJBUtils.getUserException(throwable, threadstate.transaction != null);
	    }
	    // When started is false and no transaction is active, the new property value is stored
	    // with ejbStore before the connections are committed.
	    if (threadstate.transaction == null && !started)
		saveState(null);
	    try {
		threadstate.commitConnections(true);
	    } catch (SQLException sqlexception) {
		((AbstractEJBHome) super.context.home).log("Database error", sqlexception);
		failure = new OrionRemoteException(new StringBuffer("Database error: ").append(sqlexception)
			.toString(), sqlexception);
	    }
	} finally {
	    threadstate.contextContainer = contextcontainer;
	    endCall(started);
	}
	if (failure != null) {
	    if (failure instanceof RemoteException)
		throw (RemoteException) failure;
	    if (failure instanceof RuntimeException)
		throw (RuntimeException) failure;
	    throw (Error) failure;
	}
	return;
    }

    /**
     * Same sequence as getLogin, storing the new role on the bound bean or forwarding it along the
     * trail chain.
     */
    public void setRole(String role) throws RemoteException {
	ThreadState threadstate = ThreadState.getCurrentState();
	if (callerRole == null)
	    callerRole = ((AbstractEJBHome) super.context.home).getCallers(new String[] { "<<default>>" });
	if (!callerRole.impliesAll() && !callerRole.impliesUser(threadstate.getUser(), null))
	    throw new OrionRemoteException(new StringBuffer(String.valueOf(threadstate.getUser().getName()))
		    .append
		    (" is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).")
		    .toString());
	Throwable failure = null;
	boolean started = startCall(threadstate, 90000L, false);
	ContextContainer contextcontainer = threadstate.contextContainer;
	threadstate.contextContainer = super.context.home;
	try {
	    if (object == null) {
		if (trail == null)
		    reActivate();
		if (trail != null) {
		    // hand the call on to the newest wrapper for this entity
		    for (; trail.trail != null; trail = trail.trail) {
		    }
		    trail.setRole(role);
		    return;
		}
	    }
	    ApplicationServerTransaction applicationservertransaction = threadstate.transaction;
	    try {
		if (threadstate.transaction != null) {
		    ((ApplicationServerTransactionSynchronization) threadstate.transaction)
			    .registerBean(this);
		    super.transaction = threadstate.transaction;
		}
	    } catch (RollbackException rollbackexception) {
		// the call goes on without the bean being registered
	    }
	    UserBean userbean = object;
	    try {
		userbean.setRole(role);
	    } catch (Throwable throwable) {
		if (threadstate.transaction != null)
		    setRollbackOnly(threadstate.transaction, throwable.toString(), throwable);
		((AbstractEJBHome) super.context.home).log(throwable);
		// The conversion is told whether a transaction is active, so a failed setRole may be
		// reported differently inside and outside a transaction.
		failure = EJBUtils.getUserException(throwable, threadstate.transaction != null);
	    }
	    if (threadstate.transaction == null && !started)
		saveState(null);
	    try {
		threadstate.commitConnections(true);
	    } catch (SQLException sqlexception) {
		((AbstractEJBHome) super.context.home).log("Database error", sqlexception);
		failure = new OrionRemoteException(new StringBuffer("Database error: ").append(sqlexception)
			.toString(), sqlexception);
	    }
	} finally {
	    threadstate.contextContainer = contextcontainer;
	    endCall(started);
	}
	if (failure != null) {
	    if (failure instanceof RemoteException)
		throw (RemoteException) failure;
	    if (failure instanceof RuntimeException)
		throw (RuntimeException) failure;
	    throw (Error) failure;
	}
	return;
    }

  /**
   * The removal a cascade delete makes: the failure is returned, not thrown.
   */
  public Throwable __removeCore(com.dorbevel.server.ThreadState state, Throwable t, boolean warn)
  {
    try
    {
      // Every outcome of remove, including the caller-role refusal, comes back as the returned
      // throwable; null means the removal completed.
      remove();
      return null;
    }
    catch (Throwable e)
    {
      return e;
    }
  }

  public com.dorbevel.server.ejb.EntityEJBObject __getTrail()
  {
    // Returns the field as it stands: null when no other wrapper has taken over the key, and
    // otherwise the last wrapper that a forwarded call reached.
    return this.trail;
  }
}
