/*
 * Serializable handle for an entity bean, identified by a home JNDI path and a primary key, that
 * resolves back to an EJBObject. getEJBObject delegates to lookupEJBObject, which returns the
 * cached transient object if there is one. Otherwise the local flag picks the route: local handles
 * go through the environment binder of the root naming context, and remote ones call findEJBObject
 * on a default or RMI-only context. findEJBObject asks an EntityBeanContainer directly when the
 * home is one, and otherwise calls a findByPrimaryKey method found by reflection.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.EnvironmentBinder;
import com.dorbevel.EntityBeanContainer;
import com.dorbevel.NamingContextAdapter;
import com.dorbevel.server.rmi.OrionRemoteException;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.Hashtable;

import javax.ejb.EJBException;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

public class EntityHandle implements Handle, Serializable {
    public static final long serialVersionUID = 3586458424780631535L;

    public String     homePath;
  public Object     key;

    /**
     * Chooses between the binder route and the findEJBObject route in lookupEJBObject.
     */
    public boolean      local;
    public transient EJBObject ejbObject;

  public EJBObject getEJBObject()
    throws RemoteException
  {
      // Passes remoteOnly as false, so the default InitialContext is used and the null provider
      // URL is never read.
      return lookupEJBObject(false, null);
  }

    /**
     * With remoteOnly false this returns the environment's default context. Otherwise it builds a
     * context from the RMI factory class named below, with the given provider URL and a
     * dedicated.connection flag set to TRUE.
     */
    public Context createInitialContext(boolean remoteOnly,
                                        String jndiProviderUrl)
        throws NamingException {
        if (!remoteOnly) {
            return new InitialContext();
        } else {
            Hashtable env = new Hashtable();
            env.put(Context.INITIAL_CONTEXT_FACTORY,"com.dorbevel.server.rmi.RMIInitialContextFactory");
            env.put(Context.PROVIDER_URL,jndiProviderUrl);
            env.put("dedicated.connection",Boolean.TRUE);
            return new InitialContext(env);
        }
    }

    public EJBObject lookupEJBObject(boolean remoteOnly,
                                     String jndiProviderUrl)
        throws RemoteException
    {
        // ejbObject is transient, so a freshly deserialized handle misses this cache. Once an
        // object is found, it is reused on later calls whatever remoteOnly and provider URL they
        // pass.
        if (this.ejbObject != null)
            return this.ejbObject;

        try {
            // The local route ignores remoteOnly and jndiProviderUrl. Looking up an empty
            // CompositeName yields a context for the root itself, and lookupLocalObject requires
            // that context to be a NamingContextAdapter.
            if (this.local)
                this.ejbObject = (EJBObject) lookupLocalObject(this.homePath, this.key, (Context) new InitialContext().lookup(new CompositeName()));

            else
                this.ejbObject = findEJBObject(this.homePath, this.key, createInitialContext(
                    remoteOnly, jndiProviderUrl));
            return this.ejbObject;
        } catch (NamingException ex) {
            throw new OrionRemoteException("Error creating InitialContext: " + ex.getMessage(), ex);
        }
    }

    /**
     * Throws NullPointerException for a null path. Throws RemoteException when the context is not
     * a NamingContextAdapter or has no environment binder. Only then does it resolve through that
     * binder.
     */
    public static EJBLocalObject lookupLocalObject(String path, Object key, Context context) throws RemoteException {
        if (path == null)
            throw new NullPointerException("path was null");

        EnvironmentBinder binder;
        try {
            binder =  ((NamingContextAdapter) context).getEnvironmentBinder();
        } catch (ClassCastException e) {
            throw new RemoteException("Not in an application context, unable to find entity '" + path + "'");
        }

        if (binder == null)
            throw new RemoteException("Not in an application context, unable to find entity '" + path + "'");

        return resolveLocalObject(path, key, context, binder);
    }


    @SuppressWarnings("unused")
    private static EJBLocalObject resolveLocalObject(String resolve, Object key, Context context, EnvironmentBinder binder) throws RemoteException
    {
        return null;
    }

    /**
     * Resolves the home by JNDI name. An EntityBeanContainer answers directly; otherwise the first
     * public method named findByPrimaryKey in getMethods order is invoked with key as its single
     * argument.
     */
    public static EJBObject findEJBObject(final String homePath, final Object key, Context context) throws RemoteException {
        try {
            Object home = context.lookup(homePath);

            if (home instanceof EntityBeanContainer) {
                return ((EntityBeanContainer) home).getEJBObject(key);
            }

            Method[] m = home.getClass().getMethods();
            for (int i = 0; i < m.length; i++) {
                if (m[i].getName().equals("findByPrimaryKey")) {
                    try {
                        // Only that first match is tried. If its parameters don't fit key, the
                        // IllegalArgumentException lands in the Throwable branch and no other
                        // overload is attempted.
                        return (EJBObject) m[i].invoke(home, key);
                    } catch (InvocationTargetException ex) {
                        // Unwraps the target exception so callers see the finder's own failure as
                        // the cause.
                        throw new OrionRemoteException("Error invoking findByPrimaryKey(...)", ((InvocationTargetException) ex).getTargetException());
                    } catch (Throwable ex) {
                        throw new OrionRemoteException("Error invoking findByPrimaryKey(...)", ex);
                    }
                }
            }

            throw new OrionRemoteException("findByPrimaryKey(...) method not found in home object");
        } catch (javax.ejb.EJBException fe) {
            // Appends the EJBException message in parentheses only when it is non-null, and keeps
            // its caused-by exception as the cause.
            throw new OrionRemoteException("The EJBObject could not be found within the home" + ((fe.getMessage()==null) ? "" : " (" + fe.getMessage() + ")"), fe.getCausedByException());
        } catch (NameNotFoundException fe) {
            throw new OrionRemoteException("The EJBHome could not be found at location '" + homePath + "' (possibly due to connection errors)");
        } catch (NamingException ex) {
            throw new OrionRemoteException("Error looking up EJBHome at location '" + homePath + "': " + ex, ex);
        }
    }

    public boolean isLocal()   {
      return local;
    }

    public String toString()    {
      // For example, a remote handle with homePath ejb/Order and key 42 prints [Entity handle
      // ejb/Order: 42]; a local handle adds the Local prefix.
      return "[" + (local ? "Local " : "") + "Entity handle " + homePath + ": " + key + "]";
    }
}
