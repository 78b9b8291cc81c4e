/*
 * Implements a JNDI Context whose names resolve against an in-memory map of RmiBinding entries,
 * backed by an RMI server for binding, unbinding, listing and remote lookup. A lookup falls
 * through the local cache, a parent application's context, the global root context, the
 * application's naming context and finally the server, and caches what it finds. Subcontexts are
 * marked by the "<context>" string and returned as PrefixedContext2 views. Bindings read from a
 * stream arrive as serialized bytes and are decoded on first fetch. Once close on a dedicated
 * context clears rmiServer, lookup, bind, rebind, unbind, rename and listing throw "Context is
 * closed".
 */
package com.dorbevel.server.rmi;

import com.dorbevel.ApplicationContainer;
import com.dorbevel.ByteArrays;
import com.dorbevel.ClusterRmiService;
import com.dorbevel.FlatNamingContext;
import com.dorbevel.MapEntryEnumeration;
import com.dorbevel.NamespaceAccess;
import com.dorbevel.PrefixedContext2;
import com.dorbevel.RmiConnection;
import com.dorbevel.JndiNameParser;
import com.dorbevel.RmiBinding;
import com.dorbevel.ValueUtils;
import com.dorbevel.io.IOUtils;
import com.dorbevel.net.AddressContainer;
import com.dorbevel.security.User;
import com.dorbevel.server.administration.DefaultApplicationServerAdministrator;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.rmi.AlreadyBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

/**
 * Naming context that maps names to RMI objects and other bound values.
 */
public class RMIContext implements Context {

	/**
	 * Resolved lazily by getApplicationContextOrNull when unset; setApplicationContext also takes
	 * applicationName from it.
	 */
	private FlatNamingContext applicationContext;

	private String applicationName;

	/**
	 * Null only after close() on a dedicated context; the naming operations test it before
	 * reaching the server.
	 */
	protected RMIServer rmiServer;

	/**
	 * Created on first addToEnvironment; getEnvironment hands out a Hashtable copy.
	 */
	protected Map environment;

	/**
	 * Cached bindings, keyed by full name; the values are RmiBinding
	 * instances.
	 */
	protected Map bindings;

	/**
	 * Resolved lazily by getClassLoader; setClassLoader re-deserializes cached values when it
	 * replaces a loader that was already set.
	 */
	protected ClassLoader classLoader;

	/**
	 * Only a dedicated context stops its server on close.
	 */
	protected boolean dedicated;

	/**
	 * Lazily resolved interface classes. Used in collectEntries.
	 */
	static Class remoteArrayClass;

	/**
	 * Like remoteArrayClass, each of these holds the element type returned by classForName(...,
	 * false) and is filled on first use in collectEntries.
	 */
	static Class clusterOnlyArrayClass;

	static Class emptyRemoteArrayClass;

	static Class sessionContainerArrayClass;

