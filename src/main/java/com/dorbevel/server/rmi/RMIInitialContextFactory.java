/*
 * Builds a JNDI context for a client by parsing the comma-separated provider URL, connecting an
 * RMIServer to each host it names, and returning the RMIContext for the domain given in the URL
 * path. A "dedicated.connection" entry selects a fresh RMIServer; otherwise the shared instance is
 * used. A "lookup:" prefix makes the host list the servers to connect to, and an "http:" or
 * "https:" prefix tunnels through a servlet path. Credentials come from the environment, falling
 * back to system properties of the same names.
 */
package com.dorbevel.server.rmi;

import com.dorbevel.FlatNamingContext;
import com.dorbevel.HostResolveAction;
import com.dorbevel.RmiConnection;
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

/**
 * The InitialContextFactory is responsible for creating the connection
 * to the remote server. You will interact with a context returned by this
 * class.
 */
public class RMIInitialContextFactory implements InitialContextFactory
{
  /*************************************************************************

  CONSTRUCTORS

  *************************************************************************/

  public RMIInitialContextFactory ()
  {
  }

  /*************************************************************************

  PUBLIC METHODS

  *************************************************************************/

  public final static Map contexts = new HashMap();

  /**
   * Called by JNDI when we should produce a new context.
   *
   * @param environment the attributes the client wishes us to initialize the
   *                    context with
   */
  public Context getInitialContext (Hashtable environment)
                             throws NamingException
  {
    String domainName = null;
    Object dedicatedConnection = environment.get ("dedicated.connection");
    boolean dedicated = false;

    if (dedicatedConnection != null)
    {
      // Only the exact string "true" or Boolean.TRUE counts; "TRUE" or "yes" leaves dedicated
      // false.
      dedicated =    ("true".equals (dedicatedConnection))
                  || (Boolean.TRUE.equals (dedicatedConnection));
    }

    boolean dedicatedConnection2 = dedicated;

    // The RMIServer constructor calls setInstance, so a dedicated server also becomes the one
    // later getInstance calls return.
    RMIServer server = dedicatedConnection2
                       ? new RMIServer (null)
                       : RMIServer.getInstance ();
    String providerUrl = environment == null
                         ? null
                         : (String)environment.get (
                             Context.PROVIDER_URL);

    if (providerUrl == null)
    {
      throw new NamingException (
        "Environment is missing a " + Context.PROVIDER_URL
        + " attribute - nowhere to connect");
    }
    boolean secure = false;
    if (providerUrl != null)
    {
      // domainName is only overwritten by a URL that has a path, so the last such URL decides the
      // context returned.
      StringTokenizer urls = new StringTokenizer (providerUrl, ",");
      while (urls.hasMoreTokens ())
      {
        boolean lookup = false;
        secure = false;
        String url = urls.nextToken ();
        // Read again for each URL so that the servlet default set for an earlier http: URL does
        // not carry over.
        String tunnelPath = (String)environment.get ("http.tunnel.path");
        if (url.startsWith ("lookup:"))
        {
          lookup = true;
          url = url.substring ("lookup:".length ());
        }
        if (url.startsWith ("http:"))
        {
          url = url.substring ("http:".length ());
          if (tunnelPath == null) tunnelPath = "/servlet/rmi";
        }
        else if (url.startsWith ("https:"))
        {
          url = url.substring ("https:".length ());
          if (tunnelPath == null) tunnelPath = "/servlet/rmi";
          secure = true;
        }
        else if (url.startsWith ("ormis:"))
        {
          // Unlike http: and https:, this prefix is kept, so it stays the scheme that the "://"
          // search skips.
          secure = true;
        }

        // Skip over the "scheme://" prefix.
        int stringIndex = url.indexOf ("://");
        if (stringIndex < 0)
        {
          throw new NamingException ("Invalid provider URL");
        }

        url = url.substring (stringIndex + 3);
        stringIndex = url.indexOf ("/");
        if (stringIndex > 0)
        {
          domainName = url.substring (stringIndex + 1);
          url = url.substring (0, stringIndex);
        }
        stringIndex = url.indexOf (":");
        // Default port unless tunnelled over http(s)
        int port = tunnelPath==null
                   ? 23791
                   : (secure?443:80);

        if (stringIndex > 0)
        {
          String portStr = url.substring (stringIndex + 1);
          try
          {
            // A port that does not parse leaves the default in place without an error.
            port = Integer.parseInt (portStr);
          }
          catch (NumberFormatException e)
          {}
          url = url.substring (0, stringIndex);
        }

        try
        {
          InetAddress address;

          try
          {
            address = InetAddress.getByName (url);
          }
          catch (AccessControlException oops)
          {
            // When the caller lacks permission to resolve the name, the lookup is retried inside a
            // privileged block.
            address = (InetAddress)AccessController.doPrivileged (new HostResolveAction (url));
          }

          String user = (String) environment.get (Context.SECURITY_PRINCIPAL);
          String pass = (String) environment.get (Context.SECURITY_CREDENTIALS);

          if (user == null)
          {
            user = System.getProperty (Context.SECURITY_PRINCIPAL);
          }

          if (pass == null)
          {
            pass = System.getProperty (Context.SECURITY_CREDENTIALS);
          }

          if (lookup)
          {
            try
            {
              // Each server identity returned gets its own connection, all bound to the same
              // domain context.
              ServerIdentification [] ids = RmiConnection.fetchServerIdentities (url, port, domainName);
              for (int i = 0; i < ids.length; i++)
              {
                server.getOrCreateConnection (
                  InetAddress.getByName (ids [i].getAddress ()),
                  ids [i].getPort (),
                  user,
                  pass,
                  server.getContext (
                    domainName, //name
                    environment, //options
                    (FlatNamingContext)null, //context
                    false, //create
                    dedicatedConnection2
                  ),
                  false,
                  tunnelPath,
                  secure
                );
              }
            }
            catch (IOException ex)
            {
              // A failed lookup host is only fatal when it is the last URL; otherwise the next URL
              // is tried.
              if (!urls.hasMoreElements ())
              {
                throw new NamingException ("Unable to connect to lookup server: " + ex);
              }
            }
          }
          else
          {
            // getOrCreateConnection reuses a connection to the same address and port whose domain
            // matches, and returns null when the target is this server's own listening address and
            // port.
            server.getOrCreateConnection (
              address,
              port,
              user,
              pass,
              server.getContext (
                domainName, //name
                environment, //options
                (FlatNamingContext)null, //context
                false, //create
                dedicatedConnection2
              ),
              false,
              tunnelPath,
              secure
            );
          }
        }
        catch (UnknownHostException e)
        {
          // Unlike a lookup failure, an unknown host aborts the whole call even if more URLs
          // remain.
          throw new NamingException ("Unknown host: " + url);
        }
      }
    }

    // With create false; a null or empty domain gives the root context, and a stand-alone server
    // creates and caches a context for any other name.
    RMIContext context = server.getContext (
      domainName,
      environment,
      (FlatNamingContext)null,
      false,
      dedicatedConnection2
    );

    // A class loader is only chosen for contexts of a stand-alone server that have none yet.
    if ((context.rmiServer.applicationServer == null)
        && (context.classLoader == null))
    {
      if ((environment != null)
          && environment.containsKey ("classLoader"))
      {
        context.setClassLoader ((ClassLoader)environment.get ("classLoader"));
      }
      else
      {
        try
        {
          // If the thread's context loader can load this class, it is used; otherwise the
          // factory's own loader is.
          Class.forName (
            "com.dorbevel.server.administration.ApplicationServerAdminstrator",
            true,
            Thread.currentThread ().getContextClassLoader ());
          context.setClassLoader (Thread.currentThread ().getContextClassLoader ());
        }
        catch (ClassNotFoundException x)
        {
           context.setClassLoader (getClass ().getClassLoader ());
        }
      }
    }

    // The context keeps its own copy, so later changes to the caller's table do not reach it.
    context.environment = new HashMap(environment);

    return context;
  }

  /**
   * Empties the static contexts map shared by all factories.
   */
  public static void clearContexts()
  {
    contexts.clear();
  }
}
