/*
 * Implements a JNDI Context that caches bindings locally and passes bind, rebind, unbind, list and
 * lookup misses to an RMIServer. A lookup first tries the local cache through resolveBinding,
 * which can turn a stored byte array into a deserialized object or a remote lookup. It then tries
 * the server's default context, then the owner, then the server itself, and caches whatever comes
 * back. Subcontexts are not separate objects: the string marker "<context>" is stored under a name
 * and handed out as a PrefixedContext2 view. Every access to the shared bindings map synchronizes
 * on the map, and a dedicated context whose close() cleared the server fails the calls that check
 * it with "Context is closed".
 */
package com.dorbevel.server.rmi;

import com.dorbevel.AuthPrincipal;
import com.dorbevel.RMIConnection;
import com.dorbevel.NamingContextAdapter;
import com.dorbevel.ClusterContextPublisher;
import com.dorbevel.ByteRegionComparer;
import com.dorbevel.BindingEnumeration;
import com.dorbevel.SecurityChecker;
import com.dorbevel.FlatNameParser;
import com.dorbevel.PrefixedContext2;
import com.dorbevel.RmiBinding;
import com.dorbevel.ReferenceWrapper;
import com.dorbevel.net.AddressContainer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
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

public class RMIContext implements Context
{
  /**
   * Read only by getBinding, which resolves java:comp/resource names through this adapter's
   * environment binder.
   */
  private NamingContextAdapter parentContainer;
  private String contextName;
  protected RMIServer server;
  protected Map       environment;
  /**
   * Maps each full slash-separated name to an RmiBinding; every reader and writer locks this map,
   * and nested calls from the same thread re-enter the lock.
   */
  protected Map       bindings   = new HashMap();

  protected ClassLoader classLoader;

  /**
   * When true, close() stops the server and detaches from it; for a shared context close() does
   * nothing beyond debug output.
   */
  protected boolean dedicated;

  /**
   * Stores the server, name and environment as given, with no copying; the class loader is taken
   * from the environment only in the case tested below.
   */
  RMIContext(RMIServer server, String contextName, Map environment, boolean dedicated)
  {
    this.dedicated = dedicated;

    // A missing server is replaced by a fresh RMIServer(null), so server stays non-null until
    // close() clears it.
    if (server == null)
    {
      this.server = new RMIServer(null);
    } else
    {
      this.server = server;
    }

    this.contextName = contextName;

    this.environment = environment;

    // The test uses the parameter, not the field, so a context built without a server always
    // consults the environment's "classLoader" entry.
    if (server == null || server.container == null)
    {
      ClassLoader cl = (ClassLoader) (environment == null ? null :
                                      environment.get("classLoader"));

      if (cl != null)
      {
        this.classLoader = cl;
      }
    }
  }