	/**
	 * Looks up a name in the local bindings, the global context, the
	 * application's naming context and finally via the RMI server.
	 */
	public Object lookup(String clientName) throws NamingException {
		if (rmiServer == null)
			throw new NamingException("Context is closed");

		if (RMIServer.debug)
			System.out.println("RMI-Context " + this.getApplicationName()
					+ ": lookup: " + clientName);

		try {
			// fetchBinding covers the local cache, delegation to a parent application and lazy
			// decoding of serialized bindings.
			Object result = fetchBinding(clientName);

			// A subcontext marker yields a context view rooted at this name instead of the marker
			// string itself.
			if (result == "<context>") {
				return new PrefixedContext2(this, clientName);
			}

			// Only application contexts fall back to the server's root context; the root context
			// has a null application name.
			if (result == null && getApplicationName() != null) {
				/* try global context */
				result = rmiServer.rootContext.fetchBinding(clientName);
			}

			if (result != null) {
				if ("<context>".equals(result))
					return new PrefixedContext2(this, clientName);

				return result;
			}

			/*
			 * no dns bindings found. try naming context for plain objects.
			 */
			try {
				// Errors from the application naming context are swallowed so the lookup can still
				// go on to the server.
				if (getApplicationContextOrNull() != null)
					result = getApplicationContextOrNull().lookupName(
							clientName, false);

			} catch (NamingException e) {
				// ignore
			}

			if (result != null) {
				// then it's been found in the naming context
				if (result instanceof Remote || result instanceof Serializable) {
					// A Remote or Serializable object is moved from the naming context into this
					// cache with flags 3 and unbound there, so later lookups hit the cache first.
					cacheBinding(clientName, result, 3);

					getApplicationContextOrNull().unbind(clientName);

					return result;
				} else {
					/* This is not a valid object. Nullify the result. */
					result = null;
				}
			}

			/*
			 * Ask the RMI server.
			 */
			result = rmiServer.lookup(this, clientName);
			// The message names the application, or "<global>" for the root context.
			if (result == null)
				throw new NameNotFoundException(clientName
						+ " not found in "
						+ (applicationName == null ? "<global>"
								: applicationName));

			// Replaces an equal but distinct marker string with the literal, so identity
			// comparisons against "<context>" in this class match the cached value.
			if ("<context>".equals(result))
				result = "<context>";

			/* Cache this result so lookups can be faster. */
			cacheBinding(clientName, result, 3);

			// Markers are cached too, so a repeated lookup of the same name returns a context view
			// straight from fetchBinding.
			if ("<context>" != result)
				return result;
			else
				return new PrefixedContext2(this, clientName);

		} catch (RemoteException e) {
			// setRootCause keeps the original RemoteException and its stack reachable from the
			// NamingException.
			NamingException e2 = new NamingException(e.getMessage());
			e2.setRootCause(e);
			throw e2;
		}
	}

	/**
	 * An empty Name denotes this context itself.
	 */
	public Object lookup(Name n) throws NamingException {
		if (n.size() == 0)
			return this;

		return lookup(n.toString());
	}

	public void bind(String clientName, Object value) throws NamingException {
		bindWithFlags(clientName, value, 3);
	}

	/**
	 * Fails fast if peekBinding finds the name locally, including the java:comp names it
	 * synthesizes; the server may still refuse with AlreadyBoundException. The local cache is
	 * updated only after the server accepts.
	 */
	public void bindWithFlags(String clientName, Object theObject, int flags)
			throws NamingException {
		if (rmiServer == null)
			throw new NamingException("Context is closed");

		/*
		 * Check if this object can be bound right here.
		 */

		Object o = peekBinding(clientName);
		if (o != null)
			throw new NameAlreadyBoundException("Use rebind to override");

		try {
			rmiServer.bind(this, clientName, theObject, flags);
		} catch (AlreadyBoundException e) {
			throw new NameAlreadyBoundException("Use rebind to override");
		} catch (RemoteException e) {
			throw new NamingException(e.getMessage());
		}

		/*
		 * register locally as well
		 */
		cacheBinding(clientName, theObject, flags);
	}

	public void bind(Name name, Object obj) throws NamingException {
		bind(name.toString(), obj);
	}

	public void rebind(String name, Object object) throws NamingException {
		rebindWithFlags(name, object, 3);
	}

	/**
	 * Unlike bind there is no local presence check; the server replaces the value and the cache
	 * entry is overwritten. A null name throws NullPointerException rather than NamingException.
	 */
	public void rebindWithFlags(String name, Object object, int flags)
			throws NamingException {
		if (name == null) {
			throw new NullPointerException("name was null");
		} else if (rmiServer == null) {
			throw new NamingException("Context is closed");
		}

		try {
			// A RemoteException here leaves the old cached value in place, since caching happens
			// only after this call.
			rmiServer.rebind2(this, name, object, flags);
		}
		catch (RemoteException r) {
			throw new NamingException("RemoteException: " + r.getMessage());
		}

		cacheBinding(name, object, flags);
	}

	public void rebind(Name name, Object obj) throws NamingException {
		rebind(name.toString(), obj);
	}

	public void unbind(String clientName) throws NamingException {
		if (rmiServer == null)
			throw new NamingException("Context is closed");

		try {
			// The cache entry is removed only if the server unbind succeeds.
			rmiServer.unbind(this, clientName);
		} catch (IOException e) {
			throw new NamingException("IO Error: " + e.getMessage());
		}
		uncacheBinding(clientName);
	}

