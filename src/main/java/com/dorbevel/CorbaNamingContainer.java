/*
 * Sets up one CORBA ORB for the process, can start a transient name server, and publishes EJB
 * homes into the CORBA naming service. initOrb must succeed before bindEjb does anything, because
 * bindEjb returns early while orb is null. Each home is served through a per-application POA from
 * getOrCreateHomePoa, whose servant locator receives its requests, and is bound under
 * application-name/bean-name. The constructor records the single instance in a static field, and
 * the static Class fields are filled lazily through loadClass.
 */
package com.dorbevel;

import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.corba.EJBHomeServantLocator;
import com.dorbevel.server.corba.InteroperabilityClientORBInitializer;
import com.dorbevel.server.corba.InteroperabilityServerORBInitializer;
import com.dorbevel.server.corba.NamespaceAdapterActivator;
import com.dorbevel.server.corba.deployment.ORBConfig;
import com.dorbevel.server.corba.deployment.TransientNameServerConfig;
import com.dorbevel.server.ejb.deployment.BeanDescriptor;
import com.dorbevel.server.rmi.RMIServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.ejb.EJBHome;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.CORBA.UtilDelegate;

import org.omg.CORBA.ORB;
import org.omg.CORBA.Policy;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContext;
import org.omg.CosNaming.NamingContextHelper;
import org.omg.CosNaming.NamingContextPackage.CannotProceed;
import org.omg.CosNaming.NamingContextPackage.InvalidName;
import org.omg.CosNaming.NamingContextPackage.NotFound;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.POAManagerPackage.AdapterInactive;
import org.omg.PortableServer.POAPackage.AdapterAlreadyExists;
import org.omg.PortableServer.POAPackage.InvalidPolicy;
import org.omg.PortableServer.POAPackage.WrongPolicy;
import org.omg.PortableServer.RequestProcessingPolicyValue;
import org.omg.PortableServer.ServantRetentionPolicyValue;

public class CorbaNamingContainer
{
  private ApplicationServer server;
  private ORBConfig orbConfig;
  public ORB orb;
  private NamingContext namingContext;
  private POA rootPoa;
  /**
   * Maps an application name to its ServantLocatorEntry; it is read and written only inside
   * getOrCreateHomePoa's synchronized block.
   */
  public Map homePoas;
  private Map pendingMap;
  /**
   * Because this flag is static, the name server is started at most once per loaded class, not
   * once per container.
   */
  public static boolean transientServerStarted;
  static Class objectClass;
  public static CorbaNamingContainer instance;
  /**
   * When set, initOrb skips the name service and root POA lookups, and bindEjb does nothing.
   */
  public static boolean namingDisabled;
  /**
   * Holds the application name last passed to getOrCreateHomePoa or bindEjb; it starts as
   * "default".
   */
  public String currentName;
  static Class stringArrayClass;
  static Class utilClass;
  static Class clientInitializerClass;
  static Class serverInitializerClass;

  public void startTransientNameServer(TransientNameServerConfig cfg)
    throws InstantiationException
  {
    if (transientServerStarted) {
      return;
    }

    // The flag is raised before launching, so a launch that later times out is not retried by a
    // second call.
    transientServerStarted = true;

    int port = this.orbConfig.getPort();
    // A null configured name falls back to the JDK's built-in transient name server class, which
    // is loaded through the server's library loader.
    String path = cfg.getName() == null ? 
      "com.sun.corba.se.internal.CosNaming.TransientNameServer" : cfg
      .getName();
    try {
      Class c = Class.forName(path, true, server.getLibLoader());
      Method method = c.getMethod("main", 
        new Class[] {
        stringArrayClass == null ? 
        (stringArrayClass = loadClass("[Ljava.lang.String;", true)) : stringArrayClass });

      StringBuffer output = new StringBuffer();
      List args = new ArrayList();
      // Port 900 adds no arguments, so the launched main runs with its own defaults.
      if (port != 900) {
        args.add("-ORBInitialPort");
        args.add(String.valueOf(port));
      }

      this.server.getThreadPool().launch(
        new TransientNameServerLauncher(this, output, path, args, 
          method));

      // poll the name server port until it accepts connections, giving up after five seconds
      long start = System.currentTimeMillis();
      while (true) {
        Thread.yield();
        try {
          new Socket(
            this.orbConfig.getAddress().getHostAddress()
            .equals("0.0.0.0") ? "127.0.0.1" : this.orbConfig
            .getAddress().getHostAddress(), 
            port).close();

          break;
        } catch (UnknownHostException uhe) {
          throw new InstantiationException(
            "Failed to connect to transient name server, host not found: " + 
            uhe.getMessage());
        } catch (IOException ioe) {
          // A refused connect is retried while no more than 5000 ms have passed. For example, if
          // polling started at t, a failure at t+4999 retries and a failure at t+5001 throws.
          if (start + 5000L >= System.currentTimeMillis())
          {
            continue;
          }
          throw new InstantiationException(
            "Failed to connect to transient name server: " + ioe);
        }
      }
    }
    catch (ClassNotFoundException cnfe) {
      throw new InstantiationException(
        "Transient name server class not found: '" + path + 
        "', verify that the proper tools.jar/equivelent resides in your installation directory");
    }
    catch (NoSuchMethodException nsme) {
      throw new InstantiationException(
        "No main method found in '" + path + 
        "' for the transient name server configuration");
    }
  }