  /**
   * Resolution order: local cache, then the server's default context for named contexts, then the
   * server; a non-null server answer is cached so the next call stops at the first step.
   */
  public Object lookup(String name) throws NamingException
  {
    if (server == null)
    {
      throw new NamingException("Context is closed");
    }

    if (RMIServer.debug)
    {
      System.out.println("RMI-Context " + getName() + ": lookup: " + name);
    }

    try
    {
      Object result = resolveBinding(name);

      // Identity catches the marker literal stored locally; the equals test below also catches an
      // equal string that arrived by deserialization or from the server.
      if (result == "<context>")
      {
        return new PrefixedContext2(this, name);
      } else if (result == null && getName() != null)
      {
        result = server.defaultContext.resolveBinding(name);
      }

      if (result != null)
      {
        if ("<context>".equals(result))
        {
          return new PrefixedContext2(this, name);
        } else
        {
          return result;
        }
      } else
      {
        // no binding yet: take over a local binding of the owner, if any,
        // then ask the server

        if (result == null)
        {
          try
          {
            if (getOwner() != null)
            {
              result = getOwner().lookupLocal(name, false);
            }
          } catch (NamingException exc)
          {
          }

          // Only Remote or Serializable values are taken over from the owner; they are cached here
          // and removed from the owner so the binding is held in one place.
          if (result != null)
          {
            if (result instanceof Remote || result instanceof Serializable)
            {
              storeBinding(name, result, 3);
              getOwner().removeLocal(name);
            } else
            {
              result = null;
            }
          }
        }

        // The server is consulted last; a non-null answer is cached under flags 3.
        result = server.lookup(this, name);

        if (result != null)
        {
          if ("<context>".equals(result))
          {
            // Swaps an equal string for the literal so the identity test below, and later identity
            // tests on the cached value, recognise it as the marker.
            result = "<context>";
          }

          storeBinding(name, result, 3);

          if ("<context>" == result)
          {
            return new PrefixedContext2(this, name);
          } else
          {
            return result;
          }
        }

        // Example: lookup("x") on the global context fails with "x not found in <global>".
        throw new NameNotFoundException(name + " not found in " + (contextName == null ? "<global>" : contextName));
      }
    } catch (RemoteException exc)
    {
      // RemoteException from resolveBinding or the server is rethrown as NamingException with the
      // original kept as root cause.
      NamingException r = new NamingException(exc.getMessage());
      r.setRootCause(exc);
      throw r;
    }
  }

  public Object lookup(Name name) throws NamingException
  {
    // An empty Name denotes this context itself.
    if (name.size() == 0)
    {
      return this;
    }
    return lookup(name.toString());
  }

  public void bind(String name, Object obj) throws NamingException
  {
    bindInternal(name, obj, 3);
  }

  /**
   * Refuses a name that already resolves locally, including the java:comp/ fallbacks of
   * getBinding, then binds on the server and caches only after it succeeds, so a server failure
   * leaves the local map unchanged.
   */
  public void bindInternal(String name, Object obj, int flags)
      throws NamingException
  {

    if (server == null)
    {
      throw new NamingException("Context is closed");
    }

    if (getBinding(name) != null)
    {
      throw new NameAlreadyBoundException("Use rebind to override");
    }

    try
    {
      server.bind(this, name, obj, flags);
    } catch (AlreadyBoundException exc)
    {
      throw new NameAlreadyBoundException("Use rebind to override");
    } catch (RemoteException exc)
    {
      throw new NamingException(exc.getMessage());
    }

    storeBinding(name, obj, flags);
  }

  public void bind(Name name, Object obj) throws NamingException
  {
    bind(name.toString(), obj);
  }

  public void rebind(String name, Object obj) throws NamingException
  {
    rebindInternal(name, obj, 3);
  }

  /**
   * Unlike bindInternal there is no existence check; the server is updated first, so a
   * RemoteException leaves the cached value as it was.
   */
  public void rebindInternal(String name, Object obj, int flags)
      throws NamingException
  {
    if (name == null)
    {
      throw new NullPointerException("name was null");
    }
    if (server == null)
    {
      throw new NamingException("Context is closed");
    }

    try
    {
      server.rebind2(this, name, obj, flags);
    } catch (RemoteException exc)
    {
      throw new NamingException("RemoteException: " + exc.getMessage());
    }

    storeBinding(name, obj, flags);
  }

  public void rebind(Name name, Object obj) throws NamingException
  {
    rebind(name.toString(), obj);
  }

  /**
   * Removes the name on the server before dropping it locally; an IOException, RemoteException
   * included, stops before the local map changes.
   */
  public void unbind(String name) throws NamingException
  {
    if (server == null)
    {
      throw new NamingException("Context is closed");
    }
    try
    {
      server.unbind(this, name);
    } catch (IOException exc)
    {
      throw new NamingException("IO Error: " + exc.getMessage());
    }

    removeBinding(name);
  }

  public void removeBinding(String name)
  {
    synchronized (bindings)
    {
      bindings.remove(name);
    }
  }

  public void unbind(Name name) throws NamingException
  {
    unbind(name.toString());
  }

