/*
 * Deserializes objects while swapping marker holder objects for live ones: entity, session and
 * home references, naming contexts, the user transaction, and the stateful session being read.
 * Java serialization passes each object it reads to resolveObject once resolution is enabled, and
 * both constructors enable it. Names are looked up in the application's naming context when a home
 * is given, or else in a root context built lazily from a new InitialContext. Local references go
 * through the application loader only when that context is a FlatNamingContext.
 * readStatefulSession sets statefulContext while a bean's state is read, so holders nested inside
 * that state resolve to that session.
 */
package com.dorbevel;

import com.dorbevel.security.User;
import com.dorbevel.server.ejb.AbstractEJBHome;
import com.dorbevel.server.ejb.EJBHomeReferenceHolder;
import com.dorbevel.server.ejb.EntityBeanReferenceHolder;
import com.dorbevel.server.ejb.EntityHandle;
import com.dorbevel.server.ejb.InitialContextHolder;
import com.dorbevel.server.ejb.LocalContextHolder;
import com.dorbevel.server.ejb.LocalEJBHomeReferenceHolder;
import com.dorbevel.server.ejb.LocalEntityBeanReferenceHolder;
import com.dorbevel.server.ejb.LocalSessionBeanReferenceHolder;
import com.dorbevel.server.ejb.LocalStatefulSessionContext;
import com.dorbevel.server.ejb.SessionBeanReferenceHolder;
import com.dorbevel.server.ejb.SessionContainer;
import com.dorbevel.server.ejb.StatefulSessionContext;
import com.dorbevel.server.ejb.StatefulSessionEJBHome;
import com.dorbevel.server.ejb.StatefulSessionEJBObject;
import com.dorbevel.server.ejb.StatelessSessionEJBHome;
import com.dorbevel.server.rmi.OrionRemoteException;
import com.dorbevel.server.rmi.SingletonHolder;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.security.AccessController;

import javax.ejb.EJBHome;
import javax.ejb.SessionBean;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
* The <code>EjbObjectInputStream</code> subclasses the
* class loader object input stream and adds the
* resolution of EJB references and the reading of stateful session beans.
* 
*/
public class EjbObjectInputStream extends ClassLoaderObjectInputStream
{
  /**
   * Supplies the class loader, application naming context, environment and user manager; null when
   * the stream is built from a plain class loader or with a null home.
   */
  private AbstractEJBHome home;
  /**
   * Cached lookup context; if it is still null, getNamingContext fills it on first use.
   */
  private Context namingContext;

  /**
   * Non-null only while readStatefulSession reads a bean, so that sessionEJBObject and
   * sessionContext holders resolve to that session.
   */
  public StatefulSessionContext statefulContext;

    /**
     * Lets code in this package switch resolveObject on or off.
     */
    void setResolveEnabled (boolean enable) {
        this.enableResolveObject (enable);
    }

    /**
     * Always true here; resolveObject checks it before taking the local path for entity and
     * session references, so an override returning false forces the remote lookups.
     */
    public boolean allowsLocalResolution () {
        return true;
    }