  public void initOrb() throws InstantiationException {
    if (!SystemProperties.isJava14OrLater()) {
      throw new InstantiationException(
        "ORB functionality requires J2SE 1.4 or greater");
    }
    TransientNameServerConfig nCfg = this.orbConfig
      .getTransientNameServerConfig();
    try
    {
      try
      {
        // loadClass with asArray set to false turns the array descriptor into the
        // javax.rmi.CORBA.Util class itself.
        Class c = utilClass == null ? 
          (utilClass = loadClass("[Ljavax.rmi.CORBA.Util;", false)) : utilClass;

        // The static utilDelegate is replaced by reflection with a DelegatingUtilDelegate that
        // wraps the current one. Any failure, including a missing field, is reported as a non-Sun
        // VM.
        Field util = c.getDeclaredField("utilDelegate");
        util.setAccessible(true);
        util.set(null, 
          new DelegatingUtilDelegate(
          (UtilDelegate)util.get(null)));
        util.setAccessible(false);
      } catch (Throwable t) {
        throw new InstantiationException(
          "Not a Sun VM, required for ORB functionality");
      }

      if (SystemProperties.getBooleanProperty("orb.preinit", false))
      {
        // With orb.preinit set, both initializer classes are constructed once before ORB.init.
        new InteroperabilityClientORBInitializer();
        new InteroperabilityServerORBInitializer();
      }

      Properties params = new Properties();
      params.put("com.sun.CORBA.POA.ORBServerId", "1");
      params.put("com.sun.CORBA.POA.ORBPersistentServerPort", 
        String.valueOf(this.orbConfig.getPersistentServerPort()));

      // Each interceptor initializer is registered by a property key that ends in its class name
      // and has an empty value, as the PortableInterceptor ORBInitializerClass convention expects.
      params
        .put(
        "org.omg.PortableInterceptor.ORBInitializerClass." + 
        (clientInitializerClass == null ? 
        (clientInitializerClass = loadClass(
        "[Lcom.dorbevel.server.corba.InteroperabilityClientORBInitializer;", 
        false)) : clientInitializerClass).getName(), "");

      params
        .put(
        "org.omg.PortableInterceptor.ORBInitializerClass." + 
        (serverInitializerClass == null ? 
        (serverInitializerClass = loadClass(
        "[Lcom.dorbevel.server.corba.InteroperabilityServerORBInitializer;", 
        false)) : serverInitializerClass).getName(), "");

      List args = new ArrayList();

      // Initial port and host are set only when configured; a port of zero or below leaves the
      // ORB's default.
      if (this.orbConfig.getPort() > 0) {
        params.put("org.omg.CORBA.ORBInitialPort", 
          String.valueOf(this.orbConfig.getPort()));
      }
      if (this.orbConfig.getAddress() != null) {
        params.put("org.omg.CORBA.ORBInitialHost", 
          this.orbConfig.getAddress()
          .getHostAddress());
      }

      if (this.orbConfig.getProperties() != null) {
        // The configured properties are added last, so they override any value above that has the
        // same key.
        params.putAll(this.orbConfig.getProperties());
      }

      // args is always empty, so every setting travels in params.
      this.orb = ORB.init((String[])args.toArray(new String[args.size()]), 
        params);

      if (nCfg != null) {
        // The name server is started before the NameService lookup below.
        startTransientNameServer(nCfg);
      }

      if (!namingDisabled) {
        // With naming disabled, namingContext and rootPoa stay null.
        this.namingContext = 
          NamingContextHelper.narrow(
          this.orb.resolve_initial_references("NameService"));

        this.rootPoa = POAHelper.narrow(this.orb
          .resolve_initial_references("RootPOA"));

        this.rootPoa.the_activator(
          new NamespaceAdapterActivator(this.server));
      }
    } catch (InstantiationException ie) {
      throw ie;
    } catch (Throwable e) {
      // Any other failure is printed and wrapped. An InstantiationException raised inside is
      // rethrown unchanged by the clause above.
      e.printStackTrace();
      throw new InstantiationException("Failed to initialize ORB: " + e);
    }
  }

