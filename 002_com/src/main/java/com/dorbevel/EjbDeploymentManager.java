/*
 * Manages one EJB module's deployment: it lazily parses and initialises the EJB descriptor,
 * resolves a deployment directory and a cache-backed state store, and builds the class loaders
 * used to create homes. Homes are made on demand per bean name and cached in a map, which also
 * serves as the lock for home creation, binding and unbinding. bindAll places lazy home proxies
 * into the application naming context and creates message-driven containers, and unbindAll
 * reverses this, persisting stateful sessions first. Security roles are resolved to
 * RuntimeSecurityRoles and cached. reset, clearRoleCaches and clearHomeLoader drop cached state so
 * later calls rebuild it.
 */
package com.dorbevel;

import com.dorbevel.net.AddressContainer;
import com.dorbevel.security.User;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.RuntimeSecurityRole;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.ejb.AbstractEJBHome;
import com.dorbevel.server.ejb.LocalEntityEJBHome;
import com.dorbevel.server.ejb.LocalStatefulSessionEJBHome;
import com.dorbevel.server.ejb.LocalStatelessSessionEJBHome;
import com.dorbevel.server.ejb.StatefulSessionEJBHome;
import com.dorbevel.server.ejb.deployment.InvalidEJBAssemblyException;
import com.dorbevel.server.rmi.OrionRemoteException;
import com.dorbevel.util.AbstractDescribable;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJBHome;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import org.xml.sax.SAXException;

public class EjbDeploymentManager {

	private ApplicationConfig container;
	private EjbModule application;
	private EjbJarDescriptor deployment;
	/**
	 * Caches RuntimeSecurityRoles keyed by the list of role names asked for. It is created on
	 * first use and dropped by clearRoleCaches.
	 */
	private Map roleCache;
	protected RuntimeSecurityRole defaultRole;
	/**
	 * Maps role name to RuntimeSecurityRole, filled by buildRoleMap. It stays null until then, or
	 * when the descriptor declares no roles.
	 */
	protected Map roleMap;
	protected List friends;
    private ClassLoader loader;
    private JndiClassLoader envLoader;
    /**
     * Ensures the env loader gets the module context added only once.
     */
    private boolean envLoaderInitialized;
    private ClassLoader homeLoader;
    private Context context;
    private Context deployDir;
    private Context stateStore;
    /**
     * Caches homes by bean name. This map is also the monitor that guards home creation, binding
     * and unbinding.
     */
    private Map homes = new HashMap();
    protected EjbModule2 descriptorSource;
    private boolean failOnError;
    
    /**
     * Created lazily by bindAll, keyed by bean name.
     */
    private Map messageBeans;

    /**
     * Uses an identity comparison, so the first name is chosen only when the module context itself
     * is the deployment directory.
     */
    private String cacheFileName()
    {
        if (context == deployDir)
            return "orion-deployment.cache";
        else
            return "deployment.cache";
    }

	public EjbModule getApplication() {
		return application;
	}
    
    public Context getContext()
    {
        return context;
    }

    /**
     * Resolves the home by bean name or by location. When remote is false and the result is one of
     * the three local home types, it reflectively calls that home's no-arg __getRemoteHome method
     * and returns its result. A missing method is reported as an assembly error, and access or
     * invocation failures become InternalError.
     */
    public EJBHome lookupHome(
		EjbModule app,
		String beanName,
		boolean remote,
		boolean lookupByLocation)
		throws InstantiationException {
		EJBHome ret =
			lookupByLocation
				? lookupHomeByLocation(app, beanName)
				: lookupHome(app, beanName);
		if (!remote)
			if (ret instanceof LocalEntityEJBHome
				|| ret instanceof LocalStatefulSessionEJBHome
				|| ret instanceof LocalStatelessSessionEJBHome)
				{
				try {
					return (EJBHome) ret
						.getClass()
						.getMethod("__getRemoteHome", new Class[] {
					})
						.invoke(ret, new Object[] {
					});
				} catch (NoSuchMethodException e) {
					throw new InvalidEJBAssemblyException(
						"'"
							+ beanName
							+ "' does not have a remote interface",
						null);
				} catch (IllegalAccessException e) {
					throw new InternalError("Unable to access remoe home creator");
				} catch (InvocationTargetException e) {
					throw new InternalError(
						"Unable to access remoe home creator: "
							+ e.getTargetException());
				}
			}
		return ret;
	}

