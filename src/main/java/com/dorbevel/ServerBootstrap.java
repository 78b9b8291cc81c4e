/*
 * Starts an ApplicationServer in three steps. First it reads an optional internal-settings.xml
 * from the class path to install service extension providers. Then it loads the XML server config
 * and applies the bind address and cluster id overrides. Finally it creates the server with the
 * verbosity and port, enables auto-start if asked, and applies the config. Failures are stored in
 * errorMessage and reported to the event handler with level 3. The finally block sets done and
 * notifies a waiting thread, so another thread can block on this object until startup ends and
 * then read server or errorMessage.
 */
package com.dorbevel;

import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.XMLApplicationServerConfig;
import com.dorbevel.server.deployment.InternalSettingsDescriptor;

public class ServerBootstrap
  implements Runnable
{
  protected String configPath;
  protected boolean verbose;
  protected int port;
  protected boolean autoStart;
  protected java.net.InetAddress bindAddress;
  protected String clusterId;
  /**
   * Assigned only after setConfig succeeds, so it stays null after any failure.
   */
  protected ApplicationServer server;
  protected boolean done;
  /**
   * done and waiting are read under this object's lock; a waiter must set waiting under the same
   * lock before waiting, or the notify is skipped.
   */
  protected boolean waiting;
  protected String errorMessage;

  public void run()
  {
    try
    {
      // Kept local and published to the field only at the end, so a partly built server is never
      // exposed.
      ApplicationServer server = null;

      java.net.URL props = getClass().getResource("/internal-settings.xml");
      if (props != null) {
        InternalSettingsDescriptor settings = new InternalSettingsDescriptor();
        try
        {
          settings.load(props);
          // Extension errors are only printed to System.err; startup continues with the main
          // config.
          loadServiceExtensions(settings);
        } catch (java.io.IOException e) {
          System.err.println("Error reading internal-settings.xml: " + e.getMessage());
        }
        catch (InstantiationException e) {
          System.err.println("Error parsing internal-settings.xml: " + e.getMessage());
        }
      }
      try
      {
        XMLApplicationServerConfig config = new XMLApplicationServerConfig();
        // File.toURL turns the path, resolved to an absolute file, into a file URL for the loader.
        config.load(new java.io.File(this.configPath).toURL());
        if (this.bindAddress != null) {
          config.setAddress(this.bindAddress);
        }
        if (this.clusterId != null) {
          try {
            config.setClusterID(Integer.parseInt(this.clusterId));
          } catch (NumberFormatException e) {
            // A value such as "abc" becomes an InstantiationException, which is caught below and
            // reported as an initialization error.
            throw new InstantiationException("Invalid -clusterID specified: " + this.clusterId + " (must be a number)");
          }

        }

        server = new ApplicationServer(this.verbose, this.port);

        if (this.autoStart) {
          server.enableAutoStart();
        }

        server.setConfig(config);

        // The banner is printed only at verbosity 2 or higher.
        if (server.getVerbosity() >= 2)
        {
          System.out.println("Orion/2.0.7 initialized");
        }this.server = server;
      }
      catch (InstantiationException e) {
        this.errorMessage = ("Error initializing server: " + e.getMessage());

        try
        {
          // A RemoteException from the event handler is ignored, so a failed report does not hide
          // the original error.
          ApplicationServer.getEventHandler().handleEvent(this.errorMessage, 3);
        }
        catch (java.rmi.RemoteException re)
        {
        }
        // server is non-null only when the failure came after construction, for example from
        // setConfig, and then the server is shut down.
        if (server != null)
          server.shutdown("Critical error during startup");
      }
      catch (java.io.IOException ioe) {
        // The IOException's message is appended in parentheses only when it has one.
        this.errorMessage = ("Unable to read config file: " + this.configPath + (ioe.getMessage() == null ? "" : new StringBuffer().append(" (").append(ioe.getMessage()).append(')').toString()));

        try
        {
          ApplicationServer.getEventHandler().handleEvent(this.errorMessage, 3);
        }
        catch (java.rmi.RemoteException re)
        {
        }
      }
      catch (org.xml.sax.SAXException se) {
        this.errorMessage = ("Error parsing application-server config file: " + se.getMessage());

        try
        {
          ApplicationServer.getEventHandler().handleEvent(this.errorMessage, 3);
        }
        catch (java.rmi.RemoteException re)
        {
        }
      }
    }
    finally {
      // The finally block runs on success, on the caught failures and on unchecked throwables, so
      // a waiter is released in every case.
      synchronized (this) {
        this.done = true;
        if (this.waiting) notify();
      }
    }
  }

  /**
   * Loads each class named in the settings with Class.forName and creates it with its no-argument
   * constructor; each one must be a ConfigNodeVisitor. The first failure aborts with an
   * InstantiationException, and an InstantiationException from newInstance passes straight
   * through.
   */
  static void loadServiceExtensions(InternalSettingsDescriptor settings)
    throws InstantiationException
  {
    java.util.List extensionClasses = settings.getServerExtensionProviders();
    java.util.List extensions = new java.util.ArrayList();

    for (java.util.Iterator i = extensionClasses.iterator(); i.hasNext(); ) {
      String className = (String)i.next();
      try
      {
        Class extensionClass = Class.forName(className);
        Object extension = extensionClass.newInstance();
        if (!(extension instanceof ConfigNodeVisitor)) {
          throw new InstantiationException("Service-extension-provider class '" + className + "' was not an instance of a com.dorbevel.server.ServiceExtensionProvider");
        }

        extensions.add((ConfigNodeVisitor)extension);
      }
      catch (ClassNotFoundException e) {
        throw new InstantiationException("server-extension-provider class '" + className + "' not found");
      }

      catch (IllegalAccessException e)
      {
        throw new InstantiationException("Error accessing server-extension-provider class '" + className + "', make sure access is public");
      }
    }

    // The static array is replaced only after every class has loaded; an empty list gives an empty
    // array.
    ApplicationServer.serviceExtensionProviders = (ConfigNodeVisitor[])extensions.toArray(new ConfigNodeVisitor[extensions.size()]);
  }

  public ServerBootstrap(String configPath, boolean verbose, int port, boolean autoStart, java.net.InetAddress bindAddress, String clusterId)
  {
    this.configPath = configPath;
    this.verbose = verbose;
    this.port = port;
    this.autoStart = autoStart;
    this.clusterId = clusterId;
    this.bindAddress = bindAddress;
  }
}
