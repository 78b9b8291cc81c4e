/*
 * Builds the naming context for an application client. getInitialContext first tries three quick
 * paths: a context cached for an equal environment table, a context registered for the calling
 * thread's group or one of its ancestors, or the context this factory built earlier. Otherwise it
 * reads META-INF/application-client.xml and an optional META-INF/orion-application-client.xml,
 * logs in to get an RMIContext, and wraps that context with an environment built from the
 * descriptor. Login uses loginWithCallbackHandler when the descriptor names a callback handler,
 * and ensureCredentials plus RMIInitialContextFactory when it does not. contextsByGroup is static
 * and shared by all instances, while contextCache and clientContext belong to one factory.
 */
package com.dorbevel.server;

import com.dorbevel.ApplicationContainer;
import com.dorbevel.RemoteResourceFinder;
import com.dorbevel.EnvironmentContext2;
import com.dorbevel.RmiLoginModule;
import com.dorbevel.StringTriple;
import com.dorbevel.BindingContext;
import com.dorbevel.gui.AuthenticationPanel;
import com.dorbevel.io.IOUtils;
import com.dorbevel.server.deployment.ApplicationClientArchive;
import com.dorbevel.server.rmi.RMIContext;
import com.dorbevel.server.rmi.RMIInitialContextFactory;

import java.io.IOException;
import java.net.URL;
import java.security.AccessControlException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;
import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

import org.xml.sax.SAXException;

public class ApplicationClientInitialContextFactory implements InitialContextFactory {
	/**
	 * Maps environment tables to the context built for them; it is created on the first call, so
	 * that call never gets a cache hit.
	 */
	private Map contextCache;