	/**
	 * Builds the descriptor once and caches it until reset. Steps: create the descriptor, set the
	 * class name, resolve or create the deployment subcontext, read the alternative or default
	 * descriptor, then bind, initialise the deployment and initialise the beans, in that order.
	 */
	public synchronized EjbJarDescriptor getDeployment()
		throws InstantiationException {
		if (deployment == null) {
			if (loader == null)
				throw new InternalError("Loader was null");
			EjbJarDescriptor newDeployment =
				new EjbJarDescriptor(
					application,
					context,
					null,
					loader,
					this,
					descriptorSource == null
						? false
						: descriptorSource.isRemote());
            if (descriptorSource != null)
                newDeployment.setClassName(descriptorSource.getName());
            if (container != null && container.isContextSet()) {
				// Reduces the source name to its last path segment. For example, "apps/shop.jar/"
				// loses the trailing slash to become "apps/shop.jar", and the slash split then
				// gives "shop.jar".
				String baseName = descriptorSource.getName();
				if (baseName.endsWith("/")
					|| baseName.endsWith(File.separator))
					baseName = baseName.substring(0, baseName.length() - 1);
				if (baseName.indexOf('/') > 0)
					baseName = baseName.substring(baseName.lastIndexOf('/') + 1);
				if (baseName.indexOf(File.separatorChar) > 0)
					baseName =
						baseName.substring(
							baseName.lastIndexOf(File.separatorChar) + 1);
				// Reuses an existing subcontext with that name, or creates one when the lookup
				// fails. A non-context bound under the name is reported as not a directory.
				try {
					deployDir =
						(Context) container.getDeploymentContext().lookup(baseName);
				} catch (NamingException ne) {
					try {
						deployDir = container.getDeploymentContext().createSubcontext(baseName);
					} catch (NamingException ne2) {
						throw new InstantiationException(
							"Error creating deployment directory: "
								+ ne.getMessage());
					}
				} catch (ClassCastException t) {
					throw new InstantiationException(
						"Error creating deployment directory, " +
                            baseName + " was not a directory");
				}
			}
			if (deployDir != null)
				newDeployment.setDeploymentContext(deployDir);
			try {
				if (descriptorSource != null
					&& descriptorSource.getAltDd() != null) {
					try {
						// The alternative descriptor is read as the raw byte array bound at that
						// name in the container naming context.
						byte[] ba =
							(byte[]) container.getNamingContext().lookup(
								descriptorSource.getAltDd());
						newDeployment.readDescriptor(
							ba,
							0,
							ba.length,
							false);
					} catch (SAXException e) {
						throw new InstantiationException(
							"Error reading alternative descriptor '"
								+ descriptorSource.getAltDd()
								+ "': "
								+ e.getMessage());
					} catch (NamingException e) {
						throw new InstantiationException(
							"Error reading alternative descriptor '"
								+ descriptorSource.getAltDd()
								+ "': "
								+ e.getMessage());
					} catch (IOException e) {
						throw new InstantiationException(
							"Error reading alternative descriptor '"
								+ descriptorSource.getAltDd()
								+ "': "
								+ e.getMessage());
					}
				} else
					newDeployment.readDescriptor();
				newDeployment.bindApplication(application, null);
				newDeployment.initDeployment();
				newDeployment.initBeans();
			} catch (InstantiationException e) {
				// When failOnError is false the error is only printed, and the partly initialised
				// descriptor is still cached below.
				if (failOnError) {
					throw e;
				} else {
					System.err.println("WARNING: " + e.getMessage());
				}
			}
			deployment = newDeployment;
		}
		return deployment;
	}