	/**
	 * Removes only this exact key; cached names below it, such as "a/b" under "a", stay.
	 */
	public void uncacheBinding(String clientName) {
		synchronized (bindings) {
			bindings.remove(clientName);
		}
	}

	public void unbind(Name name) throws NamingException {
		unbind(name.toString());
	}

	public void rename(String oldClientName, String newClientName)
			throws NamingException {
		if (rmiServer == null)
			throw new NamingException("Context is closed");

		boolean alreadyBound;
		try {
			// NameNotFoundException means the target name is free; any other naming error
			// propagates.
			alreadyBound = lookup(newClientName) != null;
		} catch (NameNotFoundException e) {
			alreadyBound = false;
		}
		if (alreadyBound)
			throw new NameAlreadyBoundException(newClientName
					+ " is already bound");

		Object o = lookup(oldClientName);
		if (o == null)
			throw new NameNotFoundException(oldClientName + " not bound");

		// The old name is unbound before the new one is bound with flags 3, so a failing bind
		// leaves neither name bound.
		unbind(oldClientName);
		bindWithFlags(newClientName, o, 3);
	}

	public void rename(Name oldName, Name newName) throws NamingException {
		rename(oldName.toString(), newName.toString());
	}

	public NamingEnumeration list(String clientName) throws NamingException {
		return listEntries(clientName, false, null);
	}

	public NamingEnumeration listEntries(String prefix, boolean iBindingsOnly,
			AddressContainer addressContainer) throws NamingException {
		if (rmiServer == null)
			throw new NamingException("Context is closed");

		try {
			Map collected;

			// Without an application server in this process, names come from the remote server
			// over RMI; otherwise from this context's cache via collectEntries with no user
			// filter.
			if (rmiServer.applicationServer == null) {
				/*
				 * This one is running standalone so ask the remote server via
				 * RMI.
				 */
				collected = (Map) rmiServer.listNames(this, prefix,
						iBindingsOnly);
			} else {
				collected = collectEntries(prefix, iBindingsOnly, null,
						addressContainer);
			}

			Iterator i = collected.entrySet().iterator();
			// For bindings each value is an Object[] {class name, object}; a marker becomes a
			// context view whose name joins prefix and key, e.g. prefix "ejb" and key "sub" give
			// "ejb/sub", while an empty prefix gives "sub".
			if (iBindingsOnly) {
				while (i.hasNext()) {
					Map.Entry entry = (Map.Entry) i.next();

					Object[] data = (Object[]) entry.getValue();
					if ("<context>".equals(data[1])) {
						String fullName = (prefix.equals("") ? "" : (prefix + '/'))
								+ entry.getKey();
						data[1] = new PrefixedContext2(this, fullName);
						data[0] = data[1].getClass().getName();
					}
				}

			} else {
				// For plain listing each value is a class name; markers are reported as
				// "javax.naming.Context".
				while (i.hasNext()) {
					Map.Entry entry = (Map.Entry) i.next();

					if ("<context>".equals(entry.getValue())) {
						entry.setValue("javax.naming.Context");
					}
				}
			}

			return new MapEntryEnumeration(collected, iBindingsOnly);

		} catch (IOException e) {
			throw new NamingException("IO Error: " + e.getMessage());
		} catch (ClassNotFoundException e) {
			throw new NamingException("Class not found: " + e.getMessage());
		}
	}