  public ServantLocatorEntry getOrCreateHomePoa(String name, POA rootPoa)
    throws RemoteException
  {
    // Locking on this makes the lookup and the insert atomic, so two callers with one name cannot
    // both try to create the POA.
    synchronized (this) {
      ServantLocatorEntry entry = (ServantLocatorEntry)this.homePoas.get(name);
      if (entry == null) {
        this.currentName = name;

        // With NON_RETAIN plus USE_SERVANT_MANAGER, the POA keeps no active object map, so each
        // request on it goes to the servant locator.
        Policy[] policies = new Policy[2];
        policies[0] = rootPoa
          .create_servant_retention_policy(ServantRetentionPolicyValue.NON_RETAIN);

        policies[1] = rootPoa
          .create_request_processing_policy(RequestProcessingPolicyValue.USE_SERVANT_MANAGER);
        try
        {
          // The POA is created under the rootPoa argument, while the locator receives the rootPoa
          // field.
          POA poa = rootPoa.create_POA("OrionEJBHomePOA-" + name, 
            null, policies);

          EJBHomeServantLocator locator = new EJBHomeServantLocator(poa, 
            this.rootPoa);

          // The manager is activated before the servant manager is set. If any step throws,
          // nothing is put in homePoas.
          poa.the_POAManager().activate();
          poa.set_servant_manager(locator);

          entry = new ServantLocatorEntry(name, locator, poa);
          this.homePoas.put(name, entry);
        } catch (InvalidPolicy ip) {
          throw new RemoteException(
            "Error registering POA, invalid policy: " + ip);
        } catch (WrongPolicy wp) {
          throw new RemoteException(
            "Error registering POA, wrong policy: " + wp);
        } catch (AdapterInactive ai) {
          throw new RemoteException(
            "Error registering POA, adapter inactive: " + ai);
        } catch (AdapterAlreadyExists aae) {
          throw new RemoteException(
            "Error registering POA, name already registered: " + aae);
        }
      }
      return entry;
    }
  }

  public static NameComponent[] toNameComponents(String path)
  {
    // Splits on '/' into components with empty kinds, so "app/ejb/Foo" gives app, ejb and Foo. A
    // leading slash stops the loop at once, so "/a" stays one component. "a//b" gives a, an empty
    // id and b, and a trailing slash ends the list with an empty id.
    List components = new ArrayList();
    int current = 0;

    int nsep = path.indexOf('/');

    while (nsep > 0) {
      String part = path.substring(current, nsep);
      current = nsep + 1;

      nsep = path.indexOf('/', current);

      components.add(new NameComponent(part, ""));
    }

    components.add(new NameComponent(
      components.isEmpty() ? 
      path : 
      path.substring(current), ""));

    return (NameComponent[])components.toArray(
      new NameComponent[components.size()]);
  }

  public static boolean isRemoteType(Class interf, boolean allowClusterOnly)
  {
    // The base remote type itself is not counted and types outside it are rejected. Cluster-only
    // subtypes pass only when allowClusterOnly is true.
    if (interf == RMIServer.remoteArrayClass) {
      return false;
    }

    if (!RMIServer.remoteArrayClass.isAssignableFrom(interf))
    {
      return false;
    }

    if ((RMIServer.clusterOnlyArrayClass.isAssignableFrom(interf)) && 
      (!allowClusterOnly))
    {
      return false;
    }

    return true;
  }

  public static String[] getRepositoryIds(Class base, boolean allowClusterOnly)
  {
    if (base == null) {
      throw new NullPointerException("type was null");
    }

    // The array starts with room for three entries and grows by one slot each time it is full.
    Class[] implemented = new Class[3];
    int index = 0;
    Class cur = base;

    // For an interface base, the loop below sees only its direct superinterfaces. Each of those is
    // a supertype of base and is dropped, and the walk then stops because an interface has no
    // superclass.
    if ((base.isInterface()) && (isRemoteType(base, allowClusterOnly))) {
      implemented[(index++)] = base;
    }

    // collect the most specific remote interfaces of the class hierarchy
    while ((cur != null) && (cur != 
      (objectClass == null ? 
      (objectClass = loadClass("[Ljava.lang.Object;", false)) : objectClass)))
    {
      // getInterfaces returns only the interfaces a class declares directly, so inherited ones are
      // found by walking up the superclasses.
      Class[] iface = cur.getInterfaces();
      for (int j = 0; j < iface.length; j++)
      {
        if (isRemoteType(iface[j], allowClusterOnly)) {
          boolean add = true;
          // An entry that is a supertype of the new interface is replaced by it, and a new
          // interface that is a supertype of an entry is dropped. For example, with B extending A,
          // finding A and then B leaves only B.
          for (int i = 0; i < index; i++) {
            if (implemented[i].isAssignableFrom(iface[j])) {
              implemented[i] = iface[j];
              add = false;
              break;
            }if (iface[j].isAssignableFrom(implemented[i])) {
              add = false;
              break;
            }
          }

          if (add) {
            if (index >= implemented.length) {
              Class[] tmp = implemented;
              implemented = new Class[tmp.length + 1];
              System.arraycopy(tmp, 0, implemented, 0, tmp.length);
            }
            implemented[(index++)] = iface[j];
          }
        }
      }
      cur = cur.getSuperclass();
    }

    String[] ret = new String[index];
    for (int j = 0; j < index; j++) {
      // Each id uses the RMI: form with the class name and a fixed hash suffix.
      ret[j] = ("RMI:" + implemented[j].getName() + ":0000000000000000");
    }

    return ret;
  }