	/**
	 * Creates a LazyEJBHome for the named bean. The bean's location is only
	 * passed on when the bean is an EJB descriptor.
	 */
	public LazyEJBHome createHomeProxy(EjbModule loader, String name, boolean multiThread)
		throws InstantiationException {
		synchronized (homes) {
			// Runs under the homes lock. A missing bean or a bean that is not an EjbDescriptor
			// gets a proxy under the requested name with no location.
			BeanDeployment d = getDeployment().findBean(name);
			if (d == null || !(d instanceof EjbDescriptor))
				return new LazyEJBHome(
					loader,
					this,
					name,
					null, null,
					loader.getApplication().getNamingContext(),
					multiThread);
			return new LazyEJBHome(
				loader,
				this,
				((EjbDescriptor) d).getName3(),
                ((EjbDescriptor) d).getLocation(), null,
				loader.getApplication().getNamingContext(),
				multiThread);
		}
	}


	/**
	 * Only stores its collaborators. Descriptor parsing, directories and loaders are all deferred
	 * to the lazy getters.
	 */
	public EjbDeploymentManager(
		ApplicationConfig container,
		EjbModule application,
		Context context,
        EjbModule2 descriptorSource,
        ClassLoader loader,
		List friends,
		boolean failOnError,
        JndiClassLoader envLoader) {
		if (this.friends != null)
			throw new InternalError("Friends werent null");
		this.container = container;
        this.envLoader = envLoader;
		this.application = application;
		this.context = context;
		this.descriptorSource = descriptorSource;
		this.loader = loader;
		this.friends = friends;
		this.failOnError = failOnError;
	}

	/**
	 * Built once. In memory mode it is a plain MapContext. Otherwise it is a FileBackedContext
	 * over the cache file in the deployment directory.
	 */
	public Context getStateStore() throws InstantiationException {
		if (stateStore == null) {
			if (!DeploymentConfig.memoryDeployment) {
                Context dir = getDirectoryContext();
				byte[] ba;
				try {
					try {
                        ba = (byte[]) dir.lookup(cacheFileName()); 
                    } catch (NameNotFoundException e) {
						ba = new byte[0];
						if (!DeploymentConfig.memoryDeployment)
                            dir.bind(cacheFileName(), ba);
                    } catch (ClassCastException e) {
						ba = new byte[0];
						if (!DeploymentConfig.memoryDeployment)
                            dir.rebind(cacheFileName(), ba);
                    }

					stateStore =
						new FileBackedContext(
                            dir,
                            cacheFileName(),
							ba, 
                            0,
							ba.length,
							false);
				} catch (NamingException e) {
					throw new InstantiationException(
						"Unable to read deployment directory: " + e.getMessage());
				} catch (IOException e) {
					throw new InstantiationException(
						"Unable to read deployment directory: " + e.getMessage());
				}
			} else
				stateStore = new MapContext();
		}
		return stateStore;
	}

	/**
	 * If no directory was resolved yet, this can trigger the full descriptor build through
	 * getDeployment.
	 */
	public Context getDirectoryContext() throws InstantiationException {
		if (deployDir != null)
			return deployDir;
		else
			return getDeployment().getDeploymentContext();
	}

	public ClassLoader getEnvLoader() {
		if (context == null)
			throw new InternalError("Context was null");
        // The module context is registered with the shared env loader on first call only. Later
        // calls return the same loader unchanged.
        if (!envLoaderInitialized) {
            envLoader.addContext(context, context, null);
            envLoaderInitialized = true;
        }
        return envLoader;
    }

	/**
	 * Built once, over the system class loader, with the state store as its context and the env
	 * loader as a delegate. Calling it can therefore create the state store and register the env
	 * context.
	 */
	public ClassLoader getHomeLoader() throws InstantiationException {
		if (homeLoader == null) {
			List l = new ArrayList();
			l.add(getEnvLoader());
			homeLoader =
				new JndiClassLoader(
					ClassLoader.getSystemClassLoader(),
					new Context[] { getStateStore()},
					l,
					application.getApplication().getUserManager(null));
		}
		return homeLoader;
	}