  /**
   * Runs as three separate calls (check newName, unbind oldName, bind newName), each of which can
   * throw on its own.
   */
  public void rename(String oldName, String newName) throws NamingException
  {
    if (server == null)
    {
      throw new NamingException("Context is closed");
    }
    try
    {
      // NameNotFoundException means newName is free; any value found, through any fallback, aborts
      // the rename.
      lookup(newName);
      throw new NameAlreadyBoundException(newName + " is already bound");
    } catch (NameNotFoundException exc)
    {
    }

    Object stored = lookup(oldName);
    if (stored == null)
    {
      throw new NameNotFoundException(oldName + " not bound");
    }

    unbind(oldName);
    bindInternal(newName, stored, 3);
  }

  public void rename(Name oldName, Name newName) throws NamingException
  {
    rename(oldName.toString(), newName.toString());
  }

  public NamingEnumeration list(String name) throws NamingException
  {
    return listInternal(name, false, null);
  }

  /**
   * Returns a BindingEnumeration over the children of name; with values, each entry holds
   * {className, object}, otherwise only a class name.
   */
  public NamingEnumeration listInternal(String name, boolean values,
                                        AddressContainer address)
      throws NamingException
  {
    if (server == null)
    {
      throw new NamingException("Context is closed");
    }
    try
    {
      Map result;
      // A server without a container lists remotely; with one, local bindings are listed with no
      // principal, so no role filtering applies.
      if (server.container == null)
      {
        result = (Map) server.lookupRemote(this, name, values);
      } else
      {
        result = listEntries(name, values, null, address);
      }

      Iterator it = result.entrySet().iterator();
      if (values)
      {
        Map.Entry entry;
        while (it.hasNext())
        {
          entry = (Map.Entry) it.next();

          final Object[] rend = (Object[]) entry.getValue();

          // Example: listing "a" where child "b" holds the marker yields a PrefixedContext2 for
          // "a/b", and its class name replaces the marker's.
          if ("<context>".equals(rend[1]))
          {
            String subName =
                (name.equals("") ? "" : (name + "/")) + (String)
                entry.getKey();

            rend[1] = new PrefixedContext2(this, subName);
            rend[0] = rend[1].getClass().getName();
          }
        }
      } else
      {
        Map.Entry entry;
        while (it.hasNext())
        {
          entry = (Map.Entry) it.next();

          final Object rend = entry.getValue();

          // In name-only listings a subcontext is reported as the JNDI Context interface.
          if ("<context>".equals(rend))
          {
            entry.setValue("javax.naming.Context");
          }
        }
      }

      return new BindingEnumeration(result, values);
    } catch (IOException exc)
    {
      throw new NamingException("IO Error: " + exc.getMessage());
    } catch (ClassNotFoundException exc)
    {
      throw new NamingException("Class not found: " + exc.getMessage());
    }
  }