	public Map collectEntries(String prefix, boolean iBindingsOnly,
			User user, AddressContainer addressContainer) {
		Map collected = new HashMap();
		/*
		 * Assemble all names/objects that are of interest.
		 */
		boolean list_root = prefix.equals("");

		// The scan runs under the bindings lock so concurrent cache updates cannot disturb the
		// iterator.
		synchronized (bindings) {
			Iterator i = bindings.entrySet().iterator();

			for (; i.hasNext();) {
				Map.Entry entry = (Map.Entry) i.next();

				String key = (String) entry.getKey();
				char separatorChar = '/';

				// Keeps only direct children of the prefix: for an empty prefix keys without '/',
				// otherwise keys whose last '/' sits right after the prefix. Prefix "ejb" keeps
				// "ejb/Foo" (last '/' at index 3, prefix length 3) and drops "ejb/a/Foo" (last '/'
				// at 5).
				if (!(list_root && key.indexOf(separatorChar) < 0)
						&& !(key.lastIndexOf(separatorChar) == prefix.length() && key
								.startsWith(prefix))) {
					continue;
				}

				/* ok, the object is either at top level or in a
				 list object. */

				try {
					Object object = ((RmiBinding) entry.getValue()).getObject();
					// The listed name drops the prefix and separator, so "ejb/Foo" lists as "Foo".
					String name = list_root ? key : key.substring(prefix
							.length() + 1);

					// With a user given, entries the NamespaceAccess from getRmiConfig says that
					// user cannot read are left out.
					if (user != null
							&& !getRmiConfig().canRead(name, user, addressContainer)) {
						continue;
					}

					if (iBindingsOnly) {
						/* For iBindingsOnly the entry contains an array of Object:
						 * [ class-name, object]
						 */
						Object data[] = new Object[2];
						data[0] = object.getClass().getName();
						data[1] = object;
						collected.put(name, data);
					} else {
						/*
						 * default just to the objects name
						 */
						String objName = null;

						// For Remote objects the listed name is a directly declared interface
						// extending Remote, skipping those assignable to ClusterOnly and the exact
						// EmptyRemote and SessionContainer types; later matches overwrite earlier
						// ones, so the last qualifying interface in getInterfaces order wins, with
						// the class name as fallback.
						if (object instanceof java.rmi.Remote) {
							Class clazz = object.getClass();
							Class[] clazzes = clazz.getInterfaces();
							for (int j = 0; j < clazzes.length; ++j) {
								Class remoteArrayClass = RMIContext.remoteArrayClass;
								// Each type is loaded once through classForName, which returns the
								// element type of the named array class, and kept in the static
								// field.
								if (remoteArrayClass == null) {
									remoteArrayClass = RMIContext.remoteArrayClass = classForName(
											"[Ljava.rmi.Remote;", false);
								}

								if (remoteArrayClass.isAssignableFrom(clazzes[j])) {
									Class clusterOnlyArrayClass = RMIContext.clusterOnlyArrayClass;
									if (clusterOnlyArrayClass == null) {
										clusterOnlyArrayClass = RMIContext.clusterOnlyArrayClass = classForName(
												"[Lcom.dorbevel.server.rmi.ClusterOnly;",
												false);
									}

									if (!clusterOnlyArrayClass
											.isAssignableFrom(clazzes[j])) {
										Class emptyRemoteArrayClass = RMIContext.emptyRemoteArrayClass;
										if (emptyRemoteArrayClass == null) {
											emptyRemoteArrayClass = RMIContext.emptyRemoteArrayClass = classForName(
													"[Lcom.dorbevel.server.rmi.EmptyRemote;",
													false);
										}

										if (emptyRemoteArrayClass != clazzes[j]) {
											Class sessionContainerArrayClass = RMIContext.sessionContainerArrayClass;
											if (clazzes[j] != (sessionContainerArrayClass == null ? (sessionContainerArrayClass = RMIContext.sessionContainerArrayClass = classForName(
													"[Lcom.dorbevel.server.ejb.SessionContainer;",
													false))
													: sessionContainerArrayClass)) {
												objName = clazzes[j].getName();
											}
										}
									}
								}
							}

							if (objName == null) {
								objName = clazz.getName();
							}
						} else {
							objName = object.getClass().getName();
						}

						// Marker strings are listed as "<context>" so listEntries can turn them
						// into context entries.
						if (object == "<context>") {
							objName = "<context>";
						}

						collected.put(name, objName);
					}
				} catch (NamingException nx) {
					// skip entries that cannot be resolved
				}
			}
		}
		return collected;
	}

	public NamingEnumeration list(Name name) throws NamingException {
		return list(name.toString());
	}

	public NamingEnumeration listBindings(String prefix)
			throws NamingException {
		return listEntries(prefix, true, null);
	}

	public NamingEnumeration listBindings(Name name) throws NamingException {
		return listBindings(name.toString());
	}

	public void destroySubcontext(String name) throws NamingException {
		throw new OperationNotSupportedException(
				"RMIContext does not support subcontexts");
	}

