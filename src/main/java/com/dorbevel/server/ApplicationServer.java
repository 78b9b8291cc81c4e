package com.dorbevel.server;

import com.dorbevel.ApplicationContainer;
import com.dorbevel.ApplicationDeployer2;
import com.dorbevel.ApplicationDescriptor;
import com.dorbevel.ApplicationInfo2;
import com.dorbevel.ApplicationServerHost;
import com.dorbevel.ClusterListener;
import com.dorbevel.ConfigNodeVisitor;
import com.dorbevel.CorbaNamingContainer;
import com.dorbevel.DefaultUser;
import com.dorbevel.FlatNamingContext;
import com.dorbevel.JmsServer;
import com.dorbevel.PrintWriterErrorHandler;
import com.dorbevel.ServerBootstrap;
import com.dorbevel.ServerMaintenanceTask;
import com.dorbevel.ServerRestarter;
import com.dorbevel.ServerThreadGroup2;
import com.dorbevel.ServiceBase;
import com.dorbevel.TaskManager;
import com.dorbevel.ThreadMonitor;
import com.dorbevel.ThreadPool;
import com.dorbevel.TransactionRecovery;
import com.dorbevel.WebSiteManager;
import com.dorbevel.JmsDestinationStore;
import com.dorbevel.ClusterNodeInfo;
import com.dorbevel.security.User;
import com.dorbevel.server.administration.ApplicationServerAdministrator;
import com.dorbevel.server.administration.DefaultApplicationServerAdministrator;
import com.dorbevel.server.corba.deployment.ORBConfig;
import com.dorbevel.server.deployment.EnterpriseArchive;
import com.dorbevel.server.license.XMLLicense;
import com.dorbevel.server.rmi.RMIServer;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.ErrorHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.naming.NamingException;
import javax.transaction.UserTransaction;

/**
 * The application server: it reads its config, then starts the task manager and thread pool, the
 * transaction manager, the JMS, RMI and ORB services the config names, the global application and
 * the other applications, the web sites that serve their web-apps, and the maintenance task.
 */
public class ApplicationServer extends ServiceBase
{
  /** Told before and after each application is deployed or undeployed. */
  public static DeploymentListener[] listeners;
  /** Extensions of server.xml, of orion-application.xml and of orion-web.xml. */
  public static ConfigExtension[] extensions;
  public static ConfigExtension[] applicationExtensions;
  public static ConfigExtension[] webAppExtensions;
  /** The classes internal-settings.xml names as service-extension-provider. */
  public static ConfigNodeVisitor[] serviceExtensionProviders;
  /** Class and package names that the applications' class loaders keep to the server. */
  public static ByteString[] permissions;
  /** The context container of threads that are no server threads. */
  public static ThreadLocal contextHolder;
  public static boolean debug;

  /** The users a thread runs as while the server sets up a bean context or calls itself. */
  public static final User systemUser = new DefaultUser(null, "system");
  public static final User contextSetupUser = new DefaultUser(null, "context-setup");
  public static User j2eeConstraintUser;
  public static User ANONYMOUS_USER;
  public static int j2eeConstraintMode;
  public static int initializationState;
  public static int creatingContextCount;
  public static int contextSetupDepth;
  public static int systemCallDepth;

  public static ApplicationServer instance;
  /** True from the start of setConfig until shutdown; started once all of it is up. */
  protected static boolean running;
  protected static boolean started;

  public boolean verbose;
  protected int port;
  protected boolean autoStart;
  protected XMLApplicationServerConfig config;

  protected ServerThreadGroup2 threadGroup;
  protected ThreadPool threadPool;
  protected ApplicationServerHost host;
  protected TaskManager taskManager;
  protected ClassLoader libLoader;
  protected ApplicationServerTransactionManager transactionManager;
  protected WebSiteManager webSiteManager;
  public RMIServer rmiServer;
  protected JmsServer jmsServer;
  protected CorbaNamingContainer corbaNamingContainer;
  protected ApplicationContainer defaultApplication;
  protected Map applications = new LinkedHashMap();
  protected Map clusterNodes = new HashMap();
  protected ServerMaintenanceTask maintenanceTask;
  protected ApplicationServerAdministrator administrator;
  protected PrintStream savedOut;
  protected final Object compileLock = new Object();
  protected final Object deploymentLock = new Object();

  /** Memory use in KB, sampled by the maintenance task into a ring. */
  public int[] memorySamples = new int[60];
  public int sampleIndex;
  public int sampleCount;
  public File autoDeployDirectory;
  /** The transaction timeout in milliseconds. */
  public long version;