	public synchronized Context getInitialContext(Hashtable env) throws NamingException {
		if (env == null) {
			env = new Hashtable();
		}

		synchronized (this) {
			if (contextCache == null) {
				contextCache = new HashMap();
			} else {
				// Hashtable keys compare by their entries, so a later call with an equal table
				// gets the same context object.
				Context inRegistry = (Context) contextCache.get(env);
				if (inRegistry != null) {
					return inRegistry;
				}
			}
		}

		// Copied before ensureCredentials can add entries to env, so the cache key holds only what
		// the caller supplied.
		Hashtable liftEnv = new Hashtable(env);

		if (contextsByGroup != null) {
			// ok, let's see if we have an initial context registered for this
			// thread group

			ThreadGroup group = Thread.currentThread().getThreadGroup();
			// Walks from the current group up through each parent, so a context registered for an
			// ancestor group serves threads in all its descendant groups, and the nearest
			// registration wins.
			while (group != null) {
				Context associatedContext = (Context) contextsByGroup.get(group);

				if (associatedContext != null) {
					return associatedContext;
				}

				group = group.getParent();
			}

		}

		// Once built, this context is returned for any uncached environment, so a second call with
		// different credentials gets the first client's context and is not added to the cache.
		if (clientContext != null) {
			return clientContext;
		}

		// The context class loader is tried first, then this class's own loader; the same order is
		// used for the vendor descriptor below.
		URL c = Thread.currentThread().getContextClassLoader().getResource("META-INF/application-client.xml");

		if (c == null) {
			c = getClass().getClassLoader().getResource("META-INF/application-client.xml");
		}

		ApplicationClientArchive ac = new ApplicationClientArchive("the client");

		byte[] arr = null;

		try {
			if (c != null) {
				arr = IOUtils.readUrlBytes(c);
			}
		} catch (IOException e) {
			// nop
		} catch (AccessControlException sex) {
			// nop
		}

		// An IOException or AccessControlException while reading leaves arr null, so a failed read
		// gives the same not-found error as a missing resource.
		if (arr == null) {
			throw new NamingException(
					"META-INF/application-client.xml resource not found "
							+ "(see J2EE spec, application-client chapter for requirements and format of the file)");
		}

		byte[] deploymentBytes = null;

		// The vendor descriptor is optional, so any Throwable while finding or reading it is
		// ignored and loading goes ahead with the standard descriptor alone.
		try {
			URL deploymentUrl = Thread.currentThread().getContextClassLoader()
					.getResource("META-INF/orion-application-client.xml");
			if (deploymentUrl == null) {
				deploymentUrl = getClass().getClassLoader().getResource("META-INF/orion-application-client.xml");
			}
			if (deploymentUrl != null) {
				deploymentBytes = IOUtils.readUrlBytes(deploymentUrl);
			}
		} catch (Throwable t) {
			// not found
		}

		try {
			// The standard descriptor loads first and the vendor one second; each checked failure
			// becomes a NamingException that keeps only the message.
			ac.loadBytes(arr, 0, arr.length, false);
			if (deploymentBytes != null) {
				ac.loadBytes(deploymentBytes, 0, deploymentBytes.length, true);
			}
		} catch (InstantiationException ie) {
			throw new NamingException(ie.getMessage());
		} catch (IOException e) {
			throw new NamingException("IO error: " + e.getMessage());
		} catch (SAXException e) {
			throw new NamingException("Parsing error: " + e.getMessage());
		}

		RMIContext context = null;

		// Ok, we need to do some type of login to get an RMIContext

		String chandler = ac.getCallbackHandler();

		// A handler class named in the descriptor makes RmiLoginModule do the login; otherwise
		// missing credentials are filled from system properties or a login dialog before the RMI
		// factory is called.
		if (chandler != null) {
			context = loginWithCallbackHandler(Thread.currentThread().getContextClassLoader(), env, chandler);
		} else {
			// ok, we don't have a pre-defined callback-handler so ask for
			// the credentials directly

			ensureCredentials(env);

			context = (RMIContext) new RMIInitialContextFactory().getInitialContext(env);
		}

		// Copies each value only where the system property is unset, so later ensureCredentials
		// calls can take it from there without prompting; a missing env entry throws
		// NullPointerException, which is swallowed and skips the remaining copies.
		try {
			// copy env attributes into system properties

			if (System.getProperty("java.naming.security.principal") == null) {
				System.setProperty("java.naming.security.principal",
						env.get("java.naming.security.principal").toString());
			}

			if (System.getProperty("java.naming.security.credentials") == null) {
				System.setProperty("java.naming.security.credentials",
						env.get("java.naming.security.credentials").toString());
			}

			if (System.getProperty("java.naming.provider.url") == null) {
				System.setProperty("java.naming.provider.url", env.get("java.naming.provider.url").toString());
			}
		} catch (Throwable t) {
			// missing value or security exception; nothing happens
		}

		RemoteResourceFinder rf = new RemoteResourceFinder(context, "java:comp/ResourceFinder");

		try {
			// The class loader is set before buildEnvironment runs against this context.
			context.setClassLoader(Thread.currentThread().getContextClassLoader());

			BindingContext ret = ApplicationContainer.buildEnvironment(null, "Application Client", rf, context,
					ac.getTagLibs(), ac.getEjbRefs(), ac.getLocales(), ac.getResourceEnvironmentReferences());

			this.clientContext = new EnvironmentContext2(context, ret);
		} catch (InstantiationException ne) {
			// The InstantiationException is kept as the root cause so the descriptor failure stays
			// traceable.
			NamingException newne = new NamingException(
					"Error reading application-client descriptor: " + ne.getMessage());

			newne.setRootCause(ne);

			throw newne;
		}

		synchronized (this) {
			// Stored under the pre-login copy of env.
			contextCache.put(liftEnv, this.clientContext);
		}

		return this.clientContext;
	}

	/**
	 * Null until registerGroupContext first runs; keyed by ThreadGroup.
	 */
	private static Map contextsByGroup;

	/**
	 * A later registration for the same group replaces the earlier one; because getInitialContext
	 * checks contextCache first, a registration only affects environments not yet cached.
	 */
	public static void registerGroupContext(ThreadGroup group, Context context) {
		if (contextsByGroup == null) {
			contextsByGroup = new HashMap();
		}

		contextsByGroup.put(group, context);
	}