  /**
   * Collects the direct children of name, keyed by the part after "name/"; entries whose
   * RmiBinding fails to resolve are skipped without error.
   */
  public Map listEntries(String name, boolean values,
                         AuthPrincipal authPrincipal, AddressContainer address)
  {
    Map result = new HashMap();

    final boolean rootFlag = name.equals("");

    String key;

    synchronized (bindings)
    {
      Iterator iterator = bindings.entrySet().iterator();
      Map.Entry entry;

      while (iterator.hasNext())
      {
        entry = (Map.Entry) iterator.next();

        key = (String) entry.getKey();
        // Only keys whose last slash sits right after the prefix are children: for name "a", key
        // "a/b" passes (slash at 1), "a/b/c" is skipped (slash at 3).
        if (!rootFlag && key.lastIndexOf('/') != name.length())
        {
          continue;
        }
        // At the root, keys without a slash or with a single leading slash pass: "x" and "/x" are
        // kept, "a/b" is skipped.
        if (rootFlag && key.indexOf('/') >= 0 && key.lastIndexOf('/') != 0)
        {
          continue;
        }
        if (key.startsWith(name))
        {
          try
          {
            Object val = ((RmiBinding) entry.getValue()).resolve();

            // For name "a", key "a/b" becomes "b"; root keys are used unchanged.
            final String stripped = rootFlag ? key : key.substring(name.length() + 1);

            if (authPrincipal != null)
            {
              // skip entries that the principal is not allowed to see
              if (!getAccessChecker().isInPrimaryRole(stripped, authPrincipal, address))
              {
                continue;
              }
            }

            if (values)
            {
              Object[] tmp = new Object[2];
              tmp[0] = val.getClass().getName();
              tmp[1] = val;
              result.put(stripped, tmp);
            } else
            {
              String className = null;
              // for remote objects, report the bound remote interface
              // instead of the implementation class
              if (val instanceof Remote)
              {
                Class valClass = val.getClass();

                Class[] interfaces = valClass.getInterfaces();
                for (int i = 0; i < interfaces.length; i++)
                {
                  try
                  {
                    // Takes a directly declared interface extending Remote that is not
                    // ClusterOnly, EmptyRemote or SessionContainer; the loop does not break, so
                    // the last match in getInterfaces() order wins. The four Class objects are
                    // loaded once and kept in the static fields.
                    if ((remoteInterfaceClass == null ? (remoteInterfaceClass =
                                                         Class.forName("java.rmi.Remote")) :
                        remoteInterfaceClass).

                        isAssignableFrom(interfaces[i]) &&
                        !(clusterOnlyClass == null ? (clusterOnlyClass =
                        Class.forName("com.dorbevel.server.rmi.ClusterOnly")) :
                        clusterOnlyClass).


                        isAssignableFrom(interfaces[i]) &&
                        (emptyRemoteClass == null ? (emptyRemoteClass =
                        Class.forName("com.dorbevel.server.rmi.EmptyRemote")) : emptyRemoteClass)

                        != interfaces[i] &&
                        interfaces[i] != (sessionContainerClass == null ? (sessionContainerClass =
                        Class.forName("com.dorbevel.server.ejb.SessionContainer")) : sessionContainerClass))

                    {
                      className = interfaces[i].getName();
                    }
                  } catch (ClassNotFoundException exc)
                  {
                    // A missing framework class becomes an Error, which the NamingException
                    // handler below does not catch.
                    throw new NoClassDefFoundError(exc.getMessage());
                  }
                }
              }
              if (className == null)
              {
                className = val.getClass().getName();
              }

              // subcontext marker is reported as is
              if (val == "<context>")
              {
                // The marker keeps its own text here; listInternal later maps it to a Context type
                // or a PrefixedContext2.
                className = "<context>";
              }

              result.put(stripped, className);
            }
          }

          catch (NamingException exc)
          {
          }
        }
      }
    }

    return result;
  }

  public NamingEnumeration list(Name name) throws NamingException
  {
    return list(name.toString());
  }

  public NamingEnumeration listBindings(String name) throws NamingException
  {
    return listInternal(name, true, null);
  }

  public NamingEnumeration listBindings(Name name) throws NamingException
  {
    return listBindings(name.toString());
  }

  public void destroySubcontext(String name) throws NamingException
  {
    throw new OperationNotSupportedException(
        "RMIContext does not support subcontexts");
  }

  public void destroySubcontext(Name name) throws NamingException
  {
    destroySubcontext(name.toString());
  }

  /**
   * Binds the marker through bind, so the server records it too, and returns the PrefixedContext2
   * that lookup builds for it; an already bound name fails with NameAlreadyBoundException.
   */
  public Context createSubcontext(String name) throws NamingException
  {
    synchronized (bindings)
    {
      bind(name, "<context>");
      return (Context) lookup(name);
    }
  }

  public Context createSubcontext(Name name) throws NamingException
  {
    return createSubcontext(name.toString());
  }

  public Object lookupLink(String name) throws NamingException
  {
    return lookup(name);
  }