	public void destroySubcontext(Name name) throws NamingException {
		destroySubcontext(name.toString());
	}

	/**
	 * Binding the marker and looking it up yields a context view; bind and lookup re-enter the
	 * bindings lock held here, keeping both steps together locally.
	 */
	public Context createSubcontext(String name) throws NamingException {
		synchronized (bindings) {
			bind(name, "<context>");
			return (Context) lookup(name);
		}
	}

	public Context createSubcontext(Name name) throws NamingException {
		return createSubcontext(name.toString());
	}

	/**
	 * Links get no special treatment; this is a plain lookup.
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

	public String composeName(String name, String prefix)
			throws NamingException {
		return composeName(new CompositeName(name),
				new CompositeName(prefix)).toString();
	}

	/**
	 * Works on a clone so the caller's prefix is unchanged; name "b" with prefix "a" gives "a/b".
	 */
	public Name composeName(Name name, Name prefix) throws NamingException {
		Name composed = (Name) prefix.clone();
		composed.addAll(name);
		return composed;
	}

	public Object addToEnvironment(String key, Object value)
			throws NamingException {
		if (environment == null)
			environment = new HashMap(5, 0.75f);

		synchronized (environment) {
			return environment.put(key, value);
		}
	}

	public Object removeFromEnvironment(String key) throws NamingException {
		if (environment == null)
			return null;

		synchronized (environment) {
			return environment.remove(key);
		}
	}

	/**
	 * A copy, so changes to the returned table do not reach this context.
	 */
	public Hashtable getEnvironment() throws NamingException {
		if (environment == null)
			return new Hashtable();

		return new Hashtable(environment);
	}

	public String getNameInNamespace() throws NamingException {
		return "";
	}

	public void close() throws NamingException {
		if (RMIServer.debug) {
			System.out.println("RMIContext.close(), dedicated: " + dedicated
					+ ", server: " + rmiServer);
		}

		// Shared contexts return without touching the server; a dedicated one stops it and clears
		// rmiServer so later operations fail with "Context is closed".
		if (!dedicated)
			return;

		if (rmiServer != null) {
			if (RMIServer.debug)
				System.out.println("RMIContext.close(): Destroying server");

			rmiServer.stop("Context closed");
			environment = null;
			rmiServer = null;
		}
	}

