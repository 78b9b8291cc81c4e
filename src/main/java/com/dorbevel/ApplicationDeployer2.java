/*
 * Installs or redeploys an enterprise application archive on the application server in two phases
 * that share state through instance fields. The constructor records the archive name and bytes.
 * init must run first: it stores the bytes in the applications naming context or on disk, loads
 * the archive and configures a new ApplicationContainer. finish then applies per-module deployment
 * bytes taken from its settings map, compiles EJBs and saves descriptors, then adds or redeploys
 * the application and can repeat the whole installation on cluster members. Server output from
 * both phases is redirected into a private buffer and returned under the "output" key.
 */
package com.dorbevel;

import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.XMLServerConfig;
import com.dorbevel.server.administration.ApplicationAdministrator;
import com.dorbevel.server.administration.ApplicationInstallation;
import com.dorbevel.server.administration.ApplicationInstallationInstructionSource;
import com.dorbevel.server.administration.ApplicationResourceFinder;
import com.dorbevel.server.administration.ApplicationServerAdministrator;
import com.dorbevel.server.administration.DefaultApplicationAdministrator;
import com.dorbevel.server.administration.ResourceFinder;
import com.dorbevel.server.cluster.ServerIdentification;
import com.dorbevel.server.deployment.ApplicationClientArchive;
import com.dorbevel.server.deployment.EnterpriseArchive;
import com.dorbevel.server.ejb.deployment.EJBPackage;
import com.dorbevel.server.http.administration.HttpSiteAdministrator;
import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;
import com.dorbevel.server.rmi.RMIServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

public class ApplicationDeployer2 implements ApplicationInstallation
{
    private ApplicationServer server;
    /**
     * Keeps the name as first supplied; archiveName may later be replaced or prefixed, but cluster
     * members receive this one.
     */
    private String originalName;
    /**
     * Starts as the constructor name; init may swap it for the name of an identical stored archive
     * or prefix it with underscores to avoid a clash.
     */
    private String archiveName;
    /**
     * New archive content; null means reuse the code base of the application already deployed
     * under the same name.
     */
    private byte[] archiveBytes;

    private ApplicationInstallationInstructionSource instructionSource;

    /**
     * Container built by init and filled in by finish; it becomes the deployed application.
     */
    private ApplicationContainer application;
    private EnterpriseArchive archive;
    /**
     * Application already registered under applicationName, or null; finish redeploys over it
     * instead of adding.
     */
    private ApplicationContainer existingApplication;

    private URL archiveUrl;
    private String deployedName;
    private String applicationName;

    /**
     * Map given to init; later read for "bindWebApps" and context roots and forwarded unchanged to
     * cluster members.
     */
    private Map settings;

    /**
     * Collects everything the server prints while output is redirected during init and finish.
     */
    private ByteArrayOutputStream outputBuffer;
    private PrintStream outputStream;

    /**
     * Name of the parent application; null selects the server's default application as parent.
     */
    private String parentName;

    /** whether the application is to be auto-started, or stopped after deploy */
    private boolean autoStart;

    private boolean ignorePreviousDeployment;

    private boolean deployFlag;