  public Object lookupLink(Name name) throws NamingException
  {
    return lookupLink(name.toString());
  }

  /**
   * The same flat parser is returned whatever name is passed.
   */
  public NameParser getNameParser(String name) throws NamingException
  {
    return FlatNameParser.getInstance();
  }

  public NameParser getNameParser(Name name) throws NamingException
  {
    return getNameParser(name.toString());
  }

  public String composeName(String str1, String str2) throws NamingException
  {
    return composeName(new CompositeName(str1),
                       new CompositeName(str2)).toString();
  }

  /**
   * Appends name1 after a copy of name2, so name2 is the prefix: composeName("b", "a") gives
   * "a/b".
   */
  public Name composeName(Name name1, Name name2) throws NamingException
  {
    Name result = (Name) name2.clone();
    result.addAll(name1);
    return result;
  }

  public Object addToEnvironment(String name, Object value)
      throws NamingException
  {
    // The map is created lazily so that there is an object to lock.
    if (environment == null)
    {
      environment = new HashMap(5, 0.75f);
    }

    synchronized (environment)
    {
      return environment.put(name, value);
    }
  }

  public Object removeFromEnvironment(String name) throws NamingException
  {
    if (environment == null)
    {
      return null;
    }

    synchronized (environment)
    {
      return environment.remove(name);
    }
  }

  /**
   * Returns a copy, so changes by the caller do not reach this context; Hashtable rejects null
   * keys and values, so such entries make this throw NullPointerException.
   */
  public Hashtable getEnvironment() throws NamingException
  {
    if (environment == null)
    {
      return new Hashtable();
    } else
    {
      return new Hashtable(environment);
    }
  }

  public String getNameInNamespace() throws NamingException
  {
    return "";
  }

  /**
   * Only a dedicated context with a live server stops it; clearing server and environment
   * afterwards makes later checked operations fail as closed.
   */
  public void close() throws NamingException
  {
    if (RMIServer.debug)
    {
      System.out.println("RMIContext.close(), dedicated: " + this.dedicated +
                         ", " + "server: " + server);
    }

    if (dedicated && server != null)
    {
      if (RMIServer.debug)
      {
        System.out.println("RMIContext.close(): Destroying server");
      }

      server.stop("Context closed");

      environment = null;
      server = null;
    }
  }

