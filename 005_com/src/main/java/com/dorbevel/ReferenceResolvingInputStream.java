/*
 * Object input stream that swaps serialized reference holders for live objects while reading. For
 * each object read, resolveObject picks a branch by holder type: entity and session bean
 * references, EJB homes, local and initial context markers, and named singletons. The singletons
 * cover the user transaction, the session context, and session and context-object lookups. Most
 * lookups go through a root naming context that getInitialContext creates once per stream on first
 * use. Naming failures are reported as IOException, and objects of any other type pass through
 * unchanged.
 */
package com.dorbevel;

import com.dorbevel.server.ejb.EJBHomeReferenceHolder;
import com.dorbevel.server.ejb.EntityBeanReferenceHolder;
import com.dorbevel.server.ejb.EntityHandle;
import com.dorbevel.server.ejb.InitialContextHolder;
import com.dorbevel.server.ejb.LocalContextHolder;
import com.dorbevel.server.ejb.LocalEJBHomeReferenceHolder;
import com.dorbevel.server.ejb.LocalEntityBeanReferenceHolder;
import com.dorbevel.server.ejb.LocalSessionBeanReferenceHolder;
import com.dorbevel.server.ejb.SessionBeanReferenceHolder;
import com.dorbevel.server.ejb.SessionContainer;
import com.dorbevel.server.rmi.OrionRemoteException;
import com.dorbevel.server.rmi.SingletonHolder;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.rmi.RemoteException;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Resolves any references contained in the input stream.
 *
 */
public class ReferenceResolvingInputStream extends ClassLoaderObjectInputStream
{
    /**
     * Only tested for null: when it is set, "UserTransaction" resolves through getUserTransaction
     * instead of a naming lookup.
     */
    private AbstractEJBHome transactionContext;
    private Context initialContext;
    /**
     * Read by the "sessionEJBObject" and "sessionContext" singletons, which resolve to null while
     * it is unset.
     */
    public SessionContextImpl sessionContext;

    public ReferenceResolvingInputStream(InputStream in, ClassLoader loader)
            throws IOException
    {
        super(in, loader);
        // Without this call ObjectInputStream does not invoke resolveObject, so no holder would be
        // replaced.
        enableResolveObject(true);
    }

    /**
     * Returns true here, so local entity and session bean holders take the local lookup path.
     */
    public boolean useLocalReferences()
    {
        return true;
    }