  public ApplicationServer(boolean verbose, int port)
  {
    this.verbose = verbose;
    this.port = port;
    instance = this;
    threadGroup = new ServerThreadGroup2("Application server", this);
  }

  /**
   * Starts the server. The one argument is the path of the config, config/server.xml by default.
   */
  public static void main(String[] args) throws InterruptedException
  {
    ServerBootstrap bootstrap = new ServerBootstrap(args.length > 0 ? args[0] : "config/server.xml", false, -1, true, null, null);
    bootstrap.run();
    if (!isStarted())
      System.exit(1);
    // The server's threads are daemons: the main thread waits for its shutdown, which a stop of the
    // JVM (Ctrl-C, kill) starts as well.
    Runtime.getRuntime().addShutdownHook(new Thread(new ServerRestarter(instance, "JVM stopped")));
    synchronized (ApplicationServer.class)
    {
      while (running)
        ApplicationServer.class.wait();
    }
  }

  public void enableAutoStart()
  {
    autoStart = true;
  }

  /**
   * Takes the config and starts every part of the server in the order they need each other.
   */
  public void setConfig(ApplicationDescriptor descriptor) throws InstantiationException
  {
    XMLApplicationServerConfig config = (XMLApplicationServerConfig) descriptor;
    this.config = config;
    running = true;
    // The applications' code looks its names up with new InitialContext().
    if (System.getProperty("java.naming.factory.initial") == null)
      System.setProperty("java.naming.factory.initial", ApplicationInitialContextFactory.class.getName());
    configure(config);
    startTime = System.currentTimeMillis();
    initUserManagers();
    version = config.getLastModified();

    // The server's threads are ApplicationServerThreads, each with its thread state.
    host = new ApplicationServerHost(this);
    threadPool = host;
    taskManager = new TaskManager(threadPool);
    taskManager.start();
    URL[] libUrls = getLibUrls();
    libLoader = new URLClassLoader(libUrls == null ? new URL[0] : libUrls, getClass().getClassLoader());

    try
    {
      String dir = config.getAutoDeploymentDirectoryPath();
      if (dir != null)
        autoDeployDirectory = new File(dir);
    }
    catch (IOException e)
    {
      throw new InstantiationException("Error resolving the auto-deploy directory: " + e.getMessage());
    }

    transactionManager = new ApplicationServerTransactionManager(this);
    threadPool.launch(new ThreadMonitor(this, taskManager));

    JmsDestinationStore jmsConfig = config.getConnectorModule();
    if (jmsConfig != null)
    {
      jmsServer = new JmsServer(this);
      jmsServer.applyConfig(jmsConfig);
    }
    ClusterNodeInfo rmiConfig = config.getSecurityConfig();
    if (rmiConfig != null)
    {
      rmiServer = new RMIServer(this);
      rmiServer.configure(rmiConfig);
    }
    ORBConfig orbConfig = config.getOrbConfig();
    if (orbConfig != null)
    {
      corbaNamingContainer = new CorbaNamingContainer(this, orbConfig);
      corbaNamingContainer.initOrb();
    }

    deploy(config);
    webSiteManager = new WebSiteManager(this);
    webSiteManager.configure(config);
    new TransactionRecovery(this).recover();

    maintenanceTask = new ServerMaintenanceTask(this);
    taskManager.addTask(maintenanceTask);
    started = true;
    // The RMI server accepts connections only from a thread launched once the server has started.
    if (rmiServer != null)
    {
      threadPool.launch(rmiServer);
      rmiServer.signalStop();
    }
  }

  /**
   * Deploys the global application, then the other applications, each after its parent.
   */
  public synchronized void deploy(XMLApplicationServerConfig config) throws InstantiationException
  {
    EnterpriseArchive global = config.getWebApplication();
    if (defaultApplication == null)
    {
      defaultApplication = new ApplicationContainer(this, null, autoStart, null);
      defaultApplication.setName2("default");
    }
    defaultApplication.deploy(global);
    boolean deferred = true;
    for (boolean progress = true; progress || deferred; )
    {
      // Once a pass deploys nothing, the rest are deployed whether or not their parent is there.
      boolean last = !progress;
      progress = false;
      deferred = false;
      for (Iterator i = config.getListeners().iterator(); i.hasNext(); )
      {
        ApplicationInfo2 reference = (ApplicationInfo2) i.next();
        if (reference.getArchive() == null || applications.containsKey(reference.getName()))
          continue;
        if (!last && reference.getParentName() != null && !hasApplication(reference.getParentName()))
        {
          deferred = true;
          continue;
        }
        ApplicationContainer parent = reference.getParentName() == null ? defaultApplication : getApplication(reference.getParentName(), null);
        ApplicationContainer application = new ApplicationContainer(this, parent, autoStart, null);
        application.setName2(reference.getName());
        applications.put(reference.getName(), application);
        application.deploy(reference.getArchive());
        progress = true;
      }
    }
  }