  /**
   * Looks up the cached binding, or the owner's prefixed context when none is cached, and decodes
   * byte arrays that begin with one of the two ClusterContextPublisher headers; other values are
   * returned as stored, and null means no binding.
   */
  public Object resolveBinding(String name)
      throws RemoteException, NamingException
  {
    synchronized (bindings)
    {
      Object result = getBinding(name);

      if (RMIServer.debug)
      {
        System.out.println("Binding for " + name + ": " + result);
      }

      // With no local entry, the context named by the owner's prefix is asked, and its answer,
      // even null, is returned directly.
      if (result == null)
      {
        // try to resolve from the owner's prefixed context
        NamingContextAdapter o = getOwner();
        if (o != null)
        {
          String p = o.getPrefix();
          if (p != null)
          {
            RMIContext ctx = server.getContext(p, null, null, false, false);
            if (ctx != null)
            {
              return ctx.resolveBinding(name);
            }
          }
        }
      }

      if (result != null)
      {
        // byte arrays with a known header hold a serialized object
        // or the address of a remote binding
        if (result instanceof byte[])
        {
          byte[] tmp1 = (byte[]) result;

          // The array must be longer than the header. The binding is removed before decoding, so a
          // failed decode does not leave the raw bytes cached.
          if (tmp1.length > ClusterContextPublisher.MAGIC_HEADER.length &&
              ByteRegionComparer.regionMatches(tmp1, 0,
               ClusterContextPublisher.MAGIC_HEADER.length,
               ClusterContextPublisher.MAGIC_HEADER, 0,
               ClusterContextPublisher.MAGIC_HEADER.length))
          {
            removeBinding(name);
            try
            {
              // Decoding uses getClassLoader2 so application classes resolve; on success the
              // object replaces the bytes under flags 3.
              result = ClusterContextPublisher.deserialize(tmp1,
                  getClassLoader2());

              storeBinding(name, result, 3);
            } catch (IOException exc)
            {
              OrionRemoteException e = new OrionRemoteException("IO Error: " + exc.getMessage(), exc);

              if (RMIServer.debug)
              {
                e.printStackTrace();
              }

              throw e;
            } catch (ClassNotFoundException exc)
            {
              OrionRemoteException code = new OrionRemoteException("ClassNotFoundException: " + exc.getMessage(), exc);

              if (RMIServer.debug)
              {
                code.printStackTrace();
              }

              throw code;
            } catch (Throwable exc)
            {
              if (RMIServer.debug)
              {
                exc.printStackTrace();
              }

              if (this.getOwner() != null)
              {
                this.getOwner().getEnvironmentBinder().log("Error deserializing RMI object", exc);
              }
              else
              {
                server.container.log("Error deserializing RMI object", exc);
              }

              throw new OrionRemoteException("Error serializing RMI Object", exc);
            }
          } else if (tmp1.length > ClusterContextPublisher.MAGIC_HEADER.length &&
              ByteRegionComparer.regionMatches(tmp1, 0,
               ClusterContextPublisher.MAGIC_HEADER.length,
               ClusterContextPublisher.MAGIC_HEADER_ALT, 0,
               ClusterContextPublisher.MAGIC_HEADER.length))
          {
            removeBinding(name);

            byte[] address = null;
            int port = 0;

            try
            {
              // After the header come 4 address bytes and a big-endian int port, as read by
              // DataInputStream.
              DataInputStream dis = new DataInputStream(
                  new ByteArrayInputStream(tmp1,
              ClusterContextPublisher.MAGIC_HEADER.length, tmp1.length));

              address = new byte[4];

              dis.read(address);

              try
              {
                InetAddress inetAddress = InetAddress.getByName(("" +
                    ((char) address[0] & 255)) + "."
                    + ((char) address[1] & 255) + "."
                    + ((char) address[2] & 255) + "."
                    + ((char) address[3] & 255));
                int onPort = dis.readInt();

                if (inetAddress.equals(server.localAddress) &&
                    onPort == server.localPort && server.container != null)
                {
                  if (inetAddress.equals(InetAddress.getByName("0.0.0.0")))
                  {
                    throw new OrionRemoteException("Received remote " + "binding with localhost as target, problem " + "cause is most likely a) a local loopback " + "in rmi.xml or b) forgot to add an explicit IP " + "as host in rmi.xml; an example of how " + "it should look: <rmi-server host=\"my.explicit.ip" + ".com\">.");
                  }
                  // local binding
                  result = null;
                } else
                {
                  // remote binding
                  RMIConnection rmiConnection = server.getOrCreateConnection(
                      inetAddress , onPort, server.settings.getUser(),
                      server.settings.getPassword(), server.defaultContext,
                      true, null, false);

                  result = rmiConnection.lookup(this, name);
                  storeBinding(name, result, 3);
                }
              } catch (UnknownHostException exc)
              {
                // Resolution failures become java.rmi.UnknownHostException, a RemoteException,
                // which fits this method's throws clause.
                throw new java.rmi.UnknownHostException("Unknown host: " + exc.getMessage(), exc);
              }
            } catch (IOException exc)
            {
              throw new OrionRemoteException("IO Error: " + exc.getMessage(), exc);
            }
          }
        }

        if (result != null)
        {
          return result;
        }
      }
    }

    return null;
  }