	/**
	 * Fetch a binding
	 * 
	 * @param clientName
	 *            The name to fetch
	 * @return the bound object for the given name or null if not found
	 */
	public Object fetchBinding(String clientName) throws RemoteException,
			NamingException {
		synchronized (bindings) {
			Object binding = peekBinding(clientName);

			if (RMIServer.debug) {
				System.out.println("Binding for " + clientName + ": "
						+ binding);
			}

			// Delegation happens only when nothing is cached here and the application names a
			// parent; the parent's result, even null, is returned as is and not cached here.
			if (binding == null && getApplicationContextOrNull() != null) {
				String parentName = getApplicationContextOrNull()
						.getParentApplicationName();

				if (parentName != null) {
					RMIContext parent = rmiServer.getContext(parentName, null,
							null, false, false);

					if (parent != null) {
						return parent.fetchBinding(clientName);
					}
				}
			}

			// Byte arrays are decoded by their leading header: the serialization header means a
			// serialized object, decoded with this context's class loader; the alternative header
			// means a remote reference given as address and port.
			if (binding != null) {
				/*
				 * Check if we have a serialized binding.
				 */
				if (binding instanceof byte[]) {
					byte data[] = (byte[]) binding;
					byte[] sHeader = ClusterRmiService.serializationHeader;
					if (data.length > sHeader.length
							&& ByteArrays.regionMatches(data, 0, sHeader.length,
									sHeader, 0, sHeader.length)) {
						// The raw entry is removed first, so a failed decode leaves the name
						// uncached; a successful one is cached again with flags 3.
						uncacheBinding(clientName);

						try {
							binding = ClusterRmiService.deserialize(data,
									getClassLoader());
							cacheBinding(clientName, binding, 3);
						} catch (IOException e) {
							RemoteException rx = new OrionRemoteException(
									"IO Error: " + e.getMessage(), e);

							if (RMIServer.debug)
								rx.printStackTrace();

							throw rx;
						} catch (ClassNotFoundException e) {
							RemoteException rx = new OrionRemoteException(
									"ClassNotFoundException: " + e.getMessage(), e);

							if (RMIServer.debug)
								rx.printStackTrace();

							throw rx;
						} catch (Throwable t) {
							// Any other failure is logged to the application, or to the server if
							// there is none, and rethrown as a remote exception.
							if (RMIServer.debug)
								t.printStackTrace();

							if (getApplicationContextOrNull() != null)
								getApplicationContextOrNull().getApplication()
										.log("Error deserializing RMI object",
												t);
							else
								rmiServer.applicationServer.log(
										"Error deserializing RMI object", t);

							throw new OrionRemoteException(
									"Error serializing RMI Object", t);
						}
					} else {
						byte[] sHeaderAlt = ClusterRmiService.altSerializationHeader;
						if (data.length > sHeader.length
								&& ByteArrays.regionMatches(data, 0,
										sHeader.length, sHeaderAlt, 0,
										sHeader.length)) {
							uncacheBinding(clientName);

							try {
								DataInputStream dis = new DataInputStream(
										new ByteArrayInputStream(data,
												sHeader.length, data.length));
								byte[] ipData = new byte[4];
								dis.read(ipData);
								try {
									InetAddress address = InetAddress.getByName(""
											+ ((char) ipData[0] & 0xff) + '.'
											+ ((char) ipData[1] & 0xff) + '.'
											+ ((char) ipData[2] & 0xff) + '.'
											+ ((char) ipData[3] & 0xff));
									int port = dis.readInt();

									if (address.equals(rmiServer.address)
											&& port == rmiServer.port
											&& rmiServer.applicationServer != null) {
										if (address
												.equals(InetAddress
														.getByName("0.0.0.0")))
											throw new OrionRemoteException(
													"Received remote binding with localhost as target, problem cause is most likely a) a local loopback in rmi.xml or b) forgot to add an explicit IP as host in rmi.xml; an example of how it should look: <rmi-server host=\"my.explicit.ip.com\">.");
										else
											binding = null;
									} else {
										// Otherwise the lookup is forwarded over a connection to
										// that server with the configured credentials and root
										// context, and the result cached with flags 3.
										RmiConnection connection = rmiServer
												.getOrCreateConnection(address,
														port,
														rmiServer.config
																.getUsername(),
														rmiServer.config
																.getPassword(),
														rmiServer.rootContext,
														true, null, false);

										binding = connection.lookup(this,
												clientName);

										cacheBinding(clientName, binding, 3);
									}
								} catch (java.net.UnknownHostException e) {
									throw new java.rmi.UnknownHostException(
											"Unknown host: " + e.getMessage(),
											e);
								}
							} catch (IOException e) {
								throw new OrionRemoteException("IO Error: "
										+ e.getMessage(), e);
							}
						}

					}
				}

			}

			if (binding == null)
				return null;

			return binding;
		}
	}

	public void cacheBinding(String name, Object object, int flags) {
		/*
		 * Make sure the parent path is bound as a context.
		 */

		if (name.indexOf('/') >= 0) {
			// For a nested name each missing ancestor is cached as a "<context>" marker by
			// recursion, e.g. "a/b/c" ensures "a/b" and then "a"; existing ancestors are left
			// alone.
			String dirname = name.substring(0, name.lastIndexOf('/'));
			try {
				Object o = peekBinding(dirname);
				if (o == null) {
					cacheBinding(dirname, "<context>", flags);
				}

			} catch (NamingException npx) {
				// ignore
			}
		}

		synchronized (bindings) {
			// With flag 4 set, raw bytes do not replace an entry whose value is not encoded, so a
			// repeated stream transfer keeps the live object.
			if ((flags & 4) != 0) {
				RmiBinding rb = (RmiBinding) bindings.get(name);
				if (rb != null && !rb.isEncoded() && object instanceof byte[])
					return;
			}

			bindings.put(name, new RmiBinding(object, flags));
		}
	}