  public XMLApplicationServerConfig getConfig()
  {
    return config;
  }

  public int getPort()
  {
    return port;
  }

  public int getVerbosity()
  {
    return verbose ? 10 : 0;
  }

  public ApplicationServerHost getHost()
  {
    return host;
  }

  public ThreadGroup getThreadGroup()
  {
    return threadGroup;
  }

  public ThreadPool getThreadPool()
  {
    return threadPool;
  }

  public TaskManager getTaskManager()
  {
    return taskManager;
  }

  public ClassLoader getLibLoader()
  {
    return libLoader;
  }

  public URL[] getLibUrls()
  {
    return config.getClassPath();
  }

  /**
   * The server's lib directory, ending with a separator.
   */
  public String getLibPath()
  {
    return new File("lib").getAbsolutePath() + File.separator;
  }

  /**
   * Whether the server runs under a security manager, so that the applications' class loaders
   * keep the server's own classes to it.
   */
  public boolean isEnabled()
  {
    return System.getSecurityManager() != null;
  }

  /**
   * Whether the licence enables the feature: only a licence file, config/license.xml, whose
   * checksum holds for its licensee does.
   */
  public static boolean isEnabled(String feature)
  {
    try
    {
      XMLLicense license = new XMLLicense();
      license.load(new File("config/license.xml").toURL());
      return license.isChecksumValid();
    }
    catch (Exception e)
    {
      return false;
    }
  }

  public ApplicationServerTransactionManager getTransactionManager()
  {
    return transactionManager;
  }

  public UserTransaction getUserTransaction()
  {
    return transactionManager;
  }

  public WebSiteManager getWebSiteManager()
  {
    return webSiteManager;
  }

  public RMIServer getRMIServer()
  {
    return rmiServer;
  }

  public JmsServer getJmsServer()
  {
    return jmsServer;
  }

  public CorbaNamingContainer getCorbaNamingContainer()
  {
    return corbaNamingContainer;
  }

  public long getNodeId()
  {
    return config.getTimestamp();
  }

  /**
   * The cluster listener for the given group, made and started on the first call.
   */
  public synchronized ClusterListener getClusterNode(InetAddress address, int port, long serverId) throws InstantiationException
  {
    String key = address.getHostAddress() + ':' + port;
    ClusterListener node = (ClusterListener) clusterNodes.get(key);
    if (node == null)
    {
      try
      {
        node = new ClusterListener(this, address, port, serverId);
      }
      catch (Exception e)
      {
        throw new InstantiationException("Error joining the cluster at " + key + ": " + e.getMessage());
      }
      clusterNodes.put(key, node);
      threadPool.launch(node);
    }
    return node;
  }

  public ApplicationContainer getDefaultApplication()
  {
    return defaultApplication;
  }

  /**
   * The application of that name, or the global one for its name; null if none.
   */
  public synchronized ApplicationContainer getApplication(String name, ErrorHandler handler) throws InstantiationException
  {
    if (defaultApplication != null && name.equals(defaultApplication.getName2()))
      return defaultApplication;
    return (ApplicationContainer) applications.get(name);
  }

  public synchronized boolean hasApplication(String name) throws InstantiationException
  {
    return applications.containsKey(name) || defaultApplication != null && name.equals(defaultApplication.getName2());
  }

  public synchronized Map getApplications(ErrorHandler handler) throws InstantiationException
  {
    return new LinkedHashMap(applications);
  }

  public synchronized Collection getApplicationNames()
  {
    return new java.util.ArrayList(applications.keySet());
  }

  public synchronized void addApplication(EnterpriseArchive archive, ApplicationContainer application, ApplicationDeployer2 deployer)
  {
    applications.put(application.getName2(), application);
  }

  public synchronized void redeployApplication(ApplicationContainer old, ApplicationContainer application, ApplicationInfo2 info, ApplicationDeployer2 deployer)
  {
    removeApplication(old, false);
    applications.put(application.getName2(), application);
  }