    public void init(String applicationName, Map settings) throws InstantiationException {
  try
  {
      this.settings = settings;

      this.parentName = settings == null ? null : (String) settings.get ("parent");

      Boolean s = settings == null ? null : (Boolean) settings.get ("autoStart");
      // Without an explicit "autoStart" setting the flag follows the server configuration's
      // isSecure() value.
      this.autoStart = s == null ? server.getConfig().isSecure() : s.booleanValue();

      this.applicationName = applicationName;
      // Server output goes to the private buffer until the finally block restores oldOut.
      PrintStream oldOut = server.redirectOutput (outputStream);

      ignorePreviousDeployment = settings == null ? false : (Boolean.TRUE.equals (settings.get ("ignorePreviousDeployment")));

      // A lookup failure is treated as no existing application, so existingApplication stays null.
      try {
    existingApplication = server.getApplication (applicationName, null);
      } catch (InstantiationException ie) {}

      // Either a registered application or new bytes is required; this early exit restores output
      // itself because it lies outside the try whose finally does so.
      if (existingApplication == null && archiveBytes == null)
      {
    server.restoreOutput (oldOut);
    throw new InstantiationException ("No application named "+applicationName+" found and no archive file supplied");
      }

      try
      {
      // The old application is removed first, so everything below proceeds as a fresh deployment.
      // Without new bytes its code base is still needed below, so it stays.
      if (existingApplication != null && ignorePreviousDeployment && archiveBytes != null) {
    server.removeApplication (existingApplication, true);
    existingApplication = null;
      }

    // Relative archive names are stored inside this applications context; absolute names are
    // written directly to the file system.
    Context deploymentContext = server.getConfig().getApplicationsContext();
    try {
        if (archiveBytes != null)
        {
      if (!new File (archiveName).isAbsolute())
      {
                      boolean isDuplicate = false;
                      try
                      {
                          // Scans the stored entries for one whose bytes equal the new archive; a
                          // match reuses that entry's name rather than storing a second copy.
                          for (NamingEnumeration list = deploymentContext.list ("");
                               list.hasMore();)
                          {
                              // Contexts that report entry sizes let entries of a different length
                              // be skipped without loading their contents.
                              NameClassPair next = (NameClassPair) list.next();
                              // Check the sizes first (fast check)
                              if (deploymentContext instanceof SizeProvider)
                                  if (((SizeProvider)deploymentContext).getSize (next.getName())
                                      != archiveBytes.length)
                                      continue;

                              Object object = deploymentContext.lookup (next.getName());
                              if (!(object instanceof byte[]))
                                  continue;

                              byte[] bytes = (byte[]) object;
                              if (Arrays.equals (archiveBytes, bytes))
                              {
                                  archiveName = next.getName();
                                  isDuplicate = true;
                                  break;
                              }
                          }

                          // Binds under archiveName, prefixing "_" after each name clash, so
                          // "app.ear" becomes "_app.ear", then "__app.ear", until a free name is
                          // found.
                          while (!isDuplicate)
                          {
                              URL deploymentUrl = ContextUtils.toUrl (deploymentContext, false);
                              // The old location is the existing archive's deploy URL, falling
                              // back to its root URL when no deploy URL is set.
                              URL oldArchiveUrl = ((existingApplication == null) || (existingApplication.getArchive() == null)) ?
                                  null : existingApplication.getArchive().getDeployUrl();
                              if (oldArchiveUrl == null && (existingApplication != null) && (existingApplication.getArchive() != null))
                                  oldArchiveUrl = existingApplication.getArchive().getRootUrl();

                              // Joins the context URL and archive name with exactly one slash, so
                              // "file:/apps" and "file:/apps/" both give "file:/apps/x.ear" for
                              // "x.ear".
                              URL archiveUrl = deploymentUrl == null ? null : new URL (deploymentUrl.toExternalForm().endsWith ("/") ? deploymentUrl.toExternalForm() + archiveName : deploymentUrl.toExternalForm() + "/" + archiveName);
                              try
                              {
                                  // Overwrite only when the target is the existing application's archive
                                  if (archiveUrl != null && oldArchiveUrl != null && oldArchiveUrl.equals (archiveUrl))
                                      deploymentContext.rebind (archiveName, archiveBytes);
                                  else
                                      deploymentContext.bind (archiveName, archiveBytes);

                                  break;
                              }
                              catch (NameAlreadyBoundException ignore)
                              {
                                  archiveName = "_"+archiveName;
                              }
                          }
                      }
                      catch (NamingException e)
                      {
                          throw new InstantiationException ("IO Error scanning application dir, "+
                              deploymentContext+": "+e.getMessage());
                      }
                      catch (IOException e)
                      {
                          throw new InstantiationException ("IO Error scanning application dir, "+
                              deploymentContext+": "+e.getMessage());
                      }
        }
        else
        {
                      // Absolute path: the bytes are written to that file, replacing any content
                      // already there.
                      FileOutputStream fos = new FileOutputStream (archiveName);
                      try {
                          fos.write (archiveBytes);
                      } finally {
                          fos.close ();
                      }
        }
    }

    try {

        // With no new bytes the existing application's code base is reused; otherwise the URL
        // points at the stored archive.
        archiveUrl = archiveBytes == null ? existingApplication.getArchive().getCodeBase() : ContextUtils.toFileAt (deploymentContext, archiveName, true).toURL();

        // Without a name, the last path segment of the URL is used, so "/apps/shop.ear" gives
        // "shop.ear".
        if (archiveName == null) {
      archiveName = archiveUrl.getPath();
      archiveName = archiveName.substring (archiveName.lastIndexOf ('/')+1);
        }

        this.deployedName = archiveName;

        ApplicationInfo2 appInfo = new ApplicationInfo2 (archiveUrl, applicationName, archiveName, autoStart, deployFlag);
        appInfo.setParentName (parentName);

        String deploymentDirectory = (String) (settings == null ? null : settings.get ("deploymentDirectory"));
        if (deploymentDirectory != null)
        {
      appInfo.setDeploymentDirectory (server.getConfig().getRootUrl(), deploymentDirectory);
        }

        // Only a redeployment of the default application loads against the full server
        // configuration; every other case uses the web application configuration.
        XMLServerConfig config = existingApplication == null || existingApplication != server.getDefaultApplication() ?
            (XMLServerConfig) server.getConfig().getWebApplication() :
      (XMLServerConfig) server.getConfig();

        // The same flag, negated, is passed to loadEjbPackage in finish.
        archive = server.getConfig().loadEnterpriseArchive (appInfo, config, !ignorePreviousDeployment);

        // A named parent that is not registered is reported to the instruction source and aborts
        // init.
        ApplicationContainer parent = parentName != null ? server.getApplication (parentName, null) : server.getDefaultApplication();
        if (parentName != null && parent == null)
        {
                      instructionSource.fatalError ("Could not find parent application named '"+parentName+"' for deployment of '"+applicationName+'\'');
                      throw new InstantiationException ("Could not find parent application named '"+parentName+"' for deployment of '"+applicationName+'\'');
        }

        // The container starts in the server's current started state; the archive is attached by
        // configure below.
        application = new ApplicationContainer (server, parent, ApplicationServer.isStarted(), null);

        // Preparation and default deployment restoration run only for a first installation; a
        // redeployment keeps the existing settings.
        if (existingApplication == null) {
      archive.prepareDeploy();
      archive.restoreDefaultDeployment (false);
        }

        application.configure (archive, this);

        } catch (InstantiationException instantiationException) {
      // If reporting through the instruction source fails remotely, the RemoteException handler
      // below turns it into an InstantiationException with the remote message instead.
      instructionSource.fatalError ("Error loading archive: "+instantiationException.getMessage());

      throw new InstantiationException ("Error loading archive: "+instantiationException.getMessage());
        } catch (IOException e) {
      // Here a failed report is ignored so the IO message is the one thrown.
      try {
          instructionSource.fatalError ("IO Error reading archive: "+e.getMessage());
      } catch (RemoteException ignored) {}
      throw new InstantiationException ("IO Error reading archive: "+e.getMessage());
            }
    } catch (RemoteException ioException) {
        throw new InstantiationException ("Remote error: "+ioException.getMessage());
    }
      }
      catch (IOException e)
      {
    throw new InstantiationException ("IO Error: "+e.getMessage());
      }
      finally
      {
    // Restores server output on every exit path from the archive handling, including thrown
    // exceptions.
    server.restoreOutput (oldOut);
      }
  } catch (NullPointerException npe) {
      // A NullPointerException is logged to the server error stream and rethrown unchanged.
      npe.printStackTrace (ApplicationServer.getErrorStream());
      throw npe;
        }
    }