	/**
	 * Reads the cache without decoding; for uncached names, "java:comp/ServerAdministrator" yields
	 * a new administrator on each call when an application server exists, and "java:comp/resource"
	 * names resolve through the application's resources. These synthesized values are never
	 * cached.
	 */
	protected Object peekBinding(String clientName) throws NamingException {
		synchronized (bindings) {
			RmiBinding rb = (RmiBinding) bindings.get(clientName);
			if (rb == null) {
				if (clientName.startsWith("java:comp/")) {
					if (clientName
							.equals("java:comp/ServerAdministrator")
							&& rmiServer != null
							&& rmiServer.applicationServer != null) {
						return new DefaultApplicationServerAdministrator(
								rmiServer.applicationServer);
					}

					if (clientName.startsWith("java:comp/resource")
							&& applicationContext != null) {
						Object obj = FlatNamingContext.lookupResource(
								applicationContext.getApplication(), clientName);
						if (obj != null) {
							return obj;
						}
					}
				}

				return null;
			}

			return rb.getObject();
		}
	}

	public ClassLoader getClassLoader() {
		// Resolution order: the application naming context's loader, else the default
		// application's loader on an application server, else this class's own loader; the result
		// is kept for later calls.
		if (classLoader == null) {
			if (getApplicationContextOrNull() != null) {
				classLoader = getApplicationContextOrNull().getApplication()
						.getApplicationClassLoader();
			} else if (rmiServer.getApplicationServer() != null) {
				classLoader = getApplicationClassLoader();
			}
			if (classLoader == null)
				classLoader = getClass().getClassLoader();

		}

		return classLoader;
	}

	private final ClassLoader getApplicationClassLoader() {
		ApplicationContainer app = rmiServer.getApplicationServer()
				.getDefaultApplication();

		if (app != null)
			return app.getApplicationClassLoader();

		return null;
	}

	public void setClassLoader(ClassLoader cl) {
		if (classLoader != null) {
			/*
			 * We need to reserialize all values.
			 */
			synchronized (bindings) {
				// Each Serializable value is copied through a serialize and deserialize round trip
				// with the new loader, keeping its flags; a failure is logged to the application
				// if known and leaves that entry unchanged. With no loader set before, values are
				// not touched.
				for (Iterator i = bindings.entrySet().iterator(); i.hasNext();) {
					Map.Entry entry = (Map.Entry) i.next();

					RmiBinding rb = (RmiBinding) entry.getValue();

					Object obj;
					try {
						obj = rb.getObject();
						if (obj != null && (obj instanceof Serializable)) {
							byte[] data = IOUtils.serializeObject(obj);

							obj = ValueUtils.deserialize(data, cl);
							entry.setValue(new RmiBinding(obj, rb.getFlags()));
						}
					} catch (Exception e) {
						if (getApplicationContextOrNull() != null
								&& getApplicationContextOrNull()
										.getApplication() != null) {
							getApplicationContextOrNull()
									.getApplication()
									.log(
											"Error deserializing application context",
											e);
						}
					}
				}
			}
		}
		classLoader = cl;
	}

	/**
	 * Record layout: UTF key, int flags, int length, then that many bytes; a short stream ends in
	 * EOFException from readFully.
	 */
	public void readBinding(DataInputStream dis) throws IOException {
		String key = dis.readUTF();
		int flags = dis.readInt();

		byte[] data = new byte[dis.readInt()];
		dis.readFully(data);

		if (RMIServer.debug)
			System.out.println("Putting binding: " + key + " (" + flags + ')');

		// stored serialized; decoded on first fetchBinding
		cacheBinding(key, data, flags);
	}

	/**
	 * Each record starts with a marker byte: 1 or 2 means a binding follows; any other value,
	 * including 3 written by writeBindings and -1 at end of stream, ends the loop.
	 */
	public void readBindings(DataInputStream dis) throws IOException {
		loop: for (;;) {
			switch (dis.read()) {
			case 1:
			case 2:
				readBinding(dis);
				break;

			default:
				break loop;
			}
		}
	}