    /**
     * Holders are replaced by live objects, and anything else is returned unchanged. A
     * NamingException is rethrown as an IOException that keeps only its message.
     */
    public Object resolveObject(Object object)
    throws IOException
    {
        try {
            // Both paths locate the entity from its home path and primary key; only the local
            // finder differs.
            if (object instanceof EntityBeanReferenceHolder) {
                if (object instanceof LocalEntityBeanReferenceHolder &&
                    allowsLocalResolution ()) {
                    EntityBeanReferenceHolder ref = (EntityBeanReferenceHolder) object;
                    return EntityHandle.findLocalEJBObject (ref.homePath,
                                                            ref.primaryKey,
                                                            getNamingContext ());
                } else {
                    EntityBeanReferenceHolder ref = (EntityBeanReferenceHolder) object;
                    return EntityHandle.findEJBObject (ref.homePath,
                                                       ref.primaryKey,
                                                       getNamingContext ());
                }
            } else if (object instanceof SessionBeanReferenceHolder) {
                SessionBeanReferenceHolder holder = (SessionBeanReferenceHolder) object;

                if (object instanceof LocalSessionBeanReferenceHolder &&
                    allowsLocalResolution ()) {
                    return resolveLocalSession (holder);
                }

                // Remote session references look up their container by path, then fetch the
                // session that matches both the id and the checksum.
                SessionContainer container = (SessionContainer)getNamingContext().lookup(holder.path);

                return container.getSession(holder.id, holder.checksum);
            } else if (object instanceof EJBHomeReferenceHolder) {
                EJBHomeReferenceHolder holder = (EJBHomeReferenceHolder) object;
                // Local home references need the application loader; findLocalHome returns null
                // outside a FlatNamingContext, and that becomes a RemoteException here.
                if (holder instanceof LocalEJBHomeReferenceHolder) {
                    Object ret = findLocalHome (holder);
                    if (ret == null) {
                        throw new RemoteException ("Not in an application scope, unable to resolve local EJBHome reference");
                    } else
                        return ret;
                }
                return getNamingContext().lookup(holder.homePath);
            } else if (object instanceof LocalContextHolder) {
                // Without a home there is no bean environment, so the component environment is
                // looked up by its JNDI name.
                if (home == null) {
                    return getNamingContext().lookup("java:comp/env");
                }
                return getEnvironmentContext ();
            } else if (object instanceof InitialContextHolder) {
                // Created once and kept in a static field, so every stream shares the same initial
                // context.
                if (InitialContextHolder.initialContext == null) {
                    InitialContextHolder.initialContext = new InitialContext ();
                }

                return InitialContextHolder.initialContext;
            } else if (!(object instanceof SingletonHolder)) { 
                return object;
            }

            String name = ((SingletonHolder)object).getName();

            // With a home, the server's user transaction is used directly; otherwise it is looked
            // up in JNDI.
            if ("UserTransaction".equals(name)) {
                if (home != null) {
                    return getUserTransaction();
                } else {
                    return getNamingContext().lookup("java:comp/UserTransaction");
                }
            } else if ("sessionEJBObject".equals(name)) {
                // No stateful session is currently being read.
                if (statefulContext == null) {
                    return null;
                } else {
                    return statefulContext.wrapper;
                }
            } else if ("sessionContext".equals(name)) {
                // Null unless a stateful session is being read.
                return statefulContext;
            } else if (!name.startsWith("session:")) {
                // For contextObject:jdbc/Db, the entry jdbc/Db is looked up in the application
                // context, or in the naming context when there is no home. Other unrecognised
                // names pass through unchanged.
                if (name.startsWith("contextObject:")) {
                    String entry = name.substring("contextObject:".length());

                    Context ctx = getContainerContext();

                    if (ctx == null) {
                        ctx = getNamingContext();
                    }

                    return ctx.lookup(entry);
                } else {
                    return object;
                }
            }

            // Names take the form session:[local:]path. For session:local:Cart, local becomes true
            // and name becomes Cart.
            name = name.substring("session:".length());

            boolean local;
            if (local = name.startsWith("local:")) {
                name = name.substring("local:".length());
            }

            // This local variable shadows the home field. Local homes come from the application
            // loader, remote ones from the naming context.
            Object home = (local)? findSessionHome(name): 
                getNamingContext().lookup(name);            

            if (local && home == null) {
                throw new RemoteException ("Not in an application scope, unable to resolve local session reference");
            }

            // Stateless homes hand out their shared instance. Any other home gets a new session
            // from its no-argument create, called by reflection, and any failure is wrapped in
            // OrionRemoteException.
            if (home instanceof StatelessSessionEJBHome) {
                return ((StatelessSessionEJBHome)home).getSingletonInstance();
            } else {
                try {
                    Method create = 
                        home.getClass().getMethod("create", 
                                                  ReflectionCodeUtils.EMPTY_CLASSES);

                    return create.invoke(home);
                } catch (Throwable t) {
                    throw new OrionRemoteException("Error resolving stateless session: "
                                                   + name, t);
                }
            }
        } catch (NamingException e) {
            throw new IOException("NamingException: " + e.getMessage());
        }
    }

    /**
     * Returns null when there is no home or container, and callers then fall back to the naming
     * context.
     */
    private final Context getContainerContext () {
        if (home != null && home.container != null)
            return home.container.getApplication ().getNamingContext ();
        else
            return null;
    }

    /**
     * Requires a non-null home with a container; resolveObject calls it only when home is set.
     */
    private final Object getUserTransaction () {
        return home.container.getApplication ().getServer ().getUserTransaction ();
    }


    /**
     * Outside a FlatNamingContext this returns null, which resolveObject turns into a
     * RemoteException. Inside one, the bean is looked up by path and resolved, and a missing
     * binding raises a RemoteException.
     */
    private final Object findSessionHome (String homePath)
        throws RemoteException, NamingException {
        // RemoteException: Resolution issue
        Object result = null;

        if (getNamingContext () instanceof FlatNamingContext) {
            try {
                DeferredHomeBinding holder = ((FlatNamingContext)getNamingContext ()).
                    getApplication ().getLoader ().lookupBean (homePath, true);
                result = holder == null? null: holder.resolve ();
                if ((SessionContainer) result == null) {
                    throw new RemoteException ("Unable to find session home '"+homePath+'\'');
                }
            } catch (InstantiationException e) {
                throw new RemoteException ("Unable to instantiate related EJB: "+e.getMessage ());
            }
        }

        return result;
    }

