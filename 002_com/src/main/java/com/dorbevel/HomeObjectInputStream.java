/*
 * Deserializes objects for an EJB home, resolving placeholder holder objects into live references
 * as they are read. resolveObject maps each holder kind to a lookup: through the home's
 * application naming context or a lazily made InitialContext, or, for local references, through
 * the EJB module of a FlatContext. readSessionBean restores a stateful session, setting
 * currentSessionContext while the bean is read so nested holders can resolve to that session.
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
import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.SessionBean;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class HomeObjectInputStream extends ClassLoaderObjectInputStream
{
	public boolean isLocalCallAllowed ()
	{
		return true;
	}

	private AbstractEJBHome home;
	private Context initialContext;

	public HomeObjectInputStream (InputStream stream, AbstractEJBHome home) throws IOException
	{
		// Without a home, the thread's context class loader resolves classes and the naming
		// context is created lazily on demand.
		super (stream, (home == null) ? Thread.currentThread ().getContextClassLoader() : home.getClass ().getClassLoader ());
		this.home = home;
		this.initialContext = (home == null) ? null : home.deployment.getApplication ().getNamingContext ();
		// Needed so the stream calls resolveObject on each deserialized object.
		enableResolveObject (true);
	}


	public HomeObjectInputStream (InputStream stream, ClassLoader classLoader) throws IOException
	{
		super (stream, classLoader);
		enableResolveObject (true);
	}


	/**
	 * Created once per stream and reused for all later lookups.
	 */
	public Context getInitialContext () throws NamingException
	{
		if (initialContext == null)
			initialContext = new InitialContext ();

		return initialContext;
	}


	/**
	 * Checks holder kinds in a fixed order and returns the first resolved object; a
	 * NamingException becomes an IOException carrying only its message.
	 */
	public Object resolveObject (Object object) throws IOException
	{
		try
		{
			if (object instanceof EntityBeanReferenceHolder)
			{
				if (object instanceof LocalEntityBeanReferenceHolder && isLocalCallAllowed ())
				{
					EntityBeanReferenceHolder ebrh = (EntityBeanReferenceHolder) object;

					return EntityHandle.lookupLocalEJBObject (ebrh.homePath, ebrh.primaryKey, getInitialContext ());
				} else
				{
					EntityBeanReferenceHolder ebrh = (EntityBeanReferenceHolder) object;

					return EntityHandle.lookupEJBObject (ebrh.homePath, ebrh.primaryKey, getInitialContext ());
				}
			}


			if (object instanceof SessionBeanReferenceHolder)
			{
				SessionBeanReferenceHolder sbrh = (SessionBeanReferenceHolder) object;

				if (object instanceof LocalSessionBeanReferenceHolder && isLocalCallAllowed ())
				{
					// Local references need a FlatContext to reach the owning EJB module; outside
					// one they fail with RemoteException.
					if (getInitialContext () instanceof FlatContext)
						try
						{
							LazyEJBHome home       = ((FlatContext)getInitialContext ()).getOwner ().getEjbModule ().resolveEjbPath (sbrh.path, true);
							SessionContainer beanContainer = home == null ? null : (SessionContainer) home.get ();

							if (beanContainer == null)
								throw new RemoteException ("Unable to find session home '" + sbrh.path + "'");

							return beanContainer.getSession (sbrh.id, sbrh.checksum);
						} catch (InstantiationException e)
						{
							throw new RemoteException ("Unable to instantiate related EJB: " + e.getMessage ());
						}
					else
						throw new RemoteException ("Not in an application scope, unable to resolve local session reference");
				} else
					return ((SessionContainer) getInitialContext ().lookup (sbrh.path)).getSession (sbrh.id, sbrh.checksum);
			}


			if (object instanceof EJBHomeReferenceHolder)
			{
				EJBHomeReferenceHolder ejbrh = (EJBHomeReferenceHolder) object;

				if (ejbrh instanceof LocalEJBHomeReferenceHolder)
				{
					if (getInitialContext () instanceof FlatContext)
						try
						{
							LazyEJBHome home       = ((FlatContext)getInitialContext ()).getOwner ().getEjbModule ().resolveEjbPath (ejbrh.homePath, true);
							EJBHome returnValue = (EJBHome) (home == null ? null : home.get ());

							if (returnValue == null)
								throw new RemoteException ("Unable to find EJBHome '" + ejbrh.homePath + "'");

							return returnValue;
						} catch (InstantiationException e)
						{
							throw new RemoteException ("Unable to instantiate related EJBHome: " + e.getMessage ());
						}
					else
						throw new RemoteException ("Not in an application scope, unable to resolve local EJBHome reference");
				} else
					return getInitialContext ().lookup (ejbrh.homePath);
			}


			// Without a home the environment is looked up by JNDI name instead of calling
			// getEnvironmentContext on the null home.
			if (object instanceof LocalContextHolder)
			{
				if (home == null)
					return getInitialContext ().lookup ("java:comp/env");

				return getEnvironmentContext ();
			}


			if (object instanceof InitialContextHolder)
			{
			    // The context is cached in a static field, so it is shared by every stream after
			    // first use.
			    if (InitialContextHolder.initialContext == null)
			        InitialContextHolder.initialContext = new InitialContext ();

			    return InitialContextHolder.initialContext;
			}


			if (object instanceof SingletonHolder)
			{
				String it = ((SingletonHolder) object).getName ();

				if ("UserTransaction".equals (it))
				    if (home != null)
				        return home.deployment.getApplication ().getTransactionManager ()
                            .getUserTransaction ();
				    else
                        return getInitialContext ().lookup ("java:comp/UserTransaction");

				// currentSessionContext is non-null only while readSessionBean is reading a bean,
				// so outside that this yields null.
				if ("sessionEJBObject".equals (it))
				{
					if (currentSessionContext == null)
						return null;
					else
						return currentSessionContext.wrapper;
				}

				if ("sessionContext".equals (it))
					return currentSessionContext;

				// For example "session:local:ejb/Foo" resolves "ejb/Foo" locally, and
				// "session:ejb/Foo" looks "ejb/Foo" up in the naming context.
				if (it.startsWith ("session:"))
				{
					it = it.substring ("session:".length ());

					boolean isLocal = it.startsWith ("local:");

					if (isLocal)
						it = it.substring ("local:".length ());

					// This local shadows the home field only inside this block; the contextObject
					// branch below uses the field.
					Object home;

					if (isLocal)
						if (getInitialContext () instanceof FlatContext)
							try
							{
								LazyEJBHome ejbHome       = ((FlatContext)getInitialContext ()).getOwner ().getEjbModule ().resolveEjbPath (it, true);
								home                       = ejbHome == null ? null : (SessionContainer) ejbHome.get ();

								if (home == null)
									throw new RemoteException ("Unable to find session home '" + it + "'");
							} catch (InstantiationException e)
							{
								throw new RemoteException ("Unable to instantiate related EJB: " + e.getMessage ());
							}
						else
							throw new RemoteException ("Not in an application scope, unable to resolve local session reference");
					else
						home = getInitialContext ().lookup (it);

					// Stateless homes hand out their shared instance; any other home gets a new
					// object by reflectively calling its no-argument create.
					if (home instanceof StatelessSessionEJBHome)
						return ((StatelessSessionEJBHome) home).getSingletonInstance ();
					else
						try
						{
							return home.getClass ().getMethod ("create", TypeHelper.NO_CLASSES).invoke (home);
						} catch (Throwable t)
						{
							throw new OrionRemoteException ("Error resolving stateless session: " + it, t);
						}
				}

				if (it.startsWith ("contextObject:"))
				{
					it = it.substring ("contextObject:".length ());

					Context returnValue;

					// Prefers the application's naming context when a deployed home is present.
					if (home != null && home.deployment != null)
					    returnValue = home.deployment.getApplication ().getNamingContext ();
                    else
                        returnValue = getInitialContext ();

					return returnValue.lookup (it);
				}
			}
		} catch (NamingException ne)
		{
			throw new IOException ("NamingException: " + ne.getMessage ());
		}

		// Objects that are not recognized holders pass through unchanged.
		return object;
	}


	public Context getEnvironmentContext ()
	{
	    return home.getEnvironmentContext ();
	}


	// only used for stateful
    public StatefulSessionContext currentSessionContext;


    /**
     * Reads, in this order, the user name, creation time, last access time and then the serialized
     * bean, so the writer must emit the same order.
     */
    public void readSessionBean (StatefulSessionEJBHome home, boolean local, long id, long checksum) throws IOException, ClassNotFoundException
	{
		StatefulSessionContext sessionContext;

		if (local)
			sessionContext = new LocalStatefulSessionContext ();
		else
			sessionContext = new StatefulSessionContext ();

		sessionContext.home = home;

		String userName = readUTF ();

		// Uses the stream's own home for the user manager, not the home parameter that shadows it.
		User user = this.home.getApplication ().getUserManager ().getUser (userName);

		StatefulSessionEJBObject ejbObject = home.getWrapperInstance (sessionContext, id, checksum, user);

		ejbObject.creationTime = readLong ();
		ejbObject.lastAccessedTime = readLong ();

		try
		{
			// for the singletonHolder
			currentSessionContext = sessionContext;

			// read the session itself
			sessionContext.object = (SessionBean) readObject ();
		} finally
		{
			currentSessionContext = null;
		}

		// Only a session whose user was found is attached, activated and registered in the home's
		// instances.
		if (user != null)
		{
			ejbObject.setObject (sessionContext.object);
			sessionContext.object.ejbActivate ();
			ejbObject.addToInstances ();
		}
	}
}
