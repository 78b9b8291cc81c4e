/*
 * Gives each application container a flat, map-backed JNDI context. A lookup first serves the
 * reserved java:comp names from the current thread's container and the application, then the local
 * map, then each ancestor application's map and RMI context, and finally a remote or parent
 * lookup. A ReferenceResolver found in any map is resolved once and its result is stored back
 * under the same name. Once an RMI context is set, bindings of remote, serializable or resolver
 * objects go to it and do not enter the local map. Every map access in this class, except the
 * static accessor, locks on the map itself.
 */
package com.dorbevel;

import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.ejb.AbstractEJBHome;
import com.dorbevel.server.ejb.DorbevelHandleDelegate;
import com.dorbevel.server.rmi.RMIContext;

import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;
import javax.naming.OperationNotSupportedException;

public class FlatNamingContext implements Context {
    /**
     * The identity check makes a repeat call with the same context do nothing. Existing EJB homes
     * and resolvers are bound into the new context and removed from the map only when that bind
     * succeeds, so entries that fail stay local and lookups still find them.
     */
    public void attachRmiContext(RMIContext context) {
        if (this.rmiContext == context)
            return;
        this.rmiContext = context;
        this.rmiContext.setApplicationContext(this);
        synchronized (this.bindings) {
            Iterator<Map.Entry> iter = this.bindings.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = iter.next();
                if (entry.getValue() instanceof AbstractEJBHome || entry
                        .getValue() instanceof ReferenceResolver) {
                    try {
                        context.bind((String) entry.getKey(), entry.getValue());
                        iter.remove();
                    } catch (NamingException namingException) {}
                }
            }
        }
    }

    ApplicationContainer application;

    private Map bindings;

    /**
     * Package-visible because descendant contexts read it directly to fetch bindings while walking
     * up the parent chain.
     */
    RMIContext rmiContext;

    protected NamespaceAccess cachedContext;

    public Object lookup(String name) throws NamingException {
        return lookupName(name, true);
    }

    /**
     * Together with lastEnvName, this caches the last stripped env name; both are written under
     * the same lock, so a reader never sees the two from different lookups.
     */
    private String lastJavaName;

    private String lastEnvName;

    public Object lookupName(String name, boolean doRemote) throws NamingException {
        if (name.startsWith("java:")) {
            // Returns the environment context of the current thread's container; a
            // ClassCastException on the way is reported as a missing name.
            if (name.equals("java:comp/env")) {
                try {
                    ContextContainer c = ThreadState.getCurrentState().getContextContainer();
                    if (c == null)
                        throw new NameNotFoundException(name + " not found (not inside a J2EE module)");
                    Context env = c.getEnvironmentContext();
                    if (env == null)
                        throw new NameNotFoundException(name + " not found (not inside a J2EE module, for instance a Web-App, EJB, or Application-Client)");
                    return env;
                } catch (ClassCastException e) {
                    throw new NameNotFoundException(name + " not found");
                }
            }
            if (name.startsWith("java:comp/env/")) {
                try {
                    ContextContainer c = ThreadState.getCurrentState().getContextContainer();
                    if (c == null)
                        throw new NameNotFoundException(name + " not found (not inside a J2EE module, for instance a Web-App, EJB, or Application-Client)");
                    Context env = c.getEnvironmentContext();
                    if (env == null)
                        throw new NameNotFoundException(name + " not found");
                    // reuses the stripped name when the same string instance is looked up again
                    synchronized (this) {
                        if (name == this.lastJavaName) {
                            name = this.lastEnvName;
                        } else {
                            this.lastJavaName = name;
                            // The prefix is 14 characters, so "java:comp/env/jdbc/ds" is looked up
                            // in the environment as "jdbc/ds".
                            name = name.substring(14);
                            this.lastEnvName = name;
                        }
                    }
                    return env.lookup(name);
                } catch (ClassCastException e) {
                    throw new NameNotFoundException(name + " not found");
                }
            }
            // Both transaction names return the same server user transaction; the role manager and
            // handle delegate below are created fresh on each lookup.
            if (name.equals("java:comp/UserTransaction") || name
                    .equals("java:comp/pm/TransactionManager"))
                return getApplication().getServer().getUserTransaction();
            if (name.equals("java:comp/UserManager"))
                return this.application.getUserManager();
            if (name.equals("java:comp/ThreadPool"))
                return this.application.getServer().getThreadPool();
            if (name.equals("java:comp/RoleManager"))
                return new ApplicationRoleManager(this.application);
            if (name.equals("java:comp/Logger"))
                return this.application.logger;
            if (name.equals("java:comp/HandleDelegate"))
                return new DorbevelHandleDelegate(this);
            // Builds a new map on each call with the same services as the single names above, plus
            // an "env" context with the "java:comp/env" prefix.
            if (name.equals("java:comp")) {
                Map<Object, Object> h = new HashMap<Object, Object>();
                h.put("UserTransaction", this.application.getServer().getUserTransaction());
                h.put("UserManager", this.application.getUserManager());
                h.put("ThreadPool", this.application.getServer().getThreadPool());
                h.put("RoleManager", new ApplicationRoleManager(this.application));
                h.put("Logger", this.application.logger);
                h.put("HandleDelegate", new DorbevelHandleDelegate(this));
                h.put("env", new PrefixedContext2(this, "java:comp/env"));
                return new ContextBase(h);
            }
            // lookupResource returns null for the bare prefix and for names such as
            // "java:comp/resources", which then fall through to the normal binding search.
            if (name.startsWith("java:comp/resource")) {
                Object ret = lookupResource(this.application, name);
                if (ret != null)
                    return ret;
            }
        }
        Object value = null;
        // Resolving under the map's lock stores the result in place of the resolver, so later
        // lookups skip resolution; if resolve throws, the map keeps the resolver.
        synchronized (this.bindings) {
            value = this.bindings.get(name);
            if (value != null && value instanceof ReferenceResolver) {
                value = ((ReferenceResolver) value).resolve();
                this.bindings.put(name, value);
            }
        }
        // Each ancestor checks its own map, then its RMI context; a RemoteException becomes a
        // NamingException with that root cause, and a resolver found in an ancestor is cached in
        // that ancestor's map. The walk stops at the first value or after the root.
        if (value == null && this.application.getParent() != null) {
            ApplicationContainer ctr = this.application.getParent();
            do {
                Map m = ctr.getNamingContext().bindings;
                synchronized (m) {
                    value = m.get(name);
                    if (value == null && (ctr.getNamingContext()).rmiContext != null) {
                        try {
                            value = (ctr.getNamingContext()).rmiContext.fetchBinding(name);
                        } catch (RemoteException e) {
                            NamingException ne = new NamingException(name + " could not be fetched");
                            ne.setRootCause(e);
                            throw ne;
                        }
                    }
                    if (value != null && value instanceof ReferenceResolver) {
                        value = ((ReferenceResolver) value).resolve();
                        m.put(name, value);
                    }
                }
                ctr = ctr.getParent();
            } while (value == null && ctr != null);
        }
        // If nothing is found, the remote context is tried only when doRemote is set; otherwise
        // the parent repeats the search with doRemote false. For example, in C under P under R
        // with no RMI context on C, the search moves through P and then R, and R's empty result
        // throws NameNotFoundException.
        if (value == null) {
            if (this.rmiContext != null && doRemote)
                return this.rmiContext.lookup(name);
            if (this.application.getParent() != null)
                return this.application.getParent().getNamingContext().lookupName(name, false);
            throw new NameNotFoundException(name + " not found");
        }
        return value;
    }

    public Object lookup(Name name) throws NamingException {
        // An empty name returns this context itself.
        if (name.size() == 0)
            return this;
        return lookup(name.toString());
    }

    /**
     * Both bind and rebind pass bindType 3 to the flagged variants.
     */
    public void bind(String name, Object obj) throws NamingException {
        bindName(name, obj, 3);
    }

    public void bindName(String name, Object obj, int bindType) throws NamingException {
        synchronized (this.bindings) {
            // Objects that qualify for the RMI context go there whenever it is set, without the
            // empty-name and duplicate checks below.
            if ((obj instanceof Remote || obj instanceof Serializable || obj instanceof ReferenceResolver) && this.rmiContext != null) {
                this.rmiContext.bindWithFlags(name, obj, bindType);
                return;
            }
            if (name.equals(""))
                throw new InvalidNameException("Cannot bind empty name");
            // The duplicate check covers only the local map.
            if (this.bindings.containsKey(name))
                throw new NameAlreadyBoundException("Use rebind to override");
            this.bindings.put(name, obj);
        }
    }

    public void bind(Name name, Object obj) throws NamingException {
        bind(name.toString(), obj);
    }

    public void rebind(String name, Object obj) throws NamingException {
        rebindName(name, obj, 3);
    }

    public void rebindName(String name, Object obj, int bindType) throws NamingException {
        // Unlike bind, rebind obtains an RMI context from the server's RMI server if none is set,
        // passing null as the name for the default application; it is assigned directly, not
        // through attachRmiContext, so existing local entries stay in the map.
        if (this.rmiContext == null && (this.application.getServer()).rmiServer != null) {
            this.rmiContext = (this.application.getServer()).rmiServer.getContext((this.application == this.application.getServer().getDefaultApplication()) ? null : this.application.getName2(), null, this, true, false);

            if (this.rmiContext == null)
                throw new InternalError("rmiContext was null");
        }
        synchronized (this.bindings) {
            if ((obj instanceof Remote || obj instanceof Serializable || obj instanceof ReferenceResolver) && this.rmiContext != null) {
                this.rmiContext.rebindWithFlags(name, obj, bindType);
                return;
            }
            if (name.equals(""))
                throw new InvalidNameException("Cannot bind empty name");
            this.bindings.put(name, obj);
        }
    }

    public void rebind(Name name, Object obj) throws NamingException {
        rebind(name.toString(), obj);
    }

    public void unbind(String name) throws NamingException {
        synchronized (this.bindings) {
            if (name.equals(""))
                throw new InvalidNameException("Cannot unbind empty name");
            // The RMI context is asked to unbind only when the name was not in the local map.
            if (this.bindings.remove(name) == null && this.rmiContext != null)
                this.rmiContext.unbind(name);
        }
    }

    public void unbind(Name name) throws NamingException {
        unbind(name.toString());
    }

    public void rename(String oldName, String newName) throws NamingException {
        if (oldName.equals("") || newName.equals(""))
            throw new InvalidNameException("Cannot rename empty name");
        synchronized (this.bindings) {
            // Only the local map is checked for newName; when oldName is not local the RMI context
            // performs the rename itself, and without one the rename fails.
            if (this.bindings.containsKey(newName))
                throw new NameAlreadyBoundException(newName + " is already bound");
            Object obj = this.bindings.remove(oldName);
            if (obj == null) {
                if (this.rmiContext != null) {
                    this.rmiContext.rename(oldName, newName);
                    return;
                }
                throw new NameNotFoundException(oldName + " not bound");
            }
            this.bindings.put(newName, obj);
        }
    }

    public void rename(Name oldName, Name newName) throws NamingException {
        rename(oldName.toString(), newName.toString());
    }

    public NamingEnumeration list(String name) throws NamingException {
        // With an RMI context set, every listing, including the empty name, comes from it alone.
        if (this.rmiContext != null)
            return this.rmiContext.list(name);
        if (name.equals("")) {
            synchronized (this.bindings) {
                return new NameClassPairEnumeration(this, this.bindings.keySet());
            }
        }
        Object obj = lookup(name);
        if (obj instanceof Context)
            return ((Context) obj).list("");
        throw new NotContextException(name + " cannot be listed");
    }

    public NamingEnumeration list(Name name) throws NamingException {
        return list(name.toString());
    }

    public NamingEnumeration listBindings(String name) throws NamingException {
        // Unlike list, the empty name always enumerates only the local keys, even when an RMI
        // context is set.
        if (name.equals("")) {
            synchronized (this.bindings) {
                return new BindingEnumeration2(this, this.bindings.keySet());
            }
        }
        Object obj = lookup(name);
        if (obj instanceof Context)
            return ((Context) obj).listBindings("");
        throw new NotContextException(name + " cannot be listed");
    }

    public NamingEnumeration listBindings(Name name) throws NamingException {
        return listBindings(name.toString());
    }

    /**
     * The namespace is flat, so creating or destroying subcontexts always fails.
     */
    public void destroySubcontext(String name) throws NamingException {
        throw new OperationNotSupportedException("FlatCtx does not support subcontexts");
    }

    public void destroySubcontext(Name name) throws NamingException {
        destroySubcontext(name.toString());
    }

    public Context createSubcontext(String name) throws NamingException {
        throw new OperationNotSupportedException("FlatCtx does not support subcontexts");
    }

    public Context createSubcontext(Name name) throws NamingException {
        return createSubcontext(name.toString());
    }

    /**
     * Links are not treated specially; this is a plain lookup.
     */
    public Object lookupLink(String name) throws NamingException {
        return lookup(name);
    }

    public Object lookupLink(Name name) throws NamingException {
        return lookupLink(name.toString());
    }

    public NameParser getNameParser(String name) throws NamingException {
        return JndiNameParser.getInstance();
    }

    public NameParser getNameParser(Name name) throws NamingException {
        return getNameParser(name.toString());
    }

    public String composeName(String name, String prefix) throws NamingException {
        return composeName(new CompositeName(name), new CompositeName(prefix)).toString();
    }

    public Name composeName(Name name, Name prefix) throws NamingException {
        // Clones the prefix so the caller's name is not changed; prefix "a/b" with name "c" gives
        // "a/b/c".
        Name result = (Name) prefix.clone();
        result.addAll(name);
        return result;
    }

    /**
     * The environment is not stored: changes return null, and getEnvironment returns a new empty
     * table each time.
     */
    public Object addToEnvironment(String propName, Object propValue) throws NamingException {
        return null;
    }

    public Object removeFromEnvironment(String propName) throws NamingException {
        return null;
    }

    public Hashtable getEnvironment() throws NamingException {
        return new Hashtable();
    }

    public String getNameInNamespace() throws NamingException {
        return this.application.getName2();
    }

    /**
     * Only the RMI context is closed; local bindings remain.
     */
    public void close() throws NamingException {
        if (this.rmiContext != null)
            this.rmiContext.close();
    }

    public String toString() {
        return this.application + " context";
    }

    public NamespaceAccess getCachedContext() {
        // Fetched lazily from the application's archive, and the user manager is set only at that
        // first fetch; later calls return the same object.
        if (this.cachedContext == null) {
            this.cachedContext = this.application.archive.getTransactionConfig();
            this.cachedContext.setUserManager(this.application.getUserManager());
        }
        return this.cachedContext;
    }

    public String getParentApplicationName() {
        if (this.application.getParent() != null)
            return this.application.getParent().getName2();
        return null;
    }

    public ApplicationContainer getApplication() {
        return this.application;
    }

    public RMIContext getRmiContext() {
        return this.rmiContext;
    }

    /**
     * For example, "java:comp/resource/mail" asks the application for "mail"; an
     * InstantiationException becomes a NamingException naming the resource.
     */
    public static Object lookupResource(ApplicationContainer application, String name) throws NamingException {
        if (name.equals("java:comp/resource"))
            return null;
        if (name.startsWith("java:comp/resource/")) {
            name = name.substring("java:comp/resource/".length());
            try {
                return application.lookupResource(name);
            } catch (InstantiationException e) {
                throw new NamingException("Error retrieving resource '" + name + "': " + e
                        .getMessage());
            }
        }
        return null;
    }

    /**
     * Returns the raw map; callers should lock on it, as every use inside this class does.
     */
    static Map getBindings(FlatNamingContext ctx) {
        return ctx.bindings;
    }

    private final void initBindings() {
        // HashMap does no locking of its own, which is why each access synchronizes on this map.
        this.bindings = new HashMap();
    }

    FlatNamingContext(ApplicationContainer application) {
        initBindings();
        this.application = application;
    }
}