    /**
     * Uses the same loader lookup as findSessionHome, but the resolved object must be an EJBHome;
     * returns null outside a FlatNamingContext.
     */
    private final Object findLocalHome (EJBHomeReferenceHolder holder)
        throws RemoteException, NamingException {
        if (getNamingContext () instanceof FlatNamingContext) {
            try {
                DeferredHomeBinding holde = ((FlatNamingContext)getNamingContext ()).
                    getApplication ().getLoader ().lookupBean (holder.homePath, true);
                EJBHome result = (EJBHome) (holde == null? null: holde.resolve ());
                if (result == null) {
                    throw new RemoteException ("Unable to find EJBHome '"+holder.homePath+'\'');
                }
                return result;
            } catch (InstantiationException e) {
                throw new RemoteException ("Unable to instantiate related EJBHome: "+e.getMessage ());
            }
        }
        
        return null;
    }

    /**
     * Resolves the container through the application loader, then fetches the session by id and
     * checksum. Unlike the other local lookups, it throws rather than returning null outside a
     * FlatNamingContext.
     */
    private final Object resolveLocalSession (SessionBeanReferenceHolder holder)
        throws RemoteException, NamingException {
        if (getNamingContext () instanceof FlatNamingContext) {
            try {
                DeferredHomeBinding holde = ((FlatNamingContext)getNamingContext ()).
                    getApplication ().getLoader ().lookupBean (holder.path, true);
                SessionContainer container = (SessionContainer) (holde == null? null: holde.resolve ());
                if (container == null) {
                    throw new RemoteException ("Unable to find session home '"+holder.path+'\'');
                }

                return container.getSession (holder.id, holder.checksum);
            } catch (InstantiationException e) {
                throw new RemoteException ("Unable to instantiate related EJB: "+e.getMessage ());
            }
        }
        
        throw new RemoteException ("Not in an application scope, unable to resolve local session reference");
    }

  /**
   * Requires a non-null home.
   */
  public Context getEnvironmentContext()
  {
    return home.getEnvironmentContext();
  }

  /**
   * Looking up an empty CompositeName on a new InitialContext yields its root context, which is
   * then cached for later calls.
   */
  public Context getNamingContext () throws NamingException {
      if (namingContext == null) {
          InitialContext ctx = new InitialContext ();
          
          namingContext = (Context) ctx.lookup (new CompositeName ());
      }

      return namingContext;
  }

/**
 * Reads a stateful session bean and attaches it to a wrapper
 * obtained from the given home.
 *
 * @param container The home from which the wrapper is obtained.
 * @param local Whether a local stateful session context is created.
 * @param id The id passed on to the wrapper.
 * @param checksum The checksum passed on to the wrapper.
 *
 */
  public void readStatefulSession(StatefulSessionEJBHome container, boolean local,
                                  long id, long checksum)
    throws IOException, ClassNotFoundException
    {
      // The context type follows the local flag, and the context carries the owning home.
      final StatefulSessionContext context 
          = (local)? new LocalStatefulSessionContext(): 
                    new StatefulSessionContext();

      context.home = container;

      // The stream must hold the user name, creation time and last access time, then the bean;
      // reading them in any other order misreads the stream.
      String userName = readUTF();
      // Uses the field home's user manager, so this stream must have been built with a non-null
      // home.
      User user = home.getTransactionConfig().getUserManager().getUser(userName);
      StatefulSessionEJBObject session =
                container.getWrapperInstance(context, id, checksum, user);
      session.creationTime = readLong();
      session.lastAccessedTime = readLong();

      // statefulContext is set before readObject so nested holders resolve to this session, and
      // the finally block clears it even when reading fails.
      try {
          statefulContext = context;
          context.object = (SessionBean) readObject();
      } finally {
          statefulContext = null;
      }

      // The bean is attached and activated only after it is fully read, and only then is the
      // session registered.
      session.setObject(context.object);
      context.object.ejbActivate();
      session.addToInstances();
  }

  public EjbObjectInputStream (InputStream in, AbstractEJBHome home)
      throws IOException {
      // With a home, classes load through the home's loader and names resolve in its application
      // context; without one, the thread's context loader and a lazy initial context are used.
      super (in, (home == null)? 
                       Thread.currentThread ().getContextClassLoader (): 
                       home.getClass ().getClassLoader ());
      this.home = home;
      this.namingContext = (home == null)? null: 
          home.container.getApplication ().getNamingContext ();

      // Under a security manager, enableResolveObject performs a permission check, so resolution
      // is enabled inside a privileged action.
      if (System.getSecurityManager () != null) {
          AccessController.doPrivileged (new FlagSettingAction (this));
      } else
          this.enableResolveObject (true);
  }


  public EjbObjectInputStream (InputStream in, ClassLoader loader)
      throws IOException {
      // No home is set, so home-dependent branches of resolveObject fall back to JNDI lookups.
      super (in, loader);
      this.enableResolveObject (true);
  }

}
;
