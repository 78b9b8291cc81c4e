/*
 * Holds the state an EJB home shares with the server. The application module (with its deployment
 * and role mappings), transaction manager, naming context, binding path and metadata are injected
 * through methods that throw SecurityException on a second assignment, and initContainer calls the
 * init hook once the first three are in place. Role checks translate the role name through
 * roleMappings before asking the deployment. Lookups of other homes are cached per relative path.
 * Errors are logged against the binding path after unwrapping nested EJBExceptions. The
 * constructor fills in pool defaults before any injection method runs.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.ApplicationContainer;
import com.dorbevel.EJBContextContainer;
import com.dorbevel.EjbApplicationModule;
import com.dorbevel.EjbDeployment;
import com.dorbevel.EjbHomeServant;
import com.dorbevel.RoleUser;
import com.dorbevel.net.AddressContainer;
import com.dorbevel.security.User;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.ApplicationServerTransactionManager;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.RuntimeSecurityRole;
import com.dorbevel.server.ThreadState;

import java.util.HashMap;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;
import javax.ejb.HomeHandle;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

public abstract class AbstractEJBHome implements EJBHome, ContextContainer {
    public EjbApplicationModule container;

    DorbevelEJBMetaData metaData;

    public ApplicationServerTransactionManager transactionManager;

    public boolean active;

    Context context;
    public String bindingPath;

    /**
     * Run-as identity; when it is a RoleUser, getRunAsUser may replace it with a copy bound to the
     * current caller.
     */
    private User runAsUser;

    /**
     * A RoleUser is reused when its owner is this caller or its extra value is this app, both
     * compared by identity. Otherwise a new RoleUser with the same role, bound to caller and app,
     * replaces the field, so the next call from that caller reuses it. Any other user, including
     * null, is returned unchanged.
     */
    public User getRunAsUser(User caller, Object app) {
        User user = runAsUser;
        if (runAsUser instanceof RoleUser) {
            // Reuse the run-as user if it already belongs to this caller or
            // context, otherwise replace it with one for the new caller.
            if (((RoleUser) user).getOwner() == caller) {
                return user;
            }

            if (((RoleUser) user).getExtra() == app) {
                return user;
            }

            // Because the field is replaced, two callers that alternate with different apps each
            // cause a fresh RoleUser to be built.
            runAsUser = user = new RoleUser(((RoleUser) user).getRole(),
                    caller, app);
        }

        return user;
    }

    public void setRunAsUser(User runAsUser) {
        this.runAsUser = runAsUser;
    }

    /**
     * Sets the container, the deployment and the role mappings of this home.
     * May only be called once.
     *
     * @param container
     *            the application module holding this bean
     */
    public void initContainer(EjbApplicationModule container,
            EjbDeployment ejbDeployment, Map roleMappings) {
        // Checking only container also guards the deployment and role mappings, since all three
        // are set together. A null container leaves the home open to another initContainer call.
        if (this.container != null)
            throw new SecurityException("Container already set");
        this.container = container;
        this.containerDelegate = ejbDeployment;
        this.roleMappings = roleMappings;

        // init runs only after all three fields are assigned, so subclass overrides can use them.
        init();
    }

    protected void init() {
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * The transaction manager may only be set once.
     */
    public void setTransactionManager(ApplicationServerTransactionManager tm) {
        // Same set-once rule as the other setters here: only a non-null value locks the field, so
        // a first call with null still allows a later assignment.
        if (transactionManager != null)
            throw new SecurityException("TransactionManager already set");

        transactionManager = tm;
    }

    public void setContext(Context context) {
        if (this.context != null)
            throw new SecurityException("Context already set");

        this.context = context;
    }

    /**
     * Sets the binding path of this bean. May only be set once.
     *
     * @param path
     *            the binding path for this bean
     */
    public void setBindingPath(String path) {
        if (bindingPath != null)
            throw new SecurityException("bindingPath already set");

        bindingPath = path;
    }

    public String getBindingPath() {
        return bindingPath;
    }

    EjbDeployment containerDelegate;

    public void setMetaData(DorbevelEJBMetaData metaData) {
        if (this.metaData != null)
            throw new SecurityException("metaData already set");

        this.metaData = metaData;
    }

    public Context getEnvironmentContext() {
        if (ApplicationServer.debug)
            System.out
                    .println(container.getApplication().getName2()
                            + ": getting environment context: " + context);

        return context;
    }

    public ApplicationServerTransactionManager getTransactionManager() {
        return transactionManager;
    }

    public EJBMetaData getEJBMetaData() {
        return metaData;
    }

    /**
     * Follows getCausedByException down the chain until it reaches an exception with no cause or a
     * cause that is not an EJBException. For example, EJBException(EJBException(SQLException))
     * logs the SQLException.
     */
    public void log(Throwable t) {
        if (t instanceof EJBException) {
            while (t instanceof EJBException
                    && ((EJBException) t).getCausedByException() != null)
                t = ((EJBException) t).getCausedByException();
        }

        container.application.log("Error in bean " + bindingPath, t);
    }

    /**
     * Same unwrapping as log(Throwable), with the message placed after the binding path.
     */
    public void log(String message, Throwable t) {
        if (t instanceof EJBException) {
            while (t instanceof EJBException
                    && ((EJBException) t).getCausedByException() != null)
                t = ((EJBException) t).getCausedByException();
        }

        container.application.log(
                "Error in bean " + bindingPath + ": " + message, t);
    }

    /**
     * Returns a handle to this home, identified by its binding path.
     */
    public HomeHandle getHomeHandle() {
        return new DorbevelHomeHandle(bindingPath, this);
    }

    public EJBHome getHome(String relativePath) {
        return getHome(relativePath, false);
    }

    /**
     * Resolved homes keyed by relative path, created lazily under the lock on this. Local and
     * remote results are kept apart, so a path resolved one way is never returned for the other.
     */
    private Map homeCache;
    private Map localHomeCache;

    /**
     * With iface true, the deployment resolves the home and a null result is an EJBException.
     * Otherwise the path is looked up in the application's naming context. A failed lookup returns
     * null without caching, so it is retried on the next call. The whole method holds the lock on
     * this, so concurrent lookups wait on each other.
     */
    public EJBHome getHome(String relativePath, boolean iface) {
        synchronized (this) {
            if (iface) {
                if (localHomeCache == null) {
                    localHomeCache = new HashMap();
                }
                EJBHome result = (EJBHome) localHomeCache.get(relativePath);
                if (result != null)
                    return result;

                try {
                    result = containerDelegate.getHome(container,
                            relativePath, true, true);
                    if (result == null)
                        throw new EJBException("No such EJBLocalHome: '"
                                + relativePath + '\'');

                    localHomeCache.put(relativePath, result);
                    return result;
                } catch (InstantiationException e) {
                    // The InstantiationException is reported as an EJBException carrying only its
                    // message.
                    throw new EJBException("Unable to resolve EJBHome '"
                            + relativePath + "': " + e.getMessage());
                }
            } else {
                if (homeCache == null) {
                    homeCache = new HashMap();
                }
                EJBHome result = (EJBHome) homeCache.get(relativePath);
                if (result != null)
                    return result;

                try {
                    result = (EJBHome) container.getApplication().getNamingContext()
                            .lookup(relativePath);

                    homeCache.put(relativePath, result);
                    return result;
                } catch (NamingException e) {
                    // we could not lookup this EJB... ignore the exception and
                    // return null
                    return null;
                }
            }
        }
    }

    /**
     * Check whether the caller is in the specified role. Returns true if so.
     *
     * @param role
     *            the role whose identity is to be tested
     */
    public boolean isCallerInRole(String role, AddressContainer context) {
        // A mapped alias replaces the role name; for example, mapping "admin" to "administrators"
        // checks "administrators". Unmapped names are checked as given.
        if (roleMappings != null) {
            String alias = (String) roleMappings.get(role);
            if (alias != null)
                role = alias;
        }

        if (ApplicationServer.debug)
            System.out.println("Is caller '"
                    + ThreadState.getCurrentState().getUser() + "' in role '"
                    + role + "'?");

        return containerDelegate.isCallerInRole2(role, context);
    }

    public abstract void removeUnusedCache(boolean testOnly);

    Map roleMappings;

    public ApplicationContainer getTransactionConfig() {
        return container.getApplication();
    }

    public ClassLoader getClassLoader() {
        return container.getLoader();
    }

    /**
     * Any failure from the deployment, checked or not, is rethrown as a RuntimeException whose
     * message is the failure's toString.
     */
    public RuntimeSecurityRole getCallers(String[] roles) {
        try {
            return containerDelegate.getRuntimeRole(roles);
        } catch (Throwable t) {
            throw new RuntimeException(t.toString());
        }
    }

    /**
     * Gives "Unbound EJBHome" until setBindingPath is called. After that it gives "appName/path
     * EJBHome", where appName comes from getName2, or "path EJBHome" while no container is set.
     */
    public String toString() {
        if (bindingPath == null)
            return "Unbound EJBHome";
        else
            return (container == null ? "" : container.getApplication()
                    .getName2()
                    + '/')
                    + bindingPath + " EJBHome";
    }

    public void setMaxCachedSize(int maxCachedSize) {
        this.maxCachedSize = maxCachedSize;
    }

    public Context getJndiContext() {
        return null;
    }

    /**
     * Uses the message-carrying rollback of the server's own transactions and the plain JTA call
     * for any other transaction. A SystemException is logged rather than thrown, so the caller
     * carries on.
     */
    public void setRollbackOnly(Transaction tx, String msg, Throwable t) {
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

    public EJBHome __getRemoteHome() {
        throw new InternalError("No remote home available");
    }

    /**
     * True when the current thread's user is the server's context-setup user, compared by
     * identity.
     */
    public static boolean isInSetContextMethod() {
        return ThreadState.getCurrentState().user == ApplicationServer.contextSetupUser;
    }

    Object bean;

    public EjbHomeServant getBean() {
        return (EjbHomeServant) bean;
    }

    public void setBean(EjbHomeServant bean) {
        this.bean = bean;
    }

    public abstract boolean __isLocal();

    public EJBContextContainer instancePool;

    /**
     * Of the pool settings below, only timeout gets a non-zero default, from initDefaults; the
     * rest stay zero until set.
     */
    public long idleTime;

    public long timeout;

    protected int minPoolSize;

    protected int maxPoolSize;

    protected int initialPoolSize;

    protected int maxCachedSize;

    protected int reapInterval;

    /**
     * Runs from the constructor, so every home starts active, with its own lock object and an
     * instance pool constructed with this home, before any injection method runs.
     */
    private final void initDefaults() {
        active = true;
        lock = new Object();
        instancePool = new EJBContextContainer(this);
        timeout = 10000;
    }

    protected Object lock;

    public AbstractEJBHome() {
        initDefaults();
    }
}