  public synchronized void removeApplication(ApplicationContainer application, boolean stop)
  {
    applications.remove(application.getName2());
    if (stop)
      application.stop("Removed");
  }

  /**
   * Removes the application, from the config as well.
   */
  public synchronized void uninstallApplication(ApplicationContainer application, boolean delete)
  {
    removeApplication(application, true);
    config.removeApplication(application.getName2());
    try
    {
      config.store();
    }
    catch (IOException e)
    {
      log("Error storing the config without " + application.getName2() + ": " + e.getMessage());
    }
  }

  /**
   * Makes a new empty application under the global one.
   */
  public synchronized ApplicationContainer createApplication(String name)
  {
    ApplicationContainer application = new ApplicationContainer(this, defaultApplication, true, null);
    application.setName2(name);
    applications.put(name, application);
    return application;
  }

  public synchronized ApplicationServerAdministrator getServerAdministrator()
  {
    if (administrator == null)
      administrator = new DefaultApplicationServerAdministrator(this);
    return administrator;
  }

  public User getAnonymousUser()
  {
    return getUserManager() == null ? null : getUserManager().getAnonymousUser();
  }

  /**
   * The user managers of server.xml; without any, those of the global application (its principals).
   */
  public com.dorbevel.security.UserManager getUserManager()
  {
    return userManager != null || defaultApplication == null ? userManager : defaultApplication.getUserManager();
  }

  /**
   * Binds the object under its name, creating the subcontexts on the way.
   */
  public static void bindObject(FlatNamingContext context, String name, Object object)
  {
    try
    {
      context.rebind(name, object);
    }
    catch (NamingException e)
    {
      throw new IllegalStateException("Error binding " + name + ": " + e.getMessage());
    }
  }

  public static boolean isStarted()
  {
    return started;
  }

  public static boolean isRunning()
  {
    return running;
  }

  /**
   * The build number, where one is known.
   */
  public static String getBuild()
  {
    return null;
  }

  public static ApplicationServer getInstance()
  {
    return instance;
  }

  public static ErrorHandler getEventHandler()
  {
    return new PrintWriterErrorHandler(new PrintWriter(System.err, true));
  }

  public static PrintStream getErrorStream()
  {
    return System.err;
  }

  public PrintStream getLogStream()
  {
    return System.out;
  }

