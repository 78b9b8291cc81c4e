/*
 * Builds the naming context for an application client from its deployment descriptors, and caches
 * it. getInitialContext first checks a per-environment cache, then contexts registered for the
 * current thread group or its ancestors, then the context this factory already built. Only when
 * all of these miss does it read META-INF/application-client.xml and the optional orion
 * descriptor. It then logs in, either through the descriptor's callback handler via
 * createLoginContext or by completing credentials with fillCredentials and an RMI context factory.
 * It wraps the result with the module's environment entries and references. Cache access is
 * synchronized on the factory, but building the context is not.
 */
package com.dorbevel.server;

import com.dorbevel.EnvironmentBinder;
import com.dorbevel.EnvironmentContext2;
import com.dorbevel.JndiResourceFinder;
import com.dorbevel.MapNamingContext;
import com.dorbevel.NameTriple;
import com.dorbevel.RmiLoginModule;
import com.dorbevel.StreamUtils;
import com.dorbevel.gui.AuthenticationPanel;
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

public class ApplicationClientInitialContextFactory
  implements InitialContextFactory
{
  /**
   * Once set, this context is returned for any later environment that misses the cache.
   */
  protected Context initialContext;
  /**
   * Searched by getInitialContext from the current thread group upward; while it is null, that
   * lookup is skipped.
   */
  private static Map contextsByThreadGroup;
  /**
   * Keyed by a copy of the caller's environment as it was before credentials were filled in.
   */
  private Map contextCache;

  public Context getInitialContext(Hashtable environment)
    throws NamingException
  {
    if (environment == null)
    {
      // A null environment is treated as empty, so it is still cached and can still be filled.
      environment = new Hashtable();
    }

    synchronized (this) {
      if (this.contextCache == null)
        this.contextCache = new HashMap();
      else {
        Context context = (Context)this.contextCache.get(environment);
        if (context != null) {
          return context;
        }
      }
    }
    // Copied before fillCredentials can add entries to environment, so the cache key matches what
    // the caller passes the next time.
    Hashtable copy = new Hashtable(environment);
    Context context = null;
    if (contextsByThreadGroup != null)
    {
      // The nearest thread group with a registered context wins, checked from the current group up
      // to the root.
      ThreadGroup group = Thread.currentThread().getThreadGroup();

      while (group != null)
      {
        context = (Context)contextsByThreadGroup.get(group);

        if (context != null) {
          return context;
        }
        group = group.getParent();
      }
    }
    if (this.initialContext != null)
      return this.initialContext;
    // The context class loader is searched first, then the loader of this factory class.
    URL url = Thread.currentThread()
      .getContextClassLoader()
      .getResource("META-INF/application-client.xml");

    if (url == null)
      url = getClass().getClassLoader().getResource("META-INF/application-client.xml");

    ApplicationClientArchive archive = new ApplicationClientArchive("the client");
    byte[] descriptor = (byte[])null;
    // Read and permission failures count as not found and end in the NamingException below.
    try {
      if (url != null)
        descriptor = StreamUtils.readBytes(url);
    }
    catch (IOException error) {
      descriptor = (byte[])null;
    } catch (AccessControlException error) {
      descriptor = (byte[])null;
    }
    if (descriptor == null)
      throw new NamingException("META-INF/application-client.xml resource not found (see J2EE spec, application-client chapter for requirements and format of the file)");

    byte[] orionDesc = (byte[])null;
    // The orion descriptor is optional; any failure while reading it is ignored, and only the
    // standard descriptor is then loaded.
    try {
      url = Thread.currentThread()
        .getContextClassLoader()
        .getResource("META-INF/orion-application-client.xml");

      if (url == null)
        url = getClass().getClassLoader().getResource("META-INF/orion-application-client.xml");

      if (url != null)
        orionDesc = StreamUtils.readBytes(url);
    }
    catch (Throwable error) {
    }
    try
    {
      // The standard descriptor is loaded before the orion one; parse and I/O errors from either
      // become a NamingException carrying the cause's message.
      archive.load(descriptor, 0, descriptor.length, false);
      if (orionDesc != null)
        archive.load(orionDesc, 0, orionDesc.length, true);
    } catch (InstantiationException error) {
      throw new NamingException(error.getMessage());
    } catch (IOException error) {
      throw new NamingException("IO error: " + error.getMessage());
    } catch (SAXException error) {
      throw new NamingException("Parsing error: " + error.getMessage());
    }

    String callbackHandler = archive.getCallbackHandler();
    RMIContext baseContext;
    // A callback handler named in the descriptor means login through RmiLoginModule; otherwise the
    // environment is completed, possibly through a dialog, and passed to RMIInitialContextFactory.
    if (callbackHandler != null) {
      baseContext = createLoginContext(Thread.currentThread().getContextClassLoader(), environment, callbackHandler);
    }
    else
    {
      fillCredentials(environment);
      baseContext = (RMIContext)new RMIInitialContextFactory().getInitialContext(environment);
    }

    try
    {
      // Each value is copied into system properties only if that property is unset; a missing
      // environment value makes toString fail, and the catch then skips the remaining properties.
      if (System.getProperty("java.naming.security.principal") == null)
        System.setProperty("java.naming.security.principal", environment.get("java.naming.security.principal").toString());

      if (System.getProperty("java.naming.security.credentials") == null)
        System.setProperty("java.naming.security.credentials", environment.get("java.naming.security.credentials").toString());

      if (System.getProperty("java.naming.provider.url") == null)
        System.setProperty("java.naming.provider.url", environment.get("java.naming.provider.url").toString());
    }
    catch (Throwable error)
    {
    }

    final JndiResourceFinder resourceFinder = new JndiResourceFinder(baseContext, "java:comp/ResourceFinder");

    try
    {
      baseContext.setClassLoader(Thread.currentThread().getContextClassLoader());
      // The module environment is built from the archive's environment entries and its resource,
      // EJB and resource-environment references, with resourceFinder and the base context passed
      // along.
      MapNamingContext moduleLocalEnvironment = EnvironmentBinder.createEnvironment(null, "Application Client", resourceFinder, baseContext, archive.getEnvironmentEntries(), archive.getResourceReferences(), archive.getEjbReferences(), archive.getResourceEnvironmentReferences());

      this.initialContext = new EnvironmentContext2(baseContext, moduleLocalEnvironment);
    } catch (InstantiationException e) {
      NamingException ne = new NamingException("Error reading application-client descriptor: " + e.getMessage());

      ne.setRootCause(e);
      throw ne;
    }

    // Two threads that miss the cache at the same time may both build a context; the later put
    // wins, and initialContext holds the last one built.
    synchronized (this) {
      this.contextCache.put(copy, this.initialContext);
    }
    return this.initialContext;
  }

  /**
   * Fills the principal, credentials and provider URL in props, preferring system properties and
   * falling back to a login dialog. Each pass copies at most one missing value and restarts.
   * Example: with only the URL set and the other two system properties present, pass one copies
   * the credentials, pass two the principal, and the loop ends with no dialog.
   */
  public static void fillCredentials(Map props)
  {
    while ((props.get("java.naming.security.credentials") == null) || (props.get("java.naming.security.principal") == null) || (props.get("java.naming.provider.url") == null))
    {
      try
      {
        if ((props.get("java.naming.security.credentials") == null) && (System.getProperty("java.naming.security.credentials") != null))
        {
          props.put("java.naming.security.credentials", System.getProperty("java.naming.security.credentials"));
          continue;
        }
      }
      catch (Throwable error) {
      }
      try {
        if ((props.get("java.naming.security.principal") == null) && (System.getProperty("java.naming.security.principal") != null))
        {
          props.put("java.naming.security.principal", System.getProperty("java.naming.security.principal"));
          continue;
        }
      }
      catch (Throwable error) {
      }
      try {
        if ((props.get("java.naming.provider.url") == null) && (System.getProperty("java.naming.provider.url") != null))
        {
          props.put("java.naming.provider.url", System.getProperty("java.naming.provider.url"));
          continue;
        }
      }
      catch (Throwable error) {
      }
      // The dialog is prefilled with the current values, and its three results replace all three
      // entries; the loop repeats until none is null.
      NameTriple triple = AuthenticationPanel.showLoginDialog(null, (String)props.get("java.naming.security.principal"), (String)props.get("java.naming.security.credentials"), (String)props.get("java.naming.provider.url"));

      // A null result aborts with SecurityException instead of asking again.
      if (triple == null)
        throw new SecurityException("No username/password specified");

      props.put("java.naming.security.principal", triple.getScope());
      props.put("java.naming.security.credentials", triple.getKey());
      props.put("java.naming.provider.url", triple.getLocation());
    }
  }

  /**
   * Loads the named class through the given loader, instantiates it with its no-argument
   * constructor, and logs in with it through a new RmiLoginModule and an empty Subject. Each
   * failure becomes a NamingException carrying only the message.
   */
  public RMIContext createLoginContext(ClassLoader loader, Hashtable environment, String callbackHandler)
    throws NamingException
  {
    RmiLoginModule module = new RmiLoginModule();
    Subject subject = new Subject();
    CallbackHandler handler;
    // A null class name gives the module a null handler.
    if (callbackHandler == null)
      handler = null;
    else {
      Class clazz;
      try
      {
        clazz = Class.forName(callbackHandler, true, loader);
      } catch (ClassNotFoundException e) {
        throw new NamingException("Callback handler class '" + callbackHandler + "' not found: " + e.getMessage());
      }
      Object handlerUntyped;
      try
      {
        handlerUntyped = clazz.newInstance();
      } catch (InstantiationException ie) {
        throw new NamingException("Error instantiating callback-handler '" + callbackHandler + "' instance: " + ie.getMessage());

      }
      catch (IllegalAccessException iae)
      {
        throw new NamingException("Error instantiating callback-handler '" + callbackHandler + "' instance: " + iae.getMessage());
      }

      if (handlerUntyped instanceof CallbackHandler)
        handler = (CallbackHandler)handlerUntyped;
      else {
        throw new NamingException("Defined callback-handler '" + callbackHandler + "' was not an instance of a " + CallbackHandler.class.getName());
      }
    }

    // The module gets an empty map and the caller's environment, along with the subject and the
    // handler.
    module.initialize(subject, handler, new HashMap(), environment);
    try
    {
      module.login();
    } catch (LoginException e) {
      throw new NamingException(e.getMessage());
    }
    return module.getRmiContext();
  }
}