	public void buildRoleMap(EjbModule loader)
		throws InstantiationException, IOException {
		List roles = getDeployment().getItems();
		// With no declared roles the map stays null, so isCallerInRole2 rejects every role name.
		if (roles.isEmpty()) {
			roleMap = null;
		} else {
			roleMap = new HashMap();
			for (int i = 0; i < roles.size(); i++) {
				AbstractDescribable role = (SecurityRole) roles.get(i);
				if (container != null
					&& container.findSecurityRole(role.getName3())
						!= null)
					// Prefer the role as configured in the container.
					role =
						container.findSecurityRole(
							role.getName3());
				// Each role gets its own single-role runtime role, keyed by the name of whichever
				// role was chosen.
				Set s = new HashSet();
				s.add(role);
				roleMap.put(
					role.getName3(),
					loader.getRuntimeSecurityRole(s));
			}
		}
	}

    /**
     * Flushes the home loader caches and drops the descriptor so the next getDeployment reparses
     * it. Cached homes and role caches are kept.
     */
    public synchronized void reset() {
        if (homeLoader instanceof JndiClassLoader)
            ((JndiClassLoader) homeLoader).flushCaches();
        deployment = null;
    }

	public AbstractEJBHome lookupHome(EjbModule app, String beanName) throws InstantiationException {
		synchronized (homes) {
			// Returns the cached home if there is one. Otherwise it creates the home with the home
			// loader and caches it under the bean name.
			AbstractEJBHome h = (AbstractEJBHome) homes.get(beanName);
			if (h == null) {
                EjbDescriptor bd;
				try {
                    bd = (EjbDescriptor) getDeployment().findBean(beanName);
                    if (bd == null)
                        throw new InstantiationException("No such EJB: '" + beanName + "'");
				} catch (ClassCastException e) {
					throw new InvalidEJBAssemblyException(
						"MessageDrivenBeans do not have exposable homes",
						null);
				}
                h = bd.createEjbHome(app, getHomeLoader());
				if (h instanceof StatefulSessionEJBHome)
					((StatefulSessionEJBHome) h).persistenceFilename = ((SessionDescriptor) bd).getPersistenceFilename();
				homes.put(beanName, h);
			}
			return h;
		}
	}

    /**
     * Returns null until bindAll has created any message-driven containers.
     */
    public MessageDrivenBeanContainer getMessageBean(String name) {
        if (messageBeans == null)
            return null;
        return (MessageDrivenBeanContainer) messageBeans.get(name);
    }

    public void startMessageBeans() {
        if (messageBeans == null || messageBeans.isEmpty())
            return;
        for (Iterator i = messageBeans.values().iterator(); i.hasNext();)
            ((MessageDrivenBeanContainer) i.next()).cleanupPool();
    }
    
    public String toString() {
        return "EJB-deployment " + deployment;
    }

    /**
     * Maps the location to a bean name and then uses the name-based, cached lookup. Unknown
     * locations throw.
     */
    public AbstractEJBHome lookupHomeByLocation(
		EjbModule app,
		String location)
		throws InstantiationException {
        AbstractDescribable bd2 = getDeployment().findDeployedBean(location);
        if (bd2 == null)
            throw new InstantiationException("No EJB found at location: '" + location + "'");
        return lookupHome(app, bd2.getName3());
    }

    /**
     * If the module context has no META-INF/ejb-jar.xml, an empty descriptor is created and cached
     * without reading or initialising beans, and it is named after the last path segment of the
     * source. For example, "deploy/orders.jar" gives "orders.jar". Otherwise, or when the context
     * is null, the full getDeployment path runs.
     */
    public EjbJarDescriptor getOrCreateDeployment() throws InstantiationException {
        if (context != null)
        try {
            context.lookup("META-INF/ejb-jar.xml");
        } catch (NameNotFoundException e) {
            deployment =
                new EjbJarDescriptor(application, context, null, loader, this,
                    descriptorSource == null
                        ? false
                        : descriptorSource.isRemote());
            if (descriptorSource != null) {
                String baseName = descriptorSource.getName();
                if (baseName.indexOf(File.separatorChar) >= 0)
                    baseName =
                        baseName.substring(
                            baseName.lastIndexOf(File.separatorChar) + 1);
                if (baseName.indexOf('/') >= 0)
                    baseName = baseName.substring(baseName.lastIndexOf('/') + 1);
                deployment.setClassName(baseName);
            }

            return deployment;
        } catch (NamingException e) {
            throw new InstantiationException("IO error: " + e.getMessage());
        }
        return getDeployment();
	}