  /**
   * Unpacks an archive file (.ear, .war, .jar) into a directory of its name without the ending,
   * in the given directory or beside the archive, unless it is there and newer already. Returns the
   * directory's URL, or the archive's own where there is nothing to unpack.
   */
  public static URL resolveUnpackedUrl(URL archive, boolean unpack, String directory, com.dorbevel.util.Logger logger) throws InstantiationException
  {
    if (!unpack || archive == null || !"file".equals(archive.getProtocol()))
      return archive;
    File file = new File(archive.getFile());
    String name = file.getName();
    int dot = name.lastIndexOf('.');
    if (!file.isFile() || dot <= 0 || ".ear.war.jar.rar".indexOf(name.substring(dot).toLowerCase()) < 0)
      return archive;
    File target = new File(directory == null ? file.getParentFile() : new File(directory), name.substring(0, dot));
    try
    {
      if (!target.isDirectory() || target.lastModified() < file.lastModified())
      {
        if (logger != null)
          logger.log(new com.dorbevel.util.LogEvent("Auto-unpacking " + file));
        ZipFile zip = new ZipFile(file);
        try
        {
          for (Enumeration entries = zip.entries(); entries.hasMoreElements(); )
          {
            ZipEntry entry = (ZipEntry) entries.nextElement();
            File out = new File(target, entry.getName());
            String path = out.getCanonicalPath(), root = target.getCanonicalPath();
            if (!path.equals(root) && !path.startsWith(root + File.separator))
              throw new IOException("Entry outside the archive: " + entry.getName());
            if (entry.isDirectory())
            {
              out.mkdirs();
              continue;
            }
            out.getParentFile().mkdirs();
            InputStream in = zip.getInputStream(entry);
            try
            {
              OutputStream os = new FileOutputStream(out);
              try
              {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; )
                  os.write(buffer, 0, n);
              }
              finally
              {
                os.close();
              }
            }
            finally
            {
              in.close();
            }
          }
        }
        finally
        {
          zip.close();
        }
        target.setLastModified(file.lastModified());
      }
      return target.toURL();
    }
    catch (IOException e)
    {
      // a partly unpacked directory is older than the archive, so the next call unpacks again
      target.setLastModified(0);
      throw new InstantiationException("Error unpacking " + file + ": " + e.getMessage());
    }
  }

  /**
   * resolveUnpackedUrl for callers that handle an unpacking error as an IOException.
   */
  public static URL unpackArchive(URL archive, boolean unpack, String directory, com.dorbevel.util.Logger logger) throws IOException
  {
    try
    {
      return resolveUnpackedUrl(archive, unpack, directory, logger);
    }
    catch (InstantiationException e)
    {
      throw new IOException(e.getMessage());
    }
  }

  public static void writeSessionValue(ObjectOutputStream out, Object value) throws IOException
  {
    out.writeObject(value);
  }

  public static Object readSessionValue(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    return in.readObject();
  }

  /**
   * Sends System.out to the stream while a compiler or deployment writes there; returns the old.
   */
  public synchronized PrintStream redirectOutput(PrintStream out)
  {
    PrintStream old = System.out;
    System.setOut(out);
    return old;
  }

  public synchronized void restoreOutput(PrintStream old)
  {
    System.setOut(old);
  }

  /**
   * Compilations run one at a time; each beginCompile is paired with endCompile.
   */
  public void beginCompile()
  {
    synchronized (compileLock)
    {
      while (compiling)
      {
        try
        {
          compileLock.wait();
        }
        catch (InterruptedException e)
        {
          Thread.currentThread().interrupt();
          return;
        }
      }
      compiling = true;
    }
  }

  /**
   * The compiler of the generated EJB classes: the one server.xml's compiler element names, else
   * javac.
   */
  public com.dorbevel.ClassCompiler getCompilerConfig()
  {
    Map settings = config.getCompilerSettings();
    if (settings != null && settings.get("executable") != null)
      return new com.dorbevel.ExternalJavaCompiler((String) settings.get("executable"), settings);
    return new com.dorbevel.JavacCompiler(getLibLoader(), settings == null ? new HashMap() : settings);
  }

  public boolean isDevMode()
  {
    return debug;
  }

  public void endCompile()
  {
    synchronized (compileLock)
    {
      compiling = false;
      compileLock.notifyAll();
    }
  }

  protected boolean compiling;

  /**
   * Deployments run one at a time; each beginDeployment is paired with endDeployment.
   */
  public void beginDeployment()
  {
    synchronized (deploymentLock)
    {
      while (deploying)
      {
        try
        {
          deploymentLock.wait();
        }
        catch (InterruptedException e)
        {
          Thread.currentThread().interrupt();
          return;
        }
      }
      deploying = true;
    }
  }

  public void endDeployment()
  {
    synchronized (deploymentLock)
    {
      deploying = false;
      deploymentLock.notifyAll();
    }
  }

  protected boolean deploying;

  /**
   * Stops every part of the server, the reverse of the order setConfig started them in.
   */
  public synchronized void shutdown(String reason)
  {
    running = false;
    started = false;
    if (taskManager != null)
    {
      if (maintenanceTask != null)
        taskManager.removeTask(maintenanceTask);
      taskManager.stop();
    }
    if (webSiteManager != null)
      webSiteManager.stop(reason);
    for (Iterator i = applications.values().iterator(); i.hasNext(); )
      ((ApplicationContainer) i.next()).stop(reason);
    if (defaultApplication != null)
      defaultApplication.stop(reason);
    if (rmiServer != null)
      rmiServer.stop(reason);
    if (jmsServer != null)
      jmsServer.stop(reason);
    if (transactionManager != null)
      transactionManager.rollbackTransactions(false);
    if (host != null)
      host.shutdown();
    stop(reason);
    synchronized (ApplicationServer.class)
    {
      ApplicationServer.class.notifyAll();
    }
  }

  /**
   * Drops what a restart must build anew.
   */
  public void cleanup()
  {
    applications.clear();
    defaultApplication = null;
    clusterNodes.clear();
    if (instance == this)
      instance = null;
  }

  /**
   * Reloads the config and redeploys what changed; an error is logged.
   */
  public synchronized void reload()
  {
    try
    {
      config.reload();
      webSiteManager.reload();
      deploy(config);
    }
    catch (InstantiationException e)
    {
      log("Error reloading the config: " + e.getMessage());
    }
  }

  public void refresh()
  {
    if (config.isUpdated())
      reload();
  }
}