	public void writeBindings(DataOutputStream dos) throws IOException {
		Map bMap = null;

		synchronized (bindings) {
			// The map is copied under the lock so the writes to the stream happen without holding
			// it.
			bMap = new HashMap(bindings);
		}

		Iterator i = bMap.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry entry = (Map.Entry) i.next();

			Object key = entry.getKey();
			RmiBinding rb = (RmiBinding) entry.getValue();
			try {

				Object obj = rb.getObject();
				// Only bindings with flag bit 1 are sent; the default flags 3 include it.
				if ((rb.getFlags() & 1) == 0)
					continue;

				rmiServer.writeBinding(dos, (String) key, obj, rb.getFlags());
			} catch (NamingException npx) {
				// An entry whose object cannot be resolved is logged and skipped so the rest are
				// still written.
				if (getApplicationContextOrNull() != null
						&& getApplicationContextOrNull().getApplication() != null) {
					getApplicationContextOrNull()
							.getApplication()
							.log(
									"Error sending naming context to cluster",
									npx);
				}
			}
		}
		// end marker
		dos.write(3);
	}

	public void removeBindingsFor(RmiConnection connection) {
		// Removes cached remote stubs whose reference uses the given connection, through the
		// iterator to avoid concurrent modification; entries whose object cannot be resolved stay.
		synchronized (bindings) {
			for (Iterator i = bindings.entrySet().iterator(); i.hasNext();) {
				Map.Entry entry = (Map.Entry) i.next();
				Object value;
				try {
					value = ((RmiBinding) entry.getValue()).getObject();
				} catch (NamingException e) {
					continue;
				}
				if (value instanceof DorbevelRemote) {
					if (((DorbevelRemote) value).getRemoteObjectRef().connection == connection)
						i.remove();
				}
			}
		}
	}

	public String toString() {
		return "[RMI context "
				+ (getApplicationName() == null ? "<global>"
						: getApplicationName()) + ']';
	}

	public NamespaceAccess getRmiConfig() {
		// Null when no application naming context can be found.
		if (getApplicationContextOrNull() == null)
			return null;
		
		return this.getApplicationContextOrNull().getCachedContext();
	}

	public void setApplicationContext(FlatNamingContext app) {
		this.applicationContext = app;
		// Also replaces the application name with that of the context's application.
		this.setApplicationName(app.getApplication().getName2());
	}

	public String getApplicationName() {
		return applicationName;
	}

	public FlatNamingContext getApplicationContextOrNull() {
		// On an application server the context is resolved lazily: a null name uses the default
		// application, otherwise the named one; an InstantiationException leaves the field null so
		// the next call tries again.
		if (applicationContext == null
				&& rmiServer.getApplicationServer() != null) {
			try {
				ApplicationContainer app = getApplicationName() == null ? rmiServer
						.getApplicationServer().getDefaultApplication()
						: rmiServer.getApplicationServer()
								.getApplication(getApplicationName(),
										null);
				if (app != null)
					applicationContext = app.getNamingContext();
			} catch (InstantiationException x) {
				// ignore
			}
		}

		return applicationContext;
	}

	public void unregister() {
		// Removes this context from the server's registry; rmiServer stays set.
		rmiServer.removeContext(this);
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	/**
	 * With isGetClass false the element type of an array class name is returned, e.g.
	 * "[Ljava.rmi.Remote;" gives java.rmi.Remote; a missing class becomes NoClassDefFoundError.
	 */
	static Class classForName(String string, boolean isGetClass) {
		try {
			Class theClass = Class.forName(string);
			return isGetClass ? theClass : theClass.getComponentType();
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	private final void initBindings() {
		bindings = new HashMap();
	}

	/**
	 * A null server creates a new RMIServer for this context. A "classLoader" entry in env is used
	 * only when the server has no application server; env is kept by reference, not copied.
	 */
	public RMIContext(RMIServer server, String app, Map env,
			boolean dedicated) {
		initBindings();
		this.dedicated = dedicated;
		if (server == null) {
			rmiServer = server = new RMIServer(null);
		} else
			rmiServer = server;

		this.applicationName = app;
		environment = env;

		if (server.applicationServer == null) {
			ClassLoader cl = null;
			cl = (ClassLoader) (env == null ? null : env.get("classLoader"));
			if (cl != null) {
				classLoader = cl;
			}
		}
	}

}