    public Object resolveObject(Object object) throws IOException
    {
        try
        {
            if (object instanceof EntityBeanReferenceHolder)
            {
                // A local holder uses the local lookup only when useLocalReferences() agrees.
                // Otherwise it is found through its home path and primary key, like a remote one.
                if (object instanceof LocalEntityBeanReferenceHolder && useLocalReferences())
                {
                    EntityBeanReferenceHolder holder = (EntityBeanReferenceHolder) object;
                    return EntityHandle.lookupLocalObject(holder.homePath, holder.primaryKey, getInitialContext());
                }
                else
                {
                    EntityBeanReferenceHolder holder = (EntityBeanReferenceHolder) object;
                    return EntityHandle.findEJBObject(holder.homePath, holder.primaryKey,
                            getInitialContext());
                }
            }
            else if (object instanceof SessionBeanReferenceHolder)
            {
                SessionBeanReferenceHolder holder = (SessionBeanReferenceHolder) object;
                if (object instanceof LocalSessionBeanReferenceHolder && useLocalReferences())
                {
                    return lookupLocalSessionBean(holder);
                }
                else
                {
                    // A remote session reference is resolved by looking up the container at the
                    // holder path and asking it for the session with the stored id and checksum.
                    SessionContainer container = (SessionContainer) (getInitialContext().lookup(holder.path));
                    return container.getSession(holder.id, holder.checksum);
                }
            }
            else if (object instanceof EJBHomeReferenceHolder)
            {
                EJBHomeReferenceHolder holder = (EJBHomeReferenceHolder) object;
                if (holder instanceof LocalEJBHomeReferenceHolder)
                {
                    // A local home that cannot be found raises RemoteException, which is an
                    // IOException and so fits this method's signature.
                    Object ret = lookupLocalHome(holder);
                    if (ret != null)
                        return ret;
                    else
                        throw new RemoteException("Not in an application scope, unable to resolve local EJBHome reference");
                }
                else
                    return getInitialContext().lookup(holder.homePath);
            }
            else if (object instanceof LocalContextHolder)
                return getLocalContext();
            else if (object instanceof InitialContextHolder)
            {
                // The InitialContext is cached in a static field of InitialContextHolder, so all
                // streams share the first one created.
                if (InitialContextHolder.initialContext == null)
                    InitialContextHolder.initialContext = new InitialContext();
                return InitialContextHolder.initialContext;
            }
            else if (object instanceof SingletonHolder)
            {
                SingletonHolder holder = (SingletonHolder) object;
                String name = holder.getName();
                if ("UserTransaction".equals(name))
                {
                    if (transactionContext != null)
                        return getUserTransaction();
                    else
                        return getInitialContext().lookup("java:comp/UserTransaction");
                }
                else if ("sessionEJBObject".equals(name))
                {
                    if (sessionContext == null)
                        return null;
                    else
                        return sessionContext.beanState;
                }
                else if ("sessionContext".equals(name))
                    return sessionContext;
                else if (name.startsWith("session:"))
                {
                    // E.g. "session:local:ejb/Cart" becomes "local:ejb/Cart" and is marked local.
                    // The six characters of "local:" are then removed, leaving "ejb/Cart".
                    name = name.substring("session:".length());
                    boolean local = name.startsWith("local:");
                    if (local)
                        name = name.substring(6);
                    Object instance = null;
                    if (local)
                    {
                        instance = lookupLocalSession(name);
                        if (instance == null)
                            throw new RemoteException("Not in an application scope, unable to resolve local session reference");
                    }
                    else
                        instance = getInitialContext().lookup(name);
                    // A container supplies its EJB object directly. Any other instance has its
                    // public create method, found with MethodSignatures.CREATE_PARAMETER_TYPES,
                    // invoked by reflection with no arguments, and every failure there is wrapped
                    // in a remote exception naming the path.
                    if (instance instanceof AbstractContainer)
                        return ((AbstractContainer) instance).getEJBObject();
                    else
                    {
                        try
                        {
                            Method m = instance.getClass().getMethod("create", MethodSignatures.CREATE_PARAMETER_TYPES);
                            return m.invoke(instance);
                        }
                        catch (Throwable e)
                        {
                            throw new OrionRemoteException("Error resolving stateless session: " + name, e);
                        }
                    }
                }
                else if (name.startsWith("contextObject:"))
                {
                    // E.g. "contextObject:jdbc/Main" looks up "jdbc/Main" in the component
                    // context, or in the initial context when there is none.
                    String contextName = name.substring("contextObject:".length());
                    Context context = getComponentContext();
                    if (context == null)
                        context = getInitialContext();
                    return context.lookup(contextName);
                }
            }

            // Anything not matched above, including singletons with other names, is returned as
            // read.
            return object;

        }
        catch (NamingException ne)
        {
            // Only the message is kept; the NamingException is not attached as the cause.
            throw new IOException("NamingException: " + ne.getMessage());
        }
    }

    private Context getComponentContext()
    {
        return null;
    }

    private Object getUserTransaction()
    {
        return null;
    }


    private Object lookupLocalSession(String path) throws RemoteException, NamingException
    {
        return null;
    }

    private Object lookupLocalHome(EJBHomeReferenceHolder holder)
            throws RemoteException, NamingException
    {
        return null;
    }

    private Object lookupLocalSessionBean(SessionBeanReferenceHolder holder) throws RemoteException, NamingException
    {
        return null;
    }


    public Context getLocalContext()
    {
        return null;
    }

    public Context getInitialContext() throws NamingException
    {
        // Built once per stream. Looking up an empty CompositeName returns a new instance of the
        // initial context, which is cached for later calls.
        if (initialContext == null)
        {
            Context ic = new InitialContext();
            initialContext = (Context) ic.lookup(new CompositeName());
        }
        return initialContext;
    }


}