	/**
	 * Fills in missing credentials and provider URL from system properties,
	 * prompting with a login dialog for whatever is still missing.
	 */
	public static void ensureCredentials(Map env) {
		// Each pass fills at most one missing value from system properties and restarts; only when
		// no property can help does it prompt. Example: env has a principal and there is a
		// credentials property but no URL property, so pass one copies the credentials and pass
		// two shows the dialog.
		while (env.get("java.naming.security.credentials") == null
				|| env.get("java.naming.security.principal") == null || env.get("java.naming.provider.url") == null) {
			// A failure reading or storing a property just skips that source for this pass.
			try {
				if (env.get("java.naming.security.credentials") == null
						&& System.getProperty("java.naming.security.credentials") != null) {
					env.put("java.naming.security.credentials",
							System.getProperty("java.naming.security.credentials"));

					continue;
				}
			} catch (Throwable t) {
				// ignore;
			}

			try {
				// check for system property

				if (env.get("java.naming.security.principal") == null
						&& System.getProperty("java.naming.security.principal") != null) {
					env.put("java.naming.security.principal", System.getProperty("java.naming.security.principal"));

					continue;
				}
			} catch (Throwable t) {
				// ignore
			}

			try {
				// check for system property

				if (env.get("java.naming.provider.url") == null
						&& System.getProperty("java.naming.provider.url") != null) {
					env.put("java.naming.provider.url", System.getProperty("java.naming.provider.url"));

					continue;
				}
			} catch (Throwable t) {
				// ignore
			}

			StringTriple stp = AuthenticationPanel.showLoginDialog(null,
					(String) env.get("java.naming.security.principal"),
					(String) env.get("java.naming.security.credentials"),
					(String) env.get("java.naming.provider.url"));

			// Cancelling the dialog ends the loop with a SecurityException; a result that still
			// lacks a value brings the dialog back.
			if (stp == null) {
				throw new SecurityException("No username/password specified");
			}

			// All three entries are overwritten with the dialog values, including ones already
			// set.
			env.put("java.naming.security.principal", stp.getFirst());
			env.put("java.naming.security.credentials", stp.getSecond());
			env.put("java.naming.provider.url", stp.getThird());
		}
	}

	/**
	 * Loads and initializes the named class with the given loader and creates it through its
	 * no-argument constructor. It must implement CallbackHandler, and RmiLoginModule then logs in
	 * with a fresh Subject, an empty map and env. A null class name leaves the handler null.
	 */
	public RMIContext loginWithCallbackHandler(ClassLoader loader, Hashtable env, String cbHandlerClass)
			throws NamingException {
		RmiLoginModule rlm = new RmiLoginModule();
		Subject sub = new Subject();

		CallbackHandler handler = null;

		if (cbHandlerClass != null) {
			Class cbHandler = null;

			try {
				cbHandler = Class.forName(cbHandlerClass, true, loader);
			} catch (ClassNotFoundException cfe) {
				throw new NamingException(
						"Callback handler class '" + cbHandlerClass + "' not found: " + cfe.getMessage());
			}

			Object instance = null;
			try {
				instance = cbHandler.newInstance();
			} catch (InstantiationException ie) {
				throw new NamingException("Error instantiating callback-handler '" + cbHandlerClass
						+ "' instance: " + ie.getMessage());
			} catch (IllegalAccessException iae) {
				throw new NamingException("Error instantiating callback-handler '" + cbHandlerClass
						+ "' instance: " + iae.getMessage());
			}

			if (!(instance instanceof CallbackHandler)) {
				throw new NamingException("Defined callback-handler '" + cbHandlerClass
						+ "' was not an instance of a javax.security.auth.callback.CallbackHandler");
			}

			handler = (CallbackHandler) instance;
		}

		rlm.initialize(sub, handler, new HashMap(), env);

		try {
			rlm.login();
		} catch (LoginException le) {
			// Only the LoginException message survives the conversion.
			throw new NamingException(le.getMessage());
		}

		return rlm.getRmiContext();
	}

	/**
	 * Set after the first successful build, then returned by every later call that misses both the
	 * cache and the group registrations.
	 */
	protected Context clientContext;
}