  /**
   * Wraps the object in an RmiBinding under the full name, first marking the parent path as a
   * subcontext if nothing resolves there.
   */
  public void storeBinding(String name, Object object, int flags)
  {
    if (name.indexOf('/') >= 0)
    {
      String root = name.substring(0, name.lastIndexOf('/'));
      try
      {
        // make sure the parent path is bound as a subcontext
        if (getBinding(root) == null)
        {
          // Example: storing "a/b/c" first marks "a/b", which in turn marks "a", unless those
          // names already resolve.
          storeBinding(root, "<context>", flags);
        }
      }

      catch (NamingException exc)
      {
      }
    }

    synchronized (bindings)
    {
      // When bit 4 of flags is set, a byte array does not overwrite an existing binding that is
      // not itself bytes; with flags 3 the new value always replaces the old.
      if ((flags & 4) != 0)
      {
        // a byte binding does not replace an existing non-byte binding
        RmiBinding previous = (RmiBinding) bindings.get(name);
        if (previous != null && !previous.isBytes() &&
            object instanceof byte[])
        {
          return;
        }
      }
      bindings.put(name, new RmiBinding(object, flags));
    }
  }

  /**
   * Returns the resolved cached value; for missing java:comp/ names it falls back to a wrapper of
   * the server container or a resource from the parent container, otherwise null.
   */
  protected Object getBinding(String name) throws NamingException
  {
    synchronized (bindings)
    {
      RmiBinding b = (RmiBinding) bindings.get(name);
      if (b == null)
      {
        if (name.startsWith("java:comp/"))
        {
          if (name.equals("java:comp/ServerAdministrator") &&
              this.server != null && this.server.container != null)
          {
            return new ReferenceWrapper(this.server.container);
          }
          else if (name.startsWith("java:comp/resource") && parentContainer != null)
          {
            Object o = NamingContextAdapter.lookupResource(parentContainer.getEnvironmentBinder(), name);
            if (o != null)
            {
              return o;
            }
          }
        }

        return null;
      }
      return b.resolve();
    }
  }

  /**
   * Picks a class loader once and caches it: the owner's binder first, then defaultClassLoader()
   * when the server has a container, and the loader of this class when neither gives one.
   */
  public ClassLoader getClassLoader2()
  {
    if (classLoader == null)
    {
      if (getOwner() != null)
      {
        classLoader = getOwner().getEnvironmentBinder().getClassLoader();
      } else if (server.getContainer() != null)
      {
        classLoader = defaultClassLoader();
      }
      if (classLoader == null)
      {
        classLoader = getClass().getClassLoader();
      }
    }

    return classLoader;
  }

  private ClassLoader defaultClassLoader()
  {
    return null;
  }

  public void setClassLoader(ClassLoader cl)
  {
    this.classLoader = cl;
  }

  /**
   * Drops every binding whose value is a DorbevelRemote held through the given connection, using
   * the iterator's remove so the loop can continue; values that fail to resolve are kept.
   */
  public void removeBindingsOf(RMIConnection source)
  {
    synchronized (bindings)
    {
      Iterator it = bindings.entrySet().iterator();
      while (it.hasNext())
      {
        Map.Entry e = (Map.Entry) it.next();
        Object value;
        try
        {
          value = ((RmiBinding) e.getValue()).resolve();
        } catch (NamingException exc)
        {
          continue;
        }
        if (value instanceof DorbevelRemote)
        {
          DorbevelRemote rb = (DorbevelRemote) value;
          if (rb.getReference().connection == source)
          {
            it.remove();
          }
        }
      }
    }
  }

  public String toString()
  {
    return "[RMI context " + (getName() == null ? "<global>" : getName()) + "]";
  }

  /**
   * Caches for the Class objects listEntries filters on, filled on first use.
   */
  static Class remoteInterfaceClass;
  static Class clusterOnlyClass;
  static Class emptyRemoteClass;
  static Class sessionContainerClass;

  /**
   * Null when there is no owner; listEntries calls this only when a principal is supplied.
   */
  public SecurityChecker getAccessChecker()
  {
    if (getOwner() == null)
    {
      return null;
    }
    return getOwner().getRegistry();
  }

  public String getName()
  {
    return contextName;
  }

  public NamingContextAdapter getOwner()
  {
    return null;
  }

}