  public void bindEjb(ApplicationContainer application, String name, EJBHome home, BeanDescriptor descriptor, String[] remoteInterfaces, String[] homeInterfaces)
    throws RemoteException
  {
    // Does nothing until initOrb has created the ORB, or while naming is disabled.
    if ((namingDisabled) || (this.orb == null)) {
      return;
    }

    String jndiName = application.getName2() + '/' + name;
    try
    {
      ServantLocatorEntry entry = getOrCreateHomePoa(
        application.getName2(), this.rootPoa);
      // The home is registered with the application's locator under the full jndiName, which is
      // also used as the object id below.
      entry.locator.registerHome(home, descriptor, jndiName, 
        remoteInterfaces, homeInterfaces);

      NameComponent[] comps = toNameComponents(jndiName);

      Properties env = new Properties();
      env.put("java.naming.factory.initial", 
        "com.sun.jndi.cosnaming.CNCtxFactory");
      env.put("java.naming.provider.url", "iiop://localhost:" + 
        this.orbConfig.getPort());

      // Intermediate contexts are created through the JNDI CosNaming provider on localhost at the
      // configured port, because a CosNaming rebind needs its parent contexts to exist.
      ContextUtils.createSubcontexts(new InitialContext(env), jndiName);

      this.currentName = application.getName2();

      // rebind replaces any existing binding. The reference id is the jndiName's bytes in the
      // platform default charset, and its type id is remoteInterfaces[0], so that array must not
      // be empty. No servant is activated here.
      this.namingContext.rebind(comps, 
        entry.poa
        .create_reference_with_id(jndiName.getBytes(), 
        remoteInterfaces[0]));
    } catch (InstantiationException ie) {
      throw new RemoteException("Error instantiating EJB: " + ie.getMessage());
    }
    catch (NamingException ne) {
      throw new RemoteException("Naming error: " + ne.getMessage());
    }
    catch (NotFound nf) {
      throw new RemoteException("Not found: " + (nf.why == null ? nf.getMessage() : nf.why.toString()));
    }
    catch (CannotProceed cp) {
      throw new RemoteException("Cannot proceed: " + cp.getMessage());
    }
    catch (InvalidName iname) {
      throw new RemoteException("Invalid name: " + iname.getMessage());
    }
  }

  public ResourceCompiler createInstanceManager()
  {
    // Each call returns a new RmiCompiler on the server's library loader.
    return new RmiCompiler(this.server.getLibLoader());
  }

  public void setTrace(String id)
  {
  }

  public ORBConfig getOrbConfig() {
    return this.orbConfig;
  }

  public void logMessage(String message) {
    // Each message goes to both the server's log stream and its log.
    this.server.getLogStream().println(message);
    this.server.log(message);
  }

  public CorbaNamingContainer(ApplicationServer server, ORBConfig orbConfig) {
    // Fields are initialized and assigned before the single-instance check. A second construction
    // therefore throws SecurityException, and instance keeps pointing at the first object.
    initFields();

    this.server = server;
    this.orbConfig = orbConfig;

    if (instance != null) {
      throw new SecurityException("ORB container already initialized");
    }

    instance = this;
  }

  static ApplicationServer serverOf(CorbaNamingContainer cnc)
  {
    // A static accessor that gives same-package code the private server field.
    return cnc.server;
  }

  // loads the named array class, or its component type when asArray is false
  static Class loadClass(String className, boolean asArray)
  {
    try {
      Class c = Class.forName(className);
      return asArray ? c : c.getComponentType();
    } catch (ClassNotFoundException cnfe) {
      // A missing class surfaces as NoClassDefFoundError, an Error, so the lazy static caches need
      // no checked handling.
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }

  private final void initFields()
  {
    this.currentName = "default";
    this.homePoas = new HashMap();
    this.pendingMap = new HashMap();
  }
}