    /**
     * Forces the default role and the name-keyed roles to be rebuilt on next use. The role map
     * from buildRoleMap is left unchanged.
     */
    public void clearRoleCaches() {
        defaultRole = null;
        roleCache = null;
    }

    /**
     * A single "<<default>>" name resolves to the descriptor's default caller role, cached
     * separately. Other arrays are cached under Arrays.asList(names), so equality depends on
     * order: {"a","b"} and {"b","a"} become two entries. Any unknown name throws
     * OrionRemoteException, and nothing is cached for it.
     */
    public RuntimeSecurityRole getRuntimeSecurityRole(String[] names) throws RemoteException {
        if (names.length == 1 && names[0].equals("<<default>>")) {
            if (defaultRole == null) {
                Set s = new HashSet();
                try {
                    s.add(getDeployment().getDefaultCallerRole());
                } catch (InstantiationException e) {
                    throw new OrionRemoteException(e.getMessage());
                }
                defaultRole =
                    new RuntimeSecurityRole(
                        application.getApplication().getUsers(),
                        s);
            }
            return defaultRole;
        } else {
            if (roleCache == null) 
                roleCache = new HashMap();
            RuntimeSecurityRole rsr = (RuntimeSecurityRole) roleCache.get(Arrays.asList(names));
            if (rsr != null)
                return rsr;
            Set s = new HashSet();
            for (int i = 0; i < names.length; i++) {
                try {
                    SecurityRole sr  = getDeployment().findSecurityRole(names[i]);
                    if (sr == null)
                        throw new OrionRemoteException("No such role: " + names[i]);
                    s.add(sr);
                } catch (InstantiationException e) {
                    throw new OrionRemoteException(e.getMessage());
                }
            }
            rsr = new RuntimeSecurityRole(application.getApplication().getUsers(), s);
            roleCache.put(Arrays.asList(names), rsr);
            return rsr;
        }
    }

    /**
     * Under the homes lock it first persists the sessions of stateful homes, logging any IO error,
     * then unbinds each bound name and ignores naming failures. Message-driven containers are
     * stopped and removed from the map. The home cache itself is not cleared.
     */
    public void unbindAll(EjbModule app) {
        synchronized (homes) {
            Context namingContext = app.getApplication().getNamingContext();
            for (Iterator i = homes.values().iterator(); i.hasNext();) {
                AbstractEJBHome h = (AbstractEJBHome) i.next();
                if (h instanceof StatefulSessionEJBHome)
                    try {
                        app.persistSessionsTo(
                            ((StatefulSessionEJBHome) h).persistenceFilename,
                            (StatefulSessionEJBHome) h);
                    } catch (IOException e) {
                        app.getApplication().log("Error persisting sessions", e);
                    }
                try {
                    if (h.boundName != null)
                        namingContext.unbind(h.boundName);
                } catch (NamingException e) {
                }
            }
            if (messageBeans != null) {
                for (Iterator i = messageBeans.entrySet().iterator(); i.hasNext();) {
                    Map.Entry e = (Map.Entry) i.next();
                    MessageDrivenBeanContainer d = (MessageDrivenBeanContainer) e.getValue();
                    d.stopAndRemoveBeans();
                    i.remove();
                }
            }
        }
    }