    /**
     * Describes the existing application when there is one, otherwise the newly configured one,
     * and flags membership in a cluster when the RMI server has a cluster handler.
     */
    public Map getCurrentSettings () throws IOException, InstantiationException
    {
      Map result;
      if (existingApplication != null)
          result = new DefaultApplicationAdministrator (existingApplication).getDeploymentInfo();
      else
          result = new DefaultApplicationAdministrator (application).getDeploymentInfo();
      if (server.getRMIServer() != null && server.getRMIServer().getClusterHandler() != null)
          result.put ("<is-part-of-cluster>", Boolean.TRUE);
      return result;
    }

    public ResourceFinder getResourceFinder ()
    {
  return new ApplicationResourceFinder (application);
    }

    public Set getParentNames ()
    {
  // Returns a new set, so callers can change it without touching the server's names.
  return new java.util.HashSet (server.getApplicationNames());
    }

    /**
     * Requires a successful init. The settings map is consumed: each module's entry is removed
     * when used, and any key left at the end makes the call fail.
     */
    public Map finish (Map settings) throws IOException, InstantiationException
    {
  // Unmodified copy of the settings, forwarded to the other cluster nodes
  Map clusterSettings = new HashMap (settings);

          // The marker is dropped after the copy above was made, so cluster nodes still receive
          // it.
          settings.remove ("<is-cluster-subdeployment>");

  try
  {
          Map result;

      // Serializes finish across all instances so only one deployment changes the server at a
      // time.
      synchronized (ApplicationDeployer2.class)
      {
          PrintStream oldOut = server.redirectOutput (outputStream);
          // Paired with endDeployment in the finally block below.
          server.beginDeployment();
              try {

      // The "<main>" entry carries the archive-level deployment bytes and is parsed before any
      // module is processed.
      byte[] mainBytes = (byte[]) settings.remove ("<main>");
      // Any Throwable from here on is printed into the captured output rather than thrown, so
      // failures appear in the result's "output" text.
      try {
          archive.loadBytes (mainBytes, 0, mainBytes.length, true);
      } catch (org.xml.sax.SAXException e) {
          throw new InstantiationException ("Parsing error: "+e.getMessage());
      }

      for (Iterator webModules = archive.getWebModules().iterator(); webModules.hasNext();) {
                              WebModule2 wma = (WebModule2) webModules.next();

          // Module bytes are keyed by module id; "<generic-web-app>" is read with get, not remove,
          // so it serves every module that lacks its own entry.
          byte[] webAppBytes = (byte[]) settings.remove (wma.getId());

                              if (webAppBytes == null)
                                  webAppBytes = (byte[]) settings.get ("<generic-web-app>");

                              HttpApplicationDescriptor appDescriptor = new HttpApplicationDescriptor (
                                  this.archive,
                                  wma.getId(),
                                  null,
                                  null,
                                  false);
                              try
                              {
                                  // The descriptor reads its configuration from the archive
                                  // subcontext at the module's path.
                                  appDescriptor.setContext (ContextUtils.lookupSubcontext (this.archive.getContext(), wma.getPath(), false));
                              }
                              catch (NamingException e)
                              {
                                  throw new InstantiationException ("Error loading web-app "+wma.getPath()+": "+e.getMessage());
                              }
                              catch (IOException e)
                              {
                                  throw new InstantiationException ("Error loading web-app "+wma.getPath()+": "+e.getMessage());
                              }

                              appDescriptor.loadConfig();
                              // A module whose descriptor has no base name is named after its id.
                              if (appDescriptor.describeBase() == null)
                                  appDescriptor.setName (wma.getId());

        // With a separate deployment context each web module gets its own subcontext, named by
        // module id and created when the lookup fails.
        if (this.archive != null && this.archive.hasSeparateDeploymentContext ())
        {
            Context deployContext = this.archive == null ? null : this.archive.getDeployContext();
            if (deployContext != null)
            {
          try {
        deployContext = (Context) deployContext.lookup (wma.getId());
          }
          catch (NamingException e)
          {
        try {
            deployContext = deployContext.createSubcontext (wma.getId());
        }
        catch (NamingException e1)
        {
            throw new InstantiationException ("Error creating deployment directory: "+e1.getMessage());
        }
          }
            }
            if (deployContext != null)
          appDescriptor.setDeploymentContext (deployContext);
        }

        if (webAppBytes != null)
        {
                                  appDescriptor.loadDeployment (webAppBytes);
                              }

                              appDescriptor.saveDeployment ();
      }

      if (application != null && application.getLoader() != null && application.getLoader().getDeployedModules() != null) {
                              for (Iterator deployedModules = application.getLoader().getDeployedModules().iterator(); deployedModules.hasNext();) {
          EjbDeployment ed = (EjbDeployment) deployedModules.next();

          // EJB deployment bytes are keyed by package name; beans are compiled against the
          // application class path before the package deployment is saved.
          final EJBPackage ep = ed.loadEjbPackage (!ignorePreviousDeployment);
          byte[] ejbJarBytes = (byte[]) settings.remove (ep.getName());
          if (ejbJarBytes != null)
        ep.loadDeployment (ejbJarBytes);

          new EjbJarCompiler (application.getLoader(), ep.getDeployment(), application.getClassPath()).compileBeans();

          ep.saveDeployment();
                              }
                          }

                          for (Iterator clientModules = archive.getResources().iterator(); clientModules.hasNext();)
                          {
                              ClientModule cma = (ClientModule) clientModules.next();

                              // Client modules are keyed by path, with "<generic-client>" read as
                              // a shared fallback.
                              byte[] clientArchiveBytes = (byte[]) settings.remove (cma.getPath());

          if (clientArchiveBytes == null)
              clientArchiveBytes = (byte[]) settings.get ("<generic-client>");

                              ApplicationClientArchive appClient =
                                  archive.loadClientArchive (cma.getPath(), application.getApplicationClassLoader());
                              // Supplied bytes are parsed; without them the client archive loads
                              // its own configuration.
                              if (clientArchiveBytes != null)
                                  appClient.loadBytes (clientArchiveBytes, 0, clientArchiveBytes.length, true);
              else
                  appClient.loadConfig();

                              // An alternate descriptor replaces the standard
                              // application-client.xml in the client context.
                              if (cma.getAltDd() != null)
                                  appClient.getContext().rebind ("META-INF/application-client.xml", this.archive.getContext().lookup (cma.getAltDd()));

                              if (clientArchiveBytes != null)
                              {
                                  // The supplied bytes are also stored as the vendor client
                                  // descriptor and flushed to the backing store.
                                  appClient.getContext().rebind ("META-INF/orion-application-client.xml", clientArchiveBytes);
                                  ContextUtils.flushContext (appClient.getContext());
                              }
                          }

      // The archive deployment is saved before resources are bound to the container.
      archive.saveDeployment();

                          application.bindResources (archive, this);

      ApplicationInfo2 appInfo = null;
      // Install information is recorded only for new bytes; a relative name is resolved to the
      // canonical file path inside the applications context.
      if (archiveBytes != null) {
                                      String path = new File (archiveName).isAbsolute() ?
                                          archiveName :
                                          ContextUtils.toFileAt (server.getConfig().getApplicationsContext(),
                                              archiveName, true).getCanonicalPath();

    appInfo = new ApplicationInfo2 (archiveUrl, applicationName, path, autoStart, deployFlag);
    appInfo.setParentName (parentName);
      }

      // Reusing an existing application without new bytes adds or redeploys nothing; otherwise the
      // old application is redeployed or the new one added.
      if (existingApplication == null || archiveBytes != null) {
    if (existingApplication != null)
    {
        server.redeployApplication (existingApplication, application, appInfo, this);
    }
    else
    {
        server.addApplication (archive, application, this);
        // A new application with stored bytes is registered as a configuration listener before the
        // configuration is stored.
        if (appInfo != null)
        server.getConfig().addListener (appInfo);

        server.getConfig().store();

    }
      }
                      } catch (Throwable throwable) {
    throwable.printStackTrace (outputStream);
                      } finally {
          server.restoreOutput (oldOut);
          server.endDeployment();
                      }

                      // "administrator" is present only when an application is registered under
                      // the name after deployment.
                      result = new HashMap();
                      ApplicationContainer app = server.getApplication (applicationName, null);
                      if (app != null)
                          result.put ("administrator", new DefaultApplicationAdministrator (app));
                      result.put ("output", new String (outputBuffer.toByteArray()));
                      result.put ("deploymentName", applicationName);

      // Removing the flag here keeps it out of the unused-settings check below.
      if (Boolean.TRUE.equals (settings.remove ("<propagate-to-cluster>")))
      {
          RMIServer rmiServer = server.getRMIServer();
          if (rmiServer != null && rmiServer.getClusterHandler() != null)
          {
                              ServerIdentification[] idents = rmiServer.getClusterHandler().getClusterMembers();
                              for (int i = 0; i < idents.length; i++)
                              {
                                  ServerIdentification ident = idents[i];
                                  ApplicationServerAdministrator other = (ApplicationServerAdministrator) rmiServer.connectTo (java.net.InetAddress.getByName(ident.getAddress()), ident.getPort())
                                      .lookup (rmiServer.getContext (null, null, null, true, false), "java:comp/ServerAdministrator");
                                  // Each member receives the original name and the same bytes, and
                                  // replies through a forwarder built on this instance.
                                  ApplicationInstallation installation = other.getApplicationInstallation (originalName, archiveBytes, new InstallationInstructionForwarder (this));
                                  installation.init (applicationName, this.settings);

                                  // Without the flag the member's own finish does not propagate
                                  // again, so the installation fans out only one level.
                                  clusterSettings.remove ("<propagate-to-cluster>");

                                  Map oresult = installation.finish (clusterSettings);
                                  // Each member's output is appended under a header naming its
                                  // address and port.
                                  result.put ("output", result.get ("output")+"Deploying to cluster node "+ident.getAddress()+':'+ident.getPort()+":\n" +
                                      oresult.get ("output"));
                              }
          }
                      }

                      // The shared fallbacks are read with get above, so they are removed here
                      // before leftover keys are checked.
                      if (!settings.isEmpty())
    settings.remove ("<generic-client>");

      if (!settings.isEmpty())
    settings.remove ("<generic-web-app>");

      if (!settings.isEmpty())
    settings.remove ("ejb_txSslBm_TxMExcep_ejb.jar");

      // Any key left means a setting matched no module, so the call fails listing those keys.
      if (!settings.isEmpty())
    throw new InstantiationException ("Unused configuration settings: "+settings.keySet());

      // Binds each web module to the first HTTP site when "bindWebApps" is set and at least one
      // site exists.
      if (this.settings != null && Boolean.TRUE.equals (this.settings.get ("bindWebApps")))
      {
          List sites = this.server.getServerAdministrator().getHttpServerAdministrator().getSites();
          if (!sites.isEmpty())
          {
              for (Iterator i = this.archive.getWebModules().iterator(); i.hasNext();)
              {
                  WebModule2 wa = (WebModule2) i.next();

                  // Context root priority: "<id>.contextRoot", then
                  // "<generic-web-app>.contextRoot", then the module's own context root.
                  String contextRoot = this.settings == null ? null :(String) this.settings.get (wa.getId()+".contextRoot");
                  if (contextRoot == null)
                      contextRoot = this.settings == null ? null :(String) this.settings.get ("<generic-web-app>"+".contextRoot");
                  if (contextRoot == null)
                      contextRoot = wa.getContextRoot();

                  HttpSiteAdministrator sa = (HttpSiteAdministrator) sites.get (0);
                  sa.bindWebApp (contextRoot, this.applicationName, wa.getId());
              }
          }
      }
      }

      return result;
        }
        catch (Throwable t)
        {
      // Errors, InstantiationException and IOException are rethrown as their own types; anything
      // else is cast to RuntimeException.
      if (t instanceof Error)
          throw (Error) t;
      else if (t instanceof InstantiationException)
          throw (InstantiationException) t;
      else if (t instanceof IOException)
          throw (IOException) t;
      else
          throw (RuntimeException) t;
        }
    }

    public ApplicationAdministrator getAdministrator ()
    {
  // Wraps the container built by init, not any previously deployed application.
  return new DefaultApplicationAdministrator (application);
    }

    static ApplicationInstallationInstructionSource instructionSourceOf (ApplicationDeployer2 context)
    {
  // Gives code in the same package access to the deployer's instruction source.
  return context.instructionSource;
    }

    private final void initOutputStreams ()
    {
  outputBuffer = new ByteArrayOutputStream();
  // Auto-flush keeps the buffer current, so finish sees all output when it copies the bytes into
  // "output".
  outputStream = new PrintStream (outputBuffer, true);
    }

    public ApplicationDeployer2 (ApplicationServer server, String name, byte[] archive, ApplicationInstallationInstructionSource instructionSource)
    {
  // Buffers are created before anything else so init can redirect server output into them.
  initOutputStreams();
  this.server = server;
  // The same name seeds both the mutable archive name and the original name sent to cluster
  // members.
  this.archiveName = name;
  this.originalName = name;
  this.archiveBytes = archive;
  this.instructionSource = instructionSource;
    }
}
