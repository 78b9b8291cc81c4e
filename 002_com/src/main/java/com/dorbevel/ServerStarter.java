/*
 * Starts the application server on a thread. It first installs server extension providers named in
 * an optional internal-settings.xml resource. It then loads the configuration file at configPath,
 * applies the bind address and cluster id overrides, and creates and configures the server.
 * Failures are reported through the event handler and stored in errorMessage. In every case,
 * finished is set and a thread waiting on this object is notified, so a waiter can then read
 * server or errorMessage.
 */
package com.dorbevel;

import com.dorbevel.server.ApplicationServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.SAXException;

public class ServerStarter
  implements Runnable
{
  protected String                configPath;
  protected boolean               verbose;
  protected int                   rmiPort;
  protected boolean               autoStart;
  protected InetAddress           bindAddress;
  protected String                clusterId;
  protected ApplicationServer     server;
  protected boolean               finished;
  protected boolean               waiting;
  protected String                errorMessage;


  public ServerStarter (String configPath,boolean verbose,int rmiPort,boolean autoStart,
                        InetAddress bindAddress,String clusterId)
  {
    this.configPath  = configPath;
    this.verbose     = verbose;
    this.rmiPort     = rmiPort;
    this.autoStart   = autoStart;
    this.clusterId   = clusterId;
    this.bindAddress = bindAddress;
  }

  /**
   * Replaces ApplicationServer.serviceExtensionProviders with one no-argument instance per listed
   * class, in list order; an empty list installs an empty array. The first class that is missing,
   * inaccessible, fails to instantiate or is not an XmlElementHandler aborts with
   * InstantiationException. The static array is then left unchanged, because it is assigned only
   * at the end.
   */
  static void loadServiceExtensionProviders(InternalSettings settings)
    throws InstantiationException {
      List providers =  settings.getExtensionProviderClasses();
      List newProviders = new ArrayList();
      for (Iterator iter = providers.iterator(); iter.hasNext();) {
        String providerClassName = (String)iter.next();
        try {
            Class cl = Class.forName(providerClassName);
            Object instance = cl.newInstance();
            if (!(instance instanceof XmlElementHandler)) {
                  throw new InstantiationException (
                      "Service-extension-provider class '" + providerClassName
                      + "' was not an instance of a com.dorbevel.server.ServiceExtensionProvider");
              }
            newProviders.add (instance);
          }
          catch ( ClassNotFoundException e ) {

              throw new InstantiationException ("server-extension-provider class '" + providerClassName + "' not found");
            }
          catch (IllegalAccessException e) {
              throw new InstantiationException ("Error accessing server-extension-provider class '" + providerClassName + "', make sure access is public");
          }

        
      }
      ApplicationServer.serviceExtensionProviders = (XmlElementHandler[]) newProviders.toArray (
            new XmlElementHandler[newProviders.size()]);
       

  }

  public void run()
  {
    try
    {
      ApplicationServer server = null;
      // The settings resource is optional, and errors in it are only printed, so startup continues
      // with the providers unchanged.
      URL is = this.getClass().getResource("/internal-settings.xml");
      if(is!=null) {

          InternalSettings is2 = new InternalSettings();
          try {
                is2.load(is);
                loadServiceExtensionProviders(is2);
              }
            catch (IOException ignore) {
                System.err.println("Error reading internal-settings.xml: "+ignore.getMessage());
            }
            catch (InstantiationException e) {
                System.err.println("Error parsing internal-settings.xml: "+e.getMessage());
            }
        }
        

      try
      {
        ApplicationServerConfig config = new ApplicationServerConfig();

        config.load(new File(this.configPath).toURL());

        if (this.bindAddress != null)
          config.setHost(this.bindAddress);

        if (this.clusterId != null)
        {
          try
          {
            // A non-numeric cluster id such as "abc" becomes an InstantiationException and is
            // reported like any other initialization error.
            config.setClusterId(Integer.parseInt(clusterId));
          }
          catch (NumberFormatException e)
          {
            throw new InstantiationException(
              "Invalid -clusterID specified: " + this.clusterId + " (must be a number)");
          }
        }

        server = new ApplicationServer(verbose, rmiPort);

        if (autoStart) {
          server.enableAutoStart();
        } 

        server.configure(config);


        if (server.getDebugLevel() >= 2)
          System.out.println(ApplicationServer.serverName + " initialized");

        // Published only after configure succeeds, so a waiter sees a null server on any failure.
        this.server = server;
      }
      catch (InstantiationException e)
      {
        this.errorMessage = "Error initializing server: " + e.getMessage();
        try
        {
          // A failure to deliver the event is ignored; errorMessage still holds the text.
          ApplicationServer.getEventHandler().handleEvent(
            this.errorMessage, 3);
        }
        catch (RemoteException re)
        {}

        // Only this path shuts down a server that was created, since configure may have failed
        // after construction.
        if (server != null)
          server.shutdown("Critical error during startup");
      }
      catch (IOException e)
      {
        this.errorMessage = "Unable to read config file: " + this.configPath +
          ((e.getMessage() == null)? "" : " (" + e.getMessage() + ")");

        try
        {
          ApplicationServer.getEventHandler().handleEvent(
            this.errorMessage, 3);
        }
        catch (RemoteException re)
        {}
      }
      catch (SAXException s)
      {
        this.errorMessage = "Error parsing application-server " +
          "config file: " + s.getMessage();

        try
        {
          ApplicationServer.getEventHandler().handleEvent(
            this.errorMessage, 3);
        }
        catch (RemoteException re)
        {}
      }
    }
    finally
    {
      // finished is set and notify is issued while holding this object's monitor, as Object.notify
      // requires.
      synchronized (this)
      {
        this.finished = true;

        if (this.waiting)
          this.notify();
      }
    }
  }
}
