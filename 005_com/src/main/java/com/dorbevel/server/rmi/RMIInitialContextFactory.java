/*
 * Builds an RMIContext from a JNDI environment by connecting an RMIServer to each provider in
 * java.naming.provider.url. The dedicated.connection entry chooses between a private RMIServer and
 * the shared instance. Each comma-separated provider token is parsed for prefixes, host, port and
 * context path. A connection is opened to that host, or to each server a lookup host reports, and
 * registered with the context from the same server. That context then gets a class loader when its
 * server has no container, and a HashMap copy of the environment.
 */
package com.dorbevel.server.rmi;

import com.dorbevel.RMIConnection;
import com.dorbevel.HostLookupAction;
import com.dorbevel.server.cluster.ServerIdentification;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.AccessControlException;
import java.security.AccessController;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

public class RMIInitialContextFactory implements InitialContextFactory
{
  public static final Map contextCache = new HashMap();

  public RMIInitialContextFactory()
  {
  }

  public Context getInitialContext(Hashtable environment)
      throws NamingException
  {
    boolean dedicated = false;

    // Accepts either the string "true" or Boolean.TRUE; any other value keeps the shared server.
    Object directDedicated = environment.get("dedicated.connection");

    if (directDedicated != null)
    {
      dedicated = "true".equals(directDedicated) ||
                  Boolean.TRUE.equals(directDedicated);
    }

    RMIServer sv = dedicated ? new RMIServer(null) : RMIServer.getInstance();

    String url = environment == null ? null :
                 (String) environment.get("java.naming.provider.url");
    if (url == null)
    {
      throw new NamingException("Environment is missing a " + "java.naming.provider.url attribute - nowhere to connect");
    }

    StringTokenizer providers = null;

    boolean serverLookup = false;
    boolean ssl = false;
    String remoteContextName = null;

    if (url != null)
    {
      providers = new StringTokenizer(url, ",");

      // Per-token flags are reset here, but remoteContextName is not, so the final getContext call
      // uses the last path seen.
      while (providers.hasMoreTokens())
      {
        serverLookup = false;
        ssl = false;
        String providerURL = providers.nextToken();

        String tunnelPath = (String)
            environment.get("http.tunnel.path");

        int portOffset = 0;

        // "lookup:" asks the host for a server list. "http:" or "https:" is stripped and enables
        // tunnelling with "/servlet/rmi" as default path. "ormis:" turns on SSL but stays in the
        // URL.
        if (providerURL.startsWith("lookup:"))
        {
          providerURL = providerURL.substring("lookup:".length());
          serverLookup = true;
        }

        if (providerURL.startsWith("http:"))
        {
          providerURL = providerURL.substring("http:".length());
          if (tunnelPath == null)
          {
            tunnelPath = "/servlet/rmi";
          }
        } else if (providerURL.startsWith("https:"))
        {
          providerURL = providerURL.substring("https:".length());
          if (tunnelPath == null)
          {
            tunnelPath = "/servlet/rmi";
          }
          ssl = true;
        } else if (providerURL.startsWith("ormis:"))
        {
          ssl = true;
        }

        if ((portOffset = providerURL.indexOf("://")) < 0)
        {
          throw new NamingException("Invalid provider URL");
        }
        String hostURL = providerURL.substring(portOffset + 3);

        if ((portOffset = hostURL.indexOf("/")) > 0)
        {
          remoteContextName = hostURL.substring(portOffset + 1);
          hostURL = hostURL.substring(0, portOffset);
        }

        int portOffset2 = hostURL.indexOf(":");
        // default port depends on tunneling and SSL
        int port = tunnelPath == null ? 23791 : ssl ? 443 : 80;

        if (portOffset2 > 0)
        {
          try
          {
            // A non-numeric port is ignored and the default stays.
            port = Integer.parseInt(hostURL.substring(portOffset2 + 1));
          } catch (NumberFormatException exc)
          {
          }
          hostURL = hostURL.substring(0, portOffset2);
        }

        try
        {
          InetAddress host = null;

          try
          {
            host = InetAddress.getByName(hostURL);
          } catch (AccessControlException acce)
          {
            // the security manager disallows resolution here; resolve in a
            // privileged block instead
            host = (InetAddress) AccessController.doPrivileged(new HostLookupAction(hostURL));
          }

          // Credentials come from the environment, and from system properties when the environment
          // lacks them.
          String userName = (String) environment.get("java.naming.security.principal");

          String password = (String) environment.get("java.naming.security.credentials");

          if (userName == null)
          {
            userName = System.getProperty("java.naming.security.principal");
          }

          if (password == null)
          {
            password = System.getProperty("java.naming.security.credentials");
          }

          // In lookup mode a connection is made to every server the lookup host reports; all of
          // them share the context from getContext.
          if (serverLookup)
          {
            try
            {
              ServerIdentification[] servers = RMIConnection.fetchServerIdentifications(hostURL, port, remoteContextName);

              for (int i = 0; i < servers.length; i++)
              {
                sv.getOrCreateConnection(InetAddress.getByName(servers[i].getAddress()), servers[i].getPort(), userName,
                                         password, sv.getContext(remoteContextName, environment,
                    null, false, dedicated), false, tunnelPath, ssl);
              }
            } catch (IOException exc)
            {
              // An IOException is tolerated while more providers remain; on the last one it
              // becomes a NamingException.
              if (!providers.hasMoreElements())
              {
                throw new NamingException("Unable to connect to lookup server: " + exc);
              }
            }
          } else
          {
            sv.getOrCreateConnection(host, port, userName, password, sv.getContext(remoteContextName, environment, null,
                false, dedicated), false, tunnelPath, ssl);
          }
        } catch (UnknownHostException exc)
        {
          // An unknown host fails the whole call at once; later providers are not tried.
          throw new NamingException("Unknown host: " + hostURL);
        }
      }
    }

    RMIContext ctx = sv.getContext(remoteContextName, environment, null,
                                   false, dedicated);

    // A server without a container is on the client side; the loader is chosen only if none is set
    // yet.
    if (ctx.server.container == null)
    {
      if (ctx.classLoader == null)
      {
        if (environment != null)
        {
          if (environment.containsKey("class.loader"))
          {
            ctx.setClassLoader((ClassLoader) environment.get("class.loader"));
          }
        }

        // Both branches call setClassLoader again, so the loader picked here replaces any
        // "class.loader" value: the thread context loader when it can load the administrator
        // class, otherwise the loader of this factory.
        try
        {
          Class.forName("com.dorbevel.server.administration" +
                        ".ApplicationServerAdminstrator", true,
                        Thread.currentThread().getContextClassLoader());
          ctx.setClassLoader(Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException exc)
        {
          ctx.setClassLoader(getClass().getClassLoader());
        }
      }
    }

    // The context keeps its own HashMap copy of the environment.
    ctx.environment = new HashMap(environment);

    return ctx;
  }
}