    public void bindAll(EjbModule app) throws InstantiationException {
        synchronized (homes) {
            FlatContext namingContext = app.getApplication().getNamingContext();
            // Iterating getDeployment triggers the descriptor build if it has not run yet.
            for (Iterator i = getDeployment().getBeans().iterator(); i.hasNext();)	{
                BeanDeployment bd = (BeanDeployment) i.next();
                if (bd instanceof EjbDescriptor) {
                    EjbDescriptor ed = (EjbDescriptor) bd;
                    // Only EJB descriptors with a remote name are bound. Each is bound at its
                    // location as a lazy proxy, and the real home is created on demand.
                    if (ed.getRemoteName() != null) {
                        try {
                            LazyEJBHome h =
                                new LazyEJBHome(
                                    app,
                                    this,
                                    ed.getName3(),
                                    ed.getLocation(),
                                    null,
                                    null,
                                    false);
                            if (application.getApplication().getServerSettings().getLogLevel()
                                >= 7)
                                System.out.println(
                                    "Binding EJB "
                                        + ed.getDisplayName2()
                                        + " to "
                                        + ed.getLocation()
                                        + "...");
                            namingContext.rebindInternal(
                                ed.getLocation(),
                                h,
                                7);
                            if (!ed.getContextBindings().isEmpty()) {
                                for (Iterator j = ed.getContextBindings().iterator();
                                    j.hasNext();
                                    ) {
                                    try {
                                        // Each context binding is copied into a JNDI environment.
                                        // Its "<object-name>" entry is taken out to serve as the
                                        // bind name, falling back to the bean location, and the
                                        // resolved home from the proxy is bound there.
                                        Hashtable jndiEnv =
                                            new Hashtable((Map) j.next());
                                        String objectName =
                                            (String) jndiEnv.remove("<object-name>");
                                        InitialContext ctx =
                                            new InitialContext(jndiEnv);
                                        ctx.rebind(
                                            objectName != null
                                                ? objectName
                                                : ed.getLocation(),
                                            (AbstractEJBHome) h.get());
                                    } catch (NamingException e) {
                                        throw new InstantiationException(
                                            "Error binding EJBHome to custom <context-binding>: "
                                                + e);
                                    }
                                }
                            }
                            // Beans bound here are queued on the module's pending components.
                            app.pendingComponents.add(bd);
                        } catch (NameAlreadyBoundException e2) {
                            throw new InstantiationException("Illegal/occupied name for " + bd.getName3() + ": " + e2.getMessage());
                        } catch (NamingException e3) {
                            throw new InstantiationException("Error binding home for " + bd.getName3() + " to context: " + e3.getMessage());
                        }
                    }
                } else if (bd instanceof MessageDrivenDescriptor) {
                    if (messageBeans == null)
                        messageBeans = new HashMap();
                    // A container is created only once per bean name, so repeated bindAll calls
                    // keep the existing container.
                    if (!messageBeans.containsKey(bd.getName3())) {
                        MessageDrivenBeanContainer d = new MessageDrivenBeanContainer(application, (MessageDrivenDescriptor) bd);
                        messageBeans.put(bd.getName3(), d);
                    }
                }
            }
        }
    }


	/**
	 * Returns the live values view of the home cache, not a copy, and without taking the homes
	 * lock.
	 */
	public Collection getHomes() {
		return homes.values();
	}

	/**
	 * The next getHomeLoader call builds a new loader.
	 */
	public void clearHomeLoader() {
		homeLoader	= null;
	}

    /**
     * Unknown role names, including every name when no role map was built, throw
     * IllegalArgumentException. A thread with no current user gets false. The context-setup user
     * is refused with IllegalStateException.
     */
    public boolean isCallerInRole2(String role, AddressContainer peer) {
        RuntimeSecurityRole r =
            roleMap == null
                ? null
                : (RuntimeSecurityRole) roleMap.get(role);
        if (r == null)
            throw new IllegalArgumentException("No such role: " + role);
		User ba = ThreadState.getCurrentState().getUser();
		if (ba == null)
			return false;
		if (ba == ApplicationServer.contextSetupUser)
			throw new IllegalStateException(
				"Not allowed to call isCallerInRole(...) from within setEntityContext/setSessionContext methods, see the EJB 2.0 specification chapter 10.5.4");

        return r.impliesUser(ba, peer);
    }

    
    public EjbModule2 getDescriptorSource() {
        return descriptorSource;
    }


}
